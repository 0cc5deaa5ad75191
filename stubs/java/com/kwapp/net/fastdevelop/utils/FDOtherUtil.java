// Stands in for the kwapp fastdevelop library (com.kwapp.net.fastdevelop) FDOtherUtil: own code, written from the callers.
package com.kwapp.net.fastdevelop.utils;

import java.util.UUID;

import android.content.Context;

public class FDOtherUtil {
	private static final String KEY = "fd_install_uuid";

	/** A random id made on first use and kept in the "msd" preferences, with ':' separators. */
	public static synchronized String getUUID(Context context) {
		String id = FDSharedPreferencesUtil.get(context, "msd", KEY);
		if ("".equals(id)) {
			id = UUID.randomUUID().toString().replace('-', ':');
			FDSharedPreferencesUtil.save(context, "msd", KEY, id);
		}
		return id;
	}
}

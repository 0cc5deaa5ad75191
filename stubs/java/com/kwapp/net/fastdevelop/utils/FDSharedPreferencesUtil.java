// Stands in for the kwapp fastdevelop library (com.kwapp.net.fastdevelop) FDSharedPreferencesUtil: own code, written from the callers.
package com.kwapp.net.fastdevelop.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class FDSharedPreferencesUtil {

	/** The String saved under key in the preferences file, or "" when unset. */
	public static String get(Context context, String fileName, String key) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void save(Context context, String fileName, String key, String value) {
		getEditor(context, fileName).putString(key, value).commit();
	}

	public static SharedPreferences.Editor getEditor(Context context, String fileName) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
	}
}

/*
 * Reads one entry from this app's manifest application meta-data and returns it as text, or null
 * when the context, the key or the entry is missing.
 */
package com.calreto.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class BaiduPushUtils {

	/** The manifest's application meta-data value for key, or null when it is absent. */
	public static String getMetaValue(Context context, String key) {
		if (context == null || key == null) {
			return null;
		}
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get(key) != null) {
				// Values that are not strings come back as their toString text; an integer 5, for
				// example, gives "5".
				return info.metaData.get(key).toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}

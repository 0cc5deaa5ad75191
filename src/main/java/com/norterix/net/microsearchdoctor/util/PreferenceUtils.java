/*
 * Thin readers over the default shared preferences; each call fetches the preferences again and
 * returns the given default when the key is absent.
 */
package com.norterix.net.microsearchdoctor.util;

import android.content.Context;
import android.preference.PreferenceManager;

/** Reads from the application's default SharedPreferences. */
public class PreferenceUtils {

	public static String getPrefString(Context context, String key, String defaultValue) {
		// getString throws ClassCastException when the key holds a value of another type, and the
		// boolean and int readers behave the same way.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	public static boolean getPrefBoolean(Context context, String key, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}

	public static int getPrefInt(Context context, String key, int defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
	}
}

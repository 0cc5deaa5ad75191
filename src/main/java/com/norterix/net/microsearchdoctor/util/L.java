/*
 * Logs to the Android log under one fixed tag, or under a class's simple name for the two-argument
 * e.
 */
package com.norterix.net.microsearchdoctor.util;

import android.util.Log;

/** Short log calls under one tag. */
public class L {

	private static final String TAG = "MicroSearchDoctor";

	public static void d(String msg) {
		// String.valueOf turns a null message into the text null instead of failing.
		Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(Class<?> clazz, String msg) {
		Log.e(clazz.getSimpleName(), String.valueOf(msg));
	}
}

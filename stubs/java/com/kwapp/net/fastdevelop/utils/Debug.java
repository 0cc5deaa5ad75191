// Stands in for the kwapp fastdevelop library (com.kwapp.net.fastdevelop) Debug: own code, written from the callers.
package com.kwapp.net.fastdevelop.utils;

public class Debug {
	private static final String TAG = "Debug";

	public static void print(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void print(Exception e) {
		android.util.Log.e(TAG, String.valueOf(e), e);
	}

	public static void Log(String msg) {
		android.util.Log.i(TAG, msg);
	}
}

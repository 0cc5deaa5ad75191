package com.norterix.net.microsearchdoctor.util;

import android.util.Log;

public class ExceptionUtil {

	/** Logs the exception with its stack trace. */
	public static void handleException(Exception e) {
		Log.e("ExceptionUtil", String.valueOf(e.getMessage()), e);
	}
}

// Stands in for xUtils 2 (com.lidroid.xutils) LogUtils: own code, written from the callers.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

	/** Logs at debug level, tagged with the calling class. */
	public static void d(String content) {
		String caller = new Throwable().getStackTrace()[1].getClassName();
		Log.d(caller.substring(caller.lastIndexOf('.') + 1), content);
	}
}

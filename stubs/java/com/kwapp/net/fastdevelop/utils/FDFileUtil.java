// Stands in for the kwapp fastdevelop library (com.kwapp.net.fastdevelop) FDFileUtil: own code, written from the callers.
package com.kwapp.net.fastdevelop.utils;

import android.content.Context;
import android.os.Environment;

public class FDFileUtil {

	/** The external storage folder when it is mounted writable, else the app's files folder. */
	public static String getRootPath(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		return context.getFilesDir().getPath();
	}
}

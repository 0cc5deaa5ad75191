/*
 * Shows a short toast with the given text.
 */
package com.norterix.net.microsearchdoctor.util;

import android.content.Context;
import android.widget.Toast;

public class Tools {

	/** 短提示 */
	public static void showInfo(Context context, String info) {
		// Toasts must be shown from a thread with a Looper, usually the main thread.
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}
}

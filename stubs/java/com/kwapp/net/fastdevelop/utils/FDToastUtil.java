// Stands in for the kwapp fastdevelop library (com.kwapp.net.fastdevelop) FDToastUtil: own code, written from the callers.
package com.kwapp.net.fastdevelop.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Short toasts, made and shown on the main looper. */
public class FDToastUtil {

	public static void show(final Context context, final String text) {
		Runnable toast = new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			toast.run();
		} else {
			new Handler(Looper.getMainLooper()).post(toast);
		}
	}

	public static void show(Context context, int resId) {
		show(context, context.getString(resId));
	}
}

/*
 * A single shared handler that becomes the process-wide default for uncaught exceptions once init
 * runs. It logs each exception with the thread name before passing it on to the earlier default.
 */
package com.norterix.net.microsearchdoctor.util;

import android.content.Context;
import android.util.Log;

/** Logs every uncaught exception, then hands it on to the handler that was there before. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static final CrashHandler INSTANCE = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A repeated init only refreshes the context. Without this check, the handler would record
		// itself as the earlier handler and call itself endlessly.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName()
				+ (mContext != null ? " (" + mContext.getPackageName() + ")" : ""), ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}

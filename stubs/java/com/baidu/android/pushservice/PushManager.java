// Plain stand-in for Baidu push SDK's PushManager (served by no registry): no push service here, calls only log.
package com.baidu.android.pushservice;

import java.util.List;

import android.content.Context;
import android.util.Log;

public class PushManager {
	private static final String TAG = "PushManager";

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.d(TAG, "startWork " + loginType + " " + apiKey + " (no push service)");
	}

	public static void stopWork(Context context) {
		Log.d(TAG, "stopWork (no push service)");
	}

	public static void setTags(Context context, List<String> tags) {
		Log.d(TAG, "setTags " + tags + " (no push service)");
	}

	public static void delTags(Context context, List<String> tags) {
		Log.d(TAG, "delTags " + tags + " (no push service)");
	}

	public static boolean isPushEnabled(Context context) {
		return false;
	}

	public static boolean isConnected(Context context) {
		return false;
	}
}

/*
 * Classifies the device's active network and stores the result in a shared static field, which
 * other code can read after calling the check.
 */
package com.norterix.net.microsearchdoctor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/** 发送前检查网络：records the current network in MyApplication.networkType (0 none, 1 Wi-Fi, 2 mobile). */
	public static void sendingCheckNetworkUtil(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated like having no active network, so the first
		// branch covers both cases.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			MyApplication.networkType = MyApplication.NETWORKTYPE_NONE;
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			MyApplication.networkType = MyApplication.NETWORKTYPE_WIFI;
		} else {
			MyApplication.networkType = MyApplication.NETWORKTYPE_MOBILE;
		}
	}
}

package com.calreto.tools;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ActivityManagerUtil {

	/** True when a service with the given class name is running (on newer systems: one of this app's). */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service != null && info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Keeps push-library work running from a sticky service. onCreate always calls runService, which
 * starts push work with the api_key read through BaiduUtils.getMetaValue. onStartCommand calls it
 * again when BaiduUtils reports a bind. onDestroy starts the push action intent and sets the bind
 * flag to true. onTrimMemory reruns push setup on a new thread when no bind is reported and
 * WelcomeActivity.loginByFlag is -1. The tag helpers subscribe or unsubscribe the tag list that
 * BaiduUtils builds from a device id.
 */
package com.norterix.net.microsearchdoctor.push.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.home.WelcomeActivity;
import com.norterix.net.microsearchdoctor.util.BaiduUtils;

import java.util.Arrays;
import java.util.List;

/**
 * 医生端推送服务(Service)
 * 
 */

@SuppressLint("NewApi")
public class DoctorService extends Service {
	private static final String TAG = "PushService";
	public static final String serviceName = "com.norterix.net.microsearchdoctor.push.service.DoctorService";

	/**
	 * A fixed tag list, used by setTags(String[]).
	 */
	public static final String[] pushTags = { "friends" };

	public DoctorService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "PushService OnBind");
		// Returning null means clients cannot bind to this service.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent it = new Intent(
				"com.norterix.net.microsearchdoctor.push");
		// On a first start, onCreate has already run runService, so this can start push work a
		// second time.
		if (BaiduUtils.hasBind(this)) {
			runService();
		}
		return super.onStartCommand(it, Service.START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Intent localIntent = new Intent("com.norterix.net.microsearchdoctor.push");
		// Starts the push action intent again before the flag is set, so teardown is followed by a
		// new start.
		startService(localIntent);
		BaiduUtils.setBind(this, true);
		Log.v(TAG, "PushService restart");
	}

	/**
	 * 解绑百度推送服务
	 */
	private void unBindBaiduService() {
		try {
			// Order matters: clear the flag, remove the device's tags, stop push work, then stop
			// this service only if HomeActivity.doctor_push_service_Intent is set. Any exception
			// is logged.
			BaiduUtils.setBind(getApplicationContext(), false);
			String device_id = FDSharedPreferencesUtil.get(
					getApplicationContext(), "msd", "device_id");
			PushManager.delTags(this,
					BaiduUtils.getTagsList(device_id)); 
			PushManager.stopWork(getApplicationContext());
			if (HomeActivity.doctor_push_service_Intent != null) {
				boolean isStopService = stopService(new Intent(this,
						DoctorService.class));
				Log.d(TAG, "onDestroy isStopService:" + isStopService);
			}
		} catch (Exception e) {
			Log.e("unBindBaiduService", e.getMessage());
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * 启动「百度推送服务」
	 */
	public void runService() {
		initWithApiKey();
		// isPushEnabled is only logged; the result does not change what happens next.
		Log.d(TAG, "isPushEnabled: "
				+ PushManager.isPushEnabled(getApplicationContext()));
	}

	/**
	 * 订阅频道
	 * 
	 * @param device_id
	 */
	private void setTags(String device_id) {
		List<String> tags = BaiduUtils.getTagsList(device_id);
		PushManager.setTags(getApplicationContext(), tags);
	}

	@Override
	public void onTrimMemory(int level) {
		Log.d(TAG, "onTrimMemory...");
		// Restarts only when the service is not reported bound and loginByFlag is -1. The flag is
		// cleared before runService.
		if (!BaiduUtils.hasBind(this, "com.norterix.net.microsearchdoctor.push.service.DoctorService")
				&& WelcomeActivity.loginByFlag == -1) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "onTrimMemory... restart DoctorService");
					try {
						BaiduUtils.setBind(getApplicationContext(), false);
						runService();
						Log.d(TAG, "onTrimMemory... end restart DoctorService");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// The thread runs at top priority, and super.onTrimMemory runs without waiting for it.
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
		super.onTrimMemory(level);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d(TAG, "onLowMemory...");
	}

	/**
	 * Any exception from setTags is logged instead of thrown.
	 */
	private void setTags(String[] tags) {
		try {
			PushManager.setTags(getApplicationContext(), Arrays.asList(tags));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * 取消订阅频道
	 * 
	 * @param device_id
	 */
	private void delTags(String device_id) {
		List<String> tags = BaiduUtils.getTagsList(device_id);
		PushManager.delTags(getApplicationContext(), tags);
	}

	/**
	 * 初始化百度Push 服务
	 */
	private void initWithApiKey() {
		String apiKey = BaiduUtils.getMetaValue(getApplicationContext(),
				"api_key");
		PushManager.startWork(getApplicationContext(), 0, apiKey);
		Log.d(TAG, "start baidu push service OK.");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		runService();
		Log.v(TAG, "PushService OnCreate");
	}
}

/*
 * Shows a short toast through the application instance, so it works where no Activity is at hand.
 */
package com.norterix.net.microsearchdoctor.report;

import android.widget.Toast;

import com.norterix.net.microsearchdoctor.util.MyApplication;

/**
 * 公共工具类
 * */
public class CommonUtils {

	/**
	 * 提示信息(应用的上下文,不需要传Context)
	 * */
	public static void showToast(String text) {
		Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
	}
}

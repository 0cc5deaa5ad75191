/*
 * Records whether push binding is done by storing the string ok or not under bind_flag in the msd
 * preferences. Also wraps two helpers from com.calreto.tools.
 */
package com.norterix.net.microsearchdoctor.util;

import android.content.Context;

import com.calreto.tools.ActivityManagerUtil;
import com.calreto.tools.BaiduPushUtils;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;

import java.util.Arrays;
import java.util.List;

/**
 * 百度推送：绑定标记、标签和 meta-data
 */
public class BaiduUtils {

	public static boolean hasBind(Context context) {
		// Any stored value other than ok, including no value, counts as unbound.
		return "ok".equals(FDSharedPreferencesUtil.get(context, "msd", "bind_flag"));
	}

	public static boolean hasBind(Context context, String serviceName) {
		// This overload ignores the saved flag and instead asks whether the named service is
		// running.
		return ActivityManagerUtil.isServiceRunning(context, serviceName);
	}

	public static void setBind(Context context, boolean flag) {
		FDSharedPreferencesUtil.save(context, "msd", "bind_flag", flag ? "ok" : "not");
	}

	public static List<String> getTagsList(String originalText) {
		// Splits on every comma without trimming, so "a, b" gives "a" and " b"; the returned list
		// is fixed-size.
		return Arrays.asList(originalText.split(","));
	}

	public static String getMetaValue(Context context, String metaKey) {
		return BaiduPushUtils.getMetaValue(context, metaKey);
	}
}

/*
 * Each request runs a form POST on a new thread and reports back through the caller's Handler.
 * 2001 is sent before the thread starts, and the worker later sends one message, either 2002 or
 * 2003. The loading dialog and the failure toast go through a separate handler on the main looper.
 * Every getNetManagement call returns a new instance.
 */
package com.norterix.net.microsearchdoctor.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calreto.tools.HttpUtils;
import com.kwapp.net.fastdevelop.utils.FDDialogUtil;
import com.kwapp.net.fastdevelop.utils.FDJsonUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;

import java.util.HashMap;

/**
 * 网络请求：表单 POST，在自己的线程里发送，结果交给调用者的 Handler。
 * what 2001 开始，2002 成功（getJson 为 HashMap，getString 为原始文本），2003 失败。
 */
public class NetManagement {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Decides whether a failure toast appears. The seven-argument getJson overwrites it for this
	 * request and for any later request on the same instance.
	 */
	private boolean isToast = true;

	public static NetManagement getNetManagement() {
		return new NetManagement();
	}

	public static NetManagement getNetManagement(Context context) {
		return new NetManagement();
	}

	public void setIsToast(boolean isToast) {
		this.isToast = isToast;
	}

	public void getJson(Context context, Handler handler, String[] keys, String[] values, String url,
			String loadingText) {
		request(context, handler, keys, values, url, loadingText, true);
	}

	public void getJson(Context context, Handler handler, String[] keys, String[] values, String url,
			String loadingText, boolean isToast) {
		this.isToast = isToast;
		request(context, handler, keys, values, url, loadingText, true);
	}

	public void getString(Context context, Handler handler, String[] keys, String[] values, String url,
			String loadingText) {
		request(context, handler, keys, values, url, loadingText, false);
	}

	private void request(final Context context, final Handler handler, String[] keys, String[] values,
			final String url, final String loadingText, final boolean json) {
		// keys and values become alternating key and value entries for HttpUtils.post. A missing
		// or null value is sent as "", so keys {a,b} with values {x} give a, x, b, "". Values
		// beyond keys.length are ignored.
		final Object[] pairs = new Object[keys.length * 2];
		for (int i = 0; i < keys.length; i++) {
			pairs[2 * i] = keys[i];
			pairs[2 * i + 1] = i < values.length && values[i] != null ? values[i] : "";
		}
		// The array hands the dialog from the show runnable to the worker's later cleanup
		// runnable. Both run on the main looper in the order posted, so the show happens before
		// the dismiss.
		final Dialog[] dialog = new Dialog[1];
		if (loadingText != null && context instanceof Activity) {
			mainHandler.post(new Runnable() {
				public void run() {
					if (!((Activity) context).isFinishing()) {
						// An empty loadingText shows 加载中...; a null text or a non-Activity context
						// shows no dialog at all.
						dialog[0] = FDDialogUtil.create(context, "".equals(loadingText) ? "加载中..." : loadingText,
								null, null, R.drawable.loading, 1);
					}
				}
			});
		}
		handler.sendEmptyMessage(2001);
		new Thread() {
			public void run() {
				Object result = null;
				try {
					String body = HttpUtils.post(url, pairs);
					// For getString the raw body is passed on as it is; a null body leaves result
					// null and so reports 2003.
					if (!json) {
						result = body;
					} else if (body != null) {
						Object parsed = new FDJsonUtil().parseJson(body);
						// A parse result that is not a HashMap, or is an empty one, leaves result
						// null and is reported as 2003.
						if (parsed instanceof HashMap && !((HashMap<?, ?>) parsed).isEmpty()) {
							result = parsed;
						}
					}
				} catch (Exception e) {
					L.e(NetManagement.class, "request failed: " + url + " " + e);
				}
				final boolean ok = result != null;
				mainHandler.post(new Runnable() {
					public void run() {
						if (dialog[0] != null && dialog[0].isShowing()) {
							dialog[0].dismiss();
						}
						if (!ok && isToast) {
							FDToastUtil.show(context, "服务器通信失败,请稍后再试");
						}
					}
				});
				// Sent from the worker thread. obj is the HashMap or String on 2002, and null on
				// 2003.
				Message msg = handler.obtainMessage(ok ? 2002 : 2003, result);
				handler.sendMessage(msg);
			}
		}.start();
	}
}

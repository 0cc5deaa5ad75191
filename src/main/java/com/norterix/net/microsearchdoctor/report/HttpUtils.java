/*
 * Runs plain HTTP GET requests with 5000 ms connect and read timeouts and returns the body as
 * UTF-8 text. doGetAsyn wraps doGet in a new thread.
 */
package com.norterix.net.microsearchdoctor.report;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步 GET 请求工具类,结果在子线程里回调
 * */
public class HttpUtils {
	private static final int TIMEOUT_IN_MILLIONS = 5000;

	public interface CallBack {
		void onRequestComplete(String result);
	}

	/**
	 * 异步的 GET 请求;请求失败时不回调
	 * */
	public static void doGetAsyn(final String urlStr, final CallBack callBack) {
		// The callback runs on this new thread, not the UI thread, so it must post any view
		// changes back to the UI thread.
		new Thread() {
			public void run() {
				try {
					String result = doGet(urlStr);
					if (callBack != null) {
						callBack.onRequestComplete(result);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * 同步的 GET 请求,返回响应的文本
	 * */
	public static String doGet(String urlStr) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
		try {
			conn.setReadTimeout(TIMEOUT_IN_MILLIONS);
			conn.setConnectTimeout(TIMEOUT_IN_MILLIONS);
			conn.setRequestMethod("GET");
			// Any status other than 200 throws; through doGetAsyn, that exception is only printed
			// and the callback is skipped.
			if (conn.getResponseCode() != 200) {
				throw new RuntimeException(" responseCode is not 200 ... ");
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[128];
			for (int len; (len = is.read(buf)) != -1;) {
				baos.write(buf, 0, len);
			}
			is.close();
			// The body is always decoded as UTF-8, whatever charset the response declares.
			return baos.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}

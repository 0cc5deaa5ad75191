// Stands in for xUtils 2 (com.lidroid.xutils) HttpUtils: own code, written from the callers.
package com.lidroid.xutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/** Each request runs on its own thread; the callbacks run on the main looper. */
public class HttpUtils {
	private static final int TIMEOUT = 15000;

	/**
	 * Returns the worker Thread, where xUtils 2 returns an HttpHandler. Only onSuccess or
	 * onFailure is called here, never onStart or onLoading as in xUtils 2.
	 */
	public <T> Object send(final HttpRequest.HttpMethod method, final String url,
			final RequestParams params, final RequestCallBack<T> callBack) {
		final Handler handler = new Handler(Looper.getMainLooper());
		// Each request gets a new thread of its own, where xUtils 2 runs requests on a shared
		// thread pool.
		Thread thread = new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				try {
					HttpURLConnection conn = open(url);
					conn.setRequestMethod(method.name());
					conn.setDoOutput(true);
					params.writeTo(conn);
					int code = conn.getResponseCode();
					if (code / 100 != 2) {
						conn.disconnect();
						deliver(handler, callBack, null, null, "HTTP " + code);
						return;
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					copy(in, body);
					conn.disconnect();
					deliver(handler, callBack, (T) body.toString("UTF-8"), null, null);
				} catch (Exception e) {
					deliver(handler, callBack, null, e, String.valueOf(e));
				}
			}
		};
		thread.start();
		return thread;
	}

	/** GETs url into exactly target, creating its parent folders. */
	public Object download(final String url, final String target, final RequestCallBack<File> callBack) {
		final Handler handler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread() {
			public void run() {
				File file = new File(target);
				try {
					HttpURLConnection conn = open(url);
					int code = conn.getResponseCode();
					if (code / 100 != 2) {
						conn.disconnect();
						deliver(handler, callBack, null, null, "HTTP " + code);
						return;
					}
					if (file.getParentFile() != null) {
						file.getParentFile().mkdirs();
					}
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					try {
						copy(in, out);
					} finally {
						out.close();
						conn.disconnect();
					}
					deliver(handler, callBack, file, null, null);
				} catch (Exception e) {
					file.delete();
					deliver(handler, callBack, null, e, String.valueOf(e));
				}
			}
		};
		thread.start();
		return thread;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
	}

	/** Posts onSuccess(result) when msg is null, else onFailure, to the main looper. */
	private static <T> void deliver(Handler handler, final RequestCallBack<T> callBack, final T result,
			final Exception cause, final String msg) {
		handler.post(new Runnable() {
			public void run() {
				if (msg == null) {
					callBack.onSuccess(new ResponseInfo<T>(result));
				} else {
					callBack.onFailure(new HttpException(msg, cause), msg);
				}
			}
		});
	}
}

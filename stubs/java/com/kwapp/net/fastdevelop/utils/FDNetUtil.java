// Stands in for the kwapp fastdevelop library (com.kwapp.net.fastdevelop) FDNetUtil: own code, written from the callers.
package com.kwapp.net.fastdevelop.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.content.Context;

public class FDNetUtil {

	/**
	 * Blocking UTF-8 form POST of keys[i]=values[i] (null as ""); returns the body of a 2xx reply,
	 * else null. The two Object slots are not used (callers pass null, null).
	 */
	public String postDataForString(Context context, String[] keys, String[] values, String url, Object a, Object b) {
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < keys.length; i++) {
				String value = i < values.length && values[i] != null ? values[i] : "";
				form.append(i == 0 ? "" : "&").append(URLEncoder.encode(keys[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() / 100 != 2) {
				conn.disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			in.close();
			conn.disconnect();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Debug.print(e);
			return null;
		}
	}
}

// Stands in for xUtils 2 (com.lidroid.xutils) RequestParams: own code, written from the callers.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Ordered body parameters. The params are not consumed, so the same object can be sent again. */
public class RequestParams {
	/** Each entry is { name, String or File value, MIME type of a file or null }. */
	private final List<Object[]> params = new ArrayList<Object[]>();

	public void addBodyParameter(String name, String value) {
		params.add(new Object[] { name, value == null ? "" : value, null });
	}

	public void addBodyParameter(String name, File file) {
		params.add(new Object[] { name, file, null });
	}

	public void addBodyParameter(String name, File file, String mimeType) {
		params.add(new Object[] { name, file, mimeType });
	}

	/**
	 * Sets the Content-Type and writes the body, built afresh on each call: form-urlencoded UTF-8
	 * when all values are Strings, multipart/form-data when any value is a File.
	 */
	public void writeTo(HttpURLConnection conn) throws IOException {
		boolean multipart = false;
		for (Object[] p : params) {
			multipart |= p[1] instanceof File;
		}
		if (!multipart) {
			StringBuilder sb = new StringBuilder();
			for (Object[] p : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode((String) p[0], "UTF-8")).append('=')
						.append(URLEncoder.encode((String) p[1], "UTF-8"));
			}
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();
			return;
		}
		String boundary = "----xutils" + UUID.randomUUID().toString().replace("-", "");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (Object[] p : params) {
			StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append(p[0]).append('"');
			if (p[1] instanceof File) {
				File file = (File) p[1];
				head.append("; filename=\"").append(file.getName()).append("\"\r\n")
						.append("Content-Type: ").append(p[2] == null ? "application/octet-stream" : p[2]);
			} else {
				head.append("\r\nContent-Type: text/plain; charset=UTF-8");
			}
			out.write(head.append("\r\n\r\n").toString().getBytes("UTF-8"));
			if (p[1] instanceof File) {
				InputStream in = new FileInputStream((File) p[1]);
				try {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
					}
				} finally {
					in.close();
				}
			} else {
				out.write(((String) p[1]).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
	}
}

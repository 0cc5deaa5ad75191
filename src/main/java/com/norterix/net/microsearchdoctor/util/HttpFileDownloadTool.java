/*
 * Downloads a URL into a uniquely named file under a fixed external-storage directory and returns
 * its local path, or an empty string when any step fails.
 */
package com.norterix.net.microsearchdoctor.util;

import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * http文件下载
 */
public class HttpFileDownloadTool {
	// 文件生成路径
	private static String path = Environment.getExternalStorageDirectory().getPath() + "/"
			+ "calreToDoctor" + "/ptt/";

	/**
	 * 文件下载
	 * 
	 * @param httpUrl
	 * @return 本地文件路径，失败时返回空字符串
	 */
	public static String downLoadFile(String httpUrl) {
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream fileOutputStream = null;
		try {
			URL url = new URL(httpUrl);
			conn = (HttpURLConnection) url.openConnection();
			in = conn.getInputStream();
			// 新文件名
			String endname = httpUrl.substring(httpUrl.lastIndexOf("."),
					httpUrl.length());
			// A random UUID name keeps separate downloads of the same URL from overwriting each
			// other.
			String fileName = UUID.randomUUID().toString() + endname;
			File file = new File(path + fileName);
			if (!file.exists()) {
				// createNewFile throws when the directory in path does not exist, so that folder
				// must exist beforehand.
				file.createNewFile();
			}
			fileOutputStream = new FileOutputStream(file);
			int len;
			byte[] buf = new byte[1024];
			while ((len = in.read(buf)) > 0) {
				fileOutputStream.write(buf, 0, len);
			}
			// 关闭流
			fileOutputStream.close();
			in.close();
			return path + fileName;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike, so streams and the connection are released even
			// when copying throws.
			closeQuietly(fileOutputStream);
			closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
		return "";
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

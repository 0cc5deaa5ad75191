// Stands in for the kwapp fastdevelop library (com.kwapp.net.fastdevelop) FDMD5Util: own code, written from the callers.
package com.kwapp.net.fastdevelop.utils;

import java.security.MessageDigest;

public class FDMD5Util {

	/** MD5 of the UTF-8 text as 32 lower-case hex digits. */
	public static String getMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

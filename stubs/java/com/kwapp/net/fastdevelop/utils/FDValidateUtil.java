// Stands in for the kwapp fastdevelop library (com.kwapp.net.fastdevelop) FDValidateUtil: own code, written from the callers.
package com.kwapp.net.fastdevelop.utils;

public class FDValidateUtil {

	public static boolean isEmptyString(String text) {
		return text == null || text.length() == 0;
	}
}

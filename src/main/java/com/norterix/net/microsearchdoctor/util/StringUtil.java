package com.norterix.net.microsearchdoctor.util;

public class StringUtil {

	/** "" for null or the text "null", otherwise the value itself. */
	public static String getValues(String value) {
		if (value == null || "null".equals(value)) {
			return "";
		}
		return value;
	}
}

package com.norterix.net.microsearchdoctor.util;

import java.util.regex.Pattern;

/**
 * Input checks. Mobile numbers as LoginActivity checks them: 11 digits starting with 1.
 */
public class ValidateUtil {
	private static final Pattern PHONE = Pattern.compile("^1[0-9]{10}$");

	public static boolean isPhoneNumber(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}
}

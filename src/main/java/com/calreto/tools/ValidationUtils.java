package com.calreto.tools;

public class ValidationUtils {

	/**
	 * 0 when the password is null or shorter than 6; otherwise the number of kinds of characters
	 * it mixes (digits, lower case, upper case, others), 1 to 4.
	 */
	public static int checkPasswordStrength(String password) {
		if (password == null || password.length() < 6) {
			return 0;
		}
		boolean digit = false, lower = false, upper = false, other = false;
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			if (c >= '0' && c <= '9') {
				digit = true;
			} else if (c >= 'a' && c <= 'z') {
				lower = true;
			} else if (c >= 'A' && c <= 'Z') {
				upper = true;
			} else {
				other = true;
			}
		}
		return (digit ? 1 : 0) + (lower ? 1 : 0) + (upper ? 1 : 0) + (other ? 1 : 0);
	}
}

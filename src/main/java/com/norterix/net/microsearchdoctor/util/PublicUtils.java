package com.norterix.net.microsearchdoctor.util;

import android.util.Base64;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class PublicUtils {

	/** "" for null or the text "null", otherwise the value itself. */
	public static String getValues(String value) {
		return StringUtil.getValues(value);
	}

	/** A money amount as sent to the server: the UTF-8 text in Base64 (no line breaks). */
	public static String getEncrypt(String price) {
		if (price == null) {
			return "";
		}
		try {
			return Base64.encodeToString(price.trim().getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/** The recharge amount, encoded as getEncrypt does. */
	public static String priceEncryption(String price) {
		return getEncrypt(price);
	}

	/**
	 * The bidding countdown as {hours, minutes, seconds}, two digits each. remaining is the time
	 * left in milliseconds; {"00","00","00"} once it has run out. endTime (epoch ms) is not needed
	 * for the split.
	 */
	public static String[] getCountDown(String endTime, long remaining) {
		return split(remaining / 1000);
	}

	/** Shows the time until bidding starts (bidTime in seconds) on the three fields. */
	public static void setBidTime(String bidTime, TextView hour, TextView minute, TextView second) {
		long seconds;
		try {
			seconds = Long.parseLong(bidTime == null ? "" : bidTime.trim());
		} catch (NumberFormatException e) {
			seconds = 0;
		}
		String[] parts = split(seconds);
		hour.setText(parts[0]);
		minute.setText(parts[1]);
		second.setText(parts[2]);
	}

	private static String[] split(long seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		return new String[] { String.format("%02d", seconds / 3600), String.format("%02d", seconds / 60 % 60),
				String.format("%02d", seconds % 60) };
	}
}

package com.calreto.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/** The current time for a list's "last refreshed" header. */
	public static String getRefreshTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
	}

	/** Age in whole years of a "yyyy-MM-dd" birthday; "" when it cannot be read. */
	public static String getAgeByData(String birthday) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		format.setLenient(false);
		Date date;
		try {
			date = format.parse(birthday == null ? "" : birthday.trim());
		} catch (ParseException e) {
			return "";
		}
		Calendar birth = Calendar.getInstance();
		birth.setTime(date);
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		int monthDiff = now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
		if (monthDiff < 0 || (monthDiff == 0 && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return String.valueOf(Math.max(age, 0));
	}

	/** An epoch time (seconds or milliseconds) as "yyyy-MM-dd HH:mm"; other text comes back as it is. */
	public static String getDateByTimeMillis(String time) {
		Date date = toDate(time);
		if (date == null) {
			return time == null ? "" : time;
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
	}

	/** Short time for a list row: "HH:mm" today, "MM-dd" this year, else "yyyy-MM-dd". */
	public static String getDateByMessageListItem(String time) {
		Date date = toDate(time);
		if (date == null) {
			return time == null ? "" : time;
		}
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();
		String pattern = "yyyy-MM-dd";
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			pattern = now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR) ? "HH:mm" : "MM-dd";
		}
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/** Epoch text to a date: values below 10^11 are seconds, larger ones milliseconds. */
	private static Date toDate(String time) {
		long value;
		try {
			value = Long.parseLong(time == null ? "" : time.trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return new Date(value < 100000000000L ? value * 1000 : value);
	}
}

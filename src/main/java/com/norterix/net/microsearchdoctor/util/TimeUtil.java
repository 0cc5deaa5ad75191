package com.norterix.net.microsearchdoctor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Time texts for chats and lists. Every long is epoch milliseconds. */
public class TimeUtil {

	/** Rows closer together than this share one time header. */
	private static final long CHAT_TIME_GAP = 5 * 60 * 1000;

	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}

	/** Digits only, for file names: yyyyMMddHHmmss. */
	public static String getYYYYTime(long time) {
		return format("yyyyMMddHHmmss", time);
	}

	/** The send time that direct chat messages carry: yyyy/MM/dd HH:mm:ss. */
	public static String getSendTime(long time) {
		return format("yyyy/MM/dd HH:mm:ss", time);
	}

	/**
	 * Reads a message's send time: epoch digits (seconds or milliseconds), "yyyy/MM/dd HH:mm:ss",
	 * "yyyy-MM-dd HH:mm:ss" or "MM-dd HH:mm:ss" (this year). Empty or unreadable text gives the
	 * time of receipt.
	 */
	public static long strToLongTime(String text) {
		String s = text == null ? "" : text.trim();
		try {
			long value = Long.parseLong(s);
			return value < 100000000000L ? value * 1000 : value;
		} catch (NumberFormatException e) {
			// not epoch digits
		}
		String[] patterns = { "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "MM-dd HH:mm:ss" };
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
			format.setLenient(false);
			try {
				Date date = format.parse(s);
				if (!pattern.startsWith("yyyy")) {
					Calendar c = Calendar.getInstance();
					int year = c.get(Calendar.YEAR);
					c.setTime(date);
					c.set(Calendar.YEAR, year);
					return c.getTimeInMillis();
				}
				return date.getTime();
			} catch (ParseException e) {
				// try the next form
			}
		}
		return System.currentTimeMillis();
	}

	/** The header over a chat row: "" when it follows the row before within five minutes. */
	public static String compareChatTime(long before, long after) {
		if (after - before < CHAT_TIME_GAP) {
			return "";
		}
		return getChatTime(after);
	}

	/** "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm". */
	public static String getChatTime(long time) {
		int days = daysAgo(time);
		if (days == 0) {
			return format("HH:mm", time);
		} else if (days == 1) {
			return "昨天 " + format("HH:mm", time);
		} else if (sameYear(time)) {
			return format("MM-dd HH:mm", time);
		}
		return format("yyyy-MM-dd HH:mm", time);
	}

	/** For conversation lists: "HH:mm" today, "昨天" yesterday, "MM-dd" this year, else "yyyy-MM-dd". */
	public static String getShowTime(long time) {
		int days = daysAgo(time);
		if (days == 0) {
			return format("HH:mm", time);
		} else if (days == 1) {
			return "昨天";
		} else if (sameYear(time)) {
			return format("MM-dd", time);
		}
		return format("yyyy-MM-dd", time);
	}

	/** The full date and minute: yyyy-MM-dd HH:mm. */
	public static String getOtherShowTime(long time) {
		return format("yyyy-MM-dd HH:mm", time);
	}

	private static boolean sameYear(long time) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
	}

	/** Whole calendar days between the time and today (0 = today, negative = future). */
	private static int daysAgo(long time) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		clearTime(then);
		Calendar today = Calendar.getInstance();
		clearTime(today);
		return (int) Math.round((today.getTimeInMillis() - then.getTimeInMillis()) / (24.0 * 60 * 60 * 1000));
	}

	private static void clearTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}
}

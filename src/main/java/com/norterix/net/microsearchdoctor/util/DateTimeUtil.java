/*
 * Holds a static start year, set to the current year at class load and again by resetStartYear.
 */
package com.norterix.net.microsearchdoctor.util;

import java.util.Calendar;

/**
 * 日期选择的起始年份
 */
public class DateTimeUtil {
	private static int startYear = Calendar.getInstance().get(Calendar.YEAR);

	/**
	 * 关闭日期选择的页面时,起始年份回到今年
	 */
	public static void resetStartYear() {
		startYear = Calendar.getInstance().get(Calendar.YEAR);
	}
}

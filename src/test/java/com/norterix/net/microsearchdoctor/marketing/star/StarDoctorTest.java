/*
 * Checks the star-doctor slot list and the buy screen it opens, after signIn("0"). The buy helper
 * picks start and end days on two calendar dialogs, fills in the ad text and returns the toast.
 * The signed-in record is given money between tries, so one date range is first refused for
 * balance and then bought. After that, an overlapping range and an over-long range are both
 * refused and the balance is left alone.
 */
package com.norterix.net.microsearchdoctor.marketing.star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.marketing.MarketingTest;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import backend.Backend;

/** 明星医生: the department's star slots; buying one with two calendar dates and an ad text, under the money and range rules. */
@RunWith(RobolectricTestRunner.class)
public class StarDoctorTest extends MarketingTest {

	@Test
	public void slotsListAndABuyThatNeedsMoneyAFreeRangeAndAtMostThreeDays() throws Exception {
		Map<String, Object> doc = signIn("0");
		StarDoctorActivity stars = launch(intent(StarDoctorActivity.class));
		ListView list = (ListView) stars.findViewById(R.id.xlv_star_doctor);
		assertEquals("2015-06-10", text(at(list, rowWith(list, R.id.tv_doc_name, "张志强")), R.id.tv_start_time));
		stars.findViewById(R.id.iv_buy_star).performClick();
		// The buy screen is launched from the intent the list started, so it carries the starPrice
		// of 100.
		Intent buy = awaitStarted();
		assertEquals("100", buy.getStringExtra("starPrice"));

		StarBuyActivity slot = launch(buy);
		assertEquals("心血管内科", text(slot.getWindow().getDecorView(), R.id.tv_subject_name));
		assertEquals("购买失败,账户余额不足", buy(slot, 40, 42));
		assertNull(Backend.store().find("star_slots", "doc_id", "1"));
		doc.put("money", "1000");
		// 1000 less the 700 left is 300, which is three days (40, 41 and 42) at 100 each.
		assertEquals("购买成功", buy(slot, 40, 42));
		assertTrue(slot.isFinishing());
		assertEquals("700", doc.get("money"));

		StarBuyActivity again = launch(buy);
		// 42 to 43 overlaps day 42, which was just bought; 50 to 53 spans four days, one past the
		// limit of three.
		assertEquals("购买失败,不能跟其他人选的重复", buy(again, 42, 43));
		assertEquals("购买失败,最多购买3天(连续的),请重新选择时间段", buy(again, 50, 53));
		assertEquals("700", doc.get("money"));
		stars.onRefresh();
		assertEquals(day(40), text(at(list, rowWith(list, R.id.tv_doc_name, "王建国")), R.id.tv_start_time));
	}

	/** Picks the start and end days (days from today) on the calendar, types the ad, buys; answered by the toast. */
	private static String buy(StarBuyActivity slot, int from, int to) throws Exception {
		pick(slot, R.id.tv_start_time, from);
		pick(slot, R.id.iv_end_time, to);
		((EditText) slot.findViewById(R.id.et_advertisement)).setText("高血压专家门诊");
		// Clears earlier toasts so the one awaited comes from this buy.
		ShadowToast.reset();
		slot.findViewById(R.id.btn_star_buy).performClick();
		return awaitToast(null);
	}

	private static void pick(StarBuyActivity slot, int view, int days) {
		slot.findViewById(view).performClick();
		AlertDialog dialog = latestDialog();
		((CalendarPickerView) shadowOf(dialog).getView()).selectDate(date(days));
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Idles the main looper so the picked date is handled before the next step.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static Date date(int days) {
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over month and year ends, so any offset gives a valid date.
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	private static String day(int days) {
		// Same yyyy-MM-dd form as the list's start times, e.g. 2015-06-10.
		return new SimpleDateFormat("yyyy-MM-dd").format(date(days));
	}
}

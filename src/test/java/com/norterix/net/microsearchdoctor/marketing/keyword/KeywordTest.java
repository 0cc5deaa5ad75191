/*
 * Tests the keyword screen, whose tabs are fragments with their own lists: system keywords with
 * search, my keywords, the bid ranking and visit records. Rows are found with rowWith, where
 * position 0 is the header, and tabs switch by clicking their titles. One test proposes a keyword,
 * sees it pending and approves it in the store. Another places a bid through AddPriceActivity and
 * hands that activity's result back to the keyword screen, so the lists reload with the new price.
 */
package com.norterix.net.microsearchdoctor.marketing.keyword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.marketing.MarketingTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import backend.Backend;

/** 抢答关键词: the system list and its search, proposing a keyword, my keywords, the ranking, visit records; a bid and its change. */
@RunWith(RobolectricTestRunner.class)
public class KeywordTest extends MarketingTest {

	private static ListView list(android.support.v4.app.Fragment f, int id) {
		return (ListView) f.getView().findViewById(id);
	}

	@Test
	public void listsSearchRankingAndVisitRecords() throws Exception {
		signIn("0");
		KeywordActivity k = launch(intent(KeywordActivity.class));
		ListView system = list(k.systemKeywordFragment, R.id.xlv_keyword_list);
		assertEquals("6", text(at(system, rowWith(system, R.id.tv_keyword_name, "高血压")), R.id.tv_highest_price));
		search(k.systemKeywordFragment.getView().findViewById(R.id.sv_search_keyword), "律");
		// awaitRows counts the header and footer, so one match means 3 adapter entries, with the
		// match at position 1.
		awaitRows(system, 1);
		assertEquals("心律失常", text(at(system, 1), R.id.tv_keyword_name));

		k.findViewById(R.id.tv_bidding_keyword).performClick();
		ListView ranking = list(k.biddingKeywordFragment, R.id.xlv_bidding_keyword);
		assertEquals("停用", text(at(ranking, rowWith(ranking, R.id.tv_keyword_name, "胸闷")), R.id.tv_is_select));

		k.findViewById(R.id.tv_my_keyword).performClick();
		ListView mine = list(k.myKeywordFragment, R.id.xlv_my_keyword);
		View passed = at(mine, rowWith(mine, R.id.tv_keyword_name, "心悸"));
		assertEquals("通过", text(passed, R.id.tv_is_pass));
		// Only an approved keyword offers the add-price button; a refused one hides it.
		assertEquals(View.VISIBLE, passed.findViewById(R.id.btn_add_price).getVisibility());
		View refused = at(mine, rowWith(mine, R.id.tv_keyword_name, "早搏"));
		assertEquals("拒绝", text(refused, R.id.tv_is_pass));
		assertEquals(View.GONE, refused.findViewById(R.id.btn_add_price).getVisibility());

		k.findViewById(R.id.tv_visit_record).performClick();
		ListView visits = list(k.visitRecordFragment, R.id.xlv_visit_record);
		int answer = rowWith(visits, R.id.tv_question, "血压160/100需要吃药吗？");
		assertEquals("1", text(at(visits, answer), R.id.tv_pay_num));
		assertEquals("2", text(at(visits, answer), R.id.tv_total_num));
		visits.performItemClick(at(visits, answer), answer, answer);
		AnswerUserClickActivity clicks = next();
		ListView who = (ListView) clicks.findViewById(R.id.xlv_answer_user_click);
		assertEquals("10.0.0.21", text(at(who, rowWith(who, R.id.tv_click_account, "13700137003")), R.id.tv_user_ip));
	}

	@Test
	public void aProposedKeywordWaitsForReviewThenJoinsTheSystemList() throws Exception {
		signIn("0");
		KeywordActivity k = launch(intent(KeywordActivity.class));
		k.findViewById(R.id.tv_my_keyword).performClick();
		ListView mine = list(k.myKeywordFragment, R.id.xlv_my_keyword);
		// Waits for the list's first load so the proposal lands in a filled list.
		rowWith(mine, R.id.tv_keyword_name, "心悸");
		propose(k, "房颤");
		assertEquals("关键词添加成功,请耐心等待审核", awaitToast("关键词添加成功,请耐心等待审核"));
		View pending = at(mine, rowWith(mine, R.id.tv_keyword_name, "房颤"));
		assertEquals("待审核", text(pending, R.id.tv_is_pass));
		assertEquals(View.GONE, pending.findViewById(R.id.btn_add_price).getVisibility());
		// A second proposal of the same name is refused with the duplicate message.
		propose(k, "房颤");
		assertEquals("你所添加的关键词已存在或已有人添加", awaitToast("你所添加的关键词已存在或已有人添加"));

		// Approving the keyword in the store and refreshing shows it in the system list without
		// reopening the screen.
		Backend.store().find("keywords", "keyname", "房颤").put("is_pass", "1");
		k.systemKeywordFragment.onRefresh();
		ListView system = list(k.systemKeywordFragment, R.id.xlv_keyword_list);
		rowWith(system, R.id.tv_keyword_name, "房颤");
	}

	@Test
	public void everySecondRowOfTheSystemListIsWhite() throws Exception {
		signIn("0");
		KeywordActivity k = launch(intent(KeywordActivity.class));
		ListView system = list(k.systemKeywordFragment, R.id.xlv_keyword_list);
		rowWith(system, R.id.tv_keyword_name, "高血压");
		// Position 0 is the header, so position 2 is the second keyword row, which has the white
		// background.
		assertEquals(Color.WHITE, ((ColorDrawable) at(system, 2).getBackground()).getColor());
	}

	private static void propose(KeywordActivity k, String name) {
		k.myKeywordFragment.getView().findViewById(R.id.btn_add_keyword).performClick();
		AlertDialog dialog = latestDialog();
		((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aBidNeedsTheStartPriceAWholeRaiseAndTheMoneyThenRanksAndMayBeRaised() throws Exception {
		Map<String, Object> doc = signIn("0");
		KeywordActivity k = launch(intent(KeywordActivity.class));
		ListView system = list(k.systemKeywordFragment, R.id.xlv_keyword_list);
		int row = rowWith(system, R.id.tv_keyword_name, "冠心病");
		at(system, row).findViewById(R.id.btn_add_price).performClick();
		Intent request = awaitStarted();
		AddPriceActivity bid = launch(request);
		// 冠心病 opens at a start price of 3. The refusals below follow the checks in order: 2 is
		// under the start, 4.5 is not whole, and 5 passes both but exceeds the balance of 0.
		assertEquals("3", text(bid.getWindow().getDecorView(), R.id.tv_keyword_price));
		assertEquals("加价不能低于初始价格", offer(bid, "2"));
		assertEquals("加价的幅度必须为整数", offer(bid, "4.5"));
		assertEquals("您的余额不足", offer(bid, "5"));
		// None of the refused offers stored a bid for this keyword and doctor.
		assertNull(Backend.store().find("keyword_bids", "key_id", "2", "doc_id", "1"));

		doc.put("money", "100");
		// Picks the bid's end time through its dialog before offering; idling runs the work that
		// dialog posts.
		bid.findViewById(R.id.tv_last_time).performClick();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("加价成功", offer(bid, "5"));
		assertEquals(1, org.robolectric.Shadows.shadowOf(bid).getResultCode());
		Map<String, Object> held = Backend.store().find("keyword_bids", "key_id", "2", "doc_id", "1");
		assertEquals("5", held.get("my_price"));
		// The end time is stored to the minute, as year-month-day hour:minute.
		assertTrue(String.valueOf(held.get("last_time")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		// Hands result code 1 to the keyword screen, whose system list then shows 5 as 冠心病's
		// highest price.
		result(k, request, 1, null);
		assertEquals("冠心病", text(at(system, rowWith(system, R.id.tv_highest_price, "5")), R.id.tv_keyword_name));

		k.biddingKeywordFragment.onRefresh();
		ListView ranking = list(k.biddingKeywordFragment, R.id.xlv_bidding_keyword);
		View mine = at(ranking, rowWith(ranking, R.id.tv_my_price, "5"));
		assertEquals("冠心病", text(mine, R.id.tv_keyword_name));
		assertEquals("继续使用", text(mine, R.id.tv_is_select));
		mine.findViewById(R.id.btn_add_price).performClick();
		request = awaitStarted();
		assertEquals("加价成功", offer(launch(request), "6"));
		result(k, request, 1, null);
		// Raising to 6 adds a row instead of changing the old one: the 6 row is in use and the 5
		// row shows as an earlier bid.
		assertEquals("继续使用", text(at(ranking, rowWith(ranking, R.id.tv_my_price, "6")), R.id.tv_is_select));
		assertEquals("以往出价", text(at(ranking, rowWith(ranking, R.id.tv_my_price, "5")), R.id.tv_is_select));
	}

	private static String offer(AddPriceActivity bid, String price) throws Exception {
		// Clears earlier toasts so awaitToast(null) returns this click's toast, not the previous
		// offer's.
		org.robolectric.shadows.ShadowToast.reset();
		((EditText) bid.findViewById(R.id.et_my_price)).setText(price);
		bid.findViewById(R.id.btn_add_price).performClick();
		return awaitToast(null);
	}
}

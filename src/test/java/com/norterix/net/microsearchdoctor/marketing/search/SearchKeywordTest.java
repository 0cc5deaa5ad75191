/*
 * Drives the keyword-bidding screens end to end after signIn("0"). It covers the system keyword
 * list's prices, a search, one keyword's price detail, price adjustments gated by a floor and by
 * the balance, and the doctor's own keywords with their viewers. Each step reads from the screen
 * the previous step opened. The record returned by signIn is edited mid-test, so the same
 * adjustment is first refused and then accepted.
 */
package com.norterix.net.microsearchdoctor.marketing.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.marketing.MarketingTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** 搜索关键词: highest and lowest prices, their search, the bidders' detail and a re-bid from it, my prices and viewers. */
@RunWith(RobolectricTestRunner.class)
public class SearchKeywordTest extends MarketingTest {

	/**
	 * The fragment must already have its view, since getView is used without a check.
	 */
	private static ListView list(android.support.v4.app.Fragment f, int id) {
		return (ListView) f.getView().findViewById(id);
	}

	@Test
	public void pricesSearchDetailAndAReBidUnderTheMoneyRule() throws Exception {
		Map<String, Object> doc = signIn("0");
		SearchKeywordActivity s = launch(intent(SearchKeywordActivity.class));
		ListView keywords = list(s.systemKeywordFragment, R.id.xlv_keyword_list);
		// Rows are found by the keyword they show, not by a fixed position.
		View row = at(keywords, rowWith(keywords, R.id.tv_keyword_name, "高血压"));
		assertEquals("8", text(row, R.id.tv_highest_price));
		assertEquals("5", text(row, R.id.tv_lowest_price));
		// Typing 冠 narrows the list to 冠心病, which then sits at position 1.
		search(s.systemKeywordFragment.getView().findViewById(R.id.sv_search_keyword), "冠");
		awaitRows(keywords, 1);
		assertEquals("冠心病", text(at(keywords, 1), R.id.tv_keyword_name));
		at(keywords, 1).findViewById(R.id.btn_search_detail).performClick();
		KeywordPriceDetailActivity unbid = next();
		// For 冠心病 the detail shows its hint and a highest price of 3.
		await(() -> unbid.findViewById(R.id.ll_hint).getVisibility() == View.VISIBLE);
		assertEquals("3", text(unbid.getWindow().getDecorView(), R.id.tv_highest_price));

		// The list still holds only the search result, so it is refreshed before 高血压 is looked up
		// again.
		s.systemKeywordFragment.onRefresh();
		at(keywords, rowWith(keywords, R.id.tv_keyword_name, "高血压")).findViewById(R.id.btn_search_detail).performClick();
		KeywordPriceDetailActivity detail = next();
		View d = detail.getWindow().getDecorView();
		await(() -> "张志强".equals(text(d, R.id.tv_highest_doctor)));
		assertEquals("北京安贞医院", text(d, R.id.tv_highest_hospital));
		assertEquals("刘芳", text(d, R.id.tv_lowest_doctor));
		assertEquals("5", text(d, R.id.tv_lowest_price));

		// With a floor of 5 and a top of 8, an offer of 1 is under the floor. An offer of 9 is
		// refused because the balance can't cover it. After the balance is set to 100, the same 9
		// succeeds and becomes the new highest price.
		assertEquals("价格不能低于系统给的最低价", adjust(d, "1"));
		assertEquals("您的余额不足", adjust(d, "9"));
		doc.put("money", "100");
		assertEquals("价格调整成功", adjust(d, "9"));
		await(() -> "王建国".equals(text(d, R.id.tv_highest_doctor)));
		assertEquals("9", text(d, R.id.tv_highest_price));

		detail.findViewById(R.id.back_nohome_iv).performClick();
		// Leaving through back reports result code 1 to the caller.
		assertEquals(1, shadowOf(detail).getResultCode());

		s.findViewById(R.id.tv_my_keyword).performClick();
		s.myKeywordFragment.onRefresh();
		ListView mine = list(s.myKeywordFragment, R.id.xlv_my_keyword);
		// The row is found by the price 9 just set, which ties the adjustment to the my-keywords
		// list.
		View price = at(mine, rowWith(mine, R.id.tv_my_price, "9"));
		assertEquals("高血压", text(price, R.id.tv_keyword_name));
		assertEquals("使用", text(price, R.id.tv_keyword_state));
		at(mine, rowWith(mine, R.id.tv_keyword_name, "心律失常")).findViewById(R.id.btn_keyword_detail).performClick();
		KeywordUserSeeDetailActivity viewers = next();
		ListView who = (ListView) viewers.findViewById(R.id.xlv_user_see_detail);
		assertEquals("3", text(at(who, rowWith(who, R.id.tv_account, "13700137001")), R.id.tv_charging));
	}
}

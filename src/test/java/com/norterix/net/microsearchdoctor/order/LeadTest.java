package com.norterix.net.microsearchdoctor.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.client.ClientTest;
import com.norterix.net.microsearchdoctor.constant.Constant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.Backend;

/** Leads and bids: the client hall (the client tab's search), today's leads, my bids, and a bid behind the balance. */
@RunWith(RobolectricTestRunner.class)
public class LeadTest extends AppTest {

	@After
	public void noBalance() {
		Constant.keepThreadRun = false; // the bid screen's countdown
		Backend.store().find("doctors", "doc_id", "1").put("money", "0");
	}

	/** One of the pages nothing in the app places, in a plain activity of the test's own. */
	static View show(Fragment page) throws Exception {
		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		return page.getView();
	}

	@Test
	public void todaysLeadsListTheOpenLeads() throws Exception {
		ClientTest.signIn();
		ListView list = ClientTest.rows(show(new NewClientFragment()), R.id.client_lv, 2, R.id.number_tv, "编号：KH0001");
		assertEquals("项目：心脏康复", ClientTest.text(list.getAdapter().getView(2, null, list), R.id.project_tv));
	}

	@Test
	public void aBidWithNoMoneyIsRefusedAndAfterATopUpIsHeldAndShowsInMyBids() throws Exception {
		ClientTest.openClientTab().findViewById(R.id.seek_iv).performClick();
		FindClientActivity hall = launch(awaitStarted());
		((TextView) hall.findViewById(R.id.find_et)).setText("高血压");
		hall.findViewById(R.id.finclient_tv).performClick();
		ListView leads = ClientTest.rows(hall.getWindow().getDecorView(), R.id.find_lv, 1, R.id.number_tv, "编号：KH0001");
		leads.getAdapter().getView(1, null, leads).findViewById(R.id.buy_btn).performClick();
		ClientDetailsBuyActivity buy = launch(awaitStarted());
		TextView step = (TextView) buy.findViewById(R.id.price_tv1);
		await(() -> "5".equals(step.getText().toString()));

		buy.findViewById(R.id.add_price_btn).performClick();
		await(() -> ShadowToast.showedToast("账户余额不足"));
		assertNull(Backend.store().find("bids", "appointment_id", "1"));

		Backend.store().find("doctors", "doc_id", "1").put("money", "100"); // the test's own top-up
		buy.findViewById(R.id.add_price_btn).performClick();
		await(() -> ShadowToast.showedToast("加价成功"));
		Map<String, Object> bid = Backend.store().find("bids", "appointment_id", "1", "doc_id", "1");
		assertEquals("15", bid.get("price"));
		assertEquals("15", ((TextView) buy.findViewById(R.id.my_price_tv)).getText().toString());

		MyOtherFragment myBids = new MyOtherFragment();
		View mine = show(myBids);
		myBids.onRefresh(); // the page loads on a pull only
		ListView bids = ClientTest.rows(mine, R.id.myOder_lv, 1, R.id.other_number_tv, "编号：KH0001");
		assertEquals("您是最新出价", ClientTest.text(bids.getAdapter().getView(1, null, bids), R.id.other_tv_mine_price1));
		assertTrue(ShadowToast.showedToast("加价成功"));
	}
}

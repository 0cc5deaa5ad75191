/*
 * Follows a lead from the client tab's search to its bid screen. There, raising the bid is refused
 * while doctor "1" has a balance of 0 and accepted once the test sets it to 100. The accepted bid
 * is checked both in the bids store and on screen.
 */
package com.norterix.net.microsearchdoctor.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.client.ClientTest;
import com.norterix.net.microsearchdoctor.constant.Constant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.Backend;

/** Leads and bids: the client hall (the client tab's search) and a bid behind the balance. */
@RunWith(RobolectricTestRunner.class)
public class LeadTest extends AppTest {

	@After
	public void noBalance() {
		Constant.keepThreadRun = false; // the bid screen's countdown
		// Puts the balance back to 0 after the test raises it, so the refusal holds on the next
		// run.
		Backend.store().find("doctors", "doc_id", "1").put("money", "0");
	}

	@Test
	public void aBidWithNoMoneyIsRefusedAndAfterATopUpIsHeld() throws Exception {
		ClientTest.openClientTab().findViewById(R.id.seek_iv).performClick();
		FindClientActivity hall = launch(awaitStarted());
		((TextView) hall.findViewById(R.id.find_et)).setText("高血压");
		hall.findViewById(R.id.finclient_tv).performClick();
		ListView leads = ClientTest.rows(hall.getWindow().getDecorView(), R.id.find_lv, 1, R.id.number_tv, "编号：KH0001");
		// Builds the adapter row at position 1 directly and clicks its buy button.
		leads.getAdapter().getView(1, null, leads).findViewById(R.id.buy_btn).performClick();
		ClientDetailsBuyActivity buy = launch(awaitStarted());
		TextView step = (TextView) buy.findViewById(R.id.price_tv1);
		// Waits for the step price 5 to load before bidding.
		await(() -> "5".equals(step.getText().toString()));

		buy.findViewById(R.id.add_price_btn).performClick();
		await(() -> ShadowToast.showedToast("账户余额不足"));
		// A refused raise leaves no bid record for appointment 1.
		assertNull(Backend.store().find("bids", "appointment_id", "1"));

		Backend.store().find("doctors", "doc_id", "1").put("money", "100"); // the test's own top-up
		buy.findViewById(R.id.add_price_btn).performClick();
		await(() -> ShadowToast.showedToast("加价成功"));
		Map<String, Object> bid = Backend.store().find("bids", "appointment_id", "1", "doc_id", "1");
		// The stored bid and the screen's own price agree at 15.
		assertEquals("15", bid.get("price"));
		assertEquals("15", ((TextView) buy.findViewById(R.id.my_price_tv)).getText().toString());
	}
}

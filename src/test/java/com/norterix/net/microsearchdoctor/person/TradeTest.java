/*
 * Checks the transactions screen reached from the personal page's account row: its count, its sum
 * and its first row. It also checks that a row's button opens the client details with that row's
 * data. signIn here is shared with MoneyDetailTest. It sets a token on the doctor's store record
 * and the same token in the prefs, so the screens' requests pass as that doctor.
 */
package com.norterix.net.microsearchdoctor.person;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.order.ClientDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.Backend;

/** J12: the personal page's "支付结算" row opens the doctor's transactions with their totals. */
@RunWith(RobolectricTestRunner.class)
public class TradeTest extends AppTest {

	/** A doctor as a login leaves him (a token the stand-in knows, the prefs the screens read); the XMPP service to bind. */
	static void signIn(String docId) {
		provideXXService();
		Map<String, Object> doc = Backend.store().find("doctors", "doc_id", docId);
		// The token is built from docId, e.g. "person-test-1", and must be the same in the store
		// and in the msd prefs.
		doc.put("token", "person-test-" + docId);
		save("msd", "doc_id", docId);
		save("msd", "token", "person-test-" + docId);
		save("msd", "doc_name", String.valueOf(doc.get("doc_name")));
		save("login", "phone", String.valueOf(doc.get("phone")));
		Constant.account = String.valueOf(doc.get("phone"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void transactionsShowWithTheirCountAndSum() throws Exception {
		signIn("1");
		launch(intent(PersonActivity.class)).findViewById(R.id.layout_person_account).performClick();
		final TradeActivity trade = launch(awaitStarted());
		final TextView count = (TextView) trade.findViewById(R.id.tv_account_count2);
		assertEquals("2", await(new Callable<String>() {
			public String call() {
				// The count shows "0" until the load finishes; null is returned until it changes.
				return "0".equals(count.getText().toString()) ? null : count.getText().toString();
			}
		}));
		// Two transactions totalling 75.5.
		assertEquals("75.5", ((TextView) trade.findViewById(R.id.tv_money_count2)).getText().toString());
		ListView list = (ListView) trade.findViewById(R.id.lv_account_trade2);
		View row = list.getAdapter().getView(1, null, list); // row 0 is the list's pull header
		assertEquals("编号：YY201506010001", ((TextView) row.findViewById(R.id.tv_otem_trade_num2)).getText().toString());
		assertEquals("状态：预约成功", ((TextView) row.findViewById(R.id.state2)).getText().toString());
		row.findViewById(R.id.btn_item_trade_scanner2).performClick();
		Intent details = awaitStarted();
		assertEquals(ClientDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details screen gets the row's record as the serializable "map" extra.
		assertEquals("高血压复诊", ((HashMap<String, Object>) details.getSerializableExtra("map")).get("project_name"));
	}
}

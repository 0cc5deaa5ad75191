/*
 * Opens the balance screen from the personal page after signing in a doctor through
 * TradeTest.signIn, then recharges through two payment paths. Each path is checked against the
 * recharges store and the doctor's balance. open waits until the screen's balance matches the
 * store, so every test starts from a shown balance. Constant.ORDER_NUMBER links the Alipay
 * recharge to its stored order, and the UnionPay order is found through the started intent's tn
 * extra.
 */
package com.norterix.net.microsearchdoctor.person;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.alipay.MobileSecurePayer;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.unionpay.uppay.PayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.Backend;

/** J13: the balance and a recharge, whose payment stays unpaid unless the test itself says it was paid. */
@RunWith(RobolectricTestRunner.class)
public class MoneyDetailTest extends AppTest {

	/** The personal page's "账户明细" row, once the balance has shown. */
	private MoneyDetailActivity open(final String docId) throws Exception {
		TradeTest.signIn(docId);
		launch(intent(PersonActivity.class)).findViewById(R.id.layout_person_detail).performClick();
		final MoneyDetailActivity money = launch(awaitStarted());
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The screen shows the stored value followed by a space and a unit, e.g. money 50
				// as "50 元", so a prefix match is used.
				return balance(money).startsWith(balance(docId) + " ");
			}
		});
		return money;
	}

	private static String balance(MoneyDetailActivity money) {
		return ((TextView) money.findViewById(R.id.tv_money_detail_balance1)).getText().toString();
	}

	private static String balance(String docId) {
		return String.valueOf(Backend.store().find("doctors", "doc_id", docId).get("money"));
	}

	private static void pay(MoneyDetailActivity money, String amount, int button) {
		((EditText) money.findViewById(R.id.et_money_detail_money)).setText(amount);
		money.findViewById(button).performClick();
	}

	private static String awaitDialog(final String start) throws Exception {
		return await(new Callable<String>() {
			public String call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// With no dialog yet the message is empty and cannot match a non-empty start.
				String msg = d == null ? "" : String.valueOf(shadowOf(d).getMessage());
				// Returns null until a dialog message begins with start.
				return msg.startsWith(start) ? msg : null;
			}
		});
	}

	private static Map<String, Object> order(String sn) {
		return Backend.store().find("recharges", "recharge_sn", sn);
	}

	@Test
	public void balanceShowsAndAnUnpaidAlipayRechargeLeavesIt() throws Exception {
		MoneyDetailActivity money = open("1");
		String before = balance("1");
		// Cleared so the number read afterwards can only be the one this recharge set.
		Constant.ORDER_NUMBER = null;
		pay(money, "50", R.id.btn_money_detail_pay);
		assertEquals("支付失败。原因:用户中途取消支付操作,交易状态码:6001", awaitDialog("支付失败"));
		Map<String, Object> order = order(Constant.ORDER_NUMBER);
		assertEquals("50", order.get("price"));
		// State 0 marks the order unpaid, and the balance is unchanged both in the store and on
		// screen.
		assertEquals("0", order.get("state"));
		assertEquals(before, balance("1"));
		assertEquals(before + " 元", balance(money));
	}

	@Test
	public void alipayPaidByTheTestsOwnCallIsCreditedThroughTheCallback() throws Exception {
		MoneyDetailActivity money = open("2");
		BigDecimal before = new BigDecimal(balance("2"));
		// Makes the payer answer status 9000 for the next payment, which the screen reports as
		// 充值成功.
		MobileSecurePayer.setNextResultStatus("9000");
		pay(money, "12.5", R.id.btn_money_detail_pay);
		assertEquals("充值成功", awaitDialog("充值成功"));
		assertEquals("1", order(Constant.ORDER_NUMBER).get("state"));
		// BigDecimal keeps the sum exact, e.g. 30 plus 12.5 gives 42.5 with no float rounding.
		assertEquals(before.add(new BigDecimal("12.5")), new BigDecimal(balance("2")));
	}

	@Test
	public void unionPayAnswersUnpaidAndTheBalanceStays() throws Exception {
		MoneyDetailActivity money = open("1");
		String before = balance("1");
		pay(money, "20", R.id.btn_money_detail_unionpay);
		Intent payIntent = awaitStarted();
		assertEquals("0", order(payIntent.getStringExtra("tn")).get("state"));
		// The payment activity runs on the started intent, and its result code and intent are
		// handed back to the balance screen as an activity result.
		PayActivity plugin = Robolectric.buildActivity(PayActivity.class, payIntent).setup().get();
		shadowOf(money).receiveResult(payIntent, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
		assertEquals("支付失败！", awaitDialog("支付失败"));
		assertEquals(before, balance("1"));
	}
}

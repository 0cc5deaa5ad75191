/*
 * Exercises the answered-question detail screen, AskReferingActivity2, and its paid-chat gate
 * against the Backend store. The @Before method makes sure doctor 3 has a reply to question 3 and
 * records his balance. The @After method restores that balance, drops doctor 3's chat
 * authorizations and disconnects any patient connection, so every test starts with the same money
 * and no authorization. The tests cover three cases: an empty balance that leads to the recharge
 * screen, a balance lowered between opening the screen and paying, which the pay call refuses, and
 * a payment that charges once and then opens an HTTP chat working in both directions.
 */
package com.norterix.net.microsearchdoctor.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.consult.ChatWithUserActivity;
import com.norterix.net.microsearchdoctor.consult.ConsultTest;
import com.norterix.net.microsearchdoctor.consult.UserConsultMainActivity;
import com.norterix.net.microsearchdoctor.person.MoneyDetailActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import backend.Backend;

/** The reply detail of an answered question and its paid-chat gate, then the HTTP chat it opens. */
@RunWith(RobolectricTestRunner.class)
public class ReplyGateTest extends AppTest {
	/**
	 * Doctor 3's row as found in the store. The tests set the balance by writing into this map and
	 * read the server's deduction back from it.
	 */
	private Map<String, Object> doctor;
	/**
	 * The balance as loaded before each test. It is put back in restore so a charge made by one
	 * test does not carry over into the next.
	 */
	private String seedMoney;
	/**
	 * Only the third test opens this connection; it stays null otherwise, hence the null check in
	 * restore.
	 */
	private XMPPConnection patient;

	/** Doctor 3's reply to 陈静's question 3 (costs 8 to chat), as he made it on AskReferingActivity1. */
	@Before
	public void replied() {
		doctor = Backend.store().find("doctors", "doc_id", "3");
		seedMoney = String.valueOf(doctor.get("money"));
		// The reply is added only when none exists, so an existing reply is kept and repeated runs
		// do not create a second row.
		if (QuestionsTest.reply("3") == null) {
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("doc_id", "3");
			reply.put("question_id", "3");
			reply.put("reply_content", "多喝水，夜里抬高枕头");
			reply.put("reply_time", "2026-12-16 09:00");
			Backend.store().add("replies", "reply_id", reply);
		}
	}

	@After
	public void restore() {
		doctor.put("money", seedMoney);
		// Removing doctor 3's authorizations makes the next test's gate ask for payment again
		// instead of opening the chat directly.
		Backend.store().where("chat_authorizations").removeIf(a -> "3".equals(a.get("doc_id")));
		if (patient != null) {
			patient.disconnect();
		}
	}

	/** The answered list's row of question 3, opened as the list opens it. */
	private static AskReferingActivity2 detail() throws Exception {
		UserConsultMainActivity tab = ConsultTest.consultTab();
		tab.findViewById(R.id.historyquestion).performClick();
		OldAskFragment answered = ConsultTest.page(tab, OldAskFragment.class);
		ListView list = QuestionsTest.list(answered);
		// The await returns the lambda's value once it is non-null. The loop stops two short of
		// the count to skip the header and the footer, and returns null to keep polling until
		// question 3's row has loaded. With a count of 5, for example, i runs from 0 to 2.
		int row = await(() -> {
			for (int i = 0; i + 2 < list.getAdapter().getCount(); i++) {
				if ("3".equals(QuestionsTest.cell(list, i, "question_id"))) {
					return i;
				}
			}
			return null;
		});
		// The +1 turns a data index into an adapter position past the header.
		shadowOf(list).performItemClick(row + 1);
		AskReferingActivity2 detail = launch(shadowOf(tab).getNextStartedActivity());
		// Waits for the question text so that the detail's own load has finished before the caller
		// asserts on it or taps it.
		await(() -> "孩子咳嗽一周了，夜里更重，怎么办？".equals(text(detail, R.id.tv_question_content)));
		return detail;
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the avatar; answers the gate's dialog with 确定. */
	private static void payDialog(AskReferingActivity2 detail, String says) {
		// The avatar is the gate. While there is no authorization it shows a dialog whose
		// accept_tv text the caller checks, and yeschangetimebtn confirms that dialog.
		detail.findViewById(R.id.iv).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(says, ((TextView) dialog.findViewById(R.id.accept_tv)).getText().toString());
		dialog.findViewById(R.id.yeschangetimebtn).performClick();
	}

	@Test
	public void replyShowsAndAnEmptyBalanceLeadsToRechargeWithTheChatClosed() throws Exception {
		AskReferingActivity2 detail = detail();
		assertTrue(text(detail, R.id.rep_con).contains("多喝水，夜里抬高枕头"));
		assertEquals("陈静", text(detail, R.id.nickname_number_txt));
		// The seeded balance is "0", so the dialog offers a recharge, and confirming it opens
		// MoneyDetailActivity without charging anything or creating an authorization.
		payDialog(detail, "您的账户余额不足，是否充值？");
		assertEquals(MoneyDetailActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertNull(Backend.store().find("chat_authorizations", "doc_id", "3", "question_id", "3"));
		assertEquals("0", doctor.get("money"));
	}

	@Test
	public void aBalanceSpentElsewhereIsRefusedByThePayCall() throws Exception {
		// A balance of 10 while the detail loads makes the dialog offer the 8 charge. Lowering it
		// to 5 before confirming shows that the pay call checks the balance itself: it refuses,
		// starts nothing, and leaves 5 in place.
		doctor.put("money", "10");
		AskReferingActivity2 detail = detail();
		doctor.put("money", "5");
		payDialog(detail, "与该患者聊天将扣除8元，是否继续？");
		await(() -> ShadowToast.showedToast("您的账户余额不足，请充值"));
		assertNull(shadowOf(detail).getNextStartedActivity());
		assertEquals("5", doctor.get("money"));
	}

	@Test
	public void aToppedUpBalancePaysOnceThenTheHttpChatSendsAndReceives() throws Exception {
		// One payment of 8 from a balance of 20 leaves 12, which is asserted after the chat intent
		// appears.
		doctor.put("money", "20");
		AskReferingActivity2 detail = detail();
		payDialog(detail, "与该患者聊天将扣除8元，是否继续？");
		Intent chat = await(() -> shadowOf(detail).getNextStartedActivity());
		assertEquals(ChatWithUserActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("3", chat.getStringExtra("member_id"));
		assertEquals("12", doctor.get("money"));

		// authorised now: the avatar opens the chat at once, and nothing more is charged
		AskReferingActivity2 again = detail();
		again.findViewById(R.id.iv).performClick();
		assertEquals(ChatWithUserActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertEquals("12", doctor.get("money"));

		ChatWithUserActivity talk = launch(chat);
		((EditText) talk.findViewById(R.id.et_refering_mes)).setText("请把化验单发给我看看");
		talk.findViewById(R.id.btn_refering_send).performClick();
		await(() -> Backend.store().find("chat_messages", "doc_id", "3", "member_id", "3", "message", "请把化验单发给我看看") != null);
		ListView rows = (ListView) talk.findViewById(R.id.lv_refering);
		// Waits until the last row of the chat list has state "1" after the message has been
		// stored on the server.
		await(() -> "1".equals(String.valueOf(((HashMap<?, ?>) rows.getAdapter().getItem(rows.getAdapter().getCount() - 1)).get("state"))));

		// The patient account connects over XMPP through ConsultTest and sends a consult message
		// as member 3. The HTTP chat's last row must then become that text.
		patient = ConsultTest.patient("13700137003");
		patient.sendPacket(ConsultTest.consult("3", "陈静", "好的，马上发"));
		await(() -> "好的，马上发".equals(((HashMap<?, ?>) rows.getAdapter().getItem(rows.getAdapter().getCount() - 1)).get("message")));
	}
}

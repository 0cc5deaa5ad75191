/*
 * Exercises the follow-up question screens reached from the consult tab. These are the contact
 * list that opens one patient's questions, the list of asked questions that opens a reply screen,
 * and one patient's paged question list. Replies and extra questions are written to the backend
 * store and undone afterwards: unanswer runs after each test, and a finally block removes the
 * paging rows. This keeps counts checked in other tests as seeded.
 */
package com.norterix.net.microsearchdoctor.questions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.ask.QuestionReplyActivity;
import com.norterix.net.microsearchdoctor.consult.ConsultTest;
import com.norterix.net.microsearchdoctor.consult.UserConsultMainActivity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import backend.Backend;

/** Patients' follow-up questions: the questions contact list, one patient's questions, and a reply to one. */
@RunWith(RobolectricTestRunner.class)
public class PatientQuestionsTest extends AppTest {

	@After
	public void unanswer() {
		// The reply test marks question 1 replied and adds an answer; both are undone here.
		Backend.store().find("user_questions", "reply_question_id", "1").put("is_reply", "0");
		Backend.store().where("question_answers").clear();
	}

	@Test
	public void aPatientsQuestionsOpenFromTheQuestionsContactList() throws Exception {
		UserConsultMainActivity tab = ConsultTest.consultTab();
		ViewPager pages = (ViewPager) tab.findViewById(R.id.refer_manager_vp);
		tab.findViewById(R.id.searchrecord).performClick();
		pages.setCurrentItem(5); // swiped on from 患者提问
		AddressBookListFragment contacts = ConsultTest.page(tab, AddressBookListFragment.class);
		ListView list = (ListView) contacts.getView().findViewById(R.id.list);
		// Waits for the adapter to be set and to hold two rows before clicking.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		shadowOf(list).performItemClick(1);
		Intent open = shadowOf(tab).getNextStartedActivity();
		// Item 1 opens the questions of user 2, passed as the userInfo map.
		assertEquals("2", ((Map<?, ?>) open.getSerializableExtra("userInfo")).get("user_id"));

		UserSubmitQuestionActivity questions = launch(open);
		ListView rows = (ListView) questions.findViewById(R.id.lv_questionList);
		await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
		// The patient's list has three rows; item 1 is the question checked.
		assertEquals("心电图结果正常还需要复查吗？", ((Map<?, ?>) rows.getAdapter().getItem(1)).get("user_question_content"));
	}

	@Test
	public void aReplyToAPatientsQuestionIsHeldByTheStandIn() throws Exception {
		UserConsultMainActivity tab = ConsultTest.consultTab();
		tab.findViewById(R.id.searchrecord).performClick();
		MessageListFragment asked = ConsultTest.page(tab, MessageListFragment.class);
		ListView list = (ListView) asked.getView().findViewById(R.id.myOder_lv);
		await(() -> list.getAdapter().getCount() == 4);
		shadowOf(list).performItemClick(1);
		Intent open = shadowOf(tab).getNextStartedActivity();
		// The started intent carries the question's record as "data".
		assertEquals("1", ((HashMap<?, ?>) open.getSerializableExtra("data")).get("reply_question_id"));

		QuestionReplyActivity reply = launch(open);
		reply.findViewById(R.id.iv_send_msg).performClick();
		assertEquals("请输入你的建议", ShadowToast.getTextOfLatestToast());
		((EditText) reply.findViewById(R.id.et_content)).setText("  ");
		// The latest toast already reads 请输入你的建议, so comparing its text would pass even without a
		// new toast. Counting toasts shows that one more was raised.
		int toasts = ShadowToast.shownToastCount();
		reply.findViewById(R.id.iv_send_msg).performClick(); // blanks alone are no reply
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		((EditText) reply.findViewById(R.id.et_content)).setText("早上空腹服用");
		reply.findViewById(R.id.iv_send_msg).performClick();
		await(() -> reply.isFinishing());
		assertEquals("早上空腹服用", Backend.store().find("question_answers", "reply_question_id", "1").get("message"));
		// The stored answer holds the typed text, and the question is flagged replied.
		assertEquals("1", Backend.store().find("user_questions", "reply_question_id", "1").get("is_reply"));
	}

	@Test
	public void aPageThatFailsToLoadIsAskedForAgain() throws Exception {
		ConsultTest.consultTab();
		try {
			for (int i = 1; i <= 8; i++) { // nine questions of 刘洋: two pages of eight
				Map<String, Object> q = new HashMap<String, Object>();
				// Keys and values alternate. Each question gets the id 48 followed by i, e.g. 481,
				// and the reply_id paged that the finally block removes them by.
				String[] kv = { "reply_question_id", "48" + i, "doc_id", "3", "user_id", "2", "reply_id", "paged",
						"user_question_content", "第" + i + "次复诊的问题", "user_question_date", "1765936800", "is_reply", "0" };
				for (int k = 0; k < kv.length; k += 2) {
					q.put(kv[k], kv[k + 1]);
				}
				Backend.store().add("user_questions", "reply_question_id", q);
			}
			HashMap<String, Object> patient = new HashMap<String, Object>();
			patient.put("user_id", "2");
			UserSubmitQuestionActivity questions = launch(intent(UserSubmitQuestionActivity.class).putExtra("userInfo", patient));
			ListView rows = (ListView) questions.findViewById(R.id.lv_questionList);
			await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 10);
			// After the first page the adapter has ten positions and position 9 is the footer,
			// whose first child asks for the next page.
			ViewGroup footer = (ViewGroup) rows.getAdapter().getView(9, null, rows);

			// signed in elsewhere while the second page is asked for
			Map<String, Object> doctor = Backend.store().find("doctors", "doc_id", "3");
			Object token = doctor.get("token");
			// A token that no longer matches makes the next-page request send the doctor to the
			// login screen.
			doctor.put("token", "elsewhere");
			footer.getChildAt(0).performClick();
			assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());

			doctor.put("token", token); // signed in here again
			footer.getChildAt(0).performClick();
			// With the token back, the next page loads and the count grows to 11.
			await(() -> rows.getAdapter().getCount() == 11);
			assertEquals("第8次复诊的问题", ((Map<?, ?>) rows.getAdapter().getItem(9)).get("user_question_content"));
		} finally {
			// Removes every added question even if an assertion failed, since they all share the
			// reply_id paged.
			Backend.store().remove("user_questions", "reply_id", "paged");
		}
	}
}

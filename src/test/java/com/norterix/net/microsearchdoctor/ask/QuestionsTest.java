/*
 * Drives the consult tab's new-question and answered-question pages with Robolectric against the
 * Backend store. A reply typed on AskReferingActivity1 lands in the store's replies table, and the
 * question then leaves the new list and heads the answered list. The static helpers list, cell and
 * reply are also used by ReplyGateTest. The second test checks that a reply the server refuses
 * leaves the answer screen open with the typed text still in it.
 */
package com.norterix.net.microsearchdoctor.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.client.ClientTest;
import com.norterix.net.microsearchdoctor.consult.ConsultTest;
import com.norterix.net.microsearchdoctor.consult.UserConsultMainActivity;
import com.norterix.net.microsearchdoctor.person.PersonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.Backend;

/** The questions pages of the consult tab: new questions, the answer, and the answered list. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest extends AppTest {

	/**
	 * NewAskFragment and OldAskFragment use the same list id, so one helper serves both pages. The
	 * fragment must already have created its view, or getView() returns null.
	 */
	static ListView list(Fragment page) {
		return (ListView) page.getView().findViewById(R.id.myOder_lv);
	}

	/**
	 * Adapter position 0 is the list's header, so data row i is read at position i + 1. Each item
	 * is a map keyed by column name: cell(list, 0, "question_id") reads adapter item 1.
	 */
	static Object cell(ListView list, int i, String key) {
		return ((Map<?, ?>) list.getAdapter().getItem(i + 1)).get(key);
	}

	/** The reply of doctor 3 to the question, in the stand-in. */
	static Map<String, Object> reply(String questionId) {
		// Returns null until doctor 3 has a reply row for that question, which is why callers poll
		// it with await.
		return Backend.store().find("replies", "doc_id", "3", "question_id", questionId);
	}

	@Test
	public void newQuestionIsAnsweredAndThenListedAsAnswered() throws Exception {
		UserConsultMainActivity tab = ConsultTest.consultTab();
		tab.findViewById(R.id.newquestion).performClick();
		NewAskFragment fresh = ConsultTest.page(tab, NewAskFragment.class);
		// A count above two means at least one question row besides the header and the footer.
		await(() -> list(fresh).getAdapter().getCount() > 2);
		String id = String.valueOf(cell(list(fresh), 0, "question_id"));
		String content = String.valueOf(cell(list(fresh), 0, "question_content"));

		// not certified: the answer button gives the certification dialog
		save("msd", "is_authen", "0");
		fresh.getView().findViewById(R.id.btn_answer).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn));

		// Position 1 is the first data row, the same row that cell(list, 0, ...) read above, so
		// the started intent must carry that row's content.
		shadowOf(list(fresh)).performItemClick(1);
		Intent open = shadowOf(tab).getNextStartedActivity();
		assertEquals(content, open.getStringExtra("question_content"));
		AskReferingActivity1 answer = launch(open);
		Thread.sleep(400); // the screen finds its keyboard 200 ms after it opens
		answer.findViewById(R.id.btn_refering_send).performClick();
		assertEquals("您输入的内容为空，请重新输入", ShadowToast.getTextOfLatestToast());
		assertFalse(answer.isFinishing()); // the doctor can still type the answer

		answer = launch(open); // ME opens the doctor's own page and closes the answer
		answer.findViewById(R.id.me_iv).performClick();
		assertEquals(PersonActivity.class.getName(), shadowOf(answer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(answer.isFinishing());

		answer = launch(open);
		Thread.sleep(400);
		((EditText) answer.findViewById(R.id.et_refering_mes)).setText("建议低盐饮食，一周后复测血压");
		answer.findViewById(R.id.btn_refering_send).performClick();
		// The send finishes off the main thread, so the test polls the store until the reply row
		// exists and only then compares its text.
		await(() -> reply(id) != null);
		assertEquals("建议低盐饮食，一周后复测血压", reply(id).get("reply_content"));

		OldAskFragment answered = ConsultTest.page(tab, OldAskFragment.class);
		// The answered page is reloaded explicitly, and the wait requires the just-answered
		// question to be its first row.
		answered.onRefresh();
		await(() -> list(answered).getAdapter().getCount() > 2 && id.equals(cell(list(answered), 0, "question_id")));
		fresh.onRefresh();
		// The new page is reloaded and accepted once its first row is no longer the answered
		// question.
		await(() -> list(fresh).getAdapter().getCount() > 1 && !id.equals(cell(list(fresh), 0, "question_id")));
	}

	@Test
	public void anAnswerTheServerRefusesKeepsThePageAndTheText() throws Exception {
		ClientTest.signIn();
		// a question the server no longer has
		AskReferingActivity1 answer = launch(intent(AskReferingActivity1.class).putExtra("question_id", "9901")
				.putExtra("question_content", "头痛三天了，要紧吗？").putExtra("nickname", "刘洋"));
		Thread.sleep(400); // the screen finds its keyboard 200 ms after it opens
		EditText text = (EditText) answer.findViewById(R.id.et_refering_mes);
		text.setText("先测一下血压");
		answer.findViewById(R.id.btn_refering_send).performClick();
		// The refusal comes back asynchronously, so the test waits for the failure toast before
		// checking that the screen and the text were kept.
		await(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(answer.isFinishing());
		assertEquals("先测一下血压", text.getText().toString());
	}
}

package com.norterix.net.microsearchdoctor.emr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import backend.Backend;

/** Jobs of the EMR tab (tile 电子病历): the case list, case entry, view and edit, and the electronic reports. */
@RunWith(RobolectricTestRunner.class)
public class EmrTest extends AppTest {

	/** Doctor 1 as a login leaves him: a token the stand-in knows and the prefs the screens read. */
	static void signIn() {
		provideXXService();
		Backend.store().find("doctors", "doc_id", "1").put("token", "emr-test");
		save("msd", "doc_id", "1");
		save("msd", "token", "emr-test");
		save("msd", "subject_id", "3");
		save("msd", "subject_name", "心血管内科");
	}

	/** Tile 电子病历 on the home screen, then the page that HomeActivity's tab "3" starts. */
	static EMRMainActivity openEmr() throws Exception {
		signIn();
		launch(intent(MainActivity.class)).findViewById(R.id.ll_04).performClick();
		launch(awaitStarted());
		assertEquals("3", HomeActivity.mTabHost.getCurrentTabTag());
		// Robolectric's TabHost keeps the tab's intent and starts nothing: start it as the system would
		return launch(shadowOf(shadowOf(HomeActivity.mTabHost).getSpecByTag("3")).getContentAsIntent());
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> row(ListView list, int index) {
		return (Map<String, Object>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(index);
	}

	static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	static Map<String, Object> addRecord(String name) {
		Map<String, Object> rec = new LinkedHashMap<String, Object>();
		rec.put("doc_id", "1");
		rec.put("member_name", name);
		rec.put("sex", "女");
		rec.put("member_head_thumbnail", "");
		return Backend.store().add("medical_records", "case_history_id", rec);
	}

	@Test
	public void caseListPagesInDeletesOnLongPressAndOpensTheCase() throws Exception {
		Map<String, Object> rec = addRecord("赵敏");
		EMRMainActivity emr = openEmr();
		ListView list = (ListView) emr.inemr.getView().findViewById(R.id.improtemr_lv);
		await(() -> rows(list) > 0);
		assertEquals("赵敏", row(list, 0).get("member_name"));
		assertEquals("张伟", row(list, rows(list) - 1).get("member_name"));

		((android.view.View) list.getAdapter().getView(2, null, list)).findViewById(R.id.lookDetail_tv).performClick();
		Intent look = awaitStarted();
		assertEquals(LookCaseHistoryActivity.class.getName(), look.getComponent().getClassName());
		assertEquals(row(list, 1).get("case_history_id"), look.getStringExtra("medical_record_id"));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> !"赵敏".equals(row(list, 0).get("member_name")));
		assertNull(Backend.store().find("medical_records", "case_history_id", String.valueOf(rec.get("case_history_id"))));
	}
}

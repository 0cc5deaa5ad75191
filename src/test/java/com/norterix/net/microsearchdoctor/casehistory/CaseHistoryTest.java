/*
 * Opens the case-history screen from home tile ll_07, signed in as EmrTest arranges, and checks
 * the hospital records loaded from the backend. The first test checks the paging: ten rows on the
 * first page, twelve after the footer is tapped, a toast and no change after a further tap, and a
 * row that opens ReportWebActivity, whose loaded URL is fetched to read the page it serves. The
 * second test combines the type, office and doctor filter popups, then shows that typing a search
 * name resets the type and office labels.
 */
package com.norterix.net.microsearchdoctor.casehistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.emr.EmrTest;
import com.norterix.net.microsearchdoctor.home.MainActivity;
import com.norterix.net.microsearchdoctor.report.MedicalsList;
import com.norterix.net.microsearchdoctor.report.ReportWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

/** Case history (tile 检查报告): the hospital's records by type, subject and doctor, search, paging, the record's page. */
@RunWith(RobolectricTestRunner.class)
public class CaseHistoryTest extends AppTest {

	/**
	 * The home activity is launched and the tile tapped, and awaitStarted returns the intent it
	 * started, which is then launched as the case-history screen.
	 */
	static CaseHistoryActivity open() throws Exception {
		EmrTest.signIn();
		launch(intent(MainActivity.class)).findViewById(R.id.ll_07).performClick();
		return launch(awaitStarted());
	}

	static ListView list(CaseHistoryActivity a) {
		return (ListView) a.findViewById(R.id.lv_history_info);
	}

	/**
	 * The list's adapter is a HeaderViewListAdapter, so counting the wrapped adapter gives only
	 * record rows, without the header and footer.
	 */
	static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	static String name(ListView list, int i) {
		return ((MedicalsList) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(i)).getUser_name();
	}

	/** Checks the filter box and picks the popup's row of that text, once the box's list has come. */
	static void choose(CheckBox box, String text) throws Exception {
		// Each poll unticks and reticks the box so its listener fires again. The popup is returned
		// only once it is showing, which it does after the box's option list has arrived.
		PopupWindow popup = await(() -> {
			box.setChecked(false);
			box.setChecked(true);
			PopupWindow p = shadowOf(app()).getLatestPopupWindow();
			return p != null && p.isShowing() ? p : null;
		});
		ListView items = (ListView) popup.getContentView().findViewById(R.id.lv_item);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Each option row is built through getView to read its text, and the matching position
			// is clicked. If no option matches, an AssertionError naming the text is thrown so the
			// test fails clearly.
			if (text.equals(((TextView) items.getAdapter().getView(i, null, items)).getText().toString())) {
				items.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	@Test
	public void recordsPageToTheirEndAndARowOpensItsPage() throws Exception {
		CaseHistoryActivity history = open();
		ListView list = list(history);
		await(() -> rows(list) == 10);
		assertEquals("门诊病历", ((TextView) history.findViewById(R.id.cb_type)).getText().toString());
		assertEquals("马超", name(list, 0));
		// The last adapter position is the footer, and its first child is the load-more control
		// tapped below.
		ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.getChildAt(0).performClick();
		// The second page adds two records (10 to 12). The next tap loads nothing, shows the
		// toast, and leaves the count at 12.
		await(() -> rows(list) == 12);
		footer.getChildAt(0).performClick();
		await(() -> ShadowToast.showedToast("暂无更多数据"));
		assertEquals(12, rows(list));

		list.performItemClick(null, 12, 12);
		ReportWebActivity web = launch(awaitStarted());
		String page = shadowOf((WebView) web.findViewById(R.id.wv_report)).getLastLoadedUrl();
		// Fetches the URL the WebView loaded through a plain URL stream, decodes it as UTF-8, and
		// checks that the served page names the patient.
		try (InputStream in = new URL(page).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("患者:张伟"));
		}
	}

	@Test
	public void typeSubjectAndDoctorFiltersCombineAndSearchClearsThem() throws Exception {
		CaseHistoryActivity history = open();
		ListView list = list(history);
		await(() -> rows(list) == 10);
		CheckBox type = (CheckBox) history.findViewById(R.id.cb_type), office = (CheckBox) history.findViewById(R.id.cb_office),
				doctor = (CheckBox) history.findViewById(R.id.cb_doctor);
		choose(office, "儿科");
		// Picking this office cuts the records to four, and picking the doctor keeps the same four
		// while the doctor box shows the chosen name.
		await(() -> rows(list) == 4);
		choose(doctor, "李秀英");
		await(() -> rows(list) == 4 && "李秀英".equals(doctor.getText().toString()));
		choose(type, "住院病历");
		// Switching the type leaves no records and shows the end toast. Picking another office
		// then leaves one record and resets the doctor box to its default label.
		await(() -> ShadowToast.showedToast("暂无更多数据") && rows(list) == 0);
		choose(office, "心血管内科");
		await(() -> rows(list) == 1 && "医生".equals(doctor.getText().toString()));
		assertEquals("张伟", name(list, 0));

		((EditText) history.findViewById(R.id.edt_search_name)).setText("陈");
		// Typing a name searches without any tap, and it also returns the type and office boxes to
		// their default labels.
		await(() -> rows(list) == 1 && "陈静".equals(name(list, 0)));
		assertEquals("门诊病历", type.getText().toString());
		assertEquals("科室", office.getText().toString());
	}
}

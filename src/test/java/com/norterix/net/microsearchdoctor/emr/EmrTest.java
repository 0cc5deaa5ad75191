/*
 * Drives the electronic medical record tab end to end. signIn() gives doctor 1 a token and the
 * prefs without a login screen, openEmr() taps the tile and launches tab "3"'s page, and page()
 * moves the EMRMainActivity pager to the case list (0), the case form (1) or the report list (2).
 * The case and report lists sit in a HeaderViewListAdapter with one header, so row() and rows()
 * read the wrapped adapter while listener positions are one higher than row indexes. Tests seed
 * medical_records, proceedings, record_pics and moulds directly, act through the screens, pass
 * activity results back by hand through answer() and receiveResult, then read the store or the
 * served URLs back.
 */
package com.norterix.net.microsearchdoctor.emr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Backend;

/** Jobs of the EMR tab (tile 电子病历): the case list, case entry, view and edit, and the electronic reports. */
@RunWith(RobolectricTestRunner.class)
public class EmrTest extends AppTest {

	/** Doctor 1 as a login leaves him: a token the stand-in knows and the prefs the screens read. */
	public static void signIn() {
		provideXXService();
		// The doctor row's token and the saved token must be the same value for the app's requests
		// to be accepted.
		Backend.store().find("doctors", "doc_id", "1").put("token", "emr-test");
		save("msd", "doc_id", "1");
		save("msd", "token", "emr-test");
		save("msd", "subject_id", "3");
		save("msd", "subject_name", "心血管内科");
	}

	/** Tile 电子病历 on the home screen, then the page that HomeActivity's tab "3" starts. */
	static EMRMainActivity openEmr() throws Exception {
		signIn();
		// ll_04 is the 电子病历 tile.
		launch(intent(MainActivity.class)).findViewById(R.id.ll_04).performClick();
		launch(awaitStarted());
		assertEquals("3", HomeActivity.mTabHost.getCurrentTabTag());
		// Robolectric's TabHost keeps the tab's intent and starts nothing: start it as the system would
		return launch(shadowOf(shadowOf(HomeActivity.mTabHost).getSpecByTag("3")).getContentAsIntent());
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> row(ListView list, int index) {
		// Unwraps the header adapter: index 0 is the first data row, which is position 1 on the
		// ListView.
		return (Map<String, Object>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(index);
	}

	static int rows(ListView list) {
		// Data rows only; the header and any footer are not counted.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/**
	 * A full record for doctor 1 with every text field filled. The returned map is the stored row
	 * itself, so tests read its case_history_id from it and later see edits in it.
	 */
	static Map<String, Object> addRecord(String name) {
		Map<String, Object> rec = new LinkedHashMap<String, Object>();
		rec.put("doc_id", "1");
		rec.put("member_name", name);
		rec.put("sex", "女");
		rec.put("member_head_thumbnail", "");
		String[] keys = { "birthday", "address", "contact", "complaints", "past_history", "heavy_history", "diagnosis",
				"treatment_programs", "indications_doctor", "answer_type_name" };
		String[] values = { "1980-01-01", "北京市西城区", "13700137009", "胸痛", "无", "胸痛一月", "冠心病", "药物治疗", "王建国",
				"冠心病" };
		for (int i = 0; i < keys.length; i++) {
			rec.put(keys[i], values[i]);
		}
		return Backend.store().add("medical_records", "case_history_id", rec);
	}

	@Test
	public void caseListPagesInDeletesOnLongPressAndOpensTheCase() throws Exception {
		Map<String, Object> rec = addRecord("赵敏");
		EMRMainActivity emr = openEmr();
		ListView list = (ListView) emr.inemr.getView().findViewById(R.id.improtemr_lv);
		await(() -> rows(list) > 0);
		// Newest first: the just-added 赵敏 heads the list and the seeded 张伟 ends it.
		assertEquals("赵敏", row(list, 0).get("member_name"));
		assertEquals("张伟", row(list, rows(list) - 1).get("member_name"));

		// View position 2 is data row 1 because of the header.
		list.getAdapter().getView(2, null, list).findViewById(R.id.lookDetail_tv).performClick();
		Intent look = awaitStarted();
		assertEquals(LookCaseHistoryActivity.class.getName(), look.getComponent().getClassName());
		assertEquals(row(list, 1).get("case_history_id"), look.getStringExtra("medical_record_id"));

		// Long press at position 1 targets the first data row, 赵敏.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> !"赵敏".equals(row(list, 0).get("member_name")));
		assertNull(Backend.store().find("medical_records", "case_history_id", String.valueOf(rec.get("case_history_id"))));
	}

	/** The page of the EMR pager at that index, once its view is made. */
	static View page(EMRMainActivity emr, int index) throws Exception {
		// Index 0 is the case list, 1 the form, 2 the reports; a page's view exists only once the
		// pager has made it, hence the await.
		emr.emr_vp.setCurrentItem(index);
		Fragment f = index == 0 ? emr.inemr : index == 1 ? emr.mreFragment : emr.electronicReportFragment;
		return await(() -> f.getView());
	}

	static void type(View form, int id, String text) {
		((TextView) form.findViewById(id)).setText(text);
	}

	/** Taps the tile at that index of a picture grid (its add tile is the last). */
	static void tapTile(View form, int gridId, int index) {
		GridView grid = (GridView) form.findViewById(gridId);
		// Clicks a view built by the adapter for that index rather than an on-screen child; with
		// no pictures yet, index 0 is the add tile.
		grid.getAdapter().getView(index, null, grid).performClick();
	}

	/** Answers the request the activity started last with the screen's result, as the system hands it back. */
	static void answer(Activity from, Activity screen) {
		ShadowActivity s = shadowOf(screen);
		// Passes the screen's own start intent as the request, with the result code and data it
		// set.
		shadowOf(from).receiveResult(screen.getIntent(), s.getResultCode(), s.getResultIntent());
	}

	/** 确定 on the date dialog shown last (its click reaches the dialog through the looper). */
	static void pickDate() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's click is posted to the main looper; idling runs it so the date is set
		// before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void enterCaseWithPhotoStepAndReportThenItHeadsTheList() throws Exception {
		EMRMainActivity emr = openEmr();
		emr.onAddCaseHistory.performClick();
		View form = page(emr, 1);
		Spinner items = (Spinner) form.findViewById(R.id.subjectItems_spinner);
		// At least two items, so that selection 1 exists.
		await(() -> items.getAdapter() != null && items.getAdapter().getCount() > 1);
		// The case number arrives asynchronously and starts with "BL".
		await(() -> ((TextView) form.findViewById(R.id.caseHistoryNum_tv)).getText().toString().startsWith("BL"));
		type(form, R.id.doctor_name_et, "孙浩");
		// Item 1 is the subject stored as answer_type_name, checked later as 冠心病.
		items.setSelection(1);
		form.findViewById(R.id.birthday_tv).performClick();
		pickDate();
		type(form, R.id.address_et, "北京市东城区");
		type(form, R.id.phone_et, "13700137001");
		int[] texts = { R.id.chief_complaint_et, R.id.past_medical_record_id, R.id.current_medical_record_et,
				R.id.diagnosis_et, R.id.treatment_plan_et, R.id.sign_name_et };
		for (int id : texts) {
			type(form, id, "内容" + id);
		}

		// a photo of the physical exam from the gallery
		tapTile(form, R.id.phy_images_gv, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.photo).performClick();
		// The dialog starts the request on the activity, not the fragment, so it is read from emr.
		Intent gallery = shadowOf(emr).getNextStartedActivityForResult().intent;
		File photo = new File(((Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A real 40×40 JPEG in the requested output file, so the app can decode and upload it.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// An empty data intent: the app takes the picture from its EXTRA_OUTPUT file.
		shadowOf(emr).receiveResult(gallery, Activity.RESULT_OK, new Intent());

		// a treatment step
		form.findViewById(R.id.addTreatProcess_btn).performClick();
		// The step screen is launched from the intent the form started for result.
		TreatProcess steps = launch(shadowOf(emr).getNextStartedActivityForResult().intent);
		steps.findViewById(R.id.treatTime_tv).performClick();
		pickDate();
		type(steps.getWindow().getDecorView(), R.id.treatDesc_et, "首诊");
		// Adds the step to the screen's list; finish sets the result that answer() hands back.
		steps.findViewById(R.id.addProcess_btn).performClick();
		steps.findViewById(R.id.finish_btn).performClick();
		answer(emr, steps);

		// the patient's test report
		tapTile(form, R.id.aux_images_gv, 0);
		// Picks an existing electronic report instead of a photo.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_select_report).performClick();
		SelectReportActivity select = launch(shadowOf(emr).getNextStartedActivityForResult().intent);
		ListView reports = (ListView) select.findViewById(R.id.xlv_electronic_reports);
		// Doctor 1 has one report to choose.
		await(() -> rows(reports) == 1);
		// Position 1 is the first data row past the header.
		reports.getOnItemClickListener().onItemClick(reports, null, 1, 0);
		select.findViewById(R.id.btn_complete).performClick();
		answer(emr, select);

		TextView number = (TextView) form.findViewById(R.id.caseHistoryNum_tv);
		// The number shown now, so a fresh one can be seen to replace it after saving.
		String sent = number.getText().toString();
		form.findViewById(R.id.addCaseHistory_btn).performClick();
		await(() -> ShadowToast.showedToast("添加病历成功"));
		// A successful save moves the pager back to the case list.
		assertEquals(0, emr.emr_vp.getCurrentItem());
		// the next case gets a number of its own
		await(() -> !sent.equals(number.getText().toString()));
		ListView list = (ListView) emr.inemr.getView().findViewById(R.id.improtemr_lv);
		await(() -> "孙浩".equals(row(list, 0).get("member_name")));
		String id = String.valueOf(row(list, 0).get("case_history_id"));
		Map<String, Object> rec = Backend.store().find("medical_records", "case_history_id", id);
		assertEquals("冠心病", rec.get("answer_type_name"));
		assertEquals("13700137001", rec.get("contact"));
		assertEquals("首诊", Backend.store().find("proceedings", "case_history_id", id).get("treatment"));
		// The form photo is stored first with pic_from "2", then the chosen report with "1".
		assertEquals(Arrays.asList("2", "1"), pics(id, "pic_from"));
		Map<String, Object> report = Backend.store().find("record_pics", "case_history_id", id, "pic_from", "1");
		assertEquals("1", report.get("mould_id"));
		// Opening the small picture's URL shows it is served.
		new URL(String.valueOf(report.get("small_pic"))).openStream().close();
		try (InputStream served = new URL(String.valueOf(
				Backend.store().find("record_pics", "case_history_id", id, "pic_from", "2").get("big_pic"))).openStream()) {
			// The served big picture is byte for byte the file written above.
			assertArrayEquals(Files.readAllBytes(photo.toPath()), served.readAllBytes());
		}
	}

	@Test
	public void aPictureTheGalleryHandsBackGoesIntoTheGrid() throws Exception {
		EMRMainActivity emr = openEmr();
		View form = page(emr, 1);
		tapTile(form, R.id.phy_images_gv, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.photo).performClick();
		Intent gallery = shadowOf(emr).getNextStartedActivityForResult().intent;
		File picked = File.createTempFile("picked", ".jpg");
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", picked);
		// This time the result carries the picked file's Uri as data, and that path becomes
		// big_pic of the grid's first item.
		shadowOf(emr).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		GridView grid = (GridView) form.findViewById(R.id.phy_images_gv);
		assertEquals(picked.getPath(), ((Map<?, ?>) grid.getAdapter().getItem(0)).get("big_pic"));
	}

	/**
	 * One field's values over a case's pictures, in the order the store's where answers them.
	 */
	static List<Object> pics(String caseId, String key) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> p : Backend.store().where("record_pics", "case_history_id", caseId)) {
			out.add(p.get(key));
		}
		return out;
	}

	/** The case's view as its list row's detail button opens it. */
	static LookCaseHistoryActivity look(EMRMainActivity emr, String name) throws Exception {
		ListView list = (ListView) page(emr, 0).findViewById(R.id.improtemr_lv);
		await(() -> rows(list) > 0 && name.equals(row(list, 0).get("member_name")));
		// View position 1 is the first data row, the case just waited for.
		list.getAdapter().getView(1, null, list).findViewById(R.id.lookDetail_tv).performClick();
		LookCaseHistoryActivity look = launch(awaitStarted());
		// A non-empty diagnosis shows the case details have loaded.
		await(() -> ((TextView) look.findViewById(R.id.tv_casedown_diagnose)).getText().length() > 0);
		return look;
	}

	@Test
	public void viewCaseDeleteAStepEditFieldsAndStepsThenDeleteTheCase() throws Exception {
		Map<String, Object> rec = addRecord("周婷");
		String id = String.valueOf(rec.get("case_history_id"));
		Map<String, Object> step = new LinkedHashMap<String, Object>();
		step.put("case_history_id", id);
		step.put("treatment", "首诊");
		Backend.store().add("proceedings", "proceeding_id", step);
		// two auxiliary pictures whose ids are also those of reports: doctor 1's (2) and doctor 2's (3)
		String url = "http://" + System.getProperty("api.host") + "/weixun/data/system/report.png";
		for (String picId : new String[] { "2", "3" }) {
			Map<String, Object> pic = new LinkedHashMap<String, Object>();
			pic.put("case_history_id", id);
			pic.put("pic_id", picId);
			pic.put("pic_from", "1");
			pic.put("small_pic", url);
			pic.put("big_pic", url);
			Backend.store().add("record_pics", "pic_id", pic);
		}
		EMRMainActivity emr = openEmr();
		LookCaseHistoryActivity look = look(emr, "周婷");
		// The subject shown comes from the seeded answer_type_name, 冠心病.
		assertEquals("冠心病", ((TextView) look.findViewById(R.id.project_ttv)).getText().toString());

		look.findViewById(R.id.treatProcess_rl).performClick();
		TreatProcess steps = launch(awaitStarted());
		// Opened from the view screen, the step screen has no finish button.
		assertEquals(View.GONE, steps.findViewById(R.id.finish_btn).getVisibility());
		ListView stepList = (ListView) steps.findViewById(R.id.treatProcess_lv);
		assertEquals(1, stepList.getAdapter().getCount());
		// A long press on the only step deletes it at once, with no dialog to confirm.
		stepList.getOnItemLongClickListener().onItemLongClick(stepList, null, 0, 0);
		await(() -> Backend.store().where("proceedings", "case_history_id", id).isEmpty());
		// Deleting sets result code 10002 on the step screen.
		await(() -> shadowOf(steps).getResultCode() == 10002);
		GridView auxPics = (GridView) look.findViewById(R.id.case_gv_2);
		// The current adapter is kept to see the view screen rebuild its picture grid once the
		// result arrives.
		Object shown = auxPics.getAdapter();
		answer(look, steps);
		await(() -> auxPics.getAdapter() != shown);

		look.findViewById(R.id.editCaseHistory_btn).performClick();
		// Edit finishes the view screen and carries on in the EMR form page.
		assertTrue(look.isFinishing());
		View form = page(emr, 1);
		// The step deleted above is gone from the form's step list.
		assertEquals(0, rows((ListView) form.findViewById(R.id.treatProcess_lv)));
		assertEquals("修改电子病历", emr.tittle_tv.getText().toString());
		assertEquals("周婷", ((TextView) form.findViewById(R.id.doctor_name_et)).getText().toString());
		// The spinner is set back to the case's subject.
		assertEquals("冠心病", ((Map<?, ?>) ((Spinner) form.findViewById(R.id.subjectItems_spinner)).getSelectedItem()).get("items_name"));
		type(form, R.id.diagnosis_et, "稳定型心绞痛");
		form.findViewById(R.id.addTreatProcess_btn).performClick();
		TreatProcess add = launch(shadowOf(emr).getNextStartedActivityForResult().intent);
		add.findViewById(R.id.treatTime_tv).performClick();
		pickDate();
		type(add.getWindow().getDecorView(), R.id.treatDesc_et, "复查");
		add.findViewById(R.id.addProcess_btn).performClick();
		add.findViewById(R.id.finish_btn).performClick();
		answer(emr, add);
		form.findViewById(R.id.addCaseHistory_btn).performClick();
		await(() -> ShadowToast.showedToast("修改病历成功"));
		// rec is the store's own row, so the edit shows in it directly.
		assertEquals("稳定型心绞痛", rec.get("diagnosis"));
		assertEquals("冠心病", rec.get("answer_type_name"));
		assertEquals("复查", Backend.store().find("proceedings", "case_history_id", id).get("treatment"));
		// Both seeded pictures keep their ids, 2 and 3, through the edit.
		assertEquals(Arrays.asList("2", "3"), pics(id, "pic_id"));

		LookCaseHistoryActivity again = look(emr, "周婷");
		assertEquals("稳定型心绞痛", ((TextView) again.findViewById(R.id.tv_casedown_diagnose)).getText().toString());
		again.findViewById(R.id.deleteCaseHistory_btn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting from the view screen finishes it once the store row is gone.
		await(() -> again.isFinishing());
		assertNull(Backend.store().find("medical_records", "case_history_id", id));
	}

	/** The dialog on screen that holds that view (a loading dialog may have come and gone after it). */
	static Dialog shown(int id) {
		// getShownDialogs also lists dialogs already dismissed, so only one still showing is
		// taken.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(id) != null) {
				return d;
			}
		}
		return null;
	}

	static Map<String, Object> addMould(String name, String phone) {
		Map<String, Object> mould = new LinkedHashMap<String, Object>();
		mould.put("doctor_id", "1");
		mould.put("name", name);
		mould.put("phone", phone);
		// Only a file name here; a report made from a template gets a full URL, as the create test
		// reads it.
		mould.put("d_path", "report.png");
		return Backend.store().add("moulds", "id", mould);
	}

	/** The list row (from 0) that holds the report of that id. */
	static int rowOf(ListView list, Object id) {
		for (int i = 0; i < rows(list); i++) {
			if (id.equals(row(list, i).get("id"))) {
				return i;
			}
		}
		// -1 when absent, so tests can wait for a report to appear (≥ 0) or vanish (< 0).
		return -1;
	}

	@Test
	public void electronicReportsSendDeleteAndCreateFromTemplate() throws Exception {
		Map<String, Object> first = addMould("血常规报告单", "13700137001"), second = addMould("尿常规报告单", "13700137002");
		EMRMainActivity emr = openEmr();
		emr.onElectronicReport.performClick();
		ListView list = (ListView) page(emr, 2).findViewById(R.id.xlv_electronic_reports);
		await(() -> rowOf(list, second.get("id")) >= 0);
		// Item clicks take list positions, one past the row index because of the header; a click
		// marks the report for sending.
		list.getOnItemClickListener().onItemClick(list, null, rowOf(list, first.get("id")) + 1, 0);
		list.getOnItemClickListener().onItemClick(list, null, rowOf(list, second.get("id")) + 1, 0);
		emr.electronicReportFragment.getView().findViewById(R.id.btn_send_reports).performClick();
		await(() -> ShadowToast.showedToast("发送成功"));
		// Sending sets sent to "1" on both stored rows.
		assertEquals("1", first.get("sent"));
		assertEquals("1", second.get("sent"));

		list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf(list, second.get("id")) + 1, 0);
		// btn_yes on the latest dialog confirms the delete.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		// Requiring rows to remain keeps an empty list during a reload from passing.
		await(() -> rowOf(list, second.get("id")) < 0 && rows(list) > 0);
		assertNull(Backend.store().find("moulds", "id", String.valueOf(second.get("id"))));

		emr.electronicReportFragment.getView().findViewById(R.id.btn_create_report).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		// Template item 1 opens EMRTemplateActivity, titled 心电图报告单.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		EMRTemplateActivity template = launch(shadowOf(emr).getNextStartedActivityForResult().intent);
		assertEquals("心电图报告单", ((TextView) template.findViewById(R.id.title_nohome_tv)).getText().toString());
		WebView web = (WebView) template.findViewById(R.id.wb_template);
		// The WebView loads the doctor_download_mould address.
		assertEquals(Interfaces.doctor_download_mould, shadowOf(web).getLastLoadedUrl());
		// the page's save() calls the bridge from the WebView's own thread
		Thread js = new Thread(() -> ((EMRTemplateActivity.Creator) shadowOf(web).getJavascriptInterface("creator"))
				.save("320,480"));
		js.start();
		// join lets the bridge call finish before the test looks for the upload dialog.
		js.join();
		// Found by its yes button, skipping any loading dialog shown meanwhile.
		Dialog upload = await(() -> shown(R.id.yes));
		((TextView) upload.findViewById(R.id.name)).setText("心电图报告单");
		((TextView) upload.findViewById(R.id.phone)).setText("13700137003");
		upload.findViewById(R.id.yes).performClick();
		await(() -> template.isFinishing());
		answer(emr, template);
		// The new report is found by the phone typed into the dialog.
		Map<String, Object> created = Backend.store().find("moulds", "phone", "13700137003", "doctor_id", "1");
		// The new report heads the list.
		await(() -> rowOf(list, created.get("id")) == 0);
		try (InputStream png = new URL(String.valueOf(created.get("d_path"))).openStream()) {
			// The saved picture is served and not empty.
			assertTrue(png.readAllBytes().length > 0);
		}
	}

	@Test
	public void electronicReportsLoadMoreKeepsTheFirstPage() throws Exception {
		List<Map<String, Object>> added = new ArrayList<Map<String, Object>>();
		// 16 reports ensure more than the 15-row first page, whatever doctor 1 had already.
		for (int i = 0; i < 16; i++) {
			added.add(addMould("血常规报告单", "13700137010"));
		}
		try {
			// Counted after adding: the row count expected once the next page is in.
			int all = Backend.store().where("moulds", "doctor_id", "1").size();
			EMRMainActivity emr = openEmr();
			emr.onElectronicReport.performClick();
			ListView list = (ListView) page(emr, 2).findViewById(R.id.xlv_electronic_reports);
			await(() -> rows(list) == 15);
			emr.electronicReportFragment.onLoadMore();
			// Waits for any change first, then compares, so a wrong count fails showing both
			// numbers.
			await(() -> rows(list) != 15);
			assertEquals(all, rows(list));
		} finally {
			for (Map<String, Object> mould : added) {
				// Removes by the very row maps add returned.
				Backend.store().remove("moulds", mould);
			}
		}
	}

	@Test
	public void saveIsRefusedAtTheFirstEmptyRequiredFieldInFormOrder() throws Exception {
		// Counted first, so the refused saves can be shown to add nothing.
		int before = Backend.store().where("medical_records").size();
		EMRMainActivity emr = openEmr();
		View form = page(emr, 1);
		Spinner items = (Spinner) form.findViewById(R.id.subjectItems_spinner);
		await(() -> items.getAdapter() != null && items.getAdapter().getCount() > 0);
		View save = form.findViewById(R.id.addCaseHistory_btn);
		save.performClick();
		// The patient name is checked first.
		assertEquals("请输入患者姓名", ShadowToast.getTextOfLatestToast());
		type(form, R.id.doctor_name_et, "吴磊");
		save.performClick();
		// The birthday comes next.
		assertEquals("请选择出生日期", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.birthday_tv).performClick();
		pickDate();
		type(form, R.id.address_et, "北京市");
		type(form, R.id.phone_et, "13700137005");
		// Every field before the signature is filled, leaving sign_name_et the first empty one.
		for (int id : new int[] { R.id.chief_complaint_et, R.id.past_medical_record_id, R.id.current_medical_record_et,
				R.id.diagnosis_et, R.id.treatment_plan_et }) {
			type(form, id, "内容");
		}
		save.performClick();
		assertEquals("请输入医生签名", ShadowToast.getTextOfLatestToast());
		// The empty field also takes focus.
		assertTrue(form.findViewById(R.id.sign_name_et).isFocused());
		// Idling runs anything posted, so a save that slipped through would show in the count.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, Backend.store().where("medical_records").size());
	}
}

/*
 * Drives the Attestation form as ReSucc opens it: fields, a date dialog, the ProvinceActivity area
 * picker and two picture dialogs, then checks what the backend store holds after submit. Gallery
 * is a content provider under the "media" authority that maps image 7 to one file path, so a
 * picked image URI resolves to a real file. openForm seeds a doctor and returns the form. pickArea
 * and fromGallery return the picker or the request, so results can be fed back with receiveResult.
 */
package com.norterix.net.microsearchdoctor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.address.ProvinceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Backend;

/** J8: a newly registered doctor sends his certification from the registration's end; the area picker's result. */
@RunWith(RobolectricTestRunner.class)
public class AttestationTest extends AppTest {

	/** The phone's media store as the gallery shows it: the one picture at path, as image 7. */
	public static class Gallery extends ContentProvider {
		/**
		 * File path returned for image 7, set by each test after registering the provider; each
		 * row holds only this one value, so the query's projection is expected to name a single
		 * column.
		 */
		String path;

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if ("7".equals(args == null ? uri.getLastPathSegment() : args[0])) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The form as the registration's end opens it, for a doctor just registered (not signed in yet). */
	private Attestation openForm(String phone) throws Exception {
		Map<String, Object> doc = new LinkedHashMap<String, Object>();
		doc.put("phone", phone);
		doc.put("doc_name", "周杰");
		doc.put("is_authen", "0");
		// add returns the stored record with its assigned doc_id, which is saved to msd as the
		// current doctor before any sign-in.
		save("msd", "doc_id", String.valueOf(Backend.store().add("doctors", "doc_id", doc).get("doc_id")));
		ReSucc done = launch(intent(ReSucc.class).putExtra("phone", phone).putExtra("pwd", "abc123"));
		done.findViewById(R.id.attestation_btn).performClick();
		// Clicking the certification button starts the form for a result; that request's intent is
		// launched here as the form.
		return launch(shadowOf(done).getNextStartedActivityForResult().intent);
	}

	/** Opens the area picker from the form and taps the rows; the picker, finished, and its answer back in the form. */
	private static ProvinceActivity pickArea(Attestation form, String... rows) throws Exception {
		form.findViewById(R.id.tv_change_adress_show).performClick();
		IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		ProvinceActivity picker = Robolectric.buildActivity(ProvinceActivity.class, asked.intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.province_list);
		for (String row : rows) {
			int at = 0;
			// The same ListView is searched again after each tap, so each label must appear among
			// the rows the previous tap left in it.
			while (!row.equals(list.getItemAtPosition(at))) {
				at++;
			}
			shadowOf(list).performItemClick(at);
		}
		// Hands the picker's result code and intent back to the form, as a finished activity's
		// result would reach it, so the form shows the chosen area.
		shadowOf(form).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return picker;
	}

	/** Opens the picture dialog of a form field, takes "from the gallery", and returns what the form asked for. */
	private static IntentForResult fromGallery(Attestation form, int field) {
		form.findViewById(field).performClick();
		// The picture dialog is the latest dialog, and its photo view is the gallery choice that
		// starts the request returned below.
		ShadowDialog.getLatestDialog().findViewById(R.id.photo).performClick();
		return shadowOf(form).getNextStartedActivityForResult();
	}

	private static File image(File file) throws Exception {
		file.getParentFile().mkdirs();
		// Writes a real 64 by 48 JPEG so later code can decode it; parent directories are made
		// first because the cache path may not exist yet.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void newDoctorSendsTheFormWithPhotosAndIsUnderReview() throws Exception {
		String phone = "13633336666";
		Attestation form = openForm(phone);
		form.findViewById(R.id.btn_regist_boy).performClick();
		type(form, R.id.position_et, "主治医师");
		type(form, R.id.education_et, "硕士");
		type(form, R.id.hospital_et, "北京朝阳医院");
		type(form, R.id.be_good_at_et, "糖尿病");
		type(form, R.id.work_experience_et, "8");
		type(form, R.id.hospital_call_et, "01085231000");
		form.findViewById(R.id.layout_change_birthday).performClick();
		AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) shadowOf(date).getView()).updateDate(1985, 2, 14);
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pickArea(form, "北京", "北京", "朝阳区");

		Gallery gallery = Robolectric.setupContentProvider(Gallery.class, "media");
		gallery.path = image(new File(app().getCacheDir(), "certificate.jpg")).getPath();
		IntentForResult certificate = fromGallery(form, R.id.iv_regist_certificate);
		shadowOf(form).receiveResult(certificate.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A7")));
		IntentForResult head = fromGallery(form, R.id.iv_change_head);
		// The head-photo request names an output URI, and the picture is written there before an
		// empty result intent comes back.
		image(new File(((Uri) head.intent.getParcelableExtra("output")).getPath()));
		shadowOf(form).receiveResult(head.intent, Activity.RESULT_OK, new Intent());
		form.findViewById(R.id.btn_change_submit).performClick();

		await(form::isFinishing);
		assertEquals(1, shadowOf(form).getResultCode());
		assertEquals("2", pref("msd", "is_authen"));
		Map<String, Object> doc = Backend.store().find("doctors", "phone", phone);
		// The fields are joined with | to compare them in one assertion; the sex comes from the
		// boy button and area_id from the picker.
		assertEquals("男|主治医师|硕士|北京朝阳医院|糖尿病|8|01085231000|1985-03-14|110105|2",
				doc.get("sex") + "|" + doc.get("position") + "|" + doc.get("education") + "|" + doc.get("hospital") + "|"
						+ doc.get("be_good_at") + "|" + doc.get("work_experience") + "|" + doc.get("hospital_call") + "|"
						+ doc.get("bir_ym") + "|" + doc.get("area_id") + "|" + doc.get("is_authen"));
		// Both stored picture fields are URLs whose content must decode as an image, so each
		// upload reached the backend.
		assertNotNull(ImageIO.read(new URL((String) doc.get("certification_pic"))));
		assertNotNull(ImageIO.read(new URL((String) doc.get("head_thumbnail"))));
	}

	@Test
	public void certificateFromAPickerAnsweringAMediaUriIsTaken() throws Exception {
		Attestation form = openForm("13633338888");
		Gallery gallery = Robolectric.setupContentProvider(Gallery.class, "media");
		gallery.path = image(new File(app().getCacheDir(), "certificate.jpg")).getPath();
		IntentForResult certificate = fromGallery(form, R.id.iv_regist_certificate);
		shadowOf(form).receiveResult(certificate.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// imagePath0 holds the certificate's resolved path, which must name an existing file
		// reached through the plain media URI.
		assertTrue(new File(form.imagePath0).isFile());
	}

	@Test
	public void areaPickerGoesProvinceCityAreaAndAnswers10010WithTheAreaId() throws Exception {
		Attestation form = openForm("13633337777");
		ProvinceActivity picker = pickArea(form, "广东", "深圳", "南山区");
		assertTrue(picker.isFinishing());
		// The picker must answer 10010 with the area id in the id extra, while the form shows the
		// three tapped names joined.
		assertEquals(10010, shadowOf(picker).getResultCode());
		assertEquals("440305", shadowOf(picker).getResultIntent().getStringExtra("id"));
		assertEquals("广东深圳南山区", ((TextView) form.findViewById(R.id.tv_change_adress_show)).getText().toString());
	}
}

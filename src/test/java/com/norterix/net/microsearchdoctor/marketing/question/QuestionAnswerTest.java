/*
 * Tests the topic Q&A screens of the signed-in doctor 1. The tests play the camera, gallery, crop
 * and delete screens themselves: photo() writes a file at a request's output path, and answer() or
 * receiveResult hands the result back to the screen. Because the camera request needs the media
 * scanner, MediaScanner is registered under the media authority first. pickTime drives the
 * end-time dialog, and results passed back to QuestionAnswerActivity make its list reload.
 */
package com.norterix.net.microsearchdoctor.marketing.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.marketing.MarketingTest;
import com.norterix.net.microsearchdoctor.view.DeleteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import backend.Backend;

/** 专题问答: the doctor's topic Q&As; adding one with a photo, editing its end time, and who saw one. */
@RunWith(RobolectricTestRunner.class)
public class QuestionAnswerTest extends MarketingTest {

	/** The system's media scanner, which the camera request asks for (Robolectric has none): a file keeps its URI. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Answers with a file URI built from the path passed in arg, which the screen then uses as
		 * the picture's URI.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * Reports a successful start; the other provider members answer null or 0.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void addWithAPhotoThenEditItsEndTimeAndSeeWhoViewed() throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		signIn("0");
		QuestionAnswerActivity qa = launch(intent(QuestionAnswerActivity.class));
		ListView list = (ListView) qa.findViewById(R.id.questionAnswer_xlv);
		rowWith(list, R.id.tv_question, "高血压患者饮食要注意什么？");

		qa.findViewById(R.id.add_question).performClick();
		Intent addRequest = awaitStarted();
		AddQuestionAnswerActivity add = launch(addRequest);
		// Waits until the two topics of department 3, which signIn saves, have loaded into the
		// spinner.
		await(() -> add.item_selecte_spinner.getCount() == 2);
		add.question_tv.setText("冠心病患者能运动吗？");
		add.answer_tv.setText("可以适量运动。");
		// Year 0 keeps the picker's opening date, so the end time below is only checked for its
		// form.
		pickTime(add, 0);
		assertTrue(add.last_datetime_tv.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		GridView images = add.answer_images_gv;
		images.getAdapter().getView(0, null, images).performClick();
		latestDialog().findViewById(R.id.camera).performClick();
		// Answers the camera request with a file at its output path; the screen then starts a crop
		// of it.
		answer(add, photo(awaitStarted()));
		Intent crop = awaitStarted();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		answer(add, photo(crop));
		// One picture plus the add tile makes two grid entries.
		assertEquals(2, images.getAdapter().getCount());
		add.findViewById(R.id.question_done_btn).performClick();
		assertEquals("添加成功", awaitToast("添加成功"));
		assertEquals(1, shadowOf(add).getResultCode());
		Map<String, Object> stored = Backend.store().find("subject_questions", "question", "冠心病患者能运动吗？");
		// With the spinner left untouched, the stored topic is 高血压, and pics is not empty.
		assertEquals("高血压", stored.get("item_name"));
		assertFalse(String.valueOf(stored.get("pics")).isEmpty());

		// Handing result code 1 to the list screen makes it reload, so the new question appears.
		shadowOf(qa).receiveResult(addRequest, 1, null);
		int row = rowWith(list, R.id.tv_question, "冠心病患者能运动吗？");
		at(list, row).findViewById(R.id.edit_question_btn).performClick();
		AddQuestionAnswerActivity edit = next();
		await(() -> "可以适量运动。".equals(edit.answer_tv.getText().toString()));
		assertFalse(edit.question_tv.isEnabled());
		assertEquals(1, edit.imageList.size());
		// January 1st 2030; saving in edit mode reports a changed end time, which the store then
		// shows as starting 2030-01-01.
		pickTime(edit, 2030);
		edit.findViewById(R.id.question_done_btn).performClick();
		assertEquals("修改持续时间成功", awaitToast("修改持续时间成功"));
		assertTrue(String.valueOf(stored.get("last_time")).startsWith("2030-01-01 "));

		// The viewers are checked on the seeded question, not the new one.
		at(list, rowWith(list, R.id.tv_question, "高血压患者饮食要注意什么？")).findViewById(R.id.user_look_btn).performClick();
		QuestionSeeActivity seen = next();
		ListView who = (ListView) seen.findViewById(R.id.xlv_question_see);
		assertEquals("10.0.0.22", text(at(who, rowWith(who, R.id.tv_account, "13700137002")), R.id.tv_user_ip));
	}

	@Test
	public void aPictureTheGalleryHandsBackIsCroppedIntoTheGrid() throws Exception {
		signIn("0");
		AddQuestionAnswerActivity add = launch(intent(AddQuestionAnswerActivity.class));
		GridView images = add.answer_images_gv;
		images.getAdapter().getView(0, null, images).performClick();
		latestDialog().findViewById(R.id.photo).performClick();
		Intent gallery = awaitStarted();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(add).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = awaitStarted();
		// The crop request must point at the same content URI the gallery returned.
		assertEquals(picked, crop.getData());
		answer(add, photo(crop));
		// After the crop, the first image entry is a real file on disk.
		assertTrue(new File(String.valueOf(add.imageList.get(0).get("path"))).isFile());
	}

	@Test
	public void aDepartmentWithoutTopicsIsToldTheAddFailed() throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		signIn("0");
		// Department 4 has no topics, so the add ends in the failure toast and the screen stays
		// open.
		save("msd", "subject_id", "4");
		AddQuestionAnswerActivity add = launch(intent(AddQuestionAnswerActivity.class));
		await(() -> add.item_selecte_spinner.getAdapter() != null);
		add.question_tv.setText("孕期能运动吗？");
		add.answer_tv.setText("可以适量运动。");
		pickTime(add, 0);
		GridView images = add.answer_images_gv;
		images.getAdapter().getView(0, null, images).performClick();
		latestDialog().findViewById(R.id.camera).performClick();
		// Two answers: the first to the camera, the second to the crop it leads to.
		answer(add, photo(awaitStarted()));
		answer(add, photo(awaitStarted()));
		add.findViewById(R.id.question_done_btn).performClick();
		assertEquals("添加失败", awaitToast(null));
		assertFalse(add.isFinishing());
	}

	@Test
	public void theTypedQuestionAndAnswerOutliveTurningThePhone() throws Exception {
		signIn("0");
		ActivityController<AddQuestionAnswerActivity> screen = Robolectric
				.buildActivity(AddQuestionAnswerActivity.class, intent(AddQuestionAnswerActivity.class)).setup();
		screen.get().question_tv.setText("冠心病患者能运动吗？");
		screen.get().answer_tv.setText("可以适量运动。");
		// recreate() destroys and rebuilds the activity through its saved state, as turning the
		// phone does.
		screen.recreate();
		assertEquals("冠心病患者能运动吗？", screen.get().question_tv.getText().toString());
		assertEquals("可以适量运动。", screen.get().answer_tv.getText().toString());
	}

	@Test
	public void deletingOneOfNinePicturesBringsBackTheAddTile() throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		signIn("0");
		AddQuestionAnswerActivity add = launch(intent(AddQuestionAnswerActivity.class));
		GridView images = add.answer_images_gv;
		for (int i = 0; i < 9; i++) {
			SystemClock.sleep(1); // each photo gets a file of its own, named by the time
			// The last entry is the add tile, so each round clicks it and adds one photo, camera
			// then crop.
			images.getAdapter().getView(add.imageList.size() - 1, null, images).performClick();
			latestDialog().findViewById(R.id.camera).performClick();
			answer(add, photo(awaitStarted()));
			answer(add, photo(awaitStarted()));
		}
		assertEquals(9, add.imageList.size());
		// With nine pictures the grid is full, and the add tile is no longer the last entry.
		assertFalse("add".equals(add.imageList.get(8).get("path")));
		images.getAdapter().getView(0, null, images).performClick();
		Intent delete = awaitStarted();
		DeleteActivity view = launch(delete);
		view.findViewById(R.id.delete_iv).performClick();
		// The delete screen's result code and intent are fed back to the add screen by hand.
		shadowOf(add).receiveResult(delete, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
		assertEquals(9, add.imageList.size());
		// Eight pictures plus the returned add tile make nine entries again.
		assertEquals("add", add.imageList.get(8).get("path"));
	}

	/** The end time's picker (BPActivity), on January 1st of the year given (0: as it opens), then 确定. */
	private static void pickTime(AddQuestionAnswerActivity screen, int year) {
		screen.last_datetime_tv.performClick();
		AlertDialog dialog = latestDialog();
		// Otherwise the dialog's first child is the DatePicker, set to January 1st (month 0) of
		// that year.
		if (year > 0) {
			((DatePicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).updateDate(year, 0, 1);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the button posts to the main thread, so the field holds the picked time on
		// return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The camera's or the crop's part: writes a picture where the request asks, and returns OK. */
	private static Intent photo(Intent request) throws Exception {
		// Both the camera and the crop request carry an output URI; the file is written at its
		// path.
		Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream file = new FileOutputStream(new File(out.getPath()));
		// Four fixed bytes, so the requested file exists and is not empty.
		file.write(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
		file.close();
		return request;
	}

	private static void answer(Activity screen, Intent request) {
		// Returns OK with no data intent; the picture exists only in the file at the requested
		// output path.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
	}
}

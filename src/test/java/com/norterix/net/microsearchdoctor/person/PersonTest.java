/*
 * Drives the personal pages for the doctor with PHONE and PWD. It covers both personal centers
 * with their busy state and logout, how they release the bound service connection, the profile
 * edit with a head photo, the password change and three web pages. keepDoctor copies the doctor's
 * store record before each test and restoreDoctor writes the copy back after it. This keeps
 * changes to busy state, token, position or password from reaching the next test.
 */
package com.norterix.net.microsearchdoctor.person;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.kwapp.net.fastdevelop.utils.FDMD5Util;
import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.smack.XmppConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Backend;

/** J9-J11, J14: the personal pages, profile edit with a head photo, password change and the web pages. */
@RunWith(RobolectricTestRunner.class)
public class PersonTest extends AppTest {
	/**
	 * Shallow copy of the doctor record, taken before each test.
	 */
	private Map<String, Object> seed;
	/**
	 * The service whose XMPP connection the logout test waits on.
	 */
	private XXService xmpp;

	@Before
	public void keepDoctor() {
		seed = new HashMap<String, Object>(doctor());
		xmpp = provideXXService();
	}

	@After
	public void restoreDoctor() {
		// Refills the same map the store returned rather than replacing it, so later lookups see
		// the restored values.
		Map<String, Object> doctor = doctor();
		doctor.clear();
		doctor.putAll(seed);
	}

	private static Map<String, Object> doctor() {
		return Backend.store().find("doctors", "phone", PHONE);
	}

	/** Logs in on the login screen; answers the screen it starts (home). */
	private static Intent signIn() throws Exception {
		LoginActivity login = launch(intent(LoginActivity.class));
		((EditText) login.findViewById(R.id.et_login_num)).setText(PHONE);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText(PWD);
		login.findViewById(R.id.btn_login).performClick();
		// Answers the intent of the screen the login starts.
		return awaitStarted();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void awaitToast(String text) throws Exception {
		// Passes once a toast with exactly this text has been shown.
		await(() -> ShadowToast.showedToast(text));
	}

	@Test
	public void personalPageShowsDoctorKeepsBusyStateAndLogsOut() throws Exception {
		launch(signIn()).findViewById(R.id.me_iv).performClick();
		PersonActivity person = launch(awaitStarted());
		assertEquals("王建国", text(person, R.id.nickname_number_txt));
		assertEquals("主任医师", text(person, R.id.position_tv));
		assertEquals("修改资料", text(person, R.id.tv_person_change));
		assertEquals(View.VISIBLE, person.findViewById(R.id.doc_v).getVisibility());
		person.findViewById(R.id.rl_change_info).performClick();
		assertEquals(ChangeInfoActivity.class.getName(), awaitStarted().getComponent().getClassName());

		((Spinner) person.findViewById(R.id.tv_person_change_state)).setSelection(1);
		// The store is polled until is_busy turns 1; a fresh screen then shows 忙碌.
		await(() -> "1".equals(doctor().get("is_busy")));
		PersonActivity again = launch(intent(PersonActivity.class));
		// Runs the fresh screen's posted work so its spinner reflects the loaded state.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("忙碌", ((Spinner) again.findViewById(R.id.tv_person_change_state)).getSelectedItem());
		assertEquals("1", pref("msd", "is_busy"));

		// Waits for authentication so the logout below has a live connection to close.
		await(() -> xmpp.isAuthenticated());
		person.findViewById(R.id.person_quite).performClick();
		assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
		// Logout clears the token in the store, closes the XMPP connection and sets the login pref
		// to "no".
		await(() -> "".equals(doctor().get("token")));
		await(() -> !XmppConnection.getConnection().isConnected());
		assertEquals("no", pref("login", "isLogin"));
	}

	@Test
	public void newerPersonalCenterKeepsBusyStateAndLogsOutInPlace() throws Exception {
		launch(signIn()).findViewById(R.id.ll_08).performClick();
		MyInformationActivity info = launch(awaitStarted());
		assertEquals("王建国", text(info, R.id.nick_name));
		assertEquals("修改资料", text(info, R.id.tv_edit_info));
		((ToggleButton) info.findViewById(R.id.toggle_check)).setChecked(true);
		await(() -> "1".equals(doctor().get("is_busy")));
		// A new instance reads the busy state back and shows the toggle checked.
		assertTrue(((ToggleButton) launch(intent(MyInformationActivity.class)).findViewById(R.id.toggle_check)).isChecked());
		info.findViewById(R.id.ll_07).performClick();
		// This center logs out in place: its logged-out view shows instead of a login screen.
		assertEquals(View.VISIBLE, info.findViewById(R.id.rl_my_info_unlogin).getVisibility());
		await(() -> "".equals(doctor().get("token")));
	}

	@Test
	public void personalPagesLetGoOfTheServiceWhenClosed() throws Exception {
		signIn();
		ActivityController<MyInformationActivity> shown = Robolectric.buildActivity(MyInformationActivity.class).setup();
		// One pause and resume, then a full teardown; afterwards the connection must no longer be
		// bound.
		shown.pause().resume();
		shown.pause().stop().destroy();
		assertFalse(shadowOf(app()).getBoundServiceConnections().contains(shown.get().mServiceConnection));
		// Destroyed right after setup, with no pause or stop in between.
		PersonActivity person = Robolectric.buildActivity(PersonActivity.class).setup().destroy().get();
		assertFalse(shadowOf(app()).getBoundServiceConnections().contains(person.mServiceConnection));
	}

	@Test
	public void editProfileWithNewHeadPhoto() throws Exception {
		signIn();
		ChangeInfoActivity edit = launch(intent(ChangeInfoActivity.class));
		((EditText) edit.findViewById(R.id.position_et)).setText("副主任医师");
		edit.findViewById(R.id.iv_change_head).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.photo).performClick();
		Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
		// The photo goes where the started intent's EXTRA_OUTPUT points, where a camera would
		// write it.
		File photo = new File(((Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A blank 40 by 40 RGB JPEG is enough for the upload.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent());
		edit.findViewById(R.id.btn_change_submit).performClick();
		await(() -> edit.isFinishing());
		assertTrue(ShadowToast.showedToast("提交数据成功"));
		// Submitting stores is_authen 2 in prefs, updates the position and keeps the hospital. It
		// also serves a head thumbnail byte for byte equal to the file written.
		assertEquals("2", pref("msd", "is_authen"));
		assertEquals("副主任医师", doctor().get("position"));
		assertEquals("北京协和医院", doctor().get("hospital"));
		try (InputStream served = new URL(String.valueOf(doctor().get("head_thumbnail"))).openStream()) {
			assertArrayEquals(Files.readAllBytes(photo.toPath()), served.readAllBytes());
		}
	}

	@Test
	public void changePasswordRefusesWrongOldPasswordThenChangesIt() throws Exception {
		signIn();
		launch(intent(ChangeInfoActivity.class)).findViewById(R.id.layout_person_manage).performClick();
		ChangePwdActivity change = launch(awaitStarted());
		((EditText) change.findViewById(R.id.new_pwd_et)).setText("abc1234");
		((EditText) change.findViewById(R.id.re_new_pwd_et)).setText("abc1234");
		((EditText) change.findViewById(R.id.old_pwd_et)).setText("654321");
		change.findViewById(R.id.btn_changepwd_sure).performClick();
		awaitToast("当前密码不正确");
		// The refused change leaves the stored hash as that of PWD.
		assertEquals(FDMD5Util.getMD5(PWD), doctor().get("pwd"));

		Thread.sleep(1100); // the screen takes one tap a second
		((EditText) change.findViewById(R.id.old_pwd_et)).setText(PWD);
		change.findViewById(R.id.btn_changepwd_sure).performClick();
		awaitToast("修改密码成功");
		// Success opens the home screen, stores the new hash and sets the login pref to "no".
		assertEquals(HomeActivity.class.getName(), awaitStarted().getComponent().getClassName());
		assertEquals(FDMD5Util.getMD5("abc1234"), doctor().get("pwd"));
		assertEquals("no", pref("login", "isLogin"));
	}

	@Test
	public void guideAgreementAndCertificationPagesOpenInShowActivity() throws Exception {
		String[][] pages = { { "使用指南", Interfaces.DOC_USE_EXPLAIN }, { "服务协议", Interfaces.DOC_STATEMENT },
				{ "认证说明", Interfaces.DOC_RENZHENG } };
		// Rows pair by index with pages: ll_03 with 使用指南, ll_04 with 服务协议, ll_05 with 认证说明.
		int[] rows = { R.id.ll_03, R.id.ll_04, R.id.ll_05 };
		MyInformationActivity info = launch(intent(MyInformationActivity.class));
		for (int i = 0; i < rows.length; i++) {
			info.findViewById(rows[i]).performClick();
			ShowActivity show = launch(awaitStarted());
			assertEquals(pages[i][0], text(show, R.id.title_nohome_tv));
			assertEquals(pages[i][1], shadowOf((WebView) show.findViewById(R.id.my_web)).getLastLoadedUrl());
			try (InputStream page = new URL(pages[i][1]).openStream()) {
				// The URL the WebView loaded is also fetched here, and its body must carry the
				// page title as an h3 heading.
				assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<h3>" + pages[i][0] + "</h3>"));
			}
		}
	}
}

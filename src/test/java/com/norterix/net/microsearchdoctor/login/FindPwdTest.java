/*
 * Tests the find-password screen, reached from the login screen, against the test backend. Each
 * test adds its own doctor with password abc123, asks for an SMS code and reads that code back
 * from the backend. It then submits the code with a new password. open() sets the login field that
 * logIn() reuses, so logIn needs open() first. One test checks that the old password is refused
 * afterwards and the new one reaches MainActivity; the other walks through the screen's refusals.
 */
package com.norterix.net.microsearchdoctor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.kwapp.net.fastdevelop.utils.FDMD5Util;
import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import backend.Backend;

/** J7: a doctor sets a new password with the code sent to his phone; the states the screen handles. */
@RunWith(RobolectricTestRunner.class)
public class FindPwdTest extends AppTest {
	/**
	 * Set by open() and read by logIn(). The login screen stays behind the find-password screen
	 * and is used again once the reset is done.
	 */
	private LoginActivity login;

	/** A doctor of this test's own, with the password abc123. */
	private static Map<String, Object> doctor(String phone) {
		Map<String, Object> doc = new LinkedHashMap<String, Object>();
		doc.put("phone", phone);
		// The password is stored as the MD5 of abc123, the same form the second test compares
		// against to show that a refused reset left it unchanged.
		doc.put("pwd", FDMD5Util.getMD5("abc123"));
		doc.put("doc_name", "孙丽");
		return Backend.store().add("doctors", "doc_id", doc);
	}

	/** The find-password screen as the login screen opens it. */
	private FindPwdActivity open() throws Exception {
		login = launch(intent(LoginActivity.class));
		login.findViewById(R.id.tv_login_pwd).performClick();
		// The click only starts the screen; the intent it started is built into the activity here.
		return launch(awaitStarted());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void awaitToast(String text) throws Exception {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void requestCode(FindPwdActivity find, String phone) {
		type(find, R.id.fpsw_phone, phone);
		find.findViewById(R.id.btn_regist_gettcode).performClick();
	}

	private static void reset(FindPwdActivity find, String code, String pwd) {
		type(find, R.id.fpsw_two_code, code);
		type(find, R.id.fpsw_psw, pwd);
		type(find, R.id.fpsw_apsw, pwd);
		find.findViewById(R.id.btn_findpwd_submit).performClick();
	}

	private void logIn(String phone, String pwd) {
		type(login, R.id.et_login_num, phone);
		type(login, R.id.et_login_pwd, pwd);
		login.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void newPasswordLogsInAndTheOldOneNoLonger() throws Exception {
		String phone = "13622224444";
		doctor(phone);
		FindPwdActivity find = open();
		requestCode(find, phone);
		awaitToast("验证码发送成功，请留意您的短信收件箱！");
		// The code is read back from the backend's record of the SMS sent to this phone.
		reset(find, Backend.smsCode(phone), "xyz789");
		awaitToast("密码重置成功");
		assertTrue(find.isFinishing());
		logIn(phone, "abc123");
		awaitToast("密码错误！");
		logIn(phone, "xyz789");
		assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
	}

	@Test
	public void unknownPhoneWrongCodeAndSamePasswordShowTheScreensMessages() throws Exception {
		String phone = "13622225555";
		Map<String, Object> doc = doctor(phone);
		FindPwdActivity find = open();
		requestCode(find, "13622229999");
		awaitToast("手机号不存在！");
		// This is the real number, but no code has been requested for it yet, so the reset is
		// refused before any code exists.
		type(find, R.id.fpsw_phone, phone);
		reset(find, "123456", "xyz789");
		awaitToast("验证码失效");
		requestCode(find, phone);
		awaitToast("验证码发送成功，请留意您的短信收件箱！");
		String code = Backend.smsCode(phone);
		// Picks a wrong code that can never equal the sent one: if the sent code is 000000 it
		// submits 111111, otherwise 000000.
		reset(find, code.equals("000000") ? "111111" : "000000", "xyz789");
		awaitToast("验证码错误");
		reset(find, code, "abc123");
		awaitToast("该密码与原密码相同");
		assertEquals(FDMD5Util.getMD5("abc123"), doc.get("pwd"));
	}
}

/*
 * Tests the login screen against the test backend, using the seeded doctor's PHONE and PWD from
 * AppTest. A successful login must start MainActivity, finish the login screen and write the login
 * and doctor fields into shared preferences. Wrong passwords and unknown numbers come back as
 * toasts from the backend. Empty or malformed input is refused during the click, and no activity
 * starts.
 */
package com.norterix.net.microsearchdoctor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.util.concurrent.Callable;

import backend.Backend;

/** J2: the login screen, and the states it handles. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

	/**
	 * Launches a fresh login screen on each call, so each attempt starts from a new screen rather
	 * than the previous one.
	 */
	private LoginActivity type(String phone, String pwd) throws Exception {
		LoginActivity login = launch(intent(LoginActivity.class));
		((EditText) login.findViewById(R.id.et_login_num)).setText(phone);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText(pwd);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	private static String awaitToast() throws Exception {
		return await(new Callable<String>() {
			public String call() {
				return ShadowToast.getTextOfLatestToast();
			}
		});
	}

	@Test
	public void doctorLogsInAndReachesHome() throws Exception {
		LoginActivity login = type(PHONE, PWD);
		assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals("yes", pref("login", "isLogin"));
		assertEquals(PWD, pref("login", "pwd"));
		assertEquals("1", pref("msd", "doc_id"));
		assertEquals("王建国", pref("msd", "doc_name"));
		assertTrue(pref("msd", "token").length() > 0);
	}

	@Test
	public void wrongPasswordAndUnknownPhoneShowTheScreensMessages() throws Exception {
		type(PHONE, "654321");
		assertEquals("密码错误！", awaitToast());
		// Clears the first toast; otherwise awaitToast would return the wrong-password text at
		// once.
		ShadowToast.reset();
		type("13811112222", PWD);
		assertEquals("手机号不存在！", awaitToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void doctorWithALandlineNumberLogsIn() throws Exception {
		Map<String, Object> doc = new LinkedHashMap<String, Object>();
		doc.put("phone", "0371-63612345");
		doc.put("pwd", FDMD5Util.getMD5(PWD));
		doc.put("doc_name", "李华");
		Backend.store().add("doctors", "doc_id", doc);
		// A landline number with an area code and a hyphen is accepted as a phone number, unlike
		// the five-digit number refused in the last test.
		type("0371-63612345", PWD);
		assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
	}

	@Test
	public void emptyOrMalformedInputIsRefusedBeforeAnyRequest() throws Exception {
		type("12345", PWD);
		// Read without waiting: the refusal toast appears during the click itself, before any
		// request.
		assertEquals("请正确输入你的手机号码", ShadowToast.getTextOfLatestToast());
		type(PHONE, "");
		assertEquals("请正确输入你的密码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}

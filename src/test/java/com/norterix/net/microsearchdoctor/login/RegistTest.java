/*
 * Tests the register screen, opened from the login screen, against the test backend. requestCode
 * asks for an SMS code and reads it back once the sent-code toast shows; submit fills in the name,
 * code and both passwords and presses next. The first test registers a new number, follows the
 * success screen to MainActivity, and checks the stored doctor, the saved preferences and an XMPP
 * login with the new number. The second test walks through the refusals and checks that no doctor
 * is stored and no activity starts.
 */
package com.norterix.net.microsearchdoctor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.home.MainActivity;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.Backend;

/** J6: a doctor registers with the code sent to his phone and logs in later; the states the screen handles. */
@RunWith(RobolectricTestRunner.class)
public class RegistTest extends AppTest {

	/** The register screen as the login screen opens it; the login screen stays behind it, as in the app. */
	private RegistActivity openRegister() throws Exception {
		LoginActivity login = launch(intent(LoginActivity.class));
		login.findViewById(R.id.tv_login_register).performClick();
		RegistActivity regist = launch(awaitStarted());
		Spinner subjects = (Spinner) regist.findViewById(R.id.selecter_sub);
		// The subject list loads after the screen opens; waiting for it lets a test select an
		// entry by position.
		await(() -> subjects.getCount() > 0);
		return regist;
	}

	private static void type(RegistActivity regist, int id, String text) {
		((EditText) regist.findViewById(id)).setText(text);
	}

	private static void awaitToast(String text) throws Exception {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Asks for a code and reads it from the phone's SMS. */
	private static String requestCode(RegistActivity regist, String phone) throws Exception {
		type(regist, R.id.doc_phone_et, phone);
		regist.findViewById(R.id.btn_regist_getcode).performClick();
		// Returns only after the sent-code toast, so the code has been recorded when it is read
		// back.
		awaitToast("验证码发送成功,请留意您的短信收件箱");
		return Backend.smsCode(phone);
	}

	private static void submit(RegistActivity regist, String code, String pwd, String rePwd) {
		type(regist, R.id.doc_name_et, "赵敏");
		type(regist, R.id.auth_code_et, code);
		type(regist, R.id.psw_et, pwd);
		type(regist, R.id.re_psw_et, rePwd);
		regist.findViewById(R.id.btn_regist_next1).performClick();
	}

	@Test
	public void doctorRegistersAndLogsInLater() throws Exception {
		// a new number each run, so the XMPP account below can only come from this registration
		String phone = String.valueOf(13600000000L + System.nanoTime() % 100000000L);
		RegistActivity regist = openRegister();
		((Spinner) regist.findViewById(R.id.selecter_sub)).setSelection(4);
		// Runs the selection's pending main-thread work so the chosen subject is in place before
		// submitting.
		shadowOf(Looper.getMainLooper()).idle();
		submit(regist, requestCode(regist, phone), "abc123", "abc123");
		ReSucc done = launch(awaitStarted());
		assertTrue(regist.isFinishing());
		done.findViewById(R.id.suibian_btn).performClick();
		assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
		Map<String, Object> doc = Backend.store().find("doctors", "phone", phone);
		// Position 4 of the subject list gives 儿科, the typed name 赵敏 is stored with py_name
		// ZHAOMIN, and the new doctor has is_authen 0.
		assertEquals("儿科|ZHAOMIN|0", doc.get("subject_name") + "|" + doc.get("py_name") + "|" + doc.get("is_authen"));
		assertEquals(doc.get("doc_id"), pref("msd", "doc_id"));
		assertEquals("赵敏", pref("msd", "doc_name"));
		// Logging in to the local XMPP server on port 5222 with the phone and the shared
		// Constant.password shows that the registration also created the chat account.
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "vsun");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection xmpp = new XMPPConnection(config);
		try {
			xmpp.connect();
			xmpp.login(phone, Constant.password);
			assertTrue(xmpp.isAuthenticated());
		} finally {
			xmpp.disconnect();
		}
	}

	@Test
	public void mismatchedPasswordsWrongCodeAndTakenPhoneShowTheScreensMessages() throws Exception {
		String phone = "13611113333";
		RegistActivity regist = openRegister();
		String code = requestCode(regist, phone);
		submit(regist, code, "abc123", "abc124");
		// Read without waiting: mismatched passwords are refused during the click, before any
		// request.
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
		// Submits whichever of 000000 and 111111 differs from the sent code.
		submit(regist, code.equals("000000") ? "111111" : "000000", "abc123", "abc123");
		awaitToast("验证码错误");
		assertNull(Backend.store().find("doctors", "phone", phone));
		// PHONE is the seeded doctor's number, so asking for a code with it meets the taken-phone
		// message.
		type(regist, R.id.doc_phone_et, PHONE);
		regist.findViewById(R.id.btn_regist_getcode).performClick();
		awaitToast("手机号已存在");
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}

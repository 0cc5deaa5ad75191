package com.norterix.net.microsearchdoctor.smack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import com.lidroid.xutils.db.sqlite.Selector;
import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.db.AnswerDBUtil;
import com.norterix.net.microsearchdoctor.db.CircleBDUtil;
import com.norterix.net.microsearchdoctor.db.ConsultHistoryEntity;
import com.norterix.net.microsearchdoctor.db.XutilsDB;
import com.norterix.net.microsearchdoctor.home.MainActivity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.util.MyApplication;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import backend.Backend;

/** J3-J5: the doctor online on prosody after login, an incoming consult, and a forced logout. */
@RunWith(RobolectricTestRunner.class)
public class XmppTest extends AppTest {
	/**
	 * Bare JID of the logged-in doctor on the vsun domain; the full JID the server assigns adds
	 * "/" and a resource.
	 */
	private static final String DOCTOR_JID = PHONE + "@vsun";
	private XMPPConnection peer;

	/**
	 * JUnit makes a new instance for each test, so peer is null unless that test opened one.
	 */
	@After
	public void closePeer() {
		if (peer != null) {
			peer.disconnect();
		}
	}

	/** Logs the doctor in on the login screen and opens the home screen the login starts. */
	private XXService service;

	/**
	 * Stores the provided service in the field so later steps can ask it for the notification
	 * manager or reach its mSmackable. The final wait checks both conditions because mXxService is
	 * static and is set only once the service is bound.
	 */
	private MainActivity online() throws Exception {
		service = provideXXService();
		LoginActivity login = launch(intent(LoginActivity.class));
		((EditText) login.findViewById(R.id.et_login_num)).setText(PHONE);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText(PWD);
		login.findViewById(R.id.btn_login).performClick();
		MainActivity main = launch(awaitStarted());
		await(() -> MainActivity.mXxService != null && MainActivity.mXxService.isAuthenticated());
		return main;
	}

	/** Another XMPP client (a patient u_<phone>@chatservice, or another doctor) logged in with Smack itself. */
	private XMPPConnection peer(String user, String service) throws Exception {
		// The third argument is the XMPP service domain, so a patient logs in on chatservice and
		// another doctor on vsun; disabled security mode skips TLS against the local server.
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, service);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		// Every peer account uses the shared Constant.password.
		connection.login(user, Constant.password);
		return connection;
	}

	private static Message chat(String to, String body) {
		Message message = new Message(to, Message.Type.chat);
		message.setBody(body);
		return message;
	}

	@Test
	public void doctorIsOnlineAndInHisGroupRoomsAfterLogin() throws Exception {
		online();
		// Only the bare part is checked, since the resource after the slash is chosen at login.
		assertTrue(SmackImpl.mXMPPConnection.getUser().startsWith(DOCTOR_JID + "/"));
		// The callable answers null while the joined-room list is still empty, so the wait goes on
		// until the first room entry exists.
		HashMap<String, Object> room = await(() -> MyApplication.mul_jionGroupList.isEmpty() ? null
				: MyApplication.mul_jionGroupList.get(0));
		assertEquals("wg1", room.get("group_jid"));
		assertTrue(((MultiUserChat) room.get("room")).isJoined());
	}

	@Test
	public void incomingConsultIsStoredNotifiedAndTurnsTheTileRed() throws Exception {
		online();
		// 陈静 is not yet among this doctor's contacts, so the app also tells the backend about her
		peer = peer("u_13700137003", "chatservice");
		Message consult = chat(DOCTOR_JID, "医生您好，我最近头晕");
		// These custom Message setters carry the app's own fields. User id "3" is the key the
		// later checks look for: the chat row, the consult history with consult_id 3, and the
		// backend contact that pairs doctor 1 with user 3.
		consult.setXmppChatType("consultChat");
		consult.setBodyType("1");
		consult.setUserId("3");
		consult.setMyName("陈静");
		consult.setAvatarUrl("");
		consult.setSendTimes("2026/12/16 10:00:00");
		peer.sendPacket(consult);
		HashMap<String, Object> row = await(() -> {
			// Rows are looked up by "1" and the sender's user id "3"; null keeps the wait going
			// until the first row arrives.
			ArrayList<HashMap<String, Object>> rows = AnswerDBUtil.getInstance(app()).getChatList(null, "1", "3");
			return rows.isEmpty() ? null : rows.get(0);
		});
		assertEquals("医生您好，我最近头晕", row.get("message"));
		await(() -> XutilsDB.getInstance(app())
				.findFirst(Selector.from(ConsultHistoryEntity.class).where("consult_id", "=", "3")));
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is expected, so a second post for the same message would fail
		// here.
		await(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		// The home tile's drawable is compared by the resource it was created from, read through
		// the Robolectric shadow.
		await(() -> shadowOf(MainActivity.iv_01.getDrawable()).getCreatedFromResId() == R.drawable.red_consult);
		await(() -> Backend.store().find("contacts", "doc_id", "1", "user_id", "3") != null);
	}

	@Test
	public void aLoginNoticeLogsTheDoctorOut() throws Exception {
		online();
		peer = peer("13900139000", "vsun");
		// The body is JSON with module docLogin and this doctor's own phone, sent as a plain chat
		// from another vsun account.
		peer.sendPacket(chat(DOCTOR_JID, "{\"module\":\"docLogin\",\"message\":{\"phone\":\"" + PHONE + "\"}}"));
		// awaitStarted hands back the next started intent, which must target the login screen.
		assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
		// Logout state lives in the "login" preferences: isLogin becomes "no" and the stored
		// password is emptied.
		await(() -> "no".equals(pref("login", "isLogin")));
		assertFalse(MyApplication.LOGIN_IN);
		assertEquals("", pref("login", "pwd"));
	}

	@Test
	public void logoutDisconnectsThoughNoPingWasEverScheduled() throws Exception {
		online();
		MyApplication.LOGIN_IN = false; // (so the app does not reconnect behind the test)
		// mSmackable is private in XXService, so it is read by reflection and cast to SmackImpl to
		// call logout directly.
		Field smack = XXService.class.getDeclaredField("mSmackable");
		smack.setAccessible(true);
		assertTrue(((SmackImpl) smack.get(service)).logout());
		// logout returning true is not enough; the wait also needs the static connection to report
		// itself disconnected.
		await(() -> !SmackImpl.mXMPPConnection.isConnected());
	}

	/** The packet listener the service's SmackImpl puts on the connection at the end of its login. */
	private PacketListener packetListener() throws Exception {
		// Both fields are private. The listener field is read again on every poll, so the wait
		// ends once login has assigned it.
		Field smack = XXService.class.getDeclaredField("mSmackable");
		smack.setAccessible(true);
		Field listener = SmackImpl.class.getDeclaredField("mPacketListener");
		listener.setAccessible(true);
		return await(() -> (PacketListener) listener.get(smack.get(service)));
	}

	@Test
	public void aMessageWithoutBodyIsPassedOver() throws Exception {
		online();
		Message typing = new Message(DOCTOR_JID, Message.Type.chat); // a chat state: no body
		typing.setFrom("u_13700137003@chatservice/Smack");
		// No assertion follows: the test passes as long as processPacket returns without throwing
		// on a message that has no body.
		packetListener().processPacket(typing);
	}

	@Test
	public void aRoomSubjectIsNotStoredAsAMessage() throws Exception {
		online();
		Message subject = new Message(DOCTOR_JID, Message.Type.groupchat); // as the server sends on each join: no body
		subject.setFrom("wg1@conference.vsun");
		subject.setSubject("");
		packetListener().processPacket(subject);
		// No group chat row may be stored for doctor "1" after the subject packet.
		assertTrue(CircleBDUtil.getInstance(app()).getChatList("1", "", "").isEmpty());
	}

	@Test
	public void aSecondLoginKeepsOneConnectionListener() throws Exception {
		online();
		packetListener(); // the first login has ended
		MyApplication.LOGIN_IN = false; // (so the app does not reconnect behind the test)
		Field smack = XXService.class.getDeclaredField("mSmackable");
		smack.setAccessible(true);
		// Calls login again on the same SmackImpl and the same static connection, as a reconnect
		// would.
		assertTrue(((SmackImpl) smack.get(service)).login(PHONE, Constant.password)); // as on a reconnect
		// getConnectionListeners is not public on Connection, so it is invoked reflectively.
		Method listeners = Connection.class.getDeclaredMethod("getConnectionListeners");
		listeners.setAccessible(true);
		int mine = 0;
		for (ConnectionListener listener : (Collection<ConnectionListener>) listeners.invoke(SmackImpl.mXMPPConnection)) {
			// The prefix match counts SmackImpl itself and its nested or anonymous classes, for
			// example a listener class named SmackImpl$1.
			if (listener.getClass().getName().startsWith(SmackImpl.class.getName())) {
				mine++;
			}
		}
		// One listener after two logins means the second login did not add another.
		assertEquals(1, mine);
	}
}

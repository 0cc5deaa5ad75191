/*
 * Covers the work hub for doctor 90 against a local XMPP server. It tests the message list with
 * unread marks, pinning and deletion, and the colleague list and its search. It also tests 1:1
 * chat that sends text, photos and voice to a colleague played by a Smack peer, resends a failed
 * text, and marks a text failed when sent offline. The static helpers are shared with
 * GroupChatTest. Before each test the WorkDBUtil singleton is dropped, after each test any peer
 * connection is closed, and many checks read the WorkDBUtil tables directly to confirm what the
 * screens show.
 */
package com.norterix.net.microsearchdoctor.workmanage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.db.WorkDBUtil;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.home.MainActivity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.work.WorkChatActivity;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

import javax.imageio.ImageIO;

/** Work hub (tile 工作管理): messages, colleagues, 1:1 chat with a colleague who is a Smack peer. */
@RunWith(RobolectricTestRunner.class)
public class WorkTest extends AppTest {
	/** This area's own seed doctors (赵敏, doc_id 90, and his colleague 周强, 91), whom no other area's tests log in. */
	static final String ME = "13600136090", COLLEAGUE = "13600136091";
	XMPPConnection peer;

	/** WorkDBUtil is a singleton on the first test's context; each test gets its own table, as a new install would. */
	@Before
	public void newWorkTable() throws Exception {
		Field instance = WorkDBUtil.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Field.set with a null target works because instance is static; the next getInstance
		// builds a new one.
		instance.set(null, null);
	}

	@After
	public void closePeer() {
		if (peer != null) {
			peer.disconnect();
		}
	}

	/** Logs the doctor in on the login screen; answers the home screen, once he is online. */
	static MainActivity online() throws Exception {
		// The returned service is not kept; later steps reach it through MainActivity.mXxService
		// or the activities.
		provideXXService();
		LoginActivity login = launch(intent(LoginActivity.class));
		((EditText) login.findViewById(R.id.et_login_num)).setText(ME);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText(PWD);
		login.findViewById(R.id.btn_login).performClick();
		MainActivity main = launch(awaitStarted());
		// mXxService is static and filled once the service is bound, so the wait covers both the
		// null check and authentication.
		await(() -> MainActivity.mXxService != null && MainActivity.mXxService.isAuthenticated());
		return main;
	}

	/**
	 * The work hub, opened from its home tile as the app opens it: HomeActivity on tab "5", whose page the system
	 * would start inside it (Robolectric starts no embedded activity, so the test starts the tab's own intent).
	 */
	static WorkManagementActivity hub(MainActivity main) throws Exception {
		// The click starts HomeActivity, which is launched before its tab is read.
		main.findViewById(R.id.ll_06).performClick();
		launch(awaitStarted());
		TabHost tabs = HomeActivity.mTabHost;
		// Fails if home opened on any tab other than "5".
		assertEquals("5", tabs.getCurrentTabTag());
		return launch(shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent());
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's runtime class, so a field inherited from a
		// superclass is not found.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Another doctor logged in with Smack on the given domain. */
	static XMPPConnection peer(String user, String domain) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, domain);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		// A fresh resource for each connection keeps two logins of the same account apart.
		connection.login(user, Constant.password, "peer" + System.nanoTime()); // other runs may log him in too
		return connection;
	}

	/** A colleague's 1:1 message as his app sends it. */
	static Message fromColleague(String body) {
		// Addressed to ME on xmpp.example, with the custom fields of a colleague's 1:1 message
		// from user 91.
		Message m = new Message(ME + "@xmpp.example", Message.Type.chat);
		m.setBody(body);
		m.setXmppChatType("mateConsultMate");
		m.setBodyType("1");
		m.setUserId("91");
		m.setMyName("周强");
		m.setAvatarUrl("");
		m.setVoiceDuration("");
		m.setSendTimes("2026/12/16 10:00:00");
		return m;
	}

	static String text(android.view.View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void workMessagesShowUnreadPinDeleteAndOpenTheChat() throws Exception {
		WorkManagementActivity hub = hub(online());
		TextView tab = (TextView) hub.findViewById(R.id.rb_message);
		ListView list = (ListView) hub.findViewById(R.id.xlv_chat_record);
		peer = peer(COLLEAGUE, "vsun");
		peer.sendPacket(fromColleague("赵医生，明天的会诊改到下午"));
		// The received message shows as the single list row.
		await(() -> list.getAdapter().getCount() == 1);
		WorkDBUtil db = WorkDBUtil.getInstance(app());
		assertEquals(1, db.getNoreadCount("90"));
		// Index 1 of getCompoundDrawables is the top drawable (left, top, right, bottom), which is
		// red while anything is unread.
		assertEquals(R.drawable.work_message_red, shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("周强", text(row, R.id.nick_name));
		assertEquals("赵医生，明天的会诊改到下午", text(row, R.id.content));
		assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.tv_red).getVisibility());

		// long press: mark read, then pin
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		// In this dialog, item 0 switches the read state, item 1 pins and item 2 deletes. The pin
		// is kept in the "msd" preferences under istop plus the colleague id 91.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, db.getNoreadCount("90"));
		assertEquals(R.drawable.work_message, shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId());
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(!"".equals(pref("msd", "istop91")));

		// marked unread again, it counts until the chat is opened: tapping opens the 1:1 chat with him
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, db.getNoreadCount("90"));
		// Opening the chat resets the unread count before its intent is checked.
		list.performItemClick(row, 0, 0);
		assertEquals(0, db.getNoreadCount("90"));
		Intent chat = awaitStarted();
		assertEquals(WorkChatActivity.class.getName(), chat.getComponent().getClassName());
		HashMap<?, ?> data = (HashMap<?, ?>) chat.getSerializableExtra("data");
		// The intent's data names the colleague both by id 91 and by account, his phone.
		assertEquals("91", data.get("to_id"));
		assertEquals(COLLEAGUE, data.get("account"));

		// delete: the row leaves the list
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// A deleted row leaves the adapter at once, with no wait.
		assertEquals(0, list.getAdapter().getCount());
	}

	/** The colleague page of the hub, once its list has come. */
	static ListView colleagues(WorkManagementActivity hub) throws Exception {
		hub.findViewById(R.id.rb_colleague).performClick();
		// The page's list exists only after the tab switch and fills when its data arrives.
		ListView list = await(() -> (ListView) hub.findViewById(R.id.list));
		await(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void colleaguePageListsFiltersFromTheHubSearchAndOpensAChat() throws Exception {
		WorkManagementActivity hub = hub(online());
		ListView list = colleagues(hub);
		// Three colleagues are listed; the first row carries the section header "L" and the
		// default avatar resource.
		assertEquals(3, list.getAdapter().getCount());
		android.view.View first = list.getAdapter().getView(0, null, list);
		assertEquals("L", text(first, R.id.header));
		assertEquals("李秀英", text(first, R.id.name));
		assertEquals("北京儿童医院", text(first, R.id.region_name));
		assertEquals(R.drawable.default_avatar, shadowOf(((ImageView) first.findViewById(R.id.avatar)).getDrawable()).getCreatedFromResId());

		((EditText) hub.findViewById(R.id.et_message)).setText("周");
		await(() -> list.getAdapter().getCount() == 1);
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("周强", text(row, R.id.name));
		list.performItemClick(row, 0, 0);
		HashMap<?, ?> data = (HashMap<?, ?>) awaitStarted().getSerializableExtra("data");
		// chat_type "1" marks a 1:1 chat in the intent data.
		assertEquals("1", data.get("chat_type"));
		assertEquals("91", data.get("to_id"));
		assertEquals(COLLEAGUE, data.get("account"));
		((EditText) hub.findViewById(R.id.et_message)).setText("");
		// Emptying the search restores all three rows.
		await(() -> list.getAdapter().getCount() == 3);
	}

	/** The next chat message the peer got. */
	static Message next(PacketCollector inbox) {
		// Blocks for up to 15000 ms waiting for the next collected packet; null fails the test.
		Message m = (Message) inbox.nextResult(15000);
		assertTrue("no message reached the peer", m != null);
		return m;
	}

	/** Picks a 40x40 photo from the gallery in the chat; returns the file that it sends. */
	static File sendPhoto(WorkChatActivity chat) throws Exception {
		chat.findViewById(R.id.btn_pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.photo).performClick();
		// The gallery request is read back from the shadow, and its EXTRA_OUTPUT URI gives the
		// path where the photo file goes.
		Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
		File photo = new File(((Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A real 40x40 JPEG is written there before answering, since the result intent carries no
		// data.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// Delivers RESULT_OK for that same request.
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent());
		return photo;
	}

	/** Holds the voice button for 1.5 s in the chat. */
	static void recordVoice(WorkChatActivity chat) throws Exception {
		chat.findViewById(R.id.btn_voice_chat).performClick();
		android.view.View press = chat.findViewById(R.id.btn_press_voice);
		press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// A real sleep, so the press between ACTION_DOWN and ACTION_UP lasts 1.5 s of wall time.
		Thread.sleep(1500);
		press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void colleagueChatSendsTextPhotoAndVoiceAndShowsHisReplyLive() throws Exception {
		WorkManagementActivity hub = hub(online());
		peer = peer(COLLEAGUE, "vsun");
		// The collector is made before anything is sent, because a collector only sees packets
		// that arrive after it exists.
		PacketCollector inbox = peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		ListView colleagues = colleagues(hub);
		// Position 2 is the third colleague row; the title check below confirms it.
		colleagues.performItemClick(colleagues.getAdapter().getView(2, null, colleagues), 2, 0);
		WorkChatActivity chat = launch(awaitStarted());
		assertEquals("周强", ((TextView) chat.findViewById(R.id.title_nohome_tv)).getText().toString());
		// The chat's private mXxService must be bound before sending.
		await(() -> field(chat, "mXxService") != null);

		((EditText) chat.findViewById(R.id.et_refering_mes)).setText("周医生，3床的心电图请看一下");
		chat.findViewById(R.id.btn_refering_send).performClick();
		Message text = next(inbox);
		// The body and four custom fields are checked in one string: type mateConsultMate, body
		// type 1, sender 90 and the sender's name.
		assertEquals("周医生，3床的心电图请看一下|mateConsultMate|1|90|赵敏", text.getBody() + "|" + text.getXmppChatType()
				+ "|" + text.getBodyType() + "|" + text.getUserId() + "|" + text.getMyName());
		ListView rows = (ListView) chat.findViewById(R.id.lv_refering);
		// The first row has state "1" once the text has gone.
		assertEquals("1", ((HashMap<?, ?>) rows.getAdapter().getItem(0)).get("state"));

		File photo = sendPhoto(chat);
		// pollResult does not block, so await repeats it until the photo message comes.
		Message pic = await(() -> (Message) inbox.pollResult());
		assertEquals("2", pic.getBodyType());
		// The photo message's body is a URL, and the bytes it serves must equal the file written
		// for the gallery.
		try (InputStream served = new URL(pic.getBody()).openStream()) {
			assertArrayEquals(Files.readAllBytes(photo.toPath()), served.readAllBytes());
		}

		recordVoice(chat);
		Message voice = await(() -> (Message) inbox.pollResult());
		// Body type "3" is voice, with an .mp3 URL that serves a non-empty file.
		assertEquals("3", voice.getBodyType());
		assertTrue(voice.getBody().endsWith(".mp3"));
		try (InputStream served = new URL(voice.getBody()).openStream()) {
			assertTrue(served.readAllBytes().length > 0);
		}

		// his reply appears at once, is stored, and is read while the chat is open
		peer.sendPacket(fromColleague("好的，马上看"));
		// Four rows: text, photo, voice and the reply.
		await(() -> rows.getAdapter().getCount() == 4);
		assertEquals("好的，马上看", ((HashMap<?, ?>) rows.getAdapter().getItem(3)).get("message"));
		WorkDBUtil db = WorkDBUtil.getInstance(app());
		// Stored under doctor 90, group "0" for 1:1, and colleague 91.
		assertEquals(4, db.getChatList("90", "0", "91").size());
		assertEquals(0, db.getNoreadCount("90"));
	}

	@Test
	public void aPhotoAndAVoiceClipSentTogetherEachCarryTheirOwnFile() throws Exception {
		WorkManagementActivity hub = hub(online());
		peer = peer(COLLEAGUE, "vsun");
		PacketCollector inbox = peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		ListView colleagues = colleagues(hub);
		colleagues.performItemClick(colleagues.getAdapter().getView(2, null, colleagues), 2, 0);
		WorkChatActivity chat = launch(awaitStarted());
		await(() -> field(chat, "mXxService") != null);

		File photo = sendPhoto(chat);
		// the clip is recorded before the photo's upload has been answered
		recordVoice(chat);

		// Messages are keyed by body type, so either order of arrival passes.
		HashMap<String, String> bodies = new HashMap<String, String>();
		for (int i = 0; i < 2; i++) {
			Message m = await(() -> (Message) inbox.pollResult());
			bodies.put(m.getBodyType(), m.getBody());
		}
		// Each type carries its own extension, so the photo URL is not the voice file's, and the
		// voice URL is not the photo's.
		assertTrue(bodies.get("2").endsWith(".jpg"));
		assertTrue(bodies.get("3").endsWith(".mp3"));
		// Comparing bytes proves the photo URL serves the photo itself.
		try (InputStream served = new URL(bodies.get("2")).openStream()) {
			assertArrayEquals(Files.readAllBytes(photo.toPath()), served.readAllBytes());
		}
	}

	@Test
	public void aFailedTextIsResentFromItsMark() throws Exception {
		WorkManagementActivity hub = hub(online());
		HashMap<String, Object> failed = new HashMap<String, Object>();
		// Pairs of column and value, preloading a row whose state "3" the chat shows as failed.
		String[] kv = { "from_id", "90", "to_id", "91", "group_id", "0", "chat_type", "1", "message_type", "1", "message",
				"下午的会我晚到十分钟", "state", "3", "isread", "1", "msgfrom", "0", "delmsg", "0", "doc_name", "周强" };
		// Steps by two to put each key with the value after it.
		for (int i = 0; i < kv.length; i += 2) {
			failed.put(kv[i], kv[i + 1]);
		}
		WorkDBUtil.getInstance(app()).addMessage(failed);
		peer = peer(COLLEAGUE, "vsun");
		PacketCollector inbox = peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		ListView colleagues = colleagues(hub);
		colleagues.performItemClick(colleagues.getAdapter().getView(2, null, colleagues), 2, 0);
		WorkChatActivity chat = launch(awaitStarted());
		await(() -> field(chat, "mXxService") != null);
		ListView rows = (ListView) chat.findViewById(R.id.lv_refering);
		// The first row's heavy_iv must be visible for a state "3" row.
		android.view.View mark = rows.getAdapter().getView(0, null, rows).findViewById(R.id.heavy_iv);
		assertEquals(android.view.View.VISIBLE, mark.getVisibility());
		// Clicking the mark resends, and the peer must receive the same text.
		mark.performClick();
		assertEquals("下午的会我晚到十分钟", next(inbox).getBody());
		assertEquals("1", ((HashMap<?, ?>) rows.getAdapter().getItem(0)).get("state"));
		// State becomes "1" in both the adapter row and the stored row.
		assertEquals("1", WorkDBUtil.getInstance(app()).getChatList("90", "0", "91").get(0).get("state"));
	}

	@Test
	public void aTextSentWhileOfflineIsMarkedFailed() throws Exception {
		XXService service = provideXXService(); // not logged in, and nothing received or sent yet
		HashMap<String, Object> sending = new HashMap<String, Object>();
		// The stored row has state "2" before sending.
		String[] kv = { "from_id", "90", "to_id", "91", "group_id", "0", "message", "在吗", "state", "2" };
		for (int i = 0; i < kv.length; i += 2) {
			sending.put(kv[i], kv[i + 1]);
		}
		// addMessage answers the new row's id, which is passed as the last sendMessage argument so
		// the service can update that row.
		long id = WorkDBUtil.getInstance(app()).addMessage(sending);
		service.sendMessage(COLLEAGUE + "@xmpp.example", "90", "mateConsultMate", "1", "在吗", "赵敏", "", "",
				"2026/12/16 10:00:00", String.valueOf(id));
		// The row is read right after the call with no wait, so it must be marked "3" before
		// sendMessage returns.
		assertEquals("3", WorkDBUtil.getInstance(app()).getChatList("90", "0", "91").get(0).get("state"));
	}
}

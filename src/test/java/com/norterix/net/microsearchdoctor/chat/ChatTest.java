/*
 * Covers the consult tab's patients list and the XMPP chat in ChatingWithUserActivity. A real
 * patient connection from ConsultTest receives what the doctor sends, collected through a
 * PacketCollector, and sends replies back. Local results are checked in AnswerDBUtil's chat rows,
 * whose state field the send paths update. Two tests show rows that fail to send while offline
 * ending with state "3", and one shows a failed row resent from its mark, with the adapter
 * notified on the main thread.
 */
package com.norterix.net.microsearchdoctor.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.consult.AddressBookListFragment;
import com.norterix.net.microsearchdoctor.consult.ConsultTest;
import com.norterix.net.microsearchdoctor.consult.UserConsultMainActivity;
import com.norterix.net.microsearchdoctor.db.AnswerDBUtil;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.smack.SmackImpl;
import com.norterix.net.microsearchdoctor.smack.XmppConnection;
import com.norterix.net.microsearchdoctor.util.MyApplication;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

/** The consult tab's patients list and the XMPP chat with a patient: text, a photo, a voice clip, and a reply. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTest {
	/**
	 * Set only by tests that log a patient in; closePatient disconnects it after every test.
	 */
	private XMPPConnection patient;

	@After
	public void closePatient() {
		if (patient != null) {
			patient.disconnect();
		}
	}

	@SuppressWarnings("unchecked")
	static String name(ListView list, int i) {
		// The patients list's items are HashMaps with no header offset, so index i is adapter
		// position i.
		return String.valueOf(((HashMap<String, Object>) list.getAdapter().getItem(i)).get("user_name"));
	}

	@Test
	public void patientsListHasLettersFiltersAndOpensTheChat() throws Exception {
		UserConsultMainActivity tab = ConsultTest.consultTab();
		tab.findViewById(R.id.rb_address_book).performClick();
		ListView list = (ListView) ConsultTest.page(tab, AddressBookListFragment.class).getView().findViewById(R.id.list);
		// At least two rows are needed because both 张伟 and 刘洋 are read below.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
		assertEquals("张伟", name(list, 0));
		// populateItems lays out child views so getChildAt returns rows. Each row's header view
		// shows a section letter, and the first two rows show different letters.
		shadowOf(list).populateItems();
		assertEquals("Z", ((TextView) list.getChildAt(0).findViewById(R.id.header)).getText().toString());
		assertEquals("L", ((TextView) list.getChildAt(1).findViewById(R.id.header)).getText().toString());

		((EditText) tab.findViewById(R.id.et_message)).setText("刘");
		// Text typed into et_message filters the list by name down to the single matching patient.
		await(() -> list.getAdapter().getCount() == 1 && "刘洋".equals(name(list, 0)));
		shadowOf(list).performItemClick(0);
		Intent chat = shadowOf(tab).getNextStartedActivity();
		assertEquals(ChatingWithUserActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13700137002", chat.getStringExtra("account"));
		assertEquals("2", chat.getStringExtra("member_id"));
	}

	/** The chat with 刘洋 as the patients list opens it. */
	private ChatingWithUserActivity chat() throws Exception {
		// The consult tab is opened first for its sign-in and setup. The intent then carries the
		// same extras that the patients list puts on its chat intent, as the first test checks.
		ConsultTest.consultTab();
		Intent intent = intent(ChatingWithUserActivity.class).putExtra("member_id", "2").putExtra("member_name", "刘洋")
				.putExtra("account", "13700137002").putExtra("user_head", "");
		return launch(intent);
	}

	private static Message next(PacketCollector inbox) {
		// nextResult blocks for up to ten seconds. A null result means nothing arrived, and it is
		// turned into a named assertion failure instead of a later null pointer.
		Message got = (Message) inbox.nextResult(10000);
		assertTrue("the patient got nothing", got != null);
		return got;
	}

	private static byte[] served(String url) throws Exception {
		// Downloads the URL given as the message body, so that uploaded and served bytes can be
		// compared.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void doctorSendsTextPhotoAndVoiceAndGetsTheReplyLive() throws Exception {
		patient = ConsultTest.patient("13700137002");
		// The collector is created before the chat opens so that no chat message sent by the
		// screen is missed.
		PacketCollector inbox = patient.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		ChatingWithUserActivity chat = chat();

		((EditText) chat.findViewById(R.id.et_refering_mes)).setText("请按时服药");
		chat.findViewById(R.id.btn_refering_send).performClick();
		Message text = next(inbox);
		// Concatenating the body and Message's extra fields lets one assertion check them all:
		// body, chat type, body type "1" for text, the doctor's user id 3, and the sender's name.
		assertEquals("请按时服药|consultChat|1|3|赵敏", text.getBody() + "|" + text.getXmppChatType() + "|"
				+ text.getBodyType() + "|" + text.getUserId() + "|" + text.getMyName());
		// The chat rows are queried by doctor 3 and member 2, and the sent text's row must hold
		// state "1".
		assertEquals("1", String.valueOf(AnswerDBUtil.getInstance(app()).getChatList(null, "3", "2").get(0).get("state")));

		// a photo from the gallery
		chat.findViewById(R.id.btn_pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.photo).performClick();
		Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The gallery intent's EXTRA_OUTPUT names the file the screen reads back, so the test
		// writes a 30 by 30 JPEG there before returning RESULT_OK.
		File photo = new File(((Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent());
		// pollResult does not block, so await repeats it until a message is there. Body type "2"
		// marks a picture, whose body is a URL starting with Constant.picorvoicefront.
		Message pic = await(() -> (Message) inbox.pollResult());
		assertEquals("2", pic.getBodyType());
		assertTrue(pic.getBody().startsWith(Constant.picorvoicefront));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), served(pic.getBody()));

		// a voice clip, held for more than a second
		save("msd", Constant.ISFIRSTRECORD, "1");
		chat.findViewById(R.id.btn_voice_chat).performClick();
		long down = SystemClock.uptimeMillis();
		// Both events share the same down time, and the up event is stamped 1600 ms later. The
		// real sleep keeps the screen's own clock in step, so the press lasts over a second.
		chat.findViewById(R.id.btn_press_voice).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(1600);
		chat.findViewById(R.id.btn_press_voice).dispatchTouchEvent(MotionEvent.obtain(down, down + 1600, MotionEvent.ACTION_UP, 5, 5, 0));
		Message voice = await(() -> (Message) inbox.pollResult());
		// Body type "3" marks the voice clip, which is served as an mp3 of non-zero length.
		assertEquals("3", voice.getBodyType());
		assertTrue(voice.getBody().endsWith(".mp3"));
		assertTrue(served(voice.getBody()).length > 0);

		// the patient answers: the row appears at once and is stored
		patient.sendPacket(ConsultTest.consult("2", "刘洋", "好的，谢谢医生"));
		ListView rows = (ListView) chat.findViewById(R.id.lv_refering);
		await(() -> "好的，谢谢医生".equals(((HashMap<?, ?>) rows.getAdapter().getItem(rows.getAdapter().getCount() - 1)).get("message")));
		// The stored reply must carry who "1", while rows the doctor sends are seeded with who "2"
		// in the tests below.
		assertTrue(AnswerDBUtil.getInstance(app()).getChatList(null, "3", "2").stream()
				.anyMatch(r -> "好的，谢谢医生".equals(r.get("message")) && "1".equals(String.valueOf(r.get("who")))));
	}

	@Test
	public void aTextSentWhileOfflineIsMarkedFailed() throws Exception {
		XXService service = provideXXService(); // not logged in
		// Presetting "1" means the assertion of "3" proves that sendMessage itself changed the
		// static state.
		SmackImpl.state = "1"; // as an earlier send left it
		HashMap<String, Object> sending = new HashMap<String, Object>();
		// Key/value pairs are laid out flat and put into the map two at a time. The row starts
		// with state "2".
		String[] kv = { "doc_id", "81", "member_id", "82", "msg_type", "1", "message", "请按时服药", "who", "2", "state", "2" };
		for (int i = 0; i < kv.length; i += 2) {
			sending.put(kv[i], kv[i + 1]);
		}
		// addMessage returns the new row's id, which is passed as sendMessage's last argument so
		// that this exact row is the one marked failed.
		long id = AnswerDBUtil.getInstance(app()).addMessage(sending);
		service.sendMessage("u_13700137002@chatservice", "81", "consultChat", "1", "请按时服药", "赵敏", "", "",
				"2026/12/16 10:00:00", String.valueOf(id));
		assertEquals("3", SmackImpl.state);
		assertEquals("3", AnswerDBUtil.getInstance(app()).getChatList(null, "81", "82").get(0).get("state"));
	}

	@Test
	public void aFailedTextIsResentFromItsMark() throws Exception {
		patient = ConsultTest.patient("13700137002");
		PacketCollector inbox = patient.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		ConsultTest.consultTab();
		HashMap<String, Object> failed = new HashMap<String, Object>();
		// The seeded row has state "3", the failed state, and msg_id holds the patient's account.
		String[] kv = { "member_id", "92", "member_name", "刘洋", "doc_id", "3", "who", "2", "msg_id", "13700137002",
				"msg_type", "1", "message", "明天上午来复查", "state", "3" };
		for (int i = 0; i < kv.length; i += 2) {
			failed.put(kv[i], kv[i + 1]);
		}
		AnswerDBUtil.getInstance(app()).addMessage(failed);
		ChatingWithUserActivity chat = launch(intent(ChatingWithUserActivity.class).putExtra("member_id", "92")
				.putExtra("member_name", "刘洋").putExtra("account", "13700137002").putExtra("user_head", ""));
		ListView rows = (ListView) chat.findViewById(R.id.lv_refering);
		// heavy_iv is the row's failed mark, which must be visible for a state "3" row. getView
		// with a null convert view builds a fresh row.
		android.view.View mark = rows.getAdapter().getView(0, null, rows).findViewById(R.id.heavy_iv);
		assertEquals(android.view.View.VISIBLE, mark.getVisibility());
		List<Thread> told = Collections.synchronizedList(new ArrayList<Thread>());
		// The observer records which thread each adapter notification arrives on, to check the
		// main-thread rule after the resend.
		rows.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				told.add(Thread.currentThread());
			}
		});
		mark.performClick();
		assertEquals("明天上午来复查", next(inbox).getBody());
		// The resend completes on another thread, so the test waits for the first notification
		// before asserting.
		await(() -> !told.isEmpty());
		// the list is changed and its adapter told on the main thread
		assertEquals(Looper.getMainLooper().getThread(), told.get(0));
		assertEquals("1", ((HashMap<?, ?>) rows.getAdapter().getItem(0)).get("state"));
	}

	@Test
	public void aFailedPhotoTappedWhileOfflineStaysFailed() throws Exception {
		ConsultTest.consultTab();
		HashMap<String, Object> failed = new HashMap<String, Object>();
		String[] kv = { "member_id", "93", "member_name", "刘洋", "doc_id", "3", "who", "2", "msg_id", "13700137002",
				"msg_type", "2", "message", new File(app().getCacheDir(), "report.jpg").getPath(), "state", "3" };
		for (int i = 0; i < kv.length; i += 2) {
			failed.put(kv[i], kv[i + 1]);
		}
		AnswerDBUtil.getInstance(app()).addMessage(failed);
		ChatingWithUserActivity chat = launch(intent(ChatingWithUserActivity.class).putExtra("member_id", "93")
				.putExtra("member_name", "刘洋").putExtra("account", "13700137002").putExtra("user_head", ""));
		// the phone loses its network, and with it the chat connection
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int network = MyApplication.networkType;
		MyApplication.networkType = MyApplication.NETWORKTYPE_NONE;
		try {
			XmppConnection.connection.disconnect();
			ListView rows = (ListView) chat.findViewById(R.id.lv_refering);
			rows.getAdapter().getView(0, null, rows).findViewById(R.id.heavy_iv).performClick();
			// Running the main looper's queued work means any state change the tap posted would be
			// visible before the asserts. The row must still read "3" on screen and in the
			// database.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("3", String.valueOf(((HashMap<?, ?>) rows.getAdapter().getItem(0)).get("state")));
			assertEquals("3", String.valueOf(AnswerDBUtil.getInstance(app()).getChatList(null, "3", "93").get(0).get("state")));
		} finally {
			MyApplication.networkType = network;
		}
	}
}

package com.norterix.net.microsearchdoctor.doctorcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.db.CircleBDUtil;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.view.ShowWebImageActivity;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Backend;

/**
 * Doctor circle of 陈晓红 (whose XMPP session no other test run replaces): the recent chats, the friends list, and a
 * chat with her friend 张志强, a Smack peer.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleChatTest extends AppTest {
	/**
	 * ME's store id is 104 and FRIEND's is 103, as the user ids on sent and received messages
	 * show.
	 */
	private static final String ME = "13600136002", FRIEND = "13600136001";
	/**
	 * Set only by friend(); tests that never call it leave it null, which forget checks for.
	 */
	private XMPPConnection peer;

	/**
	 * Each pair is (doc_id, friend_id), and every friendship is listed in both directions, so 104
	 * has exactly two friends, 103 and 105. The friends-list test relies on that count and deletes
	 * the 105 side.
	 */
	private static final String[][] FRIENDS = { { "104", "103" }, { "103", "104" }, { "104", "105" }, { "105", "104" } };

	@Before
	public void befriend() {
		for (String[] pair : FRIENDS) {
			Map<String, Object> f = new LinkedHashMap<String, Object>();
			f.put("doc_id", pair[0]);
			f.put("friend_id", pair[1]);
			Backend.store().add("friends", null, f);
		}
	}

	@After
	public void forget() {
		if (peer != null) {
			peer.disconnect();
		}
		// Every seeded pair is removed by both columns, including the 105–104 rows the
		// friends-list test has already ended.
		for (String[] pair : FRIENDS) {
			Backend.store().remove("friends", "doc_id", pair[0], "friend_id", pair[1]);
		}
		// the image viewer made itself the one loader's listener; the next test stands for a new process
		FDImageLoader.getInstance(app()).setFDImageLoaderListener(null);
	}

	/** The friend in his own session, where what WorkChatActivity sends to him at xmpp.example arrives. */
	private XMPPConnection friend() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "vsun");
		// With security disabled, Smack connects in plain text and does not negotiate TLS with the
		// local server.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		peer = new XMPPConnection(config);
		peer.connect();
		peer.login(FRIEND, Constant.password);
		return peer;
	}

	/** A friend's message as his app sends it. */
	private static Message fromFriend(String body) {
		// Addressed to ME's JID; the user id and name inside are what the app shows as the sender,
		// 张志强 with id 103.
		Message m = new Message(ME + "@xmpp.example", Message.Type.chat);
		m.setBody(body);
		m.setXmppChatType("friendChat");
		m.setBodyType("1");
		m.setUserId("103");
		m.setMyName("张志强");
		m.setAvatarUrl("");
		m.setVoiceDuration("");
		m.setSendTimes("2026/12/16 10:00:00");
		return m;
	}

	private static Message next(PacketCollector inbox) throws Exception {
		// pollResult returns null while nothing is queued, so await keeps asking until the
		// friend's next chat message arrives.
		return await(() -> (Message) inbox.pollResult());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int icon(TextView tab) {
		// Index 1 of the compound drawables is the top one; its shadow gives the resource it was
		// built from, so the tab's icon can be compared with R.drawable ids.
		return shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId();
	}

	@Test
	public void recentChatsShowUnreadPinDeleteAndOpenTheChat() throws Exception {
		DoctorCircleMainActivity circle = CircleTest.circle(ME);
		// The list view exists only once the tab's page has been built, so it is awaited rather
		// than looked up once.
		ListView list = await(() -> (ListView) circle.findViewById(R.id.xlv_chat_record));
		friend().sendPacket(fromFriend("陈医生，周末的会诊您去吗"));
		// (messages he sent while the doctor was offline arrive too, into the same row)
		await(() -> list.getAdapter().getCount() == 1 && "陈医生，周末的会诊您去吗".equals(text(CircleTest.row(list, 0), R.id.content)));
		CircleBDUtil db = CircleBDUtil.getInstance(app());
		// Unread counts are kept per signed-in doctor, hence the key 104 rather than the friend's
		// id.
		assertTrue(db.getNoreadCount("104") > 0);
		assertEquals(R.drawable.icon_circle_message_red, icon(DoctorCircleMainActivity.rb_message));
		View row = CircleTest.row(list, 0);
		assertEquals("张志强", text(row, R.id.nick_name));
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_red).getVisibility());

		// long press: mark read, pin, unpin (a new message then arrives unpinned), delete
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		// Menu item 0 marks the row read, item 1 toggles the pin and item 2 deletes; item 1 is
		// clicked twice below, first pinning and then unpinning.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, db.getNoreadCount("104"));
		assertEquals(R.drawable.icon_circle_message, icon(DoctorCircleMainActivity.rb_message));
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A pin is recorded twice, as the pref xxistop103 keyed by the friend's id and as the
		// row's istop column; unpinning empties the pref and sets istop back to "0".
		assertFalse(pref("msd", "xxistop103").isEmpty());
		assertFalse("0".equals(db.getLastMessList("104").get(0).get("istop")));
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("", pref("msd", "xxistop103"));
		assertEquals("0", db.getLastMessList("104").get(0).get("istop"));

		list.performItemClick(row, 0, 0);
		Intent chat = awaitStarted();
		assertEquals(WorkChatActivity.class.getName(), chat.getComponent().getClassName());
		HashMap<?, ?> data = (HashMap<?, ?>) chat.getSerializableExtra("data");
		// The three fields are joined so that one assert shows all of them on failure, expecting
		// for example 103|1|13600136001.
		assertEquals("103|1|" + FRIEND, data.get("to_id") + "|" + data.get("chat_type") + "|" + data.get("account"));
		assertEquals("2", Constant.group_type);

		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The list held this chat alone, so deleting it leaves zero rows.
		assertEquals(0, list.getAdapter().getCount());

		// his next message brings the chat back, as its newest row, unread
		peer.sendPacket(fromFriend("会诊改到周日了"));
		await(() -> list.getAdapter().getCount() == 1 && "会诊改到周日了".equals(text(CircleTest.row(list, 0), R.id.content)));
		assertEquals(View.VISIBLE, CircleTest.row(list, 0).findViewById(R.id.tv_red).getVisibility());
	}

	/** The chat row of that message type ("1" text, "2" photo, "3" voice) and side ("0" hers, "1" his). */
	private static View row(ListView rows, String type, String from) {
		// Scans from the first item for a row whose message_type and msgfrom concatenate to the
		// wanted pair, e.g. "2" and "0" give "20" for her photo; the row's view is built fresh
		// with getView.
		for (int i = 0;; i++) {
			HashMap<?, ?> r = (HashMap<?, ?>) rows.getAdapter().getItem(i);
			if ((type + from).equals(r.get("message_type") + "" + r.get("msgfrom"))) {
				return rows.getAdapter().getView(i, null, rows);
			}
		}
	}

	@Test
	public void friendsListFiltersDeletesAndChatsWithAFriend() throws Exception {
		DoctorCircleMainActivity circle = CircleTest.circle(ME);
		circle.findViewById(R.id.rb_address_book).performClick();
		ListView list = await(() -> (ListView) circle.findViewById(R.id.list));
		await(() -> list.getAdapter().getCount() == 2);
		// Friends are grouped under letter headers; 张志强 comes first and his row carries the header
		// Z.
		assertEquals("Z", text(CircleTest.row(list, 0), R.id.header));
		assertEquals("张志强", text(CircleTest.row(list, 0), R.id.name));
		assertEquals("赵国华", text(CircleTest.row(list, 1), R.id.name));
		assertEquals("杭州", text(CircleTest.row(list, 1), R.id.region_name));

		// the hub's search box filters the friends
		((EditText) circle.findViewById(R.id.et_message)).setText("赵");
		await(() -> list.getAdapter().getCount() == 1 && "赵国华".equals(text(CircleTest.row(list, 0), R.id.name)));
		((EditText) circle.findViewById(R.id.et_message)).setText("");
		await(() -> list.getAdapter().getCount() == 2);

		// 删除好友 from the row's menu ends the friendship on both sides
		list.showContextMenuForChild(CircleTest.row(list, 1));
		// Item 0 of the row's context menu is 删除好友.
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		await(() -> list.getAdapter().getCount() == 1);
		// find returns null when no row matches, so the reverse 105→104 friendship must be gone
		// from the store as well.
		assertTrue(Backend.store().find("friends", "doc_id", "105", "friend_id", "104") == null);

		// chat with 张志强: text, photo and voice reach him; his reply shows at once
		PacketCollector inbox = friend().createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		list.performItemClick(CircleTest.row(list, 0), 0, 0);
		WorkChatActivity chat = launch(awaitStarted());
		assertEquals("张志强", text(chat.getWindow().getDecorView(), R.id.title_nohome_tv));
		((EditText) chat.findViewById(R.id.et_refering_mes)).setText("张医生，这个病例请您看看");
		await(() -> {
			chat.findViewById(R.id.btn_refering_send).performClick();
			return true;
		});
		Message sent = next(inbox);
		assertEquals("张医生，这个病例请您看看|friendChat|1|104|陈晓红", sent.getBody() + "|" + sent.getXmppChatType() + "|"
				+ sent.getBodyType() + "|" + sent.getUserId() + "|" + sent.getMyName());

		chat.findViewById(R.id.btn_pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.photo).performClick();
		Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The picture menu's intent names an output file; the test writes a 40×40 JPEG there
		// itself and answers the intent with RESULT_OK, so the chat finds a real image at that
		// path.
		File photo = new File(((Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent());
		Message pic = next(inbox);
		assertEquals("2", pic.getBodyType());
		// tapped, the photo opens full screen
		ListView rows = (ListView) chat.findViewById(R.id.lv_refering);
		// Draining the started-activity queue makes the next awaitStarted return the image viewer
		// rather than an older intent.
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// (the gallery's intent, already answered)
		}
		row(rows, "2", "0").findViewById(R.id.to_message_iv).performClick(); // (messages he sent while she was offline may come first)
		ShowWebImageActivity shown = launch(awaitStarted());
		// A single photo in the chat gives the viewer a single page.
		assertEquals(1, ((ViewPager) shown.findViewById(R.id.vp_show_wb)).getAdapter().getCount());

		chat.findViewById(R.id.btn_voice_chat).performClick();
		View press = chat.findViewById(R.id.btn_press_voice);
		// The button is held down for 1.5 s of real time before release, so the recording spans
		// that interval before it is sent.
		press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(1500);
		press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Message voice = next(inbox);
		assertEquals("3", voice.getBodyType());
		assertTrue(voice.getBody().endsWith(".mp3"));

		// his photo and voice come back the same way; the voice is fetched for playing
		for (Message his : new Message[] { fromFriend(pic.getBody()), fromFriend(voice.getBody()) }) {
			// The body type is chosen by extension: the voice body ends in .mp3 and becomes "3",
			// the photo body becomes "2".
			his.setBodyType(his.getBody().endsWith(".mp3") ? "3" : "2");
			his.setVoiceDuration("2");
			peer.sendPacket(his);
		}
		peer.sendPacket(fromFriend("好的，我看一下"));
		await(() -> {
			for (int i = 0; i < rows.getAdapter().getCount(); i++) {
				if ("好的，我看一下".equals(((HashMap<?, ?>) rows.getAdapter().getItem(i)).get("message"))) {
					return true;
				}
			}
			return false;
		});
		HashMap<String, Object> hisVoice = await(() -> {
			// Arguments are the doctor, group "0" for a one-to-one chat, and the friend, matching
			// from_id, group_id and to_id on stored rows.
			for (HashMap<String, Object> r : CircleBDUtil.getInstance(app()).getChatList("104", "0", "103")) {
				// His voice counts as fetched only when its cache file exists with a nonzero
				// length.
				if ("1".equals(r.get("msgfrom")) && "3".equals(r.get("message_type")) && new File(String.valueOf(r.get("cache"))).length() > 0) {
					return r;
				}
			}
			return null;
		});
		assertEquals(voice.getBody(), hisVoice.get("message"));
		// both voice rows show their picture
		assertEquals(R.drawable.my_voice, shadowOf(((ImageView) row(rows, "3", "0").findViewById(R.id.iv_to_voice)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.other_voice, shadowOf(((ImageView) row(rows, "3", "1").findViewById(R.id.iv_from_voice)).getDrawable()).getCreatedFromResId());
		assertTrue(CircleBDUtil.getInstance(app()).getChatList("104", "0", "103").toString().contains("message_type=2, msgfrom=1"));
	}

	@Test
	public void aTextSentWhileOfflineIsMarkedFailed() throws Exception {
		XXService service = provideXXService(); // not logged in, and nothing received or sent yet
		HashMap<String, Object> sending = new HashMap<String, Object>();
		// Key–value pairs flattened into one array; state "2" marks the row as still being sent.
		String[] kv = { "from_id", "104", "to_id", "105", "group_id", "0", "message", "在吗", "state", "2" };
		for (int i = 0; i < kv.length; i += 2) {
			sending.put(kv[i], kv[i + 1]);
		}
		long id = CircleBDUtil.getInstance(app()).addMessage(sending);
		// The row id returned by addMessage is passed last so the service can update that row when
		// the send fails.
		service.sendMessage("13600136005@xmpp.example", "104", "friendChat", "1", "在吗", "陈晓红", "", "",
				"2026/12/16 10:00:00", String.valueOf(id));
		// The service is not logged in, so the send fails and the row's state turns from "2" to
		// "3".
		assertEquals("3", CircleBDUtil.getInstance(app()).getChatList("104", "0", "105").get(0).get("state"));
	}

	@Test
	public void photoViewerPagesThroughMoreThanTenPhotos() throws Exception {
		ArrayList<String> photos = new ArrayList<String>();
		// Eleven photos, one more than ten, on the host given by the api.host system property.
		for (int i = 0; i < 11; i++) {
			photos.add("http://" + System.getProperty("api.host") + "/upload/photo" + i + ".jpg");
		}
		ShowWebImageActivity shown = launch(intent(ShowWebImageActivity.class).putExtra("image", photos));
		assertEquals(11, ((ViewPager) shown.findViewById(R.id.vp_show_wb)).getAdapter().getCount());
	}
}

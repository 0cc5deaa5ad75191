package com.norterix.net.microsearchdoctor.consult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.chat.ChatingWithUserActivity;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.db.AnswerDBUtil;
import com.norterix.net.microsearchdoctor.db.XutilsDB;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.home.MainActivity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.view.XListView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The consult tab: the inbox of patients' XMPP consults, its menu and unread icon. */
@RunWith(RobolectricTestRunner.class)
public class ConsultTest extends AppTest {
	/** A doctor of the seed whom only these tests sign in, so that no other test run takes his XMPP session. */
	static final String DOCTOR = "13600136000";
	private XMPPConnection patient;

	@After
	public void closePatient() {
		if (patient != null) {
			patient.disconnect();
		}
	}

	/** Signs the doctor in, waits for XMPP, and opens the consult tab from the home tile 咨询. */
	public static UserConsultMainActivity consultTab() throws Exception {
		// a new process's consult history: the app's one DbUtils would still point into the last test's data folder
		Field history = XutilsDB.class.getDeclaredField("dbUtils");
		history.setAccessible(true);
		history.set(null, null);
		provideXXService();
		LoginActivity login = launch(intent(LoginActivity.class));
		((EditText) login.findViewById(R.id.et_login_num)).setText(DOCTOR);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText(PWD);
		login.findViewById(R.id.btn_login).performClick();
		MainActivity main = launch(awaitStarted());
		await(() -> MainActivity.mXxService != null && MainActivity.mXxService.isAuthenticated());
		main.findViewById(R.id.ll_01).performClick();
		HomeActivity home = launch(awaitStarted());
		// the tab's page, as HomeActivity's TabHost starts it (LocalActivityManager cannot start one under Robolectric)
		assertEquals(0, home.getIntent().getIntExtra("tab", -1));
		return launch(intent(UserConsultMainActivity.class).putExtras(home.getIntent()));
	}

	/** The tab's page of the given type. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T page(UserConsultMainActivity tab, Class<T> type) {
		for (Fragment f : tab.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return (T) f;
			}
		}
		return null;
	}

	/** A patient u_<phone>@chatservice logged in with Smack. */
	public static XMPPConnection patient(String phone) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "chatservice");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login("u_" + phone, Constant.password);
		return connection;
	}

	/** A consult as the patient app sends it. */
	public static Message consult(String userId, String name, String body) {
		Message m = new Message(DOCTOR + "@vsun", Message.Type.chat);
		m.setBody(body);
		m.setXmppChatType("consultChat");
		m.setBodyType("1");
		m.setUserId(userId);
		m.setMyName(name);
		m.setAvatarUrl("");
		m.setSendTimes(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
		return m;
	}

	static int messageIcon() {
		Drawable top = UserConsultMainActivity.rb_message.getCompoundDrawablesRelative()[1];
		return shadowOf(top).getCreatedFromResId();
	}

	@SuppressWarnings("unchecked")
	static HashMap<String, Object> row(XListView list, int i) {
		return (HashMap<String, Object>) list.getAdapter().getItem(i + 1);
	}

	@Test
	public void aConsultAppearsUnreadAndItsMenuMarksItAndDeletesIt() throws Exception {
		UserConsultMainActivity tab = consultTab();
		XListView inbox = (XListView) tab.findViewById(R.id.lv_refer);
		patient = patient("13700137001");
		patient.sendPacket(consult("1", "张伟", "医生您好，我血压有点高"));
		// the newest consult comes first, unread, and the tab icon turns red
		await(() -> inbox.getAdapter().getCount() > 2 && "张伟".equals(row(inbox, 0).get("name"))
				&& messageIcon() == R.drawable.vsun_message_red);
		assertEquals("3", row(inbox, 0).get("state"));
		int rows = inbox.getAdapter().getCount();

		// long press, 标记为已读: read, and the icon is white again
		inbox.getOnItemLongClickListener().onItemLongClick(inbox, null, 1, 1);
		clickMenu(0);
		assertEquals("1", row(inbox, 0).get("state"));
		assertEquals(R.drawable.vsun_message, messageIcon());

		// 标记为未读 makes it unread again; 删除该聊天 removes it
		inbox.getOnItemLongClickListener().onItemLongClick(inbox, null, 1, 1);
		clickMenu(0);
		assertEquals("3", row(inbox, 0).get("state"));
		assertEquals(R.drawable.vsun_message_red, messageIcon());
		inbox.getOnItemLongClickListener().onItemLongClick(inbox, null, 1, 1);
		clickMenu(2);
		assertEquals(rows - 1, inbox.getAdapter().getCount());
	}

	private static void clickMenu(int which) {
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = menu.getListView();
		shadowOf(items).performItemClick(which);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void tappingAConsultOpensTheChatWithThatPatient() throws Exception {
		UserConsultMainActivity tab = consultTab();
		XListView inbox = (XListView) tab.findViewById(R.id.lv_refer);
		patient = patient("13700137002");
		patient.sendPacket(consult("2", "刘洋", "复查结果出来了"));
		await(() -> inbox.getAdapter().getCount() > 2 && "刘洋".equals(row(inbox, 0).get("name")));
		shadowOf(inbox).performItemClick(1);
		Intent chat = awaitStarted();
		assertEquals(ChatingWithUserActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("2", chat.getStringExtra("member_id"));
		assertEquals("13700137002", chat.getStringExtra("account"));
		assertTrue(chat.getStringExtra("member_name").contains("刘洋"));
	}

	/** A consult history row as the chat screens save it. */
	private static void history(String id, String name, long addTime, String state, String pinned) {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("friend_id", id);
		row.put("msg_type", "1");
		row.put("add_time", String.valueOf(addTime));
		row.put("message", name + "的咨询");
		row.put("state", state);
		row.put("title", pinned);
		row.put("phone", "1370000000" + id);
		row.put("name", name);
		MyApplication.mInstance.saveLastFriendDb(row);
	}

	private static List<Object> names(XListView inbox) {
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i + 2 < inbox.getAdapter().getCount(); i++) {
			names.add(row(inbox, i).get("name"));
		}
		return names;
	}

	@Test
	public void pinnedRowsComeFirstNewestPinOnTopThenTheRestNewestFirst() throws Exception {
		UserConsultMainActivity tab = consultTab();
		history("91", "甲", 1000, "3", "");
		history("92", "乙", 3000, "1", "");
		history("93", "丙", 2000, "1", "500");
		history("94", "丁", 500, "1", "900");
		app().sendBroadcast(new Intent("com.norterix.net.microsearchdoctor.action.new_consult"));
		XListView inbox = (XListView) tab.findViewById(R.id.lv_refer);
		await(() -> names(inbox).contains("甲"));
		List<Object> names = names(inbox);
		assertEquals(Arrays.asList("丁", "丙"), names.subList(0, 2));
		assertTrue(names.indexOf("乙") < names.indexOf("甲"));
		assertEquals(R.drawable.vsun_message_red, messageIcon());

		// 消息置顶 on 甲 puts it above the older pins; 取消置顶 sends it back among the rest
		inbox.getOnItemLongClickListener().onItemLongClick(inbox, null, names.indexOf("甲") + 1, 0);
		clickMenu(1);
		assertEquals(Arrays.asList("甲", "丁", "丙"), names(inbox).subList(0, 3));
		inbox.getOnItemLongClickListener().onItemLongClick(inbox, null, 1, 0);
		clickMenu(1);
		assertEquals(Arrays.asList("丁", "丙"), names(inbox).subList(0, 2));
		assertTrue(names(inbox).indexOf("乙") < names(inbox).indexOf("甲"));
	}

	@Test
	public void theNextPageOfPatientsKeepsOneWhoseLastMessageIsAPicture() {
		AnswerDBUtil answers = AnswerDBUtil.getInstance(app());
		for (int member = 0; member < 21; member++) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("member_id", String.valueOf(member));
			row.put("msg_type", member == 0 ? "2" : "1");
			row.put("doc_id", "77"); // a doctor of this test alone: the helper's database outlives the test
			answers.addMessage(row);
		}
		ArrayList<HashMap<String, Object>> first = answers.getMessageList(null, "77");
		assertEquals(20, first.size());
		ArrayList<HashMap<String, Object>> next = answers.getMessageList(String.valueOf(first.get(19).get("_id")), "77");
		assertEquals(1, next.size());
		assertEquals("0", next.get(0).get("member_id"));
	}

	@Test
	public void leavingTheTabBeforeASessionExpiredReplyComesKeepsTheAppRunning() throws Exception {
		Intent again = consultTab().getIntent();
		Backend.store().find("doctors", "phone", DOCTOR).put("token", "elsewhere"); // signed in on another phone
		synchronized (Backend.store()) { // the server answers the tab's lists (-10002) once the tab is closed
			Robolectric.buildActivity(UserConsultMainActivity.class, again).setup().pause().stop().destroy();
		}
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}

/*
 * Drives the doctor-circle screens end to end under Robolectric against the Backend store.
 * circle() logs a doctor in through LoginActivity and walks MainActivity and HomeActivity's tab
 * "4" to a DoctorCircleMainActivity, and every test starts from that page. Friend requests are
 * written straight into the store's friend_requests table, and peer() opens a second XMPP session
 * to push the chat notice the app reacts to. row() and text() read list rows as laid out on
 * screen, while request() and friends() read the store back for assertions. forgetRequests()
 * closes any peer and deletes the request and friendship rows for the fixed pairs the tests write,
 * so one run leaves nothing for the next.
 */
package com.norterix.net.microsearchdoctor.doctorcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.home.MainActivity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

import backend.Backend;

/** Doctor circle: friend requests both ways and finding doctors by name or city. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest extends AppTest {
	private XMPPConnection peer;

	@After
	public void forgetRequests() {
		if (peer != null) {
			peer.disconnect();
		}
		// The pairs the tests here write: 103 and 105 asking 104, and 1 asking 105. Friendships
		// are removed in both directions because accepting a request writes a row each way, as the
		// accept test asserts.
		for (String[] pair : new String[][] { { "103", "104" }, { "105", "104" }, { "1", "105" } }) {
			Backend.store().remove("friend_requests", "doctor_id", pair[0], "to_doc_id", pair[1]);
			Backend.store().remove("friends", "doc_id", pair[0], "friend_id", pair[1]);
			Backend.store().remove("friends", "doc_id", pair[1], "friend_id", pair[0]);
		}
	}

	/**
	 * Logs the doctor in and opens the tile 医生圈 (HomeActivity on tab "4"); answers that tab's page, started from the
	 * tab's own intent as the system would start it inside HomeActivity (Robolectric starts no embedded activity).
	 */
	static DoctorCircleMainActivity circle() throws Exception {
		return circle(PHONE);
	}

	/** The same for another doctor (whose XMPP session no other test run replaces). */
	static DoctorCircleMainActivity circle(String phone) throws Exception {
		// a new process has none of the pages an earlier test's circle kept in their static fields
		ReflectionHelpers.setStaticField(CircleMessageListFragment.class, "circlemessageListFragment", null);
		ReflectionHelpers.setStaticField(CircleAddressBookListFragment.class, "addressBookListFragment", null);
		provideXXService();
		LoginActivity login = launch(intent(LoginActivity.class));
		((EditText) login.findViewById(R.id.et_login_num)).setText(phone);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText(PWD);
		login.findViewById(R.id.btn_login).performClick();
		// The login click starts MainActivity; the page is launched from the intent that was
		// started.
		MainActivity main = launch(awaitStarted());
		// Waits for MainActivity's static service to exist and be authenticated, so a notice sent
		// later over XMPP has a logged-in session to arrive on.
		await(() -> MainActivity.mXxService != null && MainActivity.mXxService.isAuthenticated());
		// ll_05 is the 医生圈 tile named above.
		main.findViewById(R.id.ll_05).performClick();
		launch(awaitStarted());
		// Fails here if the tile selected some other tab, rather than returning the wrong page.
		assertEquals("4", HomeActivity.mTabHost.getCurrentTabTag());
		// The current tab spec's content intent is what the TabHost would run inside HomeActivity;
		// launching it gives the circle page as its own activity.
		return launch(shadowOf(shadowOf(HomeActivity.mTabHost).getCurrentTabSpec()).getContentAsIntent());
	}

	/** Another doctor on XMPP (phone@vsun), logged in with Smack itself. */
	static XMPPConnection peer(String phone) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "vsun");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		// The account name is the phone number; the password is the shared Constant.password.
		connection.login(phone, Constant.password);
		return connection;
	}

	/** The list's row at the adapter position, as laid out on the screen (scrolled to it when it is not). */
	static View row(ListView list, int position) throws Exception {
		// A position outside the visible window has no child view, so setSelection scrolls the
		// list until it gets one.
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
		}
		// Child indexes count from the first visible row: adapter position 5 with first visible 3
		// is child 2. The await retries while getChildAt still answers null before layout.
		return await(() -> list.getChildAt(position - list.getFirstVisiblePosition()));
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The request row from one doctor id to another, matched on both sender and receiver columns.
	 */
	static Map<String, Object> request(String from, String to) {
		return Backend.store().find("friend_requests", "doctor_id", from, "to_doc_id", to);
	}

	/**
	 * The friends table is one row per direction, so callers check each direction on its own.
	 */
	static boolean friends(String a, String b) {
		return Backend.store().find("friends", "doc_id", a, "friend_id", b) != null;
	}

	@Test
	public void requestsArriveAndAreAcceptedOrRejected() throws Exception {
		// The requests below go to doctor id 104, and the notice is addressed to 13600136002@vsun,
		// the account this phone logs in.
		DoctorCircleMainActivity circle = circle("13600136002");
		// 张志强, then 赵国华, ask 陈晓红 to be friends (their apps' calls), and the server's notice arrives over XMPP
		for (String from : new String[] { "103", "105" }) {
			// Each row is written as an unanswered request, with is_read and is_friend "0";
			// "friend_id" names the key field the store assigns, which the paging test reads back
			// to tell requests apart.
			Map<String, Object> req = new LinkedHashMap<String, Object>();
			req.put("doctor_id", from);
			req.put("to_doc_id", "104");
			req.put("message", "你好，我是" + from + "号");
			req.put("is_read", "0");
			req.put("is_friend", "0");
			Backend.store().add("friend_requests", "friend_id", req);
		}
		// A second doctor's session sends the notice the way the server's own message would
		// arrive.
		peer = peer("13600136003");
		Message notice = new Message("13600136002@vsun", Message.Type.chat);
		// A chat body whose JSON has module "friend" is what this test expects to raise the verify
		// count.
		notice.setBody("{\"module\":\"friend\",\"message\":{\"doctor_id\":\"105\"}}");
		peer.sendPacket(notice);
		// One notice makes count_verify "1" even with two requests stored, so the count follows
		// notices received, not stored rows.
		await(() -> "1".equals(pref("msd", "count_verify")));
		// The address-book tab's top drawable switching to the red icon is the unread marker;
		// comparing the resource id avoids comparing bitmaps.
		await(() -> shadowOf(DoctorCircleMainActivity.rb_address_book.getCompoundDrawables()[1]).getCreatedFromResId()
				== R.drawable.icon_circle_address_red);

		circle.findViewById(R.id.rb_address_book).performClick();
		View newFriends = await(() -> circle.findViewById(R.id.rl_new_friend));
		newFriends.performClick();
		// Tapping the new-friends entry resets count_verify to "0" at once.
		assertEquals("0", pref("msd", "count_verify"));
		RequestMsgActivity requests = launch(awaitStarted());
		ListView list = (ListView) requests.findViewById(R.id.verification_result_lv);
		// Two requests plus two extra adapter entries, one before them; requests sit from position
		// 1, newest first, so 赵国华's (105) is at 1 and 103's at 2.
		await(() -> list.getAdapter().getCount() == 2 + 2);
		assertEquals("赵国华 请求加为好友", text(row(list, 1), R.id.name_tv));
		assertEquals("附加信息：你好，我是103号", text(row(list, 2), R.id.cont_tv));
		row(list, 1).findViewById(R.id.yes).performClick();
		await(() -> ShadowToast.showedToast("已同意好友请求"));
		// The flag text changes in place; the row is fetched again each time because a relayout
		// may have replaced the view.
		await(() -> "已同意".equals(text(row(list, 1), R.id.flag_tv)));
		row(list, 2).findViewById(R.id.no).performClick();
		await(() -> ShadowToast.showedToast("已拒绝请求"));
		await(() -> "已拒绝".equals(text(row(list, 2), R.id.flag_tv)));
		// A refused row shows only its outcome: the accept button is gone.
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.yes).getVisibility());

		// Accepting writes the friendship both ways, 104 to 105 and 105 to 104.
		assertEquals(true, friends("104", "105") && friends("105", "104"));
		assertEquals(false, friends("104", "103") || friends("103", "104"));
		// Refusing keeps the request row with is_friend still "0" and creates no friendship either
		// way.
		assertEquals("0", request("103", "104").get("is_friend"));
	}

	@Test
	public void answeringARequestAfterLoadingTheNextPageListsNoRequestTwice() throws Exception {
		// 21 requests, one more than a 20-row first page, so loading the next page adds exactly
		// one.
		for (int i = 0; i < 21; i++) {
			Map<String, Object> req = new LinkedHashMap<String, Object>();
			req.put("doctor_id", String.valueOf(2000 + i));
			req.put("to_doc_id", "104");
			req.put("message", "第" + i + "个");
			req.put("is_read", "0");
			req.put("is_friend", "0");
			Backend.store().add("friend_requests", "friend_id", req);
		}
		// The finally block deletes the 21 rows even when an assertion fails, since forgetRequests
		// only covers its fixed pairs.
		try {
			DoctorCircleMainActivity circle = circle("13600136002");
			circle.findViewById(R.id.rb_address_book).performClick();
			View newFriends = await(() -> circle.findViewById(R.id.rl_new_friend));
			newFriends.performClick();
			RequestMsgActivity requests = launch(awaitStarted());
			ListView list = (ListView) requests.findViewById(R.id.verification_result_lv);
			await(() -> list.getAdapter().getCount() == 20 + 2);
			// Calls the list's load-more callback directly instead of dragging the list.
			requests.onLoadMore();
			await(() -> list.getAdapter().getCount() == 21 + 2);
			// Answering a request after the second page has loaded is the case under test; the
			// loop afterward looks for repeats.
			row(list, 1).findViewById(R.id.no).performClick();
			await(() -> ShadowToast.showedToast("已拒绝请求"));
			await(() -> "已拒绝".equals(text(row(list, 1), R.id.flag_tv)));
			java.util.Set<Object> shown = new java.util.HashSet<Object>();
			// Positions 1 to count-2 are the requests, and the first and last entries are the
			// extra ones. HashSet.add answers false for a friend_id already seen, which fails the
			// assert.
			for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
				assertEquals(true, shown.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("friend_id")));
			}
		} finally {
			for (int i = 0; i < 21; i++) {
				Backend.store().remove("friend_requests", "doctor_id", String.valueOf(2000 + i), "to_doc_id", "104");
			}
		}
	}

	@Test
	public void doctorsAreFoundByCityOrNameAndAskedWithANote() throws Exception {
		// The city pref is saved before login so the add-friend screen has 广州市 to list doctors by.
		save("msd", "loc_cityName", "广州市");
		DoctorCircleMainActivity circle = circle();
		// (the group tab lists the doctor's circle groups only)
		circle.findViewById(R.id.rb_group_chat).performClick();
		ListView groups = await(() -> (ListView) circle.findViewById(R.id.listView));
		// The group tab must list exactly one group, named 医生私圈.
		await(() -> groups.getAdapter().getCount() == 1 && "医生私圈".equals(text(row(groups, 0), R.id.tv_group_name)));
		circle.findViewById(R.id.rb_address_book).performClick();
		circle.findViewById(R.id.iv_add).performClick();
		CircleAddFriendActivity find = launch(awaitStarted());
		ListView list = (ListView) find.findViewById(R.id.xlv);
		// the doctors of the doctor's own city first
		await(() -> list.getAdapter().getCount() == 2 + 2);
		// The first doctor listed is in 广州.
		assertEquals("广州", text(row(list, 1), R.id.tv_address));

		((EditText) find.findViewById(R.id.et_message)).setText("赵国华");
		find.findViewById(R.id.btn_search).performClick();
		// A name search narrows the list to the single match, 赵国华.
		await(() -> list.getAdapter().getCount() == 1 + 2 && "赵国华".equals(text(row(list, 1), R.id.tv_name)));
		// Position 1 is the first real result, after the extra entry at 0.
		list.performItemClick(row(list, 1), 1, 1);
		RequestValidateActivity ask = launch(awaitStarted());
		((EditText) ask.findViewById(R.id.et_request_message)).setText("我是王建国，想加您为好友");
		ask.findViewById(R.id.btn_send_et_request).performClick();
		await(() -> ShadowToast.showedToast("好友请求已发送"));
		// The note typed on the request screen becomes the message of the request from doctor 1,
		// this login, to 105.
		assertEquals("我是王建国，想加您为好友", request("1", "105").get("message"));
		// A new request starts unread.
		assertEquals("0", request("1", "105").get("is_read"));

		// a second request while the first is open is refused, as the screen tells
		list.performItemClick(row(list, 1), 1, 1);
		ask = launch(awaitStarted());
		ask.findViewById(R.id.btn_send_et_request).performClick();
		await(() -> ShadowToast.showedToast("已发送过好友请求"));
		// Still one row: the refused second send wrote nothing.
		assertEquals(1, Backend.store().where("friend_requests", "doctor_id", "1", "to_doc_id", "105").size());
	}

	@Test
	public void aSignInElsewhereSendsTheRequestsScreenToLogin() throws Exception {
		DoctorCircleMainActivity circle = circle();
		circle.findViewById(R.id.rb_address_book).performClick();
		ListView friends = await(() -> (ListView) circle.findViewById(R.id.list));
		// The friends list must load while the token is still valid, so the later failure comes
		// from the token change alone.
		await(() -> friends.getAdapter().getCount() > 0);
		// the doctor signs in on another device: this one's token is no longer good
		Backend.store().find("doctors", "phone", PHONE).put("token", "elsewhere");
		circle.findViewById(R.id.rl_new_friend).performClick();
		RequestMsgActivity requests = launch(awaitStarted());
		await(() -> ShadowToast.showedToast("登录已失效，请重新登录"));
		// The stale session sends the user to LoginActivity and finishes the requests screen.
		assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
		assertEquals(true, requests.isFinishing());
	}
}

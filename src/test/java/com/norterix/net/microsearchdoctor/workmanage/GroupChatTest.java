/*
 * Exercises work groups end to end through the UI, a local XMPP server and the Backend store. It
 * covers sending and receiving in a group's MUC room, creating a group from the contact picker,
 * and the admin or member actions on the details screen. Groups made by other doctors are inserted
 * directly with group(), and a colleague's side is played by a Smack peer from WorkTest.peer.
 * Helpers such as openGroup, cell, details and pickAndSave walk the screens as a user would. Each
 * test first resets the WorkDBUtil singleton through WorkTest's own setup, and closePeer
 * disconnects any peer afterwards.
 */
package com.norterix.net.microsearchdoctor.workmanage;

import static com.norterix.net.microsearchdoctor.workmanage.WorkTest.COLLEAGUE;
import static com.norterix.net.microsearchdoctor.workmanage.WorkTest.hub;
import static com.norterix.net.microsearchdoctor.workmanage.WorkTest.online;
import static com.norterix.net.microsearchdoctor.workmanage.WorkTest.peer;
import static com.norterix.net.microsearchdoctor.workmanage.WorkTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ListView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.db.WorkDBUtil;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.Sidebar;
import com.norterix.net.microsearchdoctor.work.WorkChatActivity;
import com.norterix.net.microsearchdoctor.work.group.ChatRoomDetailsActivity;
import com.norterix.net.microsearchdoctor.work.group.GroupPickContactsActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

/** Work groups from the hub's group page: group chat in the MUC room, creating a group, its details. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends AppTest {
	XMPPConnection peer;

	@Before
	public void newWorkTable() throws Exception {
		// Reuses WorkTest's reset of the static WorkDBUtil instance rather than repeating it.
		new WorkTest().newWorkTable();
	}

	@After
	public void closePeer() {
		if (peer != null) {
			peer.disconnect();
		}
	}

	/** The colleague 周强 in the group's room, as his app joins it. */
	MultiUserChat colleagueInRoom(String jid) throws Exception {
		peer = peer(COLLEAGUE, "vsun");
		// A room's JID is the group's jid on the conference.vsun service; the peer joins with his
		// phone number as nickname.
		MultiUserChat room = new MultiUserChat(peer, jid + "@conference.vsun");
		room.join(COLLEAGUE);
		return room;
	}

	/** The group chat opened from the hub's group page, at the row named so. */
	static WorkChatActivity openGroup(WorkManagementActivity hub, String name) throws Exception {
		hub.findViewById(R.id.rb_group_chat).performClick();
		// findViewById answers null until the group page is shown, which keeps the wait going.
		ListView groups = await(() -> (ListView) hub.findViewById(R.id.listView));
		await(() -> groups.getAdapter().getCount() > 0);
		for (int i = 0; i < groups.getAdapter().getCount(); i++) {
			// Rows are built through the adapter rather than read from visible children, so every
			// row can be matched whether it is laid out or not.
			android.view.View row = groups.getAdapter().getView(i, null, groups);
			if (name.equals(text(row, R.id.tv_group_name))) {
				// The click passes the row built here with its position; the first matching name
				// wins.
				groups.performItemClick(row, i, 0);
				return launch(awaitStarted());
			}
		}
		// Reached only when no row carries the name.
		throw new AssertionError("no group " + name);
	}

	@Test
	public void groupMessagesReachTheOtherMembersAndTheirsShowLive() throws Exception {
		WorkManagementActivity hub = hub(online());
		MultiUserChat room = colleagueInRoom("wg90");
		WorkChatActivity chat = openGroup(hub, "心内科病例讨论群");
		// Sending needs the room in the joined list, which fills after login.
		await(() -> !MyApplication.mul_jionGroupList.isEmpty());

		((EditText) chat.findViewById(R.id.et_refering_mes)).setText("今晚病例讨论改到七点");
		chat.findViewById(R.id.btn_refering_send).performClick();
		Message got;
		// The room may deliver other messages first, such as earlier history, so messages are
		// skipped until the sent body appears. Each wait lasts up to 15000 ms, and a null fails at
		// once.
		do {
			got = room.nextMessage(15000);
			assertTrue("nothing reached the room", got != null);
		} while (!"今晚病例讨论改到七点".equals(got.getBody()));
		// Joining six fields with "|" checks them in one assertion: chat type groupConsult, body
		// type 1, sender user id 90, group id 90, the sender's name and the group name.
		assertEquals("groupConsult|1|90|90|赵敏|心内科病例讨论群", got.getXmppChatType() + "|" + got.getBodyType() + "|"
				+ got.getUserId() + "|" + got.getGroupId() + "|" + got.getMyName() + "|" + got.getGroupname());

		// createMessage addresses the room as a groupchat message; the setters add the same custom
		// fields the app sends.
		Message reply = room.createMessage();
		reply.setBody("收到，七点见");
		reply.setXmppChatType("groupConsult");
		reply.setBodyType("1");
		reply.setUserId("91");
		reply.setGroupId("90");
		reply.setMyName("周强");
		reply.setGroupname("心内科病例讨论群");
		reply.setAvatarUrl("");
		reply.setVoiceDuration("");
		// The send time is the current time in milliseconds, as a string.
		reply.setSendTimes(String.valueOf(System.currentTimeMillis()));
		room.sendMessage(reply);
		ListView rows = (ListView) chat.findViewById(R.id.lv_refering);
		// Only the last row is checked, since the list also holds the doctor's own message.
		await(() -> {
			int n = rows.getAdapter().getCount();
			return n > 0 && "收到，七点见".equals(((HashMap<?, ?>) rows.getAdapter().getItem(n - 1)).get("message"));
		});
	}

	@Test
	public void createAGroupOfPickedColleagues() throws Exception {
		WorkManagementActivity hub = hub(online());
		hub.findViewById(R.id.rb_group_chat).performClick();
		// The wait answers the new-group entry once the group page has drawn it, and the entry is
		// then clicked.
		await(() -> (android.view.View) hub.findViewById(R.id.rl_new_group)).performClick();
		GroupPickContactsActivity pick = launch(awaitStarted());
		ListView list = (ListView) pick.findViewById(R.id.list);
		// The picker is expected to list three colleagues.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

		// the sidebar's Z goes to 周强's section
		Sidebar sidebar = (Sidebar) pick.findViewById(R.id.sidebar);
		// Touching at 25.5/27 of the height hits the middle of the 26th of 27 equal bands; for a
		// 540-pixel sidebar that is y = 510.
		float z = sidebar.getHeight() * 25.5f / 27;
		sidebar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, z, 0));
		// Position 2 is the third row, the start of the section the touch reaches.
		assertEquals(2, list.getSelectedItemPosition());

		((EditText) pick.findViewById(R.id.query)).setText("周");
		// Typing in the query filters the list down to one child, the searched colleague, and that
		// view is answered for ticking.
		android.view.View zhou = await(() -> list.getChildCount() == 1 && "周强".equals(text(list.getChildAt(0), R.id.name)) ? list.getChildAt(0) : null);
		((CheckBox) zhou.findViewById(R.id.checkbox)).setChecked(true);
		((EditText) pick.findViewById(R.id.query)).setText(""); // the tick stays with 周强
		// Clearing the query brings back all three rows.
		await(() -> list.getChildCount() == 3);
		Button save = (Button) pick.findViewById(R.id.but_save);
		// The save label carries the count of ticked rows, here 1.
		assertEquals("确定(1)", save.getText().toString());
		save.performClick();
		// The save click opens a naming dialog, and its positive button creates the group.
		AlertDialog named = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) named.findViewById(R.id.edit_name)).setText("房颤随访小组");
		named.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent opened = awaitStarted();
		assertEquals(WorkChatActivity.class.getName(), opened.getComponent().getClassName());
		// The new group's data travels in the "data" extra of the chat intent.
		HashMap<?, ?> data = (HashMap<?, ?>) opened.getSerializableExtra("data");
		assertEquals("房颤随访小组", data.get("groupName"));
		Map<String, Object> group = Backend.store().find("groups", "group_id", String.valueOf(data.get("group_id")));
		// The backend row is checked in one string: name, group_type "1", admin id 90 and the same
		// group_jid as the intent.
		assertEquals("房颤随访小组|1|90|" + data.get("group_jid"), group.get("group_name") + "|" + group.get("group_type") + "|"
				+ group.get("group_admin_id") + "|" + group.get("group_jid"));
		// Sorted doc ids show the creator 90 and the picked colleague 91 as the members.
		assertEquals("[90, 91]", members(String.valueOf(data.get("group_id"))).stream().map(m -> m.get("doc_id")).sorted().toList().toString());
		peer = peer(COLLEAGUE, "vsun");
		// getRoomInfo reads the room's info without joining, so the peer adds nothing to the
		// occupant count of 1.
		assertEquals(1, MultiUserChat.getRoomInfo(peer, data.get("group_jid") + "@conference.vsun").getOccupantsCount());
	}

	@Test
	public void thePickedCountFollowsTheTicksThroughTheSearch() throws Exception {
		WorkManagementActivity hub = hub(online());
		hub.findViewById(R.id.rb_group_chat).performClick();
		await(() -> (android.view.View) hub.findViewById(R.id.rl_new_group)).performClick();
		GroupPickContactsActivity pick = launch(awaitStarted());
		ListView list = (ListView) pick.findViewById(R.id.list);
		// Waits on visible children, since the ticks below are set on the views that are shown.
		await(() -> list.getAdapter() != null && list.getChildCount() == 3);
		for (int i = 0; i < list.getChildCount(); i++) {
			if ("周强".equals(text(list.getChildAt(i), R.id.name))) {
				((CheckBox) list.getChildAt(i).findViewById(R.id.checkbox)).setChecked(true);
			}
		}
		Button save = (Button) pick.findViewById(R.id.but_save);
		assertEquals("确定(1)", save.getText().toString());
		((EditText) pick.findViewById(R.id.query)).setText("周");
		await(() -> list.getChildCount() == 1 && "周强".equals(text(list.getChildAt(0), R.id.name)));
		assertEquals("确定(1)", save.getText().toString());
		((EditText) pick.findViewById(R.id.query)).setText("");
		await(() -> list.getChildCount() == 3);
		assertEquals("确定(1)", save.getText().toString());
	}

	/** A work group that another doctor's app made, in the stand-in; answers its id. */
	static String group(String name, String jid, String admin, String... members) {
		// Each call adds one groups row and one group_members row per member. The id comes from
		// the row that add returns, and the member rows pass null where the groups row passes
		// "group_id".
		Map<String, Object> g = new HashMap<String, Object>();
		g.put("group_jid", jid);
		g.put("group_name", name);
		g.put("group_type", "1");
		g.put("group_admin_id", admin);
		String id = String.valueOf(Backend.store().add("groups", "group_id", g).get("group_id"));
		for (String m : members) {
			Map<String, Object> link = new HashMap<String, Object>();
			link.put("group_id", id);
			link.put("doc_id", m);
			Backend.store().add("group_members", null, link);
		}
		return id;
	}

	static List<Map<String, Object>> members(String id) {
		// Answers every group_members row whose group_id matches.
		return Backend.store().where("group_members", "group_id", id);
	}

	/** Clicks the grid cell (a member, or the add and remove cells after them) as the screen draws it. */
	static void cell(ChatRoomDetailsActivity details, int fromEnd) {
		// fromEnd counts back from the adapter's end: with n items, 2 clicks position n-2 and 1
		// clicks position n-1, so with 4 items those are positions 2 and 3.
		GridView grid = (GridView) details.findViewById(R.id.gridview);
		int n = grid.getAdapter().getCount();
		// Every earlier cell is built first, in order, as a drawing pass would, before the clicked
		// cell's view is made.
		for (int i = 0; i < n - fromEnd; i++) {
			grid.getAdapter().getView(i, null, grid);
		}
		grid.getAdapter().getView(n - fromEnd, null, grid).findViewById(R.id.button_avatar).performClick();
	}

	static ChatRoomDetailsActivity details(Intent intent, int members) throws Exception {
		ChatRoomDetailsActivity details = launch(intent);
		TextView count = (TextView) details.findViewById(R.id.members_number);
		// The screen counts as ready once the member-count title shows the expected number inside
		// its parentheses.
		await(() -> ("全部群成员（" + members + "）").equals(count.getText().toString()));
		return details;
	}

	/** Checks the picker's row of that doctor and saves. */
	static void pickAndSave(GroupPickContactsActivity pick, String name) throws Exception {
		// Every row whose name matches is ticked, and save is pressed once.
		ListView list = (ListView) pick.findViewById(R.id.list);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			if (name.equals(text(row, R.id.name))) {
				((CheckBox) row.findViewById(R.id.checkbox)).setChecked(true);
			}
		}
		pick.findViewById(R.id.but_save).performClick();
	}

	@Test
	public void adminRenamesAddsAndRemovesMembersAndDissolvesTheGroup() throws Exception {
		// The time in the jid gives each run its own room; doctor 90 is admin, and the members are
		// 90 and 91.
		String jid = "wgt" + System.currentTimeMillis(), id = group("术后随访群", jid, "90", "90", "91");
		WorkChatActivity chat = openGroup(hub(online()), "术后随访群");
		// The joined list is matched through its string form, which includes each entry's
		// group_jid.
		await(() -> MyApplication.mul_jionGroupList.toString().contains(jid));
		((EditText) chat.findViewById(R.id.et_refering_mes)).setText("明早八点查房");
		chat.findViewById(R.id.btn_refering_send).performClick();
		WorkDBUtil db = WorkDBUtil.getInstance(app());
		// The sent message is stored once under doctor 90 and this group's id.
		assertEquals(1, db.getChatList("90", id, "").size());

		chat.findViewById(R.id.ll_see_member).performClick();
		ChatRoomDetailsActivity details = details(awaitStarted(), 2);
		Button exit = (Button) details.findViewById(R.id.btn_exit_grp);
		// The admin sees the dissolve label on the exit button; the member test expects the quit
		// label instead.
		assertEquals("解散群", exit.getText().toString());
		details.findViewById(R.id.rl_change_group_name).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.edit_name)).setText("术后随访组");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TextView name = (TextView) details.findViewById(R.id.group_name);
		await(() -> "术后随访组".equals(name.getText().toString()));
		// The rename reaches both the screen title and the backend row.
		assertEquals("术后随访组", Backend.store().find("groups", "group_id", id).get("group_name"));

		cell(details, 2); // +
		// launch(awaitStarted()) opens the picker that the add cell started.
		pickAndSave(launch(awaitStarted()), "李秀英");
		await(() -> members(id).size() == 3);
		// The details screen is started again with three members before the remove cell, the last
		// one, is clicked.
		cell(details(awaitStarted(), 3), 1); // -
		GroupPickContactsActivity remove = launch(awaitStarted());
		pickAndSave(remove, "周强");
		await(() -> members(id).size() == 2);
		assertTrue(Backend.store().find("group_members", "group_id", id, "doc_id", "91") == null);

		peer = peer(COLLEAGUE, "vsun");
		// After the removal the room has one occupant.
		assertEquals(1, MultiUserChat.getRoomInfo(peer, jid + "@conference.vsun").getOccupantsCount());
		// The admin's exit button dissolves the group.
		details(awaitStarted(), 2).findViewById(R.id.btn_exit_grp).performClick();
		await(() -> Backend.store().find("groups", "group_id", id) == null);
		await(() -> chat.isFinishing());
		// Dissolving also deletes the group's stored chat rows.
		assertEquals(0, db.getChatList("90", id, "").size());
		try {
			// A destroyed room answers its info request with an item-not-found error, so reaching
			// the next line means the room still exists.
			MultiUserChat.getRoomInfo(peer, jid + "@conference.vsun");
			throw new AssertionError("the room is still there");
		} catch (XMPPException gone) {
			assertEquals("item-not-found", gone.getXMPPError().getCondition());
		}
	}

	@Test
	public void aMemberMayNotRenameButQuits() throws Exception {
		// Here 91 is admin, and the logged-in doctor 90 is only a member.
		String jid = "wgq" + System.currentTimeMillis(), id = group("读片小组", jid, "91", "90", "91");
		WorkChatActivity chat = openGroup(hub(online()), "读片小组");
		await(() -> MyApplication.mul_jionGroupList.toString().contains(jid));
		chat.findViewById(R.id.ll_see_member).performClick();
		ChatRoomDetailsActivity details = details(awaitStarted(), 2);
		Button exit = (Button) details.findViewById(R.id.btn_exit_grp);
		assertEquals("退出群", exit.getText().toString());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		details.findViewById(R.id.rl_change_group_name).performClick();
		// The same dialog object as before the click means renaming opened nothing for a member.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);

		exit.performClick();
		// Quitting leaves the admin 91 as the only member.
		await(() -> members(id).size() == 1);
		assertEquals("91", members(id).get(0).get("doc_id"));
		await(() -> chat.isFinishing());
		assertTrue(!MyApplication.mul_jionGroupList.toString().contains(jid));
	}

	@Test
	public void aKickFromTheAdminClosesTheOpenGroupChat() throws Exception {
		String jid = "wgk" + System.currentTimeMillis();
		group("夜班交接群", jid, "91", "90", "91");
		WorkChatActivity chat = openGroup(hub(online()), "夜班交接群");
		await(() -> MyApplication.mul_jionGroupList.toString().contains(jid));
		((EditText) chat.findViewById(R.id.et_refering_mes)).setText("今晚我值班");
		chat.findViewById(R.id.btn_refering_send).performClick();
		peer = peer(COLLEAGUE, "vsun");
		// The kick arrives as a plain 1:1 chat to the doctor's vsun JID, whose body is JSON with
		// module colKickGroup and the group's jid.
		Message kick = new Message(WorkTest.ME + "@vsun", Message.Type.chat);
		kick.setBody("{\"module\":\"colKickGroup\",\"message\":{\"group_name\":\"夜班交接群\",\"group_jid\":\"" + jid + "\"}}");
		peer.sendPacket(kick);
		await(() -> chat.isFinishing());
		assertTrue(!MyApplication.mul_jionGroupList.toString().contains(jid));
		// The kick also clears the last-message list for doctor 90.
		assertEquals(0, WorkDBUtil.getInstance(app()).getLastMessList("90").size());
	}

	@Test
	public void roomsAreJoinedWhenTheGroupListComesAfterTheXmppLogin() throws Exception {
		// Both static lists are reset so that rooms from earlier tests cannot satisfy the wait.
		MyApplication.jionWorkGroupList = new ArrayList<HashMap<String, Object>>();
		MyApplication.mul_jionGroupList.clear();
		XXService xmpp = provideXXService();
		// The XMPP login happens first, so the group list from online() arrives after
		// authentication, which is the order this test needs.
		xmpp.Login(WorkTest.ME, Constant.password);
		await(() -> xmpp.isAuthenticated());
		online();
		HashMap<String, Object> room = await(() -> {
			for (HashMap<String, Object> g : MyApplication.mul_jionGroupList) {
				// Entries may exist before their room is made, so both the jid and a non-null room
				// are required.
				if ("wg90".equals(g.get("group_jid")) && g.get("room") != null) {
					return g;
				}
			}
			return null;
		});
		assertTrue(((MultiUserChat) room.get("room")).isJoined());
	}
}

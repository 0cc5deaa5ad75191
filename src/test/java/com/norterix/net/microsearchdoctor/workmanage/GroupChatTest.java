package com.norterix.net.microsearchdoctor.workmanage;

import static com.norterix.net.microsearchdoctor.workmanage.WorkTest.COLLEAGUE;
import static com.norterix.net.microsearchdoctor.workmanage.WorkTest.hub;
import static com.norterix.net.microsearchdoctor.workmanage.WorkTest.online;
import static com.norterix.net.microsearchdoctor.workmanage.WorkTest.peer;
import static com.norterix.net.microsearchdoctor.workmanage.WorkTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.work.WorkChatActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Work groups from the hub's group page: group chat in the MUC room, creating a group, its details. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends AppTest {
	XMPPConnection peer;

	@After
	public void closePeer() {
		if (peer != null) {
			peer.disconnect();
		}
	}

	/** The colleague 周强 in the group's room, as his app joins it. */
	MultiUserChat colleagueInRoom(String jid) throws Exception {
		peer = peer(COLLEAGUE, "vsun");
		MultiUserChat room = new MultiUserChat(peer, jid + "@conference.vsun");
		room.join(COLLEAGUE);
		return room;
	}

	/** The group chat opened from the hub's group page, at the row named so. */
	static WorkChatActivity openGroup(WorkManagementActivity hub, String name) throws Exception {
		hub.findViewById(R.id.rb_group_chat).performClick();
		ListView groups = await(() -> (ListView) hub.findViewById(R.id.listView));
		await(() -> groups.getAdapter().getCount() > 0);
		for (int i = 0; i < groups.getAdapter().getCount(); i++) {
			android.view.View row = groups.getAdapter().getView(i, null, groups);
			if (name.equals(text(row, R.id.tv_group_name))) {
				groups.performItemClick(row, i, 0);
				return launch(awaitStarted());
			}
		}
		throw new AssertionError("no group " + name);
	}

	@Test
	public void groupMessagesReachTheOtherMembersAndTheirsShowLive() throws Exception {
		WorkManagementActivity hub = hub(online());
		MultiUserChat room = colleagueInRoom("wg90");
		WorkChatActivity chat = openGroup(hub, "心内科病例讨论群");
		await(() -> !com.norterix.net.microsearchdoctor.util.MyApplication.mul_jionGroupList.isEmpty());

		((EditText) chat.findViewById(R.id.et_refering_mes)).setText("今晚病例讨论改到七点");
		chat.findViewById(R.id.btn_refering_send).performClick();
		Message got;
		do {
			got = room.nextMessage(15000);
			assertTrue("nothing reached the room", got != null);
		} while (!"今晚病例讨论改到七点".equals(got.getBody()));
		assertEquals("groupConsult|1|90|90|赵敏|心内科病例讨论群", got.getXmppChatType() + "|" + got.getBodyType() + "|"
				+ got.getUserId() + "|" + got.getGroupId() + "|" + got.getMyName() + "|" + got.getGroupname());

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
		reply.setSendTimes(String.valueOf(System.currentTimeMillis()));
		room.sendMessage(reply);
		ListView rows = (ListView) chat.findViewById(R.id.lv_refering);
		await(() -> {
			int n = rows.getAdapter().getCount();
			return n > 0 && "收到，七点见".equals(((HashMap<?, ?>) rows.getAdapter().getItem(n - 1)).get("message"));
		});
	}
}

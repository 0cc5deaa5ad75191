/*
 * Manages the user's XMPP multi-user chat rooms for work groups, keeping each joined group in the
 * shared MyApplication.mul_jionGroupList as the group's own map with its MultiUserChat stored
 * under "room". The join methods build the room address from group_jid plus "@conference." and the
 * service name, join under the phone number, append the map and make that room
 * MyApplication.multiUserChat. The leave and delete methods find an entry by comparing its
 * group_jid with the given name, act on its room and remove it. sendGroupMessage looks rooms up in
 * the same list on a background thread, so a group must already be joined for a send to happen.
 */
package com.norterix.net.microsearchdoctor.work.group;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.lidroid.xutils.util.LogUtils;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.db.CircleBDUtil;
import com.norterix.net.microsearchdoctor.db.WorkDBUtil;
import com.norterix.net.microsearchdoctor.smack.SmackImpl;
import com.norterix.net.microsearchdoctor.smack.XmppConnection;
import com.norterix.net.microsearchdoctor.util.ExceptionUtil;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.work.WorkChatActivity;

import java.util.HashMap;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class GroupChatBiz implements IGroupChatBiz {
	private MultiUserChat multiUserChat;
	/**
	 * Loop counter for joinGroup; as an instance field its value outlives each run and is shared
	 * by every call on this instance.
	 */
	int i=0;
	/**
	 * Has an empty body, so calling it joins no room.
	 */
	public void join(Activity clubActivity, String roomName, String name) {
	}

	/**
	 * The map must hold "group_jid": a missing key makes toString throw, the catch passes the
	 * exception to ExceptionUtil, and nothing is stored. For group_jid "g1" the room is
	 * "g1@conference." followed by the service name.
	 */
	public void singleJoinGroup(HashMap<String, Object> hashmap) {
		try {
			String roomName = hashmap.get("group_jid").toString();
			String room = roomName + "@conference." + MyApplication.serviceName;
			if (!TextUtils.isEmpty(roomName) && !roomName.equals("null")) {

				MultiUserChat multiUserChat = new MultiUserChat(XmppConnection.connection,
						room);
				multiUserChat.join(MyApplication.phoneNum); // 用户登录的手机号
				// The caller's own map is stored, so it gains the "room" entry and later lookups
				// by group_jid find this MultiUserChat.
				hashmap.put("room", multiUserChat);
				// 存储获得的
				MyApplication.mul_jionGroupList.add(hashmap);
				MyApplication.currentUser
						.setName(MyApplication.phoneNum);

				// The newest joined room becomes the app-wide current room.
				MyApplication.multiUserChat = multiUserChat;
			}
		} catch (Exception e) {
			ExceptionUtil.handleException(e);
		}
	}
	/**
	 * 创建群得到的消息
	 * @param hashmap
	 */
	public void  createSingleJoinGroup(final GroupPickContactsActivity context,final HashMap<String, Object> hashmap,String groupId) {
		// Joins the same way as singleJoinGroup and then opens the chat screen; if the join
		// throws, the catch runs and the picker stays open.
		try {

			String roomName = hashmap.get("group_jid").toString();
			String room = roomName+"@conference."+MyApplication.serviceName;
			if (!TextUtils.isEmpty(roomName)&&!roomName.equals("null")) {
				MultiUserChat multiUserChat = new MultiUserChat(XmppConnection.connection,
						room);
				multiUserChat.join(MyApplication.phoneNum); // 用户登录的手机号
				hashmap.put("room", multiUserChat);
				//存储获得的
				LogUtils.d(MyApplication.mul_jionGroupList.toString());
				MyApplication.mul_jionGroupList.add(hashmap);
				LogUtils.d(MyApplication.mul_jionGroupList.toString());
				MyApplication.currentUser.setName(MyApplication.phoneNum);
				MyApplication.multiUserChat = multiUserChat;
				//返回 要完成跳转 刷新
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread because it starts an activity; group_name,
						// group_id, group_jid and join_time must all be in the map, since a
						// missing key throws inside this Runnable, outside the method's try.
						Intent intent = new Intent(context, WorkChatActivity.class);
						final HashMap<String, Object> data = new HashMap<String, Object>();
						data.put("groupName",hashmap.get("group_name").toString());
						data.put("group_id", hashmap.get("group_id").toString());
						data.put("group_jid", hashmap.get("group_jid").toString());
						data.put("join_time", hashmap.get("join_time").toString());
						data.put("chat_type", "2");
						intent.putExtra("data", data);
						LogUtils.d(data.toString());
						context.startActivity(intent);
						// Finishing the picker takes it off the back stack, so going back from the
						// chat does not return to it.
						context.finish();
					}
				});
			}
		} catch(Exception e){
			ExceptionUtil.handleException(e);
		}
	}
	/**
	 * 离开群
	 * @param room
	 */
	public void leaveJoinGroupRoom(String room){
		// room is compared with the stored group_jid, the bare name without the conference suffix;
		// a null room throws into the catch. Only the first match is left and removed, and the
		// break ends the loop right after remove shifts the indexes.
		try {
			for (int i = 0; i< MyApplication.mul_jionGroupList.size();i++) {
				HashMap<String, Object> map =  MyApplication.mul_jionGroupList.get(i);
				String roomname =  map.get("group_jid").toString();
				if(room.equals(roomname)){
					MultiUserChat mul =  (MultiUserChat) map.get("room");
					// An entry stored with a null room, as joinGroup can produce, is removed
					// without a leave.
					if (mul != null) mul.leave();
					MyApplication.mul_jionGroupList.remove(i);
					break;
				}
			}
		}catch (Exception e) {
			ExceptionUtil.handleException(e);
		}
	}
	/**
	 * 全部在群中的离开
	 */
	public void leaveAllJoinGroupRoom(){
		// Leaves and drops every entry; if a leave throws, the catch ends the loop, so that entry
		// and all entries before it stay in the list.
		try {
			// 从后往前遍历，移除元素时不会跳过下一个群
			for (int i = MyApplication.mul_jionGroupList.size() - 1; i >= 0; i--) {
				MultiUserChat mul =	(MultiUserChat) MyApplication.mul_jionGroupList.get(i).get("room");
				if (mul != null) mul.leave();
				MyApplication.mul_jionGroupList.remove(i);
			}
		}catch (Exception e) {
			ExceptionUtil.handleException(e);
		}
	}
	/**
	 * 删除群
	 * @param roomName
	 */
	public void deleteGroupRoom(String roomName){
		// Matches roomName against group_jid like leaveJoinGroupRoom, but destroys the room on the
		// server instead of leaving it, passing the full room address built here as destroy's
		// alternate room argument.
		try {
			String roomJid = roomName+"@conference."+MyApplication.serviceName;
			LogUtils.d(MyApplication.mul_jionGroupList.toString());
			for (int i = 0; i< MyApplication.mul_jionGroupList.size();i++) {
				HashMap<String, Object> map =  MyApplication.mul_jionGroupList.get(i);
				String roomname =  map.get("group_jid").toString();
				if(roomName.equals(roomname)){
					MultiUserChat mul =  (MultiUserChat) map.get("room");
					if (mul != null) mul.destroy("reason", roomJid);
					//当删除 这个群，移除
					MyApplication.mul_jionGroupList.remove(i);
					break;
				}
			}
		}catch (Exception e) {
			ExceptionUtil.handleException(e);
		}
	}
	/**
	 * 把当前的所有的设给他加入群
	 */
	public void joinGroup() {
		// Rebuilds mul_jionGroupList from jionWorkGroupList: clearing first keeps a second run
		// from adding the same groups twice. When jionWorkGroupList is null or empty nothing is
		// cleared or joined and no broadcast is sent.
		try {
			if(MyApplication.jionWorkGroupList!=null && MyApplication.jionWorkGroupList.size()>0){
				//防止 重复加入群 清空链表
				if (MyApplication.mul_jionGroupList.size()>0) {
					MyApplication.mul_jionGroupList.clear();
				}
				for(i=0;i<MyApplication.jionWorkGroupList.size();i++){
					//获取每一个群
					HashMap<String, Object>  hashmap=MyApplication.jionWorkGroupList.get(i);
					//加入用户所在的群
					String roomName = hashmap.get("group_jid").toString();
					String room = roomName+"@conference."+MyApplication.serviceName;
					if (!TextUtils.isEmpty(roomName)&&!roomName.equals("null")) {
							// Reset for each group so a skipped or failed join stores null instead
							// of the previous group's room.
							multiUserChat = null;
							try {
								// Joins only while SmackImpl's connection is authenticated. A
								// failed or skipped join is only printed, and the map is still
								// stored with the room created for this group, or null if none was.
								if(SmackImpl.mXMPPConnection.isAuthenticated()) {
									multiUserChat = new MultiUserChat(XmppConnection.connection,
											room);
									multiUserChat.join(MyApplication.phoneNum); // 用户登录的手机号
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
							hashmap.put("room", multiUserChat);
							//存储获得的
							MyApplication.mul_jionGroupList.add(hashmap);
							MyApplication.currentUser.setName(MyApplication.phoneNum);
							// After the loop this holds the last usable group's room, or null if
							// that join was skipped or failed.
							MyApplication.multiUserChat = multiUserChat;
					}
				}

				// Sent once all joins have been tried, whether or not any succeeded.
				Intent intent = new Intent("cancelDialogReceiver");
				MyApplication.mInstance.sendBroadcast(intent);

			}
		} catch (Exception e) {
			ExceptionUtil.handleException(e);
		}

	}
	/**
	 * 发送群消息
	 * 
	 * @param toJID
	 *            群的 jid
	 * @param message
	 *            发送的群消息内容
	 */
	public static void sendGroupMessage(String toJID,String userId,String groupId,String groupChatType,String bodyType,
			String message, String myName, String groupname, String groupHead,
			String avatarUrl, String voiceDuration, String sendTimes,String _id) {
		// 按群类型更新对应数据库中的发送状态：成功为 1，失败为 3
		if(Constant.group_type.equals("1")) {
			// Type "1" records the state through WorkDBUtil and type "2" through CircleBDUtil; any
			// other group_type starts no thread and updates nothing. The send itself runs on a new
			// thread, off the caller's thread.
			final WorkDBUtil workDBUtil = WorkDBUtil.getInstance(MyApplication.mInstance);
			new Thread() {
				// Set by the lookup to the matched room; each thread object has its own, so
				// concurrent sends do not share it.
				private MultiUserChat target;
				public void run() {
					try {
						// Only XMPPException marks the row "3"; other exceptions are not caught
						// here and leave the state unchanged.
						sendGroupMessage(toJID, userId, groupId, groupChatType, bodyType, message, myName, groupname,
								groupHead, avatarUrl, voiceDuration, sendTimes);
					} catch (XMPPException e) {
						workDBUtil.updateState(_id, "3");
						e.printStackTrace();
					}
				}

				private void sendGroupMessage(String room,String userId,String groupId,String groupChatType,String bodyType,
											  String messagestr, String myName, String groupname, String groupHead,
											  String avatarUrl, String voiceDuration, String sendTimes) throws XMPPException {
					// 根据JID循环所在群组,找到自己要发送的群对象
					String roomname = "";

					// room is toJID, matched against the stored group_jid, so callers pass the
					// bare group name, not the full room address.
					for (int i = 0; i < MyApplication.mul_jionGroupList.size(); i++) {
						HashMap<String, Object> map = MyApplication.mul_jionGroupList
								.get(i);
						roomname = map.get("group_jid").toString();
						if (room.equals(roomname)) {
							MultiUserChat mul = (MultiUserChat) map.get("room");
							// The matched room becomes the current room; the send below uses
							// its own copy.
							MyApplication.multiUserChat = mul;
							target = mul;
							break;
						}
					}
					//群不存在或者，没有在里面或者说，群被删除了
					if (target != null
							&& room.equals(roomname)) {
						// A group missing from the list, or stored with a null room, sends nothing
						// and leaves the row's state as it was.
						String roomN = target
								.getRoom();

						// The sender is the logged-in user's address; the setters below copy every
						// remaining argument onto the stanza.
						String from = MyApplication.currentUser.getUser();

						Message groupMessage = new Message();
						groupMessage.setTo(roomN);
						groupMessage.setFrom(from);
						groupMessage.setBody(messagestr);
						groupMessage.setType(Message.Type.groupchat);
						groupMessage.setXmppChatType(groupChatType);
						groupMessage.setBodyType(bodyType);
						groupMessage.setUserId(userId);
						groupMessage.setGroupId(groupId);
						groupMessage.setMyName(myName);
						groupMessage.setGroupname(groupname);
						groupMessage.setGroupAvatarUrl(groupHead);
						groupMessage.setAvatarUrl(avatarUrl);
						groupMessage.setVoiceDuration(voiceDuration);
						groupMessage.setSendTimes(sendTimes);

						target.sendMessage(groupMessage);
						// Marked "1" only after sendMessage returns without throwing.
						workDBUtil.updateState(_id, "1");
					}

				}
			}.start();
		}else if(Constant.group_type.equals("2")){
			// Same lookup and send as the type "1" branch, but the state goes to CircleBDUtil.
			final CircleBDUtil circleBDUtil = CircleBDUtil.getInstance(MyApplication.mInstance);
			new Thread() {
				private MultiUserChat target;
				public void run() {
					try {
						sendGroupMessage(toJID, userId, groupId, groupChatType, bodyType, message, myName, groupname,
								groupHead, avatarUrl, voiceDuration, sendTimes);
					} catch (XMPPException e) {
						circleBDUtil.updateState(_id, "3");
						e.printStackTrace();
					}
				}

				private void sendGroupMessage(String room,String userId,String groupId,String groupChatType,String bodyType,
											  String messagestr, String myName, String groupname, String groupHead,
											  String avatarUrl, String voiceDuration, String sendTimes) throws XMPPException {
					// 根据JID循环所在群组,找到自己要发送的群对象
					String roomname = "";

					for (int i = 0; i < MyApplication.mul_jionGroupList.size(); i++) {
						HashMap<String, Object> map = MyApplication.mul_jionGroupList
								.get(i);
						roomname = map.get("group_jid").toString();
						if (room.equals(roomname)) {
							MultiUserChat mul = (MultiUserChat) map.get("room");
							MyApplication.multiUserChat = mul;
							target = mul;
							break;
						}
					}
					//群不存在或者，没有在里面或者说，群被删除了
					if (target != null
							&& room.equals(roomname)) {
						String roomN = target
								.getRoom();

						String from = MyApplication.currentUser.getUser();

						Message groupMessage = new Message();
						groupMessage.setTo(roomN);
						groupMessage.setFrom(from);
						groupMessage.setBody(messagestr);
						groupMessage.setType(Message.Type.groupchat);
						groupMessage.setXmppChatType(groupChatType);
						groupMessage.setBodyType(bodyType);
						groupMessage.setUserId(userId);
						groupMessage.setGroupId(groupId);
						groupMessage.setMyName(myName);
						groupMessage.setGroupname(groupname);
						groupMessage.setGroupAvatarUrl(groupHead);
						groupMessage.setAvatarUrl(avatarUrl);
						groupMessage.setVoiceDuration(voiceDuration);
						groupMessage.setSendTimes(sendTimes);

						target.sendMessage(groupMessage);
						circleBDUtil.updateState(_id, "1");
					}

				}
			}.start();
		}

	}
}

/*
 * Runs one XMPP chat session for the app over a single static connection: it connects and logs in,
 * then installs one listener that sees every incoming packet. For each incoming Message the
 * listener copies the custom fields (body, chat type, sender, times) into shared instance fields,
 * so the consult, colleague and group handlers and the notification builders all read the state
 * that packet left behind. Chat messages are stored in local tables, announced by broadcast and
 * shown as notifications. Messages with a JSON "module" act as control commands: forced logout,
 * being kicked from or added to a group, group deletion or rename, and friend changes. Outgoing
 * sends write a success or failure state back to the local table row. Thin wrappers over the Smack
 * Roster handle contacts, and an alarm-driven ping with a pong timeout watches whether the server
 * is still reachable.
 */
package com.norterix.net.microsearchdoctor.smack;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.utils.FDJsonUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.chat.ChatingWithDoctorActivity;
import com.norterix.net.microsearchdoctor.chat.ChatingWithUserActivity;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.consult.ChatWithUserActivity;
import com.norterix.net.microsearchdoctor.db.AnswerDBUtil;
import com.norterix.net.microsearchdoctor.db.ChatDBUtil;
import com.norterix.net.microsearchdoctor.db.CircleBDUtil;
import com.norterix.net.microsearchdoctor.db.ConsultHistoryEntity;
import com.norterix.net.microsearchdoctor.db.WorkDBUtil;
import com.norterix.net.microsearchdoctor.db.XutilsDB;
import com.norterix.net.microsearchdoctor.doctorcircle.RequestMsgActivity;
import com.norterix.net.microsearchdoctor.exception.XXException;
import com.norterix.net.microsearchdoctor.friends.Chat;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.person.MyInformationActivity;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.util.L;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.PreferenceUtils;
import com.norterix.net.microsearchdoctor.util.SoundUtil;
import com.norterix.net.microsearchdoctor.util.TimeUtil;
import com.norterix.net.microsearchdoctor.work.WorkChatActivity;
import com.norterix.net.microsearchdoctor.work.group.GroupChatBiz;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * login must run first. It connects and authenticates, then calls setConnection, which installs
 * the packet listener. The later handlers depend on that listener having filled the shared message
 * fields.
 */
public class SmackImpl implements Smack {
	/**
	 * Broadcast actions for the two alarms. registerPongListener registers receivers filtered on
	 * exactly these strings, so an alarm intent carrying a different action would reach neither
	 * receiver.
	 */
	private static final String PING_ALARM = "com.way.xx.PING_ALARM";
	private static final String PONG_TIMEOUT_ALARM = "com.way.xx.PONG_TIMEOUT_ALARM";

	public static final String XMPP_IDENTITY_NAME = "XMPP";
	public static final String XMPP_IDENTITY_TYPE = "android";
	/**
	 * Value in milliseconds. sendServerPing sets the pong-timeout alarm 30000 + 3000 = 33000 ms
	 * after each ping.
	 */
	private static final int PACKET_TIMEOUT = 30000;
	static {
		// Loading the class by name runs its static initializer before any connection is used. If
		// the class is missing, only a stack trace is printed.
		try {
			Class.forName("org.jivesoftware.smack.ReconnectionManager");
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}
		// Runs once per class load, so the provider is in place before any instance parses
		// incoming packets.
		registerSmackProviders();
	}

	static void registerSmackProviders() {
		ProviderManager pm = ProviderManager.getInstance();
		// Maps the "xtalk" element in the "urn:xmpp:xtalk:dd" namespace to XtalkMessageProvider,
		// so the packet parser hands those extensions to that provider.
		pm.addExtensionProvider("xtalk", "urn:xmpp:xtalk:dd",
				new XtalkMessageProvider());
	}

	private PacketListener mPacketListener;
	private ConnectionListener mConnectionListener;
	/**
	 * Shared by every instance and by the static sendFile. Each constructor call reassigns it from
	 * XmppConnection.getConnection(), so all instances use whichever connection was fetched last.
	 */
	public static XMPPConnection mXMPPConnection;
	private Roster mRoster;
	private XXService mService;
	private RosterListener mRosterListener;
	/**
	 * Id of the ping that is still waiting for a reply, or null when none is outstanding.
	 * sendServerPing refuses to send another ping while it is non-null. The pong listener clears
	 * it.
	 */
	private String mPingID;
	/**
	 * Wall-clock time when the last ping was sent. The pong listener subtracts it from the current
	 * time to log server latency.
	 */
	private long mPingTimestamp;
	private PendingIntent mPingAlarmPendIntent;
	private PendingIntent mPongTimeoutAlarmPendIntent;
	private final Intent mPingAlarmIntent = new Intent(PING_ALARM);
	private final Intent mPongTimeoutAlarmIntent = new Intent(
			PONG_TIMEOUT_ALARM);
	private final PongTimeoutAlarmReceiver mPongTimeoutAlarmReceiver = new PongTimeoutAlarmReceiver();
	private final BroadcastReceiver mPingAlarmReceiver = new PingAlarmReceiver();
	private PacketListener mPongListener;
	private PacketListener mSendFailureListener;
	private DbUtils dbutils;
	/**
	 * These fields are rewritten by the packet listener for every incoming Message. conSultChat,
	 * colleagueChat, groupChat and the notification methods read them directly, so they only hold
	 * meaning while that same packet is being handled.
	 */
	private String msg;
	private String massege;
	private String xmppChatType;
	private String voiceDuration;
	private String bodyType;
	private String userId;
	private String from;
	private String[] fromString;
	private String to;
	private String myName;
	private String avatarUrl;
	private String sendTime;
	private String doctor_type;
	private String doctor_id;
	private final Context context;
	private static OutgoingFileTransfer fileTransfer;
	private FileTransferListener mfiletransfransferlistener;
	private WorkDBUtil workDBUtil;
	CircleBDUtil circleBDUtil;
	private AnswerDBUtil answerDBUtil;
	private ChatDBUtil chatDBUtil;
	private ConsultHistoryEntity consultHistoryEntity;
	/** The last send's state ("1" sent, "3" failed): the chat screens read it through a new SmackImpl. */
	public static String state;
	private long sendTimelong;
	/**
	 * Set only by groupChat, from a sender address that contains "/". They keep the previous
	 * message's values when a later address has no "/".
	 */
	private String room;
	private String roomName;
	String groupName;
	private String group_id;
	private long groupAdd_time1;
	private String groupSenderId;
	private String groupSenderName;
	private String groupVoiceDuration;
	private String groupBodyType;
	private String groupAvatarUrl;
	private final int advice_count_doc = 0;
	/**
	 * Folder for downloaded voice clips on external storage. Each clip is saved as a random UUID
	 * plus the extension taken from its URL.
	 */
	private final String path = Environment.getExternalStorageDirectory()
			.getPath() + "/" + "calreToDoctor" + "/ptt/";
	/**
	 * One client shared by the voice downloads and by the consult-history POST.
	 */
	HttpUtils httpUtils = new HttpUtils();
	/**
	 * Callback for the voice downloads. It takes no action on success or failure, so the handlers
	 * only know the cache path they picked, not whether the file arrived.
	 */
	RequestCallBack<File> reCallBack = new RequestCallBack<File>() {

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {

		}

		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};
	/**
	 * Notification id, also used as the PendingIntent request code. Each notification method
	 * resets it and then sets it per chat type, so a later notification of the same category
	 * replaces the earlier one.
	 */
	int mID = 0;
	/** Send message listener. */
	public interface SendMessageListener {
		/**
		 * Reports a finished send with its time, list index and result code.
		 */
		void sendMessageFinish(long time, int index, int result);
	}

	public SendMessageListener sendMessageListener;

	/**
	 * Reassigns the static connection from XmppConnection.getConnection(), which affects every
	 * other instance too. The service is kept for preferences, alarms and receivers.
	 */
	public SmackImpl(XXService service, Context _context) {
		this.context = _context;
		mXMPPConnection = XmppConnection.getConnection();
		mService = service;
	}

	@Override
	public boolean login(String account, String password) throws XXException {
		try {
			if (mXMPPConnection.isConnected()) {
				try {
					mXMPPConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				mXMPPConnection.connect();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Clears the keep-alive singleton from any earlier session. A fresh one is created
			// only after authentication succeeds.
			SendNullPackage.instance = null;
			if (!mXMPPConnection.isConnected()) {
				throw new XXException("SMACK connect failed without exception!");
			}
			// The old listener is removed first so that repeated logins do not stack duplicate
			// close and reconnect callbacks on the same connection.
			if (mConnectionListener != null) {
				mXMPPConnection.removeConnectionListener(mConnectionListener);
			}
			mXMPPConnection.addConnectionListener(mConnectionListener = new ConnectionListener() {
				@Override
				public void connectionClosedOnError(Exception e) {
					// Reports the failure to the service, then asks the application to start the
					// chat service connection again.
					mService.postConnectionFailed(e.getMessage());
					Log.i("conn", "connectionClosedOnError" + e.getMessage());
					MyApplication.mInstance.connectionChatService();
				}

				@Override
				public void connectionClosed() {
					Log.i("conn", "connectionClosed");
					MyApplication.mInstance.connectionChatService();
				}

				@Override
				public void reconnectingIn(int seconds) {
					Log.i("conn", "reconnectingIn" + seconds);
				}

				@Override
				public void reconnectionFailed(Exception e) {
					Log.i("conn", "reconnectionFailed" + e.getMessage());
				}

				@Override
				public void reconnectionSuccessful() {
					Log.i("conn", "reconnectionSuccessful");
					// Room occupancy belongs to the old session, so the group rooms are joined
					// again once the connection is back.
					GroupChatBiz g = new GroupChatBiz();
					g.joinGroup();
				}

			});
			initServiceDiscovery();

			if (!mXMPPConnection.isAuthenticated()) {
				PreferenceUtils.getPrefString(mService,
						"account_resource", XMPP_IDENTITY_NAME);
				mXMPPConnection.login(account, password);
			}
			// The keep-alive sender and the group-room join run only when the server accepted the
			// credentials.
			boolean isSuccess = mXMPPConnection.isAuthenticated();
			if (isSuccess) {
				SendNullPackage.newInstance();
				GroupChatBiz g = new GroupChatBiz();
				g.joinGroup();
			}
			// Sends a presence built from preferences, then marks the network type as 1.
			setStatusFromConfig();
			MyApplication.networkType = 1;
		} catch (XMPPException e) {
			// XMPP failures keep their wrapped throwable as the cause. Other exceptions are logged
			// in full and rethrown with their own cause.
			throw new XXException(e.getLocalizedMessage(),
					e.getWrappedThrowable());
		} catch (Exception e) {
			L.e(SmackImpl.class, "login(): " + Log.getStackTraceString(e));
			throw new XXException(e.getLocalizedMessage(), e.getCause());
		}
		// Reached only when no exception was thrown. It installs the catch-all packet listener on
		// the connection that has just logged in.
		setConnection(mXMPPConnection);
		return mXMPPConnection.isAuthenticated();

	}

	/**
	 * The parameter hides the static field of the same name. A null argument installs nothing. The
	 * filter on Packet.class matches every packet type, and any previous listener is removed so
	 * that each packet is handled once.
	 */
	public void setConnection(XMPPConnection mXMPPConnection) {
		if (mXMPPConnection != null) {
			PacketFilter filter = new PacketTypeFilter(Packet.class);
			if (mPacketListener != null) {
				mXMPPConnection.removePacketListener(mPacketListener);
			}
			mXMPPConnection.addPacketListener(mPacketListener = new PacketListener() {

				@Override
				public void processPacket(Packet packet) {

					// Any IQ arriving from the server clears the application's sendPingServer
					// flag.
					if (packet instanceof IQ) {
						IQ iq = (IQ) packet;
						MyApplication.sendPingServer = false;
						Log.i("IQ", iq.toXML());
					}

					if (packet instanceof Message) {

						Message message = (Message) packet;
						Message.Type type = message.getType();
						
						// The database handle is created lazily on the first message. conSultChat
						// later uses it for the consult history.
						if (dbutils == null) {
							dbutils = XutilsDB.getInstance(context);
						}
						msg = DataUtils.getString(message.getBody());
						xmppChatType = DataUtils.getString(message
								.getXmppChatType());
						voiceDuration = DataUtils.getString(message
								.getVoiceDuration());
						bodyType = DataUtils.getString(message.getBodyType());
						userId = DataUtils.getString(message.getUserId());
						from = DataUtils.getString(message.getFrom());
						// Only the local part of the sender is kept. For example, "u42@host/res"
						// splits into "u42" and "host/res", and from becomes "u42".
						fromString = from.split("@");
						from = fromString[0];
						to = DataUtils.getString(message.getTo());
						myName = DataUtils.getString(message.getMyName());
						avatarUrl = DataUtils.getString(message.getAvatarUrl());
						sendTime = DataUtils
								.getString(message.getSendTimes());
						sendTimelong = TimeUtil.strToLongTime(sendTime);
						// The doctor type and id come from the "msd" preference file on every
						// message, so they follow the account that is currently saved.
						doctor_type = FDSharedPreferencesUtil.get(context,
								"msd", "doc_type");
						doctor_id = FDSharedPreferencesUtil.get(context,
								"msd", "doc_id");
						  HashMap<String, Object> roGroupMap = new HashMap<>(); // 解析消息体
						  FDJsonUtil util = new FDJsonUtil();
						  // Quotes around an embedded object are removed before parsing. For
						  // example, {"module":"m","message":"{"group_jid":"g1"}"} becomes
						  // {"module":"m","message":{"group_jid":"g1"}}, which lets "message"
						  // parse as a nested map.
						  roGroupMap = (HashMap<String, Object>)
						  util.parseJson(msg.replace("\"{","{")
						  .replace("}\"", "}")); // 得到module
						  String module = DataUtils.getString(roGroupMap,
						  "module");
						// 异地登录，判断是否互踢
						if (module.contains("Login")) {
							logout1();
						}
						// Only non-empty bodies are routed. Chat-type messages go by xmppChatType,
						// and chat types other than the three named ones are not stored.
						if (msg != null && !"".equals(msg) && type == Message.Type.chat) {
							Log.i("xmpp", msg);
							if ("consultChat".equals(xmppChatType)) {
								conSultChat(xmppChatType);
							} else if ("mateConsultMate"
									.equals(xmppChatType)
									|| "friendChat".equals(xmppChatType)) {
								colleagueChat(xmppChatType);
							}

						} else if (msg != null && !"".equals(msg) && type == Message.Type.groupchat) {

							// Group messages go to groupChat, which picks the work or circle table
							// from xmppChatType.
							groupChat(message, type, xmppChatType);

						}
						// 获取消息
						String object = message.getBody();
						try {
							if (object != null && object.contains("{")) {
								final JSONObject obj = new JSONObject(object);
								// Both table helpers are fetched here because the module branches
								// below write to one or the other.
								workDBUtil = WorkDBUtil.getInstance(context);
								circleBDUtil = CircleBDUtil
										.getInstance(context);
								if ("colKickGroup".equals(module)) {
									// getJSONObject throws JSONException when "message" is missing
									// or is not an object. The catch at the end of this block
									// handles that, so the body below runs only when the nested
									// object exists.
									if (obj.getJSONObject("message") instanceof JSONObject) {
										JSONObject j = obj
												.getJSONObject("message");
										HashMap<String, Object> map = new HashMap<>();
										String groupName = j
												.getString("group_name");
										final String group_jid = j
												.getString("group_jid");
										String group_id = message.getGroupId();
										GroupChatBiz g = new GroupChatBiz();
										// The room is left before the local rows are deleted, so
										// no further messages from that room get stored.
										g.leaveJoinGroupRoom(group_jid);
										LogUtils.d("colKickGroup"
												+ doctor_id + ":" + group_id
												+ ":" + group_jid);
										// An empty group jid skips the delete. The room leave,
										// toast and broadcasts still happen.
										if (!group_jid.equals("")) {
											try {
												workDBUtil.deteteGroupJid(
														doctor_id, group_jid);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										// 提示已经移出该群
										new Thread() {
											public void run() {
												try {
													Looper.prepare();
													FDToastUtil
															.show(context,
																	"你已经被群主移出群");
													Looper.loop();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}.start();

										// The first broadcast refreshes the work group list. The
										// second tells open chats about the group jid with
										// group_type "1", the value used for work groups; circle
										// groups use "2".
										Intent intent = new Intent(
												"com.norterix.net.microsearchdoctor.action.col_work_group");
										context.sendBroadcast(intent);

										Intent intent1 = new Intent(
												"com.norterix.net.microsearchdoctor.action.col_work_chat");
										HashMap<String, Object> mHashMap = new HashMap<>();
										mHashMap.put("group_jid", group_jid);
										mHashMap.put("chat_type", "2");
										mHashMap.put("bb_type", "1");
										mHashMap.put("group_type", "1");
										intent1.putExtra("data", mHashMap);
										context.sendBroadcast(intent1);
									}
								} else if ("docKickGroup".equals(module)) {

									if (obj.getJSONObject("message") instanceof JSONObject) {
										JSONObject j = obj
												.getJSONObject("message");
										HashMap<String, Object> map = new HashMap<>();
										String groupName = j
												.getString("group_name");
										final String group_jid = j
												.getString("group_jid");
										String group_id = message.getGroupId();
										GroupChatBiz g = new GroupChatBiz();
										g.leaveJoinGroupRoom(group_jid);
										LogUtils.d("colKickGroup"
												+ doctor_id + ":" + group_id
												+ ":" + group_jid);
										if (!group_jid.equals("")) {
											try {
												circleBDUtil.deteteGroupJid(
														doctor_id, group_jid);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										// 提示已经移出该群
										new Thread() {
											public void run() {
												try {
													Looper.prepare();
													FDToastUtil
															.show(context,
																	"你已经被群主移出群");
													Looper.loop();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}.start();

										Intent intent = new Intent(
												"com.norterix.net.microsearchdoctor.action.col_circle_group");
										context.sendBroadcast(intent);

										Intent intent1 = new Intent(
												"com.norterix.net.microsearchdoctor.action.col_circle_chat");
										HashMap<String, Object> mHashMap = new HashMap<>();
										mHashMap.put("group_jid", group_jid);
										mHashMap.put("chat_type", "2");
										mHashMap.put("bb_type", "1");
										mHashMap.put("group_type", "2");
										intent1.putExtra("data", mHashMap);
										context.sendBroadcast(intent1);
									}
								} else if ("colIntoGroup".equals(module)
										|| "docIntoGroup".equals(module)) {
									// 自己被添加进群
									LogUtils.d("colIntoGroup");
									if (obj.getJSONObject("message") instanceof JSONObject) {
										JSONObject j = obj
												.getJSONObject("message");
										HashMap<String, Object> map = new HashMap<>();
										String groupName = j
												.getString("group_name");
										String group_jid = j
												.getString("group_jid");
										String vsun_group_id = j
												.getString("group_id");
										String join_time = j
												.getString("join_time");
										map.put("group_name", groupName);
										map.put("group_jid", group_jid);
										map.put("group_id", vsun_group_id);
										map.put("join_time", join_time);
										GroupChatBiz g = new GroupChatBiz();
										g.singleJoinGroup(map);

										Intent intent = new Intent(
												"com.norterix.net.microsearchdoctor.action.col_work_group");
										context.sendBroadcast(intent);
									}
								} else if ("colDeleteGroup".equals(module)) {
									LogUtils.d("colDeleteGroup");
									try {
										JSONObject j = obj
												.getJSONObject("message");
										String group_jid = j
												.getString("group_jid");
										String group_id = message.getGroupId();
										if (!"".equals(group_id)) {
											try {
												workDBUtil.deteteGroupJid(
														doctor_id, group_jid);
											} catch (Exception e) {

												e.printStackTrace();
											}

											GroupChatBiz g = new GroupChatBiz();
											g.leaveJoinGroupRoom(group_jid);

											Intent intent = new Intent(
													"com.norterix.net.microsearchdoctor.action.col_work_group");
											context.sendBroadcast(intent);

											Intent intent1 = new Intent(
													"com.norterix.net.microsearchdoctor.action.col_work_chat");
											HashMap<String, Object> mHashMap = new HashMap<>();
											mHashMap.put("group_jid", group_jid);
											mHashMap.put("chat_type", "2");
											mHashMap.put("bb_type", "1");
											mHashMap.put("group_type", "1");
											intent1.putExtra("data", mHashMap);
											context.sendBroadcast(intent1);

										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if ("docDeleteGroup".equals(module)) {
									LogUtils.d("colDeleteGroup");
									try {
										JSONObject j = obj
												.getJSONObject("message");
										String group_jid = j
												.getString("group_jid");
										String group_id = message.getGroupId();
										if (!"".equals(group_id)) {
											try {
												circleBDUtil.deteteGroupJid(
														doctor_id, group_jid);
											} catch (Exception e) {

												e.printStackTrace();
											}

											GroupChatBiz g = new GroupChatBiz();
											g.leaveJoinGroupRoom(group_jid);

											Intent intent = new Intent(
													"com.norterix.net.microsearchdoctor.action.col_circle_group");
											context.sendBroadcast(intent);

											Intent intent1 = new Intent(
													"com.norterix.net.microsearchdoctor.action.col_circle_chat");
											HashMap<String, Object> mHashMap = new HashMap<>();
											mHashMap.put("group_jid", group_jid);
											mHashMap.put("chat_type", "2");
											mHashMap.put("bb_type", "1");
											mHashMap.put("group_type", "2");
											intent1.putExtra("data", mHashMap);
											context.sendBroadcast(intent1);

										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if ("setVsunGroup".equals(module)) {
									LogUtils.d("setVsunGroup");
									JSONObject j = obj.getJSONObject("message");
									String group_jid = j.getString("group_jid");
									String groupName = j
											.getString("group_name");
									String group_id = message.getGroupId();

									workDBUtil.updategroupName(doctor_id,
											groupName, group_jid);

									Intent intent = new Intent("com.norterix.net.microsearchdoctor.action.col_work_group");
									context.sendBroadcast(intent);

								} else if ("friend".equals(module)) {
									// 提示好友验证
									Intent intent = new Intent(
											"com.norterix.net.microsearchdoctor.action.new_friend_verify");
									FDSharedPreferencesUtil.save(context, "msd", "count_verify", "1");
									context.sendBroadcast(intent);

								} else if ("deleteFriend".equals(module)) {// 删除圈内好友

									try {
										// Reads the nested map parsed earlier by FDJsonUtil rather
										// than the org.json object. A cast or lookup failure is
										// caught here.
										HashMap<String, Object> map = (HashMap<String, Object>) roGroupMap
												.get("message");
										final String to_id = DataUtils
												.getString(map, "doctor_id");

										circleBDUtil.updateDelFriendChatRecord(
												"1", to_id,
												MyApplication.DOC_ID);

										Intent intent = new Intent(
												"com.norterix.net.microsearchdoctor.action.col_circle_deleted");
										context.sendBroadcast(intent);
									} catch (Exception e) {

										e.printStackTrace();
									}
								}
							}
						} catch (JSONException e) {

							e.printStackTrace();
						}
					}
				}
			}, filter);
		}

	}

	/**
	 * Saves one incoming group message and announces it unless it was sent by this doctor.
	 * "groupConsult" writes to the work table and broadcasts with group_type "1"; every other
	 * group chat type goes to the circle table with group_type "2".
	 */
	private void groupChat(Message message, Message.Type type, String xmppChatType) {
		// 处理收到的群消息

		if (xmppChatType.equals("groupConsult")) {
			String turnfrom = message.getFrom();
			if (turnfrom.contains("/")) {
				int index = turnfrom.indexOf("/");
				room = turnfrom.substring(0, index);// 现在得到的是群JID
				int groupIndex = turnfrom.indexOf("@");
				roomName = turnfrom.substring(0, groupIndex);// 现在得到的是群名称
				groupName = message.getGroupname();
				group_id = message.getGroupId();
				groupAdd_time1 = Long.parseLong(DataUtils
						.getString(message.getSendTimes()));
				message.getPacketID();

			}
			workDBUtil = WorkDBUtil.getInstance(context);
			HashMap<String, Object> map = new HashMap<>();
			String cache = "";
			if ("3".equals(bodyType)) {
				// 下载语音
				String url = msg;// 服务器语音地址
				String pp = url.substring(url.lastIndexOf("."), url.length());
				cache = path + UUID.randomUUID().toString() + pp;// 地址
				httpUtils.download(url, cache, reCallBack);
				map.put("cache", cache);
			}
			// The pin flag is read per group under "istop"+group_id. An empty value becomes "0".
			// The circle branch reads "xxistop"+group_id instead.
			String istop = FDSharedPreferencesUtil.get(context,
					"msd", "istop" + group_id);
			if (TextUtils.isEmpty(istop)) {
				istop = "0";
			}
			map.put("from_id",
					FDSharedPreferencesUtil.get(context, "msd", "doc_id"));
			map.put("send_id", userId);
			map.put("doc_name", myName);
			map.put("message_type", bodyType);
			map.put("state", "1");
			map.put("message", msg);
			map.put("date_time", sendTime);
			map.put("msg_id", "");
			map.put("group_id", group_id);
			map.put("chat_type", "2");
			map.put("istop", istop);
			map.put("isread", "0");
			map.put("msgfrom", "1");
			map.put("delmsg", "0");
			map.put("doc_pic", avatarUrl);
			map.put("group_jid", roomName);
			map.put("groupPic", "");
			map.put("groupName", groupName);
			// A room also delivers this doctor's own messages back. Those are skipped here, so
			// nothing is stored, broadcast or notified for them.
			if (!userId.trim().equals(
					FDSharedPreferencesUtil.get(context, "msd", "doc_id"))) {
				workDBUtil.addMessage(map);
				// group_type is added after addMessage has been called, for the broadcast and
				// notification that follow.
				map.put("group_type", "1");

				Intent intent = new Intent("com.norterix.net.microsearchdoctor.action.col_work_chat");
				intent.putExtra("data", map);
				context.sendBroadcast(intent);

				setNotificationNew(context, xmppChatType, map);

				String ss = map.toString();
				LogUtils.d(ss);
			}

		} else {
			String turnfrom = message.getFrom();
			if (turnfrom.contains("/")) {
				int index = turnfrom.indexOf("/");
				room = turnfrom.substring(0, index);// 现在得到的是群JID
				int groupIndex = turnfrom.indexOf("@");
				roomName = turnfrom.substring(0, groupIndex);// 现在得到的是群名称
				groupName = message.getGroupname();
				group_id = message.getGroupId();
				groupAdd_time1 = Long.parseLong(DataUtils
						.getString(message.getSendTimes()));
				message.getPacketID();

			}
			// Circle branch. It repeats the address parsing and field mapping above, but uses
			// CircleBDUtil, the "xxistop" pin key, the circle chat action and group_type "2".
			circleBDUtil = CircleBDUtil.getInstance(context);
			HashMap<String, Object> map = new HashMap<>();
			String cache = "";
			if ("3".equals(bodyType)) {
				// 下载语音
				String url = msg;// 服务器语音地址
				String pp = url.substring(url.lastIndexOf("."), url.length());
				cache = path + UUID.randomUUID().toString() + pp;// 地址
				httpUtils.download(url, cache, reCallBack);
				map.put("cache", cache);
			}
			String istop = FDSharedPreferencesUtil.get(context,
					"msd", "xxistop" + group_id);
			if (TextUtils.isEmpty(istop)) {
				istop = "0";
			}
			map.put("from_id",
					FDSharedPreferencesUtil.get(context, "msd", "doc_id"));
			map.put("send_id", userId);
			map.put("doc_name", myName);
			map.put("message_type", bodyType);
			map.put("state", "1");
			map.put("message", msg);
			map.put("date_time", sendTime);
			map.put("msg_id", "");
			map.put("group_id", group_id);
			map.put("chat_type", "2");
			map.put("istop", istop);
			map.put("isread", "0");
			map.put("msgfrom", "1");
			map.put("delmsg", "0");
			map.put("doc_pic", avatarUrl);
			map.put("group_jid", roomName);
			map.put("groupPic", "");
			map.put("groupName", groupName);
			if (!userId.trim().equals(
					FDSharedPreferencesUtil.get(context, "msd", "doc_id"))) {
				circleBDUtil.addMessage(map);
				map.put("group_type", "2");

				Intent intent = new Intent("com.norterix.net.microsearchdoctor.action.col_circle_chat");
				intent.putExtra("data", map);
				context.sendBroadcast(intent);

				setNotificationNew(context, xmppChatType, map);

				String ss = map.toString();
				LogUtils.d(ss);
			}

		}

		
	}

	/**
	 * Synchronized because it writes the answer table and replaces the consult-history row for the
	 * current message fields. It then decides whether to report the patient to the server,
	 * broadcasts, caches the avatar and posts a notification.
	 */
	private synchronized void conSultChat(String xmppChatType) {
		int falg_contactList = 1;
		HashMap<String, Object> map = new HashMap<>();
		String cache = "";
		answerDBUtil = AnswerDBUtil.getInstance(context);
		// A voice body is a URL. The clip is downloaded to a new file and the local path goes into
		// the row under "cache".
		if ("3".equals(bodyType)) {
			// 下载语音
			String url = msg;// 服务器语音地址
			String pp = url.substring(url.lastIndexOf("."), url.length());
			cache = path + UUID.randomUUID().toString() + pp;// 地址
			httpUtils.download(url, cache, reCallBack);
			map.put("cache", cache);
		}
		map.put( "doc_id",doctor_id);
		map.put( "msg_id",from);
		map.put( "member_id",userId);
		map.put( "member_name",myName);
		map.put( "user_head",avatarUrl);
		map.put( "appointment_number","");
		map.put( "msg_type",bodyType);
		map.put( "doc_type",doctor_type);
		map.put( "who",1);
		map.put( "account",from);
		map.put( "state",2);
		map.put("datetime",System.currentTimeMillis()+"");
		map.put( "message",msg);

		answerDBUtil.addMessage(map);
		try {
			// There is at most one history row per consultant. The existing row for userId is
			// deleted and a refreshed entity is saved in its place.
			consultHistoryEntity = dbutils.findFirst(Selector.from(
					ConsultHistoryEntity.class).where("consult_id", "=",
					userId));
			if (consultHistoryEntity != null) {
				dbutils.delete(consultHistoryEntity);
			}
			if (consultHistoryEntity == null) {
				consultHistoryEntity = new ConsultHistoryEntity();
			}
			consultHistoryEntity.setId(1);
			consultHistoryEntity.setDoc_id(doctor_id);
			consultHistoryEntity.setAccount(from);
			consultHistoryEntity.setMsg_type(bodyType);
			consultHistoryEntity.setConsult_id(userId);
			consultHistoryEntity.setConsult_head(avatarUrl);
			consultHistoryEntity.setConsult_name(myName);
			consultHistoryEntity.setState("3");
			consultHistoryEntity
					.setAdd_time(sendTimelong + "");
			consultHistoryEntity.setTitle("");
			consultHistoryEntity.setMessage_id(1);
			consultHistoryEntity.setWho("1");
			consultHistoryEntity.setMessage_table("");
			// Body type "3" is voice and "2" is image. For those, the message text is blanked and
			// the folder path goes into the voice or picture column. Other types keep the text.
			if (bodyType.equals("3")) {
				consultHistoryEntity.setMessage("");
				consultHistoryEntity.setPic("");
				consultHistoryEntity.setVoice(path);
			} else if (bodyType.equals("2")) {
				consultHistoryEntity.setMessage("");
				consultHistoryEntity.setPic(path);
				consultHistoryEntity.setVoice("");
			} else {
				consultHistoryEntity.setPic("");
				consultHistoryEntity.setVoice("");
				consultHistoryEntity.setMessage(msg);
			}

			dbutils.save(consultHistoryEntity);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// The flag ends at 0 only when userId matches some contact's user_id. With an empty list,
		// or no match, it stays 1 and the patient is reported to the server.
		for (int i = 0; i < MyApplication.contactList.size(); i++) {
			String userid = MyApplication.contactList.get(i).get("user_id")
					.toString();
			if (!userId.equals(userid)) {
				falg_contactList = 1;

			} else {
				falg_contactList = 0;
				break;

			}
		}
		if (falg_contactList == 1) {
			sendServiceConsultHistory(map);
		}
		// Two broadcasts go out: the new consult with its stored row, and a plain signal to show
		// the unread mark.
		Intent advice = new Intent();
		advice.setAction("com.norterix.net.microsearchdoctor.action.new_consult");
		advice.putExtra("refer", map);
		context.sendBroadcast(advice);

		Intent intent = new Intent();
		intent.setAction("red_consult_message");
		context.sendBroadcast(intent);
		// The avatar URL is cached in the "user_head" preference file, keyed by the patient's
		// userId.
		FDSharedPreferencesUtil.save(context, "user_head",
				userId, avatarUrl);
		setNotification(context, xmppChatType, map);
	}

	/**
	 * Posts the patient id with consult_type "1" to the consult-user endpoint, using the current
	 * token, device id and doctor id. A failure is ignored and a success is only logged.
	 */
	private void sendServiceConsultHistory(final HashMap<String, Object> map) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("client_key", "YOUR_CLIENT_KEY");
		params.addBodyParameter("token", MyApplication.TOKEN);
		params.addBodyParameter("device_id", MyApplication.DEVICE_ID);
		params.addBodyParameter("doc_id", MyApplication.DOC_ID);
		params.addBodyParameter("patient_id", userId);
		params.addBodyParameter("consult_type", "1");
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
		}
		httpUtils.send(HttpRequest.HttpMethod.POST, Interfaces.UPDATE_CONSULT_USER, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						String json = arg0.result;

						Log.i("tag", "上传咨询人成功" + json);

					}

				});
	}

	/**
	 * Saves a friend chat message in the chat table, broadcasts it as a new chat, marks the friend
	 * as having unread messages and posts a notification.
	 */
	private void doctorCircle(String xmppChatType) {
		/* 更新数据库 */
		chatDBUtil = ChatDBUtil.getInstance(context);
		HashMap<String, Object> map = new HashMap<>();
		String cache = "";
		if ("3".equals(bodyType)) {
			// 下载语音
			String url = msg;// 服务器语音地址

			String pp = url.substring(url.lastIndexOf("."), url.length());
			cache = path + UUID.randomUUID().toString() + pp;// 地址

			httpUtils.download(url, cache, reCallBack);
			map.put("cache", cache);
		}

		map.put("doc_id", FDSharedPreferencesUtil.get(context,
				"msd", "doc_id"));
		map.put("friend_id", userId);
		map.put("friend_name", myName);
		map.put("msg_type", bodyType);
		map.put("who", "1");
		map.put("state", "2");
		map.put("date_time", sendTime);
		map.put("account", from);
		map.put("msg_id", from);
		map.put("message", msg);

		chatDBUtil.addMessage(map);

		Intent intent = new Intent();
		intent.putExtra("chat", map);
		intent.setAction("com.norterix.net.microsearchdoctor.action.new_chat");
		context.sendBroadcast(intent);

		// The unread mark is stored under friend_id plus "f". For example, friend "42" gets key
		// "42f" set to "1".
		FDSharedPreferencesUtil.save(context, "msd", DataUtils.getString(map, "friend_id").toString().trim() + "f", "1");
		setNotification(context, xmppChatType, map);
	}

	/* 同事与同事，好友间的聊天 */
	@SuppressLint("SimpleDateFormat")
	private void colleagueChat(String xmppChatType) {

		workDBUtil = WorkDBUtil.getInstance(context);
		circleBDUtil = CircleBDUtil.getInstance(context);
		HashMap<String, Object> map = new HashMap<>();
		String cache = "";
		if ("3".equals(bodyType)) {
			// 下载语音
			String url = msg;// 服务器语音地址
			String pp = url.substring(url.lastIndexOf("."), url.length());
			cache = path + UUID.randomUUID().toString() + pp;// 地址
			httpUtils.download(url, cache, reCallBack);
			map.put("cache", cache);
		}
		// 更新数据库以及广播
		String istop = "";
		// Colleague pins are read under "istop"+userId and friend pins under "xxistop"+userId. An
		// empty value counts as "0".
		if ("mateConsultMate".equals(xmppChatType)) {
			istop = FDSharedPreferencesUtil.get(context,
					"msd", "istop" + userId);
		} else {
			istop = FDSharedPreferencesUtil.get(context,
					"msd", "xxistop" + userId);
		}
		if (TextUtils.isEmpty(istop)) {
			istop = "0";
		}
		map.put("account", from);
		map.put("from_id",
				FDSharedPreferencesUtil.get(context, "msd", "doc_id"));
		map.put("to_id", userId);
		map.put("doc_name", myName);
		map.put("message_type", bodyType);
		map.put("state", "1");
		map.put("message", msg);
		// A send time that contains ":" is parsed as "yyyy/MM/dd HH:mm:ss" and replaced by its
		// epoch milliseconds. If parsing fails it becomes "". A time without ":" is kept as it is.
		// The shared sendTime field itself is rewritten.
		if (sendTime.contains(":")) {
			try {
				SimpleDateFormat format1 = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss");
				Date d1;
				d1 = format1.parse(sendTime);

				sendTime = d1.getTime() + "";
			} catch (ParseException e) {
				e.printStackTrace();
				sendTime = "";
			}
		}
		map.put("date_time", sendTime);
		map.put("msg_id", "");
		map.put("group_id", "0");
		map.put("chat_type", "1");
		map.put("istop", istop);
		map.put("isread", "0");
		map.put("msgfrom", "1");
		map.put("delmsg", "0");
		map.put("doc_pic", avatarUrl);
		Intent intent = null;
		if ("mateConsultMate".equals(xmppChatType)) {
			workDBUtil.addMessage(map);
			intent = new Intent("com.norterix.net.microsearchdoctor.action.col_work_chat");
			map.put("group_type", "1");
		} else if ("friendChat".equals(xmppChatType)) {
			circleBDUtil.addMessage(map);// 好友消息传到圈聊
			intent = new Intent("com.norterix.net.microsearchdoctor.action.col_circle_chat");
			map.put("group_type", "2");
		}
		intent.putExtra("data", map);
		context.sendBroadcast(intent);

		setNotificationNew(context, xmppChatType, map);
	}

	/**
	 * Drops the resource and lowercases the rest. For example, "Bob@Host/phone" becomes
	 * "bob@host".
	 */
	private String getJabberID(String from) {
		System.out.println(from + "getJabberID");
		String[] res = from.split("/");
		return res[0].toLowerCase();
	}

	/* 获取好友分组信息。 */
	private String getGroup(Collection<RosterGroup> rosterGroup) {
		for (RosterGroup group : rosterGroup) {
			return group.getName();
		}
		return "";
	}

	/**
	 * Falls back in order: roster nickname, then the local part of the address, then the full
	 * address. For example, an unnamed "alice@host" yields "alice".
	 */
	private String getName(RosterEntry rosterEntry) {
		String name = rosterEntry.getName();
		if (name == null || name.length() <= 0) {
			name = StringUtils.parseName(rosterEntry.getUser());
			if (name.length() <= 0) {
				name = rosterEntry.getUser();
			}
		}
		return name;
	}

	private void initServiceDiscovery() {

	}

	@Override
	public void setStatusFromConfig() {
		boolean isOnline = PreferenceUtils.getPrefBoolean(mService,
				"carbons", true);
		String statusMode = PreferenceUtils.getPrefString(mService,
				"status_mode", "available");
		String statusMessage = PreferenceUtils.getPrefString(mService,
				"status_message",
				"设置自己的当前状态，供外部服务调用");
		int priority = PreferenceUtils.getPrefInt(mService,
				"account_prio", 0);
		Presence presence = new Presence(Presence.Type.available);
		Presence.Mode mode = Presence.Mode.valueOf(statusMode);
		presence.setMode(mode);
		presence.setStatus(statusMessage);
		presence.setPriority(priority);
		mXMPPConnection.sendPacket(presence);
	}

	/**
	 * Does nothing unless the connection is connected and authenticated. Without a service the
	 * connection is dropped; otherwise the service is told the roster changed.
	 */
	private void registerAllListener() {
		if (isAuthenticated()) {
			registerMessageListener();
			if (mService == null) {
				mXMPPConnection.disconnect();
			} else {
				mService.rosterChanged();
			}
		}
	}

	private void registerMessageListener() {
		PacketTypeFilter filter = new PacketTypeFilter(Message.class);
		// The filter passes only Message packets. Any exception inside the callback is logged and
		// does not reach Smack.
		mXMPPConnection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				try {
					if (packet instanceof Message) {
						Message msg = (Message) packet;

					}
				} catch (Exception e) {
					L.e("failed to process packet:");
					e.printStackTrace();
				}
			}
		}, filter);
	}

	/**
	 * Uses the static connection, so it works without an instance once a connection exists. The
	 * transfer object is kept in the static field so it stays reachable after this method returns.
	 */
	public static void sendFile(String user, File file) throws Exception {
		FileTransferManager filetransfermanager = new FileTransferManager(
				mXMPPConnection);
		fileTransfer = filetransfermanager.createOutgoingFileTransfer(user);
		fileTransfer.sendFile(file, "send file");
		System.out.println("发送成功" + user + file.exists() + "文件路径"
				+ file.getPath());

	}

	/**
	 * Registers a listener that accepts each incoming file transfer request without any check.
	 */
	public void receivedFile() {
		FileTransferManager manager = new FileTransferManager(mXMPPConnection);
		mfiletransfransferlistener = new FileTransferListener() {
			@Override
			public void fileTransferRequest(FileTransferRequest request) {
				System.out.println("接收语音文件");
				request.accept();

			}
		};
		manager.addFileTransferListener(mfiletransfransferlistener);
	}

	// try to ping the server , if it exists
	private void registerPongListener() {
		mPingID = null;
		if (mPongListener != null) {
			mXMPPConnection.removePacketListener(mPongListener);
		}
		mPongListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				if (packet != null) {
					// Only the reply whose id matches the outstanding ping counts. For example, a
					// reply 250 ms after sending logs "0.250s", clears the pending id and cancels
					// the timeout alarm.
					if (packet.getPacketID().equals(mPingID)) {
						L.i(String.format("Ping: server latency %1.3fs",
								(System.currentTimeMillis() - mPingTimestamp) / 1000.));
						mPingID = null;
						((AlarmManager) mService
								.getSystemService(Context.ALARM_SERVICE))
								.cancel(mPongTimeoutAlarmPendIntent);
					}
				}
			}
		};
		mXMPPConnection.addPacketListener(mPongListener, new PacketTypeFilter(
				IQ.class));
		// FLAG_UPDATE_CURRENT reuses the same PendingIntent on each registration. That is why
		// cancel() in logout reaches the alarm that was set here.
		mPingAlarmPendIntent = PendingIntent.getBroadcast(
				mService.getApplicationContext(), 0, mPingAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mPongTimeoutAlarmPendIntent = PendingIntent.getBroadcast(
				mService.getApplicationContext(), 0, mPongTimeoutAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mService.registerReceiver(mPingAlarmReceiver, new IntentFilter(
				PING_ALARM));
		mService.registerReceiver(mPongTimeoutAlarmReceiver, new IntentFilter(
				PONG_TIMEOUT_ALARM));
		((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE))
				.setInexactRepeating(android.app.AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis()
								+ AlarmManager.INTERVAL_FIFTEEN_MINUTES,
						AlarmManager.INTERVAL_FIFTEEN_MINUTES,
						mPingAlarmPendIntent);
	}

	public void sendOfflineMessages() {
	}

	/**
	 * Posts one notification for consult and legacy chat types. The text comes from the "message"
	 * entry, replaced by a tag for images and voice. The chat type chooses the title, the target
	 * activity, its extras and mID. A type that matches no branch keeps the default title, mID 0
	 * and an intent with no target.
	 */
	public void setNotification(Context context, String chatType,
								HashMap<String, Object> map) {
		String title = "My notification";
		String content = null;
		Intent toIntent = new Intent();

		if (map != null && map.get("message") != null) {
			content = map.get("message").toString();
		}
		mID = 0;
		int openType = 0;
		/*
		 * 显示文字处理
		 */
		if (map.containsKey("msg_type")) {
			// parseInt throws NumberFormatException when msg_type is not numeric. Type 2 shows
			// "[图片]", type 3 shows "[语音]", and other values keep the message text.
			int msg_type = Integer.parseInt(map.get("msg_type").toString());
			switch (msg_type) {
			case 2:
				content = "[图片]";
				break;
			case 3:
				content = "[语音]";
				break;
			}
		}

		if (chatType != null) {

			// For example, a consult from "Ann" gets mID 1 and openType 1, and tapping the
			// notification opens ChatingWithUserActivity with that patient's id, name, avatar and
			// account.
			if (chatType.equals("consultChat")) {
				openType = 1;
				title = "您的收到了" + myName + "的咨询";
				mID = 1;
				toIntent.putExtra("member_id", DataUtils.getString(map, "member_id").toString());

				toIntent.putExtra("member_name", DataUtils.getString(map, "member_name").toString());
				toIntent.putExtra("user_head", map.get("user_head").toString());
				toIntent.putExtra("account", map.get("account").toString());
				toIntent.setClass(context, ChatingWithUserActivity.class);
			} else if (chatType.equals("friendChat")) {
				openType = 3;
				title = "您有一条来自好友" + myName + "的新消息";
				mID = 3;
				toIntent.putExtra("friend_id", userId);
				toIntent.putExtra("friend_name", myName);
				toIntent.putExtra("account", DataUtils.getString(map, "msg_id"));
				toIntent.setClass(context, ChatingWithDoctorActivity.class);
			} else if (chatType.equals("friend")) {
				openType = 0;
				title = "好友验证";
				toIntent.setClass(context, RequestMsgActivity.class);
				toIntent.putExtra("friendValidata", map);
				mID = 0;

				// Friend verification also saves the friend_verify flag and broadcasts the same
				// intent that the notification opens.
				FDSharedPreferencesUtil.save(context, "msd",
						"friend_verify", "1");
				toIntent.setAction("com.norterix.net.microsearchdoctor.action.new_friend_verify");
				context.sendBroadcast(toIntent);
			} else if ("question".equals(chatType)) {
				openType = 1;
				title = "您有新的客户新提问";
				mID = 2;
				toIntent.setClass(context, HomeActivity.class);
				FDSharedPreferencesUtil.save(context, "msd", "newType", "1");
			} else if ("advice".equals(chatType)) {

				openType = 1;
				title = DataUtils.getString(map, "title").toString().trim();
				mID = 1;
				toIntent.putExtra("member_id", map.get("sender_user_id")
						.toString());
				toIntent.putExtra("member_name", map.get("name").toString());
				toIntent.putExtra("user_head", map.get("sender_thumb")
						.toString());
				toIntent.setClass(context, ChatWithUserActivity.class);
			} else if ("chat".equals(chatType)) {

				openType = 3;
				title = "您有一条来自好友" + map.get("name").toString() + "的新消息";
				mID = 3;
				toIntent.putExtra("friend_id", map.get("sender_user_id")
						.toString());
				toIntent.putExtra("friend_name", map.get("name").toString());
				toIntent.setClass(context, Chat.class);
			} else if ("mate".equals(chatType)) {

				openType = 4;
				title = " 工作管理";
				mID = 4;
				// The doctor_id and name entries are copied under doc_id and doc_name, which
				// WorkChatActivity receives through the "data" map.
				map.put("doc_id", map.get("doctor_id").toString());
				map.put("doc_name", map.get("name").toString());
				toIntent.putExtra("data", map);
				toIntent.setClass(context, WorkChatActivity.class);
			} else if ("appoint".equals(chatType)) {
				openType = 5;
				title = "您有新的客户预约消息";
				content = "新预约";
				toIntent.putExtra("order", map);
				toIntent.setClass(context, HomeActivity.class);
				FDSharedPreferencesUtil.save(context, "msd", "newType", "2");
				mID = 5;

			}
			// openType is attached only when a chat type was given. It tells the opened screen
			// which kind of notification started it.
			toIntent.putExtra("openType", openType);

		}
		// 构建通知
		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
				context).setContentTitle(title).setContentText(content)
						.setSmallIcon(R.drawable.icon1).setAutoCancel(true);
		// 创建一个跳转界面
		PendingIntent pending = PendingIntent.getActivity(context, mID,
				toIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 绑定Notification，发送通知请求
		mNotifyBuilder.setContentIntent(pending);

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Because mID is both the notify id and the request code, a new notification of the same
		// category replaces the old one along with its intent extras.
		mNotificationManager.notify(mID, mNotifyBuilder.build());
		// Each notification also plays the bundled sound asset.
		SoundUtil.play(context, "sound/mmm.mp3");
	}
	
	
	/**
	 * Notification path for the work and circle chats. No notification is posted when
	 * MyApplication.chat_list already holds the key of that conversation. Each type gets its own
	 * mID from 6 to 9, so different kinds do not replace each other. All four types open
	 * WorkChatActivity with group_type set, and any other type posts nothing.
	 */
	public void setNotificationNew(Context context, String chatType,
			HashMap<String, Object> map) {
String content = null;
Intent toIntent = new Intent();

if (map != null && map.get("message") != null) {
content = map.get("message").toString();
}
mID =0;
int openType = 0;
/*
* 显示文字处理
*/
if (map.containsKey("message_type")) {
// Uses the "message_type" key written by groupChat and colleagueChat, rather than the "msg_type"
// key that setNotification reads.
int msg_type = Integer.parseInt(map.get("message_type").toString());
switch (msg_type) {
case 2:
content = "[图片]";
break;
case 3:
content = "[语音]";
break;
}
}

if (chatType != null) {

	if (chatType.equals("mateConsultMate")) {
		// The key is the integer form of to_id plus a suffix. For example, to_id 42 gives
		// "42work_sin"; if that conversation is in chat_list, no notification is posted.
		if (!MyApplication.chat_list.contains(DataUtils.getInt(map, "to_id")+"work_sin")) {
		
		openType = 6;
		String title = "您有一条来自同事" + map.get("doc_name").toString() + "的新消息";
		mID = 6;
		map.put("group_type", "1");
		toIntent.putExtra("data", map);
		toIntent.setClass(context, WorkChatActivity.class);
		setNotificationBuid(context, title, toIntent, content, openType);
		}
	}else if (chatType.equals("groupConsult")) {
		// Group keys use group_id with "work_dou" here and with "circle_dou" for doctor groups.
		// Single chats use "work_sin" and "circle_sin".
		if (!MyApplication.chat_list.contains(DataUtils.getInt(map, "group_id")+"work_dou")) {
		openType = 7;
		String title = "您有一条来自" + map.get("groupName").toString() + "工作群的新消息";
		mID = 7;
		map.put("group_type", "1");
		toIntent.putExtra("data", map);
		toIntent.setClass(context, WorkChatActivity.class);
		setNotificationBuid(context, title, toIntent, content, openType);
		}
	}else if (chatType.equals("friendChat")) {
		if (!MyApplication.chat_list.contains(DataUtils.getInt(map, "to_id")+"circle_sin")) {
		openType = 8;
		String title = "您有一条来自好友" + map.get("doc_name").toString() + "的新消息";
		mID = 8;
		map.put("group_type", "2");
		toIntent.putExtra("data", map);
		toIntent.setClass(context, WorkChatActivity.class);
		setNotificationBuid(context, title, toIntent, content, openType);
		}
	}else if(chatType.equals("doctorGroupConsult")){
		if (!MyApplication.chat_list.contains(DataUtils.getInt(map, "group_id")+"circle_dou")) {
		openType = 9;
		String title = "您有一条来自" + map.get("groupName").toString() + "好友群的新消息";
		mID = 9;
		map.put("group_type", "2");
		toIntent.putExtra("data", map);
		toIntent.setClass(context, WorkChatActivity.class);
		setNotificationBuid(context, title, toIntent, content, openType);
		}
	}

}
}
	/**
	 * Reads the mID field set by setNotificationNew just before the call, so it must be called
	 * only after mID has been assigned for this notification.
	 */
	private void setNotificationBuid(Context context, String title,
			Intent toIntent, String content, int openType) {
		toIntent.putExtra("openType", openType);
		// 构建通知
		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
				context).setContentTitle(title).setContentText(content)
				.setSmallIcon(R.drawable.icon1).setAutoCancel(true);
		// 创建一个跳转界面
		PendingIntent pending = PendingIntent.getActivity(context, mID,
				toIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 绑定Notification，发送通知请求
		mNotifyBuilder.setContentIntent(pending);

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(mID, mNotifyBuilder.build());
		SoundUtil.play(context, "sound/mmm.mp3");
	}

	@Override
	public VCard getVCard(String jabberID) {
		return null;
	}

	@Override
	public RosterEntry getRosterEntry(String jabberID) {
		return null;
	}

	@Override
	public boolean isAuthenticated() {
		if (mXMPPConnection != null && mXMPPConnection.isConnected()
				&& mXMPPConnection.isAuthenticated()) {
			return true;
		}
		return false;
	}

	@Override
	public void addRosterItem(String user, String alias, String group)
			throws XXException {
		addRosterEntry(user, alias, group);

	}

	/**
	 * The roster is fetched again on each call and stored in mRoster. The entry is created in
	 * exactly one group, and a failure is rethrown without its cause.
	 */
	private void addRosterEntry(String user, String alias, String group)
			throws XXException {
		mRoster = mXMPPConnection.getRoster();
		try {
			System.out.println(mRoster + "3333333");
			mRoster.createEntry(user, alias, new String[] { group });
			System.out.println("555555555");
		} catch (XMPPException e) {
			throw new XXException(e.getLocalizedMessage());
		}
	}

	@Override
	public void removeRosterItem(String user) throws XXException {
		L.d("removeRosterItem(" + user + ")");
		removeRosterEntry(user);
		mService.rosterChanged();
	}

	/**
	 * An address with no roster entry is silently ignored.
	 */
	private void removeRosterEntry(String user) throws XXException {
		mRoster = mXMPPConnection.getRoster();
		try {
			RosterEntry rosterEntry = mRoster.getEntry(user);
			if (rosterEntry != null) {
				mRoster.removeEntry(rosterEntry);
			}
		} catch (XMPPException e) {
			throw new XXException(e.getLocalizedMessage());
		}
	}

	@Override
	public void renameRosterItem(String user, String newName)
			throws XXException {
		mRoster = mXMPPConnection.getRoster();
		RosterEntry rosterEntry = mRoster.getEntry(user);
		if (!(newName.length() > 0) || rosterEntry == null) {
			throw new XXException("JabberID to rename is invalid!");
		}
		rosterEntry.setName(newName);
	}

	@Override
	public void moveRosterItemToGroup(String user, String group)
			throws XXException {
		tryToMoveRosterEntryToGroup(user, group);
	}

	/**
	 * mRoster must be refreshed before getRosterGroup, which reads it. The target group is created
	 * if needed, the entry is removed from all current groups, and it is then added to the target.
	 * An empty groupName leaves the entry in no group.
	 */
	private void tryToMoveRosterEntryToGroup(String userName, String groupName)
			throws XXException {
		mRoster = mXMPPConnection.getRoster();
		RosterGroup rosterGroup = getRosterGroup(groupName);
		RosterEntry rosterEntry = mRoster.getEntry(userName);
		removeRosterEntryFromGroups(rosterEntry);
		if (groupName.length() != 0) {
			try {
				rosterGroup.addEntry(rosterEntry);
			} catch (XMPPException e) {
				throw new XXException(e.getLocalizedMessage());
			}
		}
	}

	private void removeRosterEntryFromGroups(RosterEntry rosterEntry)
			throws XXException {
		Collection<RosterGroup> oldGroups = rosterEntry.getGroups();

		for (RosterGroup group : oldGroups) {

			tryToRemoveUserFromGroup(group, rosterEntry);
		}
	}

	private void tryToRemoveUserFromGroup(RosterGroup group,
			RosterEntry rosterEntry) throws XXException {
		try {
			group.removeEntry(rosterEntry);
		} catch (XMPPException e) {
			throw new XXException(e.getLocalizedMessage());
		}
	}

	/**
	 * A missing group is created only for a non-empty name. For "", this returns whatever getGroup
	 * gives, possibly null.
	 */
	private RosterGroup getRosterGroup(String groupName) {
		RosterGroup rosterGroup = mRoster.getGroup(groupName);
		if (groupName.length() > 0 && rosterGroup == null) {
			rosterGroup = mRoster.createGroup(groupName);
		}
		return rosterGroup;
	}

	@Override
	public void renameRosterGroup(String group, String newGroup) {
		L.i("oldgroup=" + group + ", newgroup=" + newGroup);
		mRoster = mXMPPConnection.getRoster();
		RosterGroup groupToRename = mRoster.getGroup(group);
		if (groupToRename != null) {
			groupToRename.setName(newGroup);
		}
	}

	@Override
	public void requestAuthorizationForRosterItem(String user) {
		Presence response = new Presence(Presence.Type.subscribe);
		response.setTo(user);
		mXMPPConnection.sendPacket(response);
	}

	@Override
	public void addRosterGroup(String group) {
		mRoster = mXMPPConnection.getRoster();
		mRoster.createGroup(group);
	}

	@Override
	public void sendMessage(final String toJID, final String userId,
			final String xmppChatType, final String bodyType, final String message,
			final String myName, final String avatarUrl,
			final String voiceDuration, final String sendTimes, final String _id) {
		final Message newMessage = new Message(toJID, Message.Type.chat);
		newMessage.setBody(message);
		newMessage.setXmppChatType(xmppChatType);
		newMessage.setBodyType(bodyType);
		newMessage.setUserId(userId);
		newMessage.setMyName(myName);
		newMessage.setAvatarUrl(avatarUrl);
		newMessage.setVoiceDuration(voiceDuration);
		newMessage.setSendTimes(sendTimes);
		if ("consultChat".equals(xmppChatType)) {
			// Consult sends check only isAuthenticated() on the connection. The other two types
			// use this class's stricter check, which also requires the connection to be connected.
			if (mXMPPConnection.isAuthenticated()) {
				try {
					mXMPPConnection.sendPacket(newMessage);// 成功
					// 记录 本地并刷新
					if ("consultChat".equals(xmppChatType)) {
						answerDBUtil = AnswerDBUtil.getInstance(context);
						
					} 
					
					state = "1";// 成功
					answerDBUtil.updateState(_id, "1");
				} catch (Exception e) {
					e.printStackTrace();
					state = "3";// 失败
					answerDBUtil.updateState(_id, "3");
				}
			} else {
				state = "3";// 失败
				answerDBUtil = AnswerDBUtil.getInstance(context);
				answerDBUtil.updateState(_id, "3");
				// Without a session, the row is marked failed and a network warning toast is
				// shown.
				FDToastUtil.show(context.getApplicationContext(), "网络连接失败，请检查您的网络");
			}
		} else if ("mateConsultMate".equals(xmppChatType)) {
			// 刷新并返回

			if (isAuthenticated()) {
				try {
					mXMPPConnection.sendPacket(newMessage);// 成功
					workDBUtil = WorkDBUtil.getInstance(context);
					

					state = "1";// 成功
					workDBUtil.updateState(_id, "1");

					LogUtils.d("getInstance");
					LogUtils.d(" 发送成功");
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.d("异常");
					state = "3";// 失败
					workDBUtil.updateState(_id, "3");
				}
			} else {
				LogUtils.d("网络连接失败，请检查您的网络");
				state = "3";// 失败
				workDBUtil = WorkDBUtil.getInstance(context);
				workDBUtil.updateState(_id, "3");
				// The toast runs on a new thread with its own Looper, because this method may be
				// called from a thread without one.
				new Thread() {
					public void run() {
						Looper.prepare();
						Toast.makeText(context.getApplicationContext(),
								"网络连接失败，请检查您的网络", Toast.LENGTH_SHORT)
								.show();
						Looper.loop();
					}
				}.start();

			}

		} else if ("friendChat".equals(xmppChatType)) {
			// 刷新并返回

			if (isAuthenticated()) {
				try {
					mXMPPConnection.sendPacket(newMessage);// 成功
					circleBDUtil = CircleBDUtil.getInstance(context);
					

					state = "1";// 成功
					circleBDUtil.updateState(_id, "1");
					LogUtils.d(" 发送成功");
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.d("异常");
					state = "3";// 失败
					circleBDUtil.updateState(_id, "3");
				}
			} else {
				LogUtils.d("网络连接失败，请检查您的网络");
				state = "3";// 失败
				circleBDUtil = CircleBDUtil.getInstance(context);
				circleBDUtil.updateState(_id, "3");
				new Thread() {
					public void run() {
						Looper.prepare();
						Toast.makeText(context.getApplicationContext(),
								"网络连接失败，请检查您的网络", Toast.LENGTH_SHORT)
								.show();
						Looper.loop();
					}
				}.start();

			}

		}
	}

	/* 获取当前好友名称，如果没有就返回jid */
	@Override
	public String getNameForJID(String jid) {
		String jiti = "";
		if (mRoster.getEntry(jid) != null) {
			if (mRoster.getEntry(jid).getName() != null) {
				if (mRoster.getEntry(jid).getName().length() > 0) {
					jiti = mRoster.getEntry(jid).getName();
				} else {
					jiti = jid;
				}
			} else {
				jiti = jid;
			}
		} else {
			jiti = jid;
		}
		return jiti;
	}

	@Override
	public boolean logout() {
		L.d("unRegisterCallback()");
		try {
			mXMPPConnection.getRoster().removeRosterListener(mRosterListener);
			if (mPacketListener != null) {
				mXMPPConnection.removePacketListener(mPacketListener);
			}
			((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE))
					.cancel(mPingAlarmPendIntent);
			((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE))
					.cancel(mPongTimeoutAlarmPendIntent);
			if (mPingAlarmPendIntent != null) {// 注册了 ping 广播才注销
				mService.unregisterReceiver(mPingAlarmReceiver);
				mService.unregisterReceiver(mPongTimeoutAlarmReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Disconnecting runs on its own thread so the caller does not wait for the connection to
		// close.
		if (mXMPPConnection.isConnected()) {
			new Thread() {
				@Override
				public void run() {
					L.d("shutDown thread started");
					mXMPPConnection.disconnect();
					L.d("shutDown thread finished");
				}
			}.start();
		}

		mService = null;
		return true;
	}

	/**
	 * Forced logout after a login elsewhere. It clears the in-memory login flags, stops the
	 * keep-alive sender, detaches listeners, cancels alarms, opens the login screen, clears the
	 * saved token and password, leaves all group rooms, reports the logout to the server, then
	 * disconnects and shows a toast. Any exception is printed and ends the sequence early.
	 */
	public void logout1() {
		        try{

					MyApplication.LOGIN_IN = false;
					MyApplication.red_Msg_consult_vsun = false;

					SendNullPackage.newInstance().isRunning = false;
					MyApplication.sendPingServer = false;
					mXMPPConnection.getRoster().removeRosterListener(mRosterListener);
					if (mPacketListener != null) {
						mXMPPConnection.removePacketListener(mPacketListener);
					}
					((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE))
							.cancel(mPingAlarmPendIntent);
					((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE))
							.cancel(mPongTimeoutAlarmPendIntent);
					Intent intent = new Intent(context, LoginActivity.class);
					// NEW_TASK is required when an Activity is started from a context that is not
					// an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					FDSharedPreferencesUtil.save(context, "login", "token", "");
					FDSharedPreferencesUtil.save(context, "login",
							"pwd", "");
					FDSharedPreferencesUtil.save(context, "login",
							"isLogin", "no");
					GroupChatBiz g = new GroupChatBiz();
					g.leaveAllJoinGroupRoom();
					getDoctorLogoutData();
					new Thread() {
						@Override
						public void run() {
							if (mXMPPConnection.isConnected()) {
								mXMPPConnection.disconnect();

							}
							Looper.prepare();
							Toast.makeText(
									context.getApplicationContext(),
									"您的账号已退出登录",
									Toast.LENGTH_SHORT).show();
							Looper.loop();
						}

					}.start();
					mService = null;
					

				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

	/**
	 * Keys and values are paired by position. The server's reply goes to
	 * MyInformationActivity.logoutHandler.
	 */
	public void getDoctorLogoutData(){
		NetManagement mNetManagement = NetManagement.getNetManagement();
		String keys[] = {"client_key", "device_id", "token", "doctor_id"};
		String value[] = {"YOUR_CLIENT_KEY", MyApplication.DEVICE_ID, MyApplication.TOKEN, MyApplication.DOC_ID};
		mNetManagement.getJson(context, MyInformationActivity.logoutHandler, keys, value, Interfaces.DOCTOR_LOGOUT, null);

	}
	/**
	 * Fired by the repeating ping alarm. It pings only while the session is authenticated and
	 * otherwise just logs.
	 */
	private class PingAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent i) {
			if (mXMPPConnection.isAuthenticated()) {
				sendServerPing();
			} else {
				L.d("Ping: alarm received, but not connected to server.");
			}
		}
	}

	/**
	 * Allows only one ping in flight. The target comes from the "server" preference. The timeout
	 * alarm is set 33000 ms after sending, so a reply that arrives after that triggers
	 * PongTimeoutAlarmReceiver.
	 */
	@Override
	public void sendServerPing() {
		if (mPingID != null) {
			L.d("Ping: requested, but still waiting for " + mPingID);
			return;
		}
		Ping ping = new Ping();
		ping.setType(IQ.Type.GET);
		ping.setTo(PreferenceUtils.getPrefString(mService,
				"server", "vsun"));
		mPingID = ping.getPacketID();
		mPingTimestamp = System.currentTimeMillis();
		L.d("Ping: sending ping " + mPingID);
		mXMPPConnection.sendPacket(ping);
		((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).set(
				AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ PACKET_TIMEOUT + 3000, mPongTimeoutAlarmPendIntent);
	}

	/**
	 * A missing pong is reported to the service as a connection failure, and logout then tears
	 * down the session.
	 */
	private class PongTimeoutAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent i) {
			L.d("Ping: timeout for " + mPingID);
			mService.postConnectionFailed("pong timeout");
			logout();
		}
	}
}

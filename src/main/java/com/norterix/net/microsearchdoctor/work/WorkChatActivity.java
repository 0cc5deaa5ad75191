/*
 * Shows one chat conversation and sends messages into it. The conversation is either one-to-one
 * (chat_type "1") or a group, and it is kept in one of two local stores chosen by
 * Constant.group_type: "1" uses WorkDBUtil and "2" uses CircleBDUtil. Each outgoing message is
 * first written to the store and to the in-memory record list with state 4. It is then sent over
 * XMPP, through the bound XXService for one-to-one chats or through a joined MultiUserChat for
 * groups. Pictures and voice clips are uploaded over HTTP first, and the returned file name is
 * then sent over XMPP. Every outcome is written twice, with setMessageState for the list and
 * updateState for the store, and then drawn by refreshMessage. NewChatReceiver appends incoming
 * messages that belong to the open conversation.
 */
package com.norterix.net.microsearchdoctor.work;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.WorkChattingAdapter;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.CircleBDUtil;
import com.norterix.net.microsearchdoctor.db.WorkDBUtil;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.smack.SmackImpl;
import com.norterix.net.microsearchdoctor.util.AlertDialog;
import com.norterix.net.microsearchdoctor.util.BActivity;
import com.norterix.net.microsearchdoctor.util.ChatUtils;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.NetworkUtil;
import com.norterix.net.microsearchdoctor.util.TimeUtil;
import com.norterix.net.microsearchdoctor.util.Tools;
import com.norterix.net.microsearchdoctor.util.VoiceUtil;
import com.norterix.net.microsearchdoctor.work.group.ChatRoomDetailsActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click and touch listener, and as the adapter's listener so that reSend can retry
 * a row the user taps.
 */
public class WorkChatActivity extends BActivity implements View.OnClickListener, View.OnTouchListener,
		WorkChattingAdapter.WorkChatAdapterListener {
	/**
	 * Map taken from the launching intent's "data" extra and replaced on each new intent. Several
	 * methods call data.get("group_id").toString(), so the map must contain that key.
	 */
	private HashMap<String, Object> data;
	/**
	 * Final list that the adapter displays, so the adapter always holds this same instance.
	 * initRecord clears and refills it. addMessage, addGMessage and NewChatReceiver append to it.
	 */
	private final ArrayList<HashMap<String, Object>> record = new ArrayList<HashMap<String, Object>>();
	private WorkChattingAdapter adapter;
	/**
	 * Three volume-level icons inside volumeDialog. volumeHandler shows exactly one of them at a
	 * time.
	 */
	ImageView iv_volume1;
	ImageView iv_volume2;
	ImageView iv_volume3;
	android.app.AlertDialog volumeDialog;

	Button msg_btn;
	EditText msg_et;
	ListView lv_msg;
	TextView tittle_tv;
	ImageView back_iv;
	Button btn_pic;
	Button btn_voice_chat;

	Button btn_press_voice;

	/**
	 * "1" selects one-to-one handling; any other value is treated as a group chat throughout
	 * onClick, onActivityResult and voiceTouch.
	 */
	String chat_type;
	String to_id;
	String doc_id;
	NetManagement mNetManagement;

	private VoiceUtil voiceUtil;

	ArrayList<HashMap<String, Object>> xlist;
	MyApplication myApplication;

	private String doc_name;

	/**
	 * Store row id of the most recently inserted outgoing message, held as a string; the send
	 * paths use it to locate the row again.
	 */
	String _id;
	String name;
	String message;
	String istop;
	String client_key;
	String token;
	String device_id;
	private HttpUtils httpUtils;
	private Dialog dialog;

	String doc_pic;
	private ArrayList<HashMap<String, Object>> groupMember;
	private String headsString;
	private AlertDialog dialog2;
	String group_jid;
	private WorkDBUtil workDBUtil;
	private CircleBDUtil circleBDUtil;
	String groupPic;
	String group_id;
	String account;
	/**
	 * Trimmed raw body of the last upload response, matched by substring in sendVoice.
	 */
	private String re;
	/**
	 * resultCode of the last result for request code 4; it is stored whether or not that result is
	 * RESULT_OK.
	 */
	private int result = 0;
	private String fileName;
	private String fileNamexmpp;
	LinearLayout ll_see_member;
	private XXService mXxService;
	private String JidAccount;
	/**
	 * Static reference to this activity, assigned in onCreate.
	 */
	public static WorkChatActivity instance;
	/**
	 * True unless a finger is down on the message list. While it is false, refreshes do not jump
	 * to the last row, so a scroll in progress is not overridden.
	 */
	private boolean touchfalse = true;
	private NewChatReceiver receiver;
	private CancelDialogReceiver cancelDialogReceiver;
	/**
	 * Refreshes the adapter and scrolls to the last row. For an empty list, size 0 gives -1, and
	 * the ternary turns that into 0.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			adapter.refreshData();
			if (touchfalse) {
				lv_msg.setSelection(record.size() - 1 < 0 ? 0 : record.size() - 1);
			}
		}
	};

	/**
	 * Expects msg.obj to be a Double. It is rounded and compared with fixed bands: up to 2800
	 * shows the first icon, 2801 to 3000 the second, and above 3000 the third. For example, 2900.4
	 * rounds to 2900 and shows iv_volume2.
	 */
	private final Handler volumeHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d("haha", msg.obj.toString());
			long volume = Math.round((Double) msg.obj);
			if (volume <= 2800) {
				iv_volume1.setVisibility(View.VISIBLE);
				iv_volume2.setVisibility(View.GONE);
				iv_volume3.setVisibility(View.GONE);
			} else if (volume > 2800 && volume <= 3000) {
				iv_volume1.setVisibility(View.GONE);
				iv_volume2.setVisibility(View.VISIBLE);
				iv_volume3.setVisibility(View.GONE);
			} else if (volume > 3000) {
				iv_volume1.setVisibility(View.GONE);
				iv_volume2.setVisibility(View.GONE);
				iv_volume3.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * Retry counter for sendVoice. Its limit is described at the -10003 branch.
	 */
	int i = 0;
	int status = 0;
	private String strStatue = "";
	/**
	 * Time of the last accepted text send. onClick ignores a send tap that comes within 2000 ms of
	 * it.
	 */
	long lastClick = 0;

	/**
	 * The order matters. initView creates the adapter and views that initRecord (called at its
	 * end) and onResume use. The service binding completes later, so mXxService stays null until
	 * onServiceConnected runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatting);
		instance = this;
		bindXMPPService();
		getData();
		initView();
		initNet();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Reads the session values from the "msd" preferences. headsString is the avatar thumbnail
	 * that is attached to every one-to-one XMPP message.
	 */
	void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
		doc_name = FDSharedPreferencesUtil.get(this, "msd", "doc_name");
		headsString = FDSharedPreferencesUtil.get(this, "msd", "head_thumbnail");

	}

	/**
	 * name and chat_type come from initRecord, which runs in onCreate before this. chat_list is
	 * reduced to a single key for the open conversation; for example, to_id "42" in a work
	 * one-to-one chat gives "42work_sin".
	 */
	@Override
	protected void onResume() {
		super.onResume();
		tittle_tv.setText(name);
		if (MyApplication.chat_list != null) {
			MyApplication.chat_list.clear();
		}
		if (Constant.group_type.equals("1")) {
			if (chat_type.equals("1")) {
				MyApplication.chat_list.add(to_id + "work_sin");
			} else {
				MyApplication.chat_list.add(group_id + "work_dou");
			}
		}
		if (Constant.group_type.equals("2")) {
			if (chat_type.equals("1")) {
				MyApplication.chat_list.add(to_id + "circle_sin");
			} else {
				MyApplication.chat_list.add(group_id + "circle_dou");
			}
		}
		// The null check means the receiver is registered once per activity instance. onDestroy
		// unregisters it.
		if (receiver == null) {
			receiver = new NewChatReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.norterix.net.microsearchdoctor.action.col_work_chat");
			filter.addAction("com.norterix.net.microsearchdoctor.action.col_circle_chat");
			registerAppReceiver(receiver, filter);
		}
	}

	/**
	 * From API 33 the receiver is registered as not exported, so other apps' broadcasts are not
	 * delivered to it. Older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver broadcastReceiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastReceiver, filter);
		}
	}

	/**
	 * A new intent for this running activity reloads the whole conversation in place. initRecord
	 * clears record before loading.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		initRecord(intent);
	}

	/**
	 * Clearing chat_list means the conversation no longer counts as open while the screen is
	 * hidden. Playback stops too.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.chat_list.clear();
		voiceUtil.stopPlaying();
	}

	/**
	 * Releases what onCreate, initView and onResume set up: both receivers and the service
	 * binding.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.chat_list.clear();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		voiceUtil.stopPlaying();
		Intent mServiceIntent = new Intent(this, XXService.class);
		Uri chatURI = Uri.parse(Constant.account);
		mServiceIntent.setData(chatURI);
		unbindService(mServiceConnection);
		unregisterReceiver(cancelDialogReceiver);
	}

	/**
	 * Returns without doing anything if the XMPP check fails, so the row keeps the state its
	 * caller gave it. msg_type 2 takes a picture file name and 3 a voice file name, both built
	 * from the "login" phone preference. Any other type reuses the previous fileName. An empty
	 * path sends the form without a file part.
	 */
	private void sendPicOrVoice(final String _id, final int msg_type, String message) {
		if (!judgeXMPPisAuthenticatedOrNo()) {
			return;
		}
		HashMap<String, Object> args = new HashMap<String, Object>();

		RequestParams params = new RequestParams();
		params.addBodyParameter("client_key", client_key);
		params.addBodyParameter("token", token);
		params.addBodyParameter("device_id", device_id);
		params.addBodyParameter("user_id", doc_id);
		if (msg_type == 2) {
			fileName = ChatUtils.getPicName(FDSharedPreferencesUtil.get(this, "login", "phone"));
		} else if (msg_type == 3) {
			fileName = ChatUtils.getVoiceName(FDSharedPreferencesUtil.get(this, "login", "phone"));
		}
		params.addBodyParameter("file_name", fileName);
		if (!message.equals("")) {
			File mFile = new File(message);
			params.addBodyParameter("pic_voice", mFile);
		}
		sendVoice(_id, msg_type, params);

	}

	private void sendVoice(final String _id, final int msg_type, final RequestParams params) {
		// fileName is a shared field that a later upload can overwrite before this callback runs.
		// The captured copy keeps the name of this upload, and the retry restores it.
		final String uploadFileName = fileName;
		httpUtils.send(HttpRequest.HttpMethod.POST, Interfaces.RECEIVEPICTUREORVOICE, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {

				// A transport failure marks the row with state "3" in memory and in the store
				// matching group_type, shows a toast and redraws.
				String state = "3";
				setMessageState(_id, state);
				if (Constant.group_type.equals("1")) {
					workDBUtil.updateState(_id, state);
				} else if (Constant.group_type.equals("2")) {
					circleBDUtil.updateState(_id, state);
				}

				FDToastUtil.show(WorkChatActivity.this, "\u53d1\u9001\u5931\u8d25");
				refreshMessage();
			}

			@SuppressLint("SimpleDateFormat")
			@Override
			public void onSuccess(ResponseInfo<String> info) {
				try {
					// A body without a "state" key, or one that is not JSON, throws JSONException
					// and ends in markUploadFailed.
					JSONObject obj = new JSONObject(info.result);
					strStatue = obj.getString("state");
					Log.i("tag", "\u53d1\u9001\u72b6\u6001\uff1a=" + strStatue);
					re = info.result.toString().trim();
					System.out.println(re + "jj");
					// Success is judged on the raw text. {"state":"10001"} passes, while
					// {"state":"-10001"} fails because it also contains "-10001".
					if (re.contains("10001") && !(re.contains("-10001"))) {
						i = 0;
						// A non-numeric state here throws NumberFormatException and marks the row
						// failed.
						status = Integer.parseInt(strStatue);
						// The XMPP body is not the local path but the uploaded name with the
						// Constant.picorvoicefront prefix.
						fileNamexmpp = Constant.picorvoicefront + uploadFileName;
						String sendTimes = "";
						// String.valueOf of a long is never null or empty, so the check always
						// passes. sendTimes comes out as yyyy/MM/dd HH:mm:ss local time.
						String times = String.valueOf(System.currentTimeMillis());
						if (times != null && !"".equals(times)) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							sendTimes = sdf.format(Long.parseLong(times)) + "";
						}
						// Chat type sent with the message: work one-to-one "mateConsultMate", work
						// group "groupConsult", circle one-to-one "friendChat" and circle group
						// "doctorGroupConsult".
						if (Constant.group_type.equals("1")) {
							if (chat_type.equals("1")) {
								if (mXxService != null) {
									mXxService.sendMessage(JidAccount + "@xmpp.example", doc_id, "mateConsultMate",
											String.valueOf(msg_type), fileNamexmpp, doc_name, headsString, "", sendTimes, _id);
									// A fresh SmackImpl is built only to read its state field,
									// which is copied onto the row.
									SmackImpl mSmackable = new SmackImpl(mXxService, WorkChatActivity.this);
									setMessageState(_id, mSmackable.state);
									refreshMessage();
								}
							} else {
								// The group path sends only while the static connection is
								// connected. Otherwise nothing is sent and the row's state is not
								// changed here.
								if (SmackImpl.mXMPPConnection != null && SmackImpl.mXMPPConnection.isConnected()) {
									String send_time = String.valueOf(System.currentTimeMillis());
									sendGroupMessage(group_jid, FDSharedPreferencesUtil.get(WorkChatActivity.this, "msd", "doc_id"),
											 data.get("group_id")
											.toString(), "groupConsult", String.valueOf(msg_type), fileNamexmpp,
											FDSharedPreferencesUtil.get(WorkChatActivity.this, "msd", "doc_name"), name, "groupHead",
											FDSharedPreferencesUtil.get(WorkChatActivity.this, "msd", "head_thumbnail"), "", send_time + "",
											_id + "");
								}
							}
						} else if (Constant.group_type.equals("2")) {
							if (chat_type.equals("1")) {
								if (mXxService != null) {
									mXxService.sendMessage(JidAccount + "@xmpp.example", doc_id, "friendChat",
											String.valueOf(msg_type), fileNamexmpp, doc_name, headsString, "", sendTimes, _id);
									SmackImpl mSmackable = new SmackImpl(mXxService, WorkChatActivity.this);
									setMessageState(_id, mSmackable.state);
									refreshMessage();
								}
							} else {
								if (SmackImpl.mXMPPConnection != null && SmackImpl.mXMPPConnection.isConnected()) {
									String send_time = String.valueOf(System.currentTimeMillis());
									sendGroupMessage(group_jid, FDSharedPreferencesUtil.get(WorkChatActivity.this, "msd", "doc_id"),
											 data.get("group_id")
											.toString(), "doctorGroupConsult", String.valueOf(msg_type), fileNamexmpp,
											FDSharedPreferencesUtil.get(WorkChatActivity.this, "msd", "doc_name"), name, "groupHead",
											FDSharedPreferencesUtil.get(WorkChatActivity.this, "msd", "head_thumbnail"), "", send_time + "",
											_id + "");
								}
							}
						}
					} else if (re.contains("-10003")) {
						// The counter i is shared by every upload and reset on success or failure. Because it
						// is incremented before the check, a message is re-posted at most 49
						// times, and the 50th "-10003" marks it failed with state "3".
						if (strStatue.equals("-10003")) {
							i++;
							if (i < 50) {
								fileName = uploadFileName;
								sendVoice(_id, msg_type, params);
							} else {
								i = 0;
								String state = "3";
								setMessageState(_id, state);
								if (Constant.group_type.equals("1")) {
									workDBUtil.updateState(_id, state);
								} else if (Constant.group_type.equals("2")) {
									circleBDUtil.updateState(_id, state);
								}
								FDToastUtil.show(WorkChatActivity.this, "\u53d1\u9001\u5931\u8d25");
								refreshMessage();
							}
						}
					} else if (strStatue.equals("-10008")) {
						String state = "3";
						setMessageState(_id, state);
						if (Constant.group_type.equals("1")) {
							workDBUtil.updateState(_id, state);
						} else if (Constant.group_type.equals("2")) {
							circleBDUtil.updateState(_id, state);
						}
						FDToastUtil.show(WorkChatActivity.this, "\u53d1\u9001\u5931\u8d25");
						refreshMessage();
					} else if (re.contains("-10002")) {
						Intent intent = new Intent(WorkChatActivity.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
					markUploadFailed(_id);
				} catch (JSONException e) {
					e.printStackTrace();
					markUploadFailed(_id);
				}
			}
		});
	}

	/**
	 * Does the same as onFailure: state "3" in memory and in the store matching group_type, then a
	 * toast and a redraw.
	 */
	private void markUploadFailed(String _id) {
		setMessageState(_id, "3");
		if (Constant.group_type.equals("1")) {
			workDBUtil.updateState(_id, "3");
		} else if (Constant.group_type.equals("2")) {
			circleBDUtil.updateState(_id, "3");
		}
		FDToastUtil.show(WorkChatActivity.this, "\u53d1\u9001\u5931\u8d25");
		refreshMessage();
	}

	/**
	 * Request 2 (camera) passes the captured file to startPhotoZoom, whose result returns as
	 * request 3. Requests 1 (gallery) and 3 (crop) insert a picture row, which stores imagePath,
	 * and upload imagePath.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			System.out.println("state:" + requestCode + " imagePath1:" + imagePath);
			if (requestCode == 1) {
				String group_id = this.data.get("group_id").toString();
				if (chat_type.equals("1")) {
					_id = addMessage("2", message, group_id, to_id);
				} else {
					_id = addGMessage("2", message);
				}
				sendPicOrVoice(_id, 2, imagePath);
			} else if (requestCode == 2) {
				File file = new File(imagePath);
				startPhotoZoom(Uri.fromFile(file));
			} else if (requestCode == 3) {
				String group_id = this.data.get("group_id").toString();
				if (chat_type.equals("1")) {
					_id = addMessage("2", message, group_id, to_id);
				} else {
					_id = addGMessage("2", message);
				}
				sendPicOrVoice(_id, 2, imagePath);
			}
		}
		// This runs outside the RESULT_OK check, so a cancelled result for request 4 is recorded
		// too.
		if (requestCode == 4) {
			result = resultCode;
		}
	}

	/**
	 * Must run before onResume, because it creates the views and adapter and calls initRecord
	 * last, which needs both.
	 */
	private void initView() {
		mNetManagement = NetManagement.getNetManagement();
		voiceUtil = VoiceUtil.getInstance(this);
		httpUtils = new HttpUtils();
		groupMember = new ArrayList<HashMap<String, Object>>();

		// The volume dialog view is inflated once here. volumeHandler only toggles icons on it.
		View view = getLayoutInflater().inflate(R.layout.dialog_volume, null);
		if (view != null) {
			iv_volume1 = (ImageView) view.findViewById(R.id.iv_volume1);
			iv_volume2 = (ImageView) view.findViewById(R.id.iv_volume2);
			iv_volume3 = (ImageView) view.findViewById(R.id.iv_volume3);
		}
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this).setView(view);
		volumeDialog = builder.create();

		msg_btn = (Button) findViewById(R.id.btn_refering_send);
		msg_btn.setOnClickListener(this);

		msg_et = (EditText) findViewById(R.id.et_refering_mes);

		// Non-empty text shows the send button and hides the voice toggle; clearing the text swaps
		// them back.
		msg_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!"".equals(s.toString())) {
					btn_voice_chat.setVisibility(View.GONE);
					msg_btn.setVisibility(View.VISIBLE);
				} else {
					btn_voice_chat.setVisibility(View.VISIBLE);
					msg_btn.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		lv_msg = (ListView) findViewById(R.id.lv_refering);
		tittle_tv = (TextView) findViewById(R.id.title_nohome_tv);
		back_iv = (ImageView) findViewById(R.id.back_nohome_iv);
		back_iv.setOnClickListener(this);
		btn_pic = (Button) findViewById(R.id.btn_pic);
		btn_pic.setOnClickListener(this);
		btn_voice_chat = (Button) findViewById(R.id.btn_voice_chat);
		btn_voice_chat.setOnClickListener(this);
		btn_press_voice = (Button) findViewById(R.id.btn_press_voice);
		btn_press_voice.setOnTouchListener(this);
		ll_see_member = (LinearLayout) findViewById(R.id.ll_see_member);

		workDBUtil = WorkDBUtil.getInstance(this);
		circleBDUtil = CircleBDUtil.getInstance(this);
		// The adapter gets record by reference, so anything added to record shows after the next
		// notifyDataSetChanged.
		adapter = new WorkChattingAdapter(this, record);
		adapter.setWorkChatAdapterListener(this);
		lv_msg.setAdapter(adapter);
		initRecord(getIntent());

		// Hides the keyboard and sets touchfalse to false while pressed, so refreshes do not
		// scroll away. It returns false so the list still scrolls normally.
		lv_msg.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(msg_et.getWindowToken(), 0);
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touchfalse = false;
						break;
					case MotionEvent.ACTION_UP:
						touchfalse = true;
						adapter.notifyDataSetChanged();
						break;
					default:
						break;
				}
				return false;
			}
		});

		// Registered here and unregistered in onDestroy. Its only job is dismissing the network
		// dialog.
		cancelDialogReceiver = new CancelDialogReceiver();
		IntentFilter cancelfilter = new IntentFilter("cancelDialogReceiver");
		registerAppReceiver(cancelDialogReceiver, cancelfilter);
	}

	/**
	 * Requires the intent to carry a "data" extra. A non-empty "group_type" in it overwrites the
	 * static Constant.group_type, and every store choice in this class follows that value. An
	 * empty one keeps the previous value.
	 */
	private void initRecord(Intent intent) {
		record.clear();
		data = (HashMap<String, Object>) intent.getExtras().get("data");
		chat_type = DataUtils.getString(data, "chat_type");
		doc_pic = DataUtils.getString(data, "doc_pic");
		group_jid = DataUtils.getString(data, "group_jid");
		groupPic = DataUtils.getString(data, "groupPic");
		group_id = DataUtils.getString(data, "group_id");
		account = DataUtils.getString(data, "account");
		to_id = DataUtils.getString(data, "to_id");
		String groupType = DataUtils.getString(data, "group_type");
		if (!"".equals(groupType)) {
			Constant.group_type = groupType;
		}

		JidAccount = account;
		adapter.setGroupId(group_id);
		// The pinned flag is read from preference key "istop" plus the peer or group id, for
		// example "istop42", and defaults to "0". New outgoing rows copy it.
		if ("1".equals(chat_type)) {
			istop = FDSharedPreferencesUtil.get(this, "msd", "istop" + DataUtils.getString(data, "to_id").trim());
			if (TextUtils.isEmpty(istop)) {
				istop = "0";
			}
			name = DataUtils.getString(data, "doc_name");
			ll_see_member.setVisibility(View.GONE);

		} else {
			istop = FDSharedPreferencesUtil.get(this, "msd", "istop" + DataUtils.getString(data, "group_id").trim());
			name = DataUtils.getString(data, "groupName");
			if (TextUtils.isEmpty(istop)) {
				istop = "0";
			}
			ll_see_member.setVisibility(View.VISIBLE);
		}
		// Opens the group details screen with the group id and name. The button is visible only
		// for group chats.
		ll_see_member.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WorkChatActivity.this, ChatRoomDetailsActivity.class);
				intent.putExtra("group_id", DataUtils.getString(data, "group_id"));
				intent.putExtra("groupName", DataUtils.getString(data, "groupName"));
				startActivity(intent);
			}
		});

		// Marks stored messages read before loading history, so the rows loaded below already show
		// as read.
		setRead(data);

		// History comes from the store matching group_type and is filtered by the user's doc_id,
		// the group_id and the to_id.
		if (Constant.group_type.equals("1")) {
			xlist = workDBUtil.getChatList(FDSharedPreferencesUtil.get(this, "msd", "doc_id"), group_id, to_id);
		} else if (Constant.group_type.equals("2")) {
			xlist = circleBDUtil.getChatList(FDSharedPreferencesUtil.get(this, "msd", "doc_id"), group_id, to_id);
		}
		record.addAll(xlist);
		adapter.notifyDataSetChanged();

		if (touchfalse) {
			lv_msg.setSelection(record.size() - 1 < 0 ? 0 : record.size() - 1);
		}

	}

	/**
	 * Sending text requires authentication, at least 2 s since the last accepted send, and
	 * non-empty trimmed text. With lastClick at 10000 ms, a tap at 11500 is ignored and one at
	 * 12001 proceeds.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_pic:
				createUploadDialogNotCrop();
				break;
			case R.id.btn_refering_send:
				if (!judgeXMPPisAuthenticatedOrNo()) {
					return;
				}
				if (System.currentTimeMillis() - lastClick <= 2000) {
					return;
				}
				lastClick = System.currentTimeMillis();
				message = msg_et.getText().toString().trim();
				if ("".equals(message)) {
					FDToastUtil.show(WorkChatActivity.this, "\u53d1\u9001\u7684\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a\uff01");
					return;
				}
				if (chat_type.equals("1")) {
					if (Constant.group_type.equals("1")) {
						sendText(message, "1", "mateConsultMate");
					} else if (Constant.group_type.equals("2")) {
						sendText(message, "1", "friendChat");
					}
				} else {
					if (Constant.group_type.equals("1")) {
						sendTextGroup(message, "1", "groupConsult");
					} else {
						sendTextGroup(message, "1", "doctorGroupConsult");
					}
				}
				break;
			// Switches between typing and the hold-to-talk button, based on whether the talk
			// button is currently visible.
			case R.id.btn_voice_chat:
				if (btn_press_voice.getVisibility() == View.GONE) {
					msg_et.setVisibility(View.GONE);
					btn_press_voice.setVisibility(View.VISIBLE);
				} else {
					msg_et.setVisibility(View.VISIBLE);
					btn_press_voice.setVisibility(View.GONE);
				}
				break;
			case R.id.back_nohome_iv:
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * Sets networkType to 1 whenever a Wi-Fi NetworkInfo object exists. Otherwise the value stays
	 * as it was.
	 */
	@SuppressLint("NewApi")
	private void initNet() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ethernetNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (ethernetNetworkInfo != null) {
			MyApplication.networkType = 1;
		}
	}

	/**
	 * BIND_AUTO_CREATE starts the service if needed. The binding is asynchronous, which is why the
	 * senders check mXxService for null.
	 */
	private void bindXMPPService() {
		try {
			Intent mServiceIntent = new Intent(this, XXService.class);
			bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On connect, logs in with the stored Constant credentials unless the service is already
	 * authenticated. On disconnect, drops the callback and the reference.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mXxService = ((XXService.XXBinder) service).getService();
			if (!mXxService.isAuthenticated()) {
				mXxService.Login(Constant.account, Constant.password);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}
	};

	/**
	 * Builds a group row with state 4. A picture type ("2") stores imagePath instead of the
	 * message text. The store's returned row id becomes "_id" on the map before it is appended to
	 * record, so setMessageState can find it. If group_type is neither "1" nor "2", the id is "".
	 */
	public String addGMessage(String msg_type, String message) {
		int result = 4;
		String id = "";
		HashMap<String, Object> msg = new HashMap<String, Object>();
		msg.put("from_id", FDSharedPreferencesUtil.get(this, "msd", "doc_id"));
		msg.put("group_id", data.get("group_id").toString());
		if (msg_type.equals("2")) {
			msg.put("message", imagePath);
		} else {
			msg.put("message", message);
		}
		msg.put("state", result);
		msg.put("add_time", System.currentTimeMillis());
		msg.put("message_type", msg_type);
		msg.put("send_id", FDSharedPreferencesUtil.get(this, "msd", "doc_id"));
		msg.put("chat_type", "2");
		msg.put("istop", istop);
		msg.put("isread", "1");
		msg.put("msgfrom", "0");
		msg.put("delmsg", "0");
		msg.put("groupName", data.get("groupName").toString());
		msg.put("doc_name", FDSharedPreferencesUtil.get(this, "msd", "doc_name"));
		msg.put("doc_pic", FDSharedPreferencesUtil.get(this, "msd", "head_thumbnail"));
		msg.put("group_jid", group_jid);
		LogUtils.d(doc_pic);
		if (Constant.group_type.equals("1")) {
			id = workDBUtil.addMessage(msg) + "";
		} else if (Constant.group_type.equals("2")) {
			id = circleBDUtil.addMessage(msg) + "";
		}

		msg.put("_id", id);
		record.add(msg);
		refreshMessage();
		return id;
	}

	/**
	 * The row is inserted before any checks, so even a failed send stays visible with state "3".
	 * Without a connected XMPP connection it is marked failed and returns.
	 */
	private void sendTextGroup(String message, String msg_type, String groupChatType) {
		try {
			String groupID = DataUtils.getString(data, "group_id");
			_id = addGMessage("1", message);
			msg_et.setText("");
			if (SmackImpl.mXMPPConnection == null || !SmackImpl.mXMPPConnection.isConnected()) {

				setMessageState(_id, "3");

				if (Constant.group_type.equals("1")) {
					workDBUtil.updateState(_id, "3");
				} else if (Constant.group_type.equals("2")) {
					circleBDUtil.updateState(_id, "3");
				}
				refreshMessage();
				return;
			}
			if (TextUtils.isEmpty(message)) {
				Tools.showInfo(this, "\u4eb2\uff0c\u8bf7\u8f93\u5165\u6d88\u606f\u5185\u5bb9");
				return;
			}

			String send_time = String.valueOf(System.currentTimeMillis());

			sendGroupMessage(group_jid, FDSharedPreferencesUtil.get(WorkChatActivity.this, "msd", "doc_id"), groupID, groupChatType, "1", message, FDSharedPreferencesUtil.get(WorkChatActivity.this, "msd", "doc_name"), name,
					"groupHead", FDSharedPreferencesUtil.get(WorkChatActivity.this, "msd", "head_thumbnail"), "", send_time + "", _id + "");

		} catch (Exception e) {
			e.printStackTrace();
			setMessageState(_id, "3");
			if (Constant.group_type.equals("1")) {
				workDBUtil.updateState(_id, "3");
			} else if (Constant.group_type.equals("2")) {
				circleBDUtil.updateState(_id, "3");
			}
			refreshMessage();
		}
	}

	/**
	 * The local WorkDBUtil and CircleBDUtil shadow the fields and are obtained with the
	 * application instance. An XMPPException from the send marks the row "3".
	 */
	public void sendGroupMessage(String toJID, String userId, String groupId, String groupChatType, String bodyType,
								 String message, String myName, String groupname, String groupHead, String avatarUrl, String voiceDuration, String sendTimes, String _id) {
		WorkDBUtil workDBUtil = WorkDBUtil.getInstance(MyApplication.mInstance);
		CircleBDUtil circleBDUtil = CircleBDUtil.getInstance(MyApplication.mInstance);

		try {
			sendgroupMessage(toJID, userId, groupId, groupChatType, bodyType, message, myName, groupname, groupHead, avatarUrl, voiceDuration, sendTimes, _id);
		} catch (XMPPException e1) {
			e1.printStackTrace();
			setMessageState(_id, "3");
			if (Constant.group_type.equals("1")) {
				workDBUtil.updateState(_id, "3");
			} else if (Constant.group_type.equals("2")) {
				circleBDUtil.updateState(_id, "3");
			}
			refreshMessage();
		}

	}

	/**
	 * Looks up the joined room whose "group_jid" equals room in MyApplication.mul_jionGroupList
	 * and caches it in MyApplication.multiUserChat. Once sendMessage returns, the row becomes
	 * state "1". If no room matches, nothing is sent and the state is not changed.
	 */
	private void sendgroupMessage(String room, String userId, String groupId, String groupChatType, String bodyType,
								  String messagestr, String myName, String groupname, String groupHead, String avatarUrl,
								  String voiceDuration, String sendTimes, String _id) throws XMPPException {
		MultiUserChat mul = null;
		String roomname = "";
		for (int i = 0; i < MyApplication.mul_jionGroupList.size(); i++) {
			HashMap<String, Object> map = MyApplication.mul_jionGroupList.get(i);
			roomname = map.get("group_jid").toString();
			if (room.equals(roomname)) {
				mul = (MultiUserChat) map.get("room");
				MyApplication.multiUserChat = mul;
				break;
			}
		}
		// After the loop, roomname holds the last entry checked. When mul is non-null, the loop
		// broke on a match, so this test passes.
		if (mul != null && room.equals(roomname)) {
			String roomN = mul.getRoom();
			String from = MyApplication.currentUser.getUser();
			org.jivesoftware.smack.packet.Message groupMessage = new org.jivesoftware.smack.packet.Message();
			groupMessage.setTo(roomN);
			groupMessage.setFrom(from);
			groupMessage.setBody(messagestr);
			groupMessage.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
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
			mul.sendMessage(groupMessage);
			setMessageState(_id, "1");
			if (Constant.group_type.equals("1")) {
				workDBUtil.updateState(_id, "1");
			} else if (Constant.group_type.equals("2")) {
				circleBDUtil.updateState(_id, "1");
			}
			refreshMessage();
		}

	}

	/**
	 * When networkType is 0, the row is marked failed but the method does not return. The
	 * authentication check below still runs, and if it passes, the row's state is set again from
	 * SmackImpl.
	 */
	private void sendText(String message, String msg_type, String XmppChatType) {
		try {
			String groupID = DataUtils.getString(data, "group_id");
			_id = addMessage(msg_type, message, groupID, to_id);
			msg_et.setText("");
			if (MyApplication.networkType == 0) {
				if (Constant.group_type.equals("1")) {
					workDBUtil.updateState(_id, "3");
					setMessageState(_id, "3");
					refreshMessage();
				} else if (Constant.group_type.equals("2")) {
					circleBDUtil.updateState(_id, "3");
					setMessageState(_id, "3");
					refreshMessage();
				}
				Tools.showInfo(this, "\u4eb2\uff0c\u7f51\u7edc\u65ad\u5f00\u4e86\uff0c\u53d1\u9001\u5931\u8d25");
			}
			if (SmackImpl.mXMPPConnection == null || !SmackImpl.mXMPPConnection.isAuthenticated()) {
				Tools.showInfo(this, "\u53d1\u9001\u5931\u8d25");
				if (Constant.group_type.equals("1")) {
					workDBUtil.updateState(_id, "3");
					setMessageState(_id, "3");
					refreshMessage();
				} else if (Constant.group_type.equals("2")) {
					circleBDUtil.updateState(_id, "3");
					setMessageState(_id, "3");
					refreshMessage();
				}
				return;
			} else {
				// If the service is not bound yet, nothing is sent and the row keeps state 4.
				if (mXxService != null) {
					mXxService.sendMessage(JidAccount + "@xmpp.example", doc_id, XmppChatType, msg_type, message, doc_name, headsString, "",
							TimeUtil.getSendTime(System.currentTimeMillis()), _id);
					SmackImpl mSmackable = new SmackImpl(mXxService, WorkChatActivity.this);
					setMessageState(_id, mSmackable.state);
					refreshMessage();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (Constant.group_type.equals("1")) {
				workDBUtil.updateState(_id, "3");
				setMessageState(_id, "3");
				refreshMessage();
			} else if (Constant.group_type.equals("2")) {
				circleBDUtil.updateState(_id, "3");
				setMessageState(_id, "3");
				refreshMessage();
			}
		}
	}

	/**
	 * Inserts a prebuilt map into the store matching group_type, without adding it to record.
	 */
	private void addMessage(HashMap<String, Object> message) {
		if (Constant.group_type.equals("1")) {
			workDBUtil.addMessage(message);
		} else if (Constant.group_type.equals("2")) {
			circleBDUtil.addMessage(message);
		}

	}

	/**
	 * The map only gates the call: an empty map does nothing. The rows marked read are chosen by
	 * the fields to_id or group_id and the user's doc_id. Here any group_type other than "1" goes
	 * to the circle store.
	 */
	public void setRead(HashMap<String, Object> hashMap) {
		if (!hashMap.isEmpty()) {
			if (chat_type.equals("1")) {
				if (Constant.group_type.equals("1")) {
					workDBUtil.updateAllReadByToId(to_id, FDSharedPreferencesUtil.get(this, "msd", "doc_id"));
				} else {
					circleBDUtil.updateAllReadByToId(to_id, FDSharedPreferencesUtil.get(this, "msd", "doc_id"));
				}
			} else {
				if (Constant.group_type.equals("1")) {
					workDBUtil.updateAllReadByGroup(group_id, FDSharedPreferencesUtil.get(this, "msd", "doc_id"));
				} else {
					circleBDUtil.updateAllReadByGroup(group_id, FDSharedPreferencesUtil.get(this, "msd", "doc_id"));
				}
			}
		}
	}

	/**
	 * setContentView comes after show because AlertDialog installs its own layout when first
	 * shown, which would replace content set earlier. The camera returns as request 2 and the
	 * gallery as request 1.
	 */
	public void uploadImage() {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_dialog, null);
		final android.app.AlertDialog myDialog = new android.app.AlertDialog.Builder(this).create();
		myDialog.getWindow().setGravity(Gravity.BOTTOM);
		myDialog.show();
		myDialog.setContentView(view);
		Button camera = (Button) view.findViewById(R.id.camera);
		camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, 2);
				myDialog.dismiss();
			}
		});
		Button photo = (Button) view.findViewById(R.id.photo);
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.putExtra("crop", "true");
				intent.setType("image/*");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, 1);
				myDialog.dismiss();
			}
		});

		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
	}

	/**
	 * Requests a square 1:1 crop scaled to 500x500. With return-data false, the image goes to the
	 * EXTRA_OUTPUT uri and not into the result intent. The result returns as request 3.
	 */
	@Override
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		startActivityForResult(intent, 3);
	}

	/**
	 * One-to-one counterpart of addGMessage. The group_id and to_doc_ids parameters are not read:
	 * the row takes data's group_id and the to_id field, plus the peer's name, picture and
	 * account.
	 */
	public String addMessage(String msg_type, String message, String group_id, String to_doc_ids) {
		int result = 4;
		String id = "";
		HashMap<String, Object> msg = new HashMap<String, Object>();
		msg.put("from_id", FDSharedPreferencesUtil.get(this, "msd", "doc_id"));
		msg.put("group_id", data.get("group_id").toString());
		if (msg_type.equals("2")) {
			msg.put("message", imagePath);
		} else {
			msg.put("message", message);
		}
		msg.put("state", result);
		msg.put("add_time", System.currentTimeMillis());
		msg.put("message_type", msg_type);
		msg.put("to_id", to_id);
		msg.put("chat_type", "1");
		msg.put("istop", istop);
		msg.put("isread", "1");
		msg.put("msgfrom", "0");
		msg.put("delmsg", "0");
		msg.put("doc_name", name);
		msg.put("doc_pic", doc_pic);
		msg.put("account", account);
		LogUtils.d(doc_pic);
		if (Constant.group_type.equals("1")) {
			id = workDBUtil.addMessage(msg) + "";
		} else if (Constant.group_type.equals("2")) {
			id = circleBDUtil.addMessage(msg) + "";
		}

		msg.put("_id", id);
		record.add(msg);
		refreshMessage();
		return id;
	}

	/**
	 * Compares ids as strings and updates every matching entry, without redrawing, so callers
	 * follow it with refreshMessage. Rows created here start with Integer 4, while this method
	 * stores String states.
	 */
	public void setMessageState(String _id, String state) {
		for (HashMap<String, Object> temp : record) {
			String id = DataUtils.getString(temp, "_id");
			if (_id.equals(id)) {
				temp.put("state", state);
			}
		}
	}

	/**
	 * Posts text (type 1) or a picture file to DOCTORGROUPCHAT. Success needs the body to contain
	 * "10001" and "state" but not "-10001". Failure after a reply happens only when the whole body
	 * equals "-10008".
	 */
	public void sendMessage(final String _id, final int msg_type, String message, String group_id, String to_doc_ids) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("client_key", client_key);
		params.addBodyParameter("device_id", device_id);
		params.addBodyParameter("token", token);
		params.addBodyParameter("doc_id", doc_id);
		params.addBodyParameter("message_type", msg_type + "");
		params.addBodyParameter("to_doc_ids", to_doc_ids);
		params.addBodyParameter("group_id", group_id);
		if (msg_type == 1) {
			params.addBodyParameter("message", message);
		} else {
			if (!message.equals("")) {
				File mFile = new File(message);
				params.addBodyParameter("pic", mFile);
			}
		}

		httpUtils.send(HttpRequest.HttpMethod.POST, Interfaces.DOCTORGROUPCHAT, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				String state = "3";
				setMessageState(_id, state);
				if (Constant.group_type.equals("1")) {
					workDBUtil.updateState(_id, state);
				} else if (Constant.group_type.equals("2")) {
					circleBDUtil.updateState(_id, state);
				}
				FDToastUtil.show(WorkChatActivity.this, "\u53d1\u9001\u5931\u8d25");
				refreshMessage();
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				String re = info.result.toString().trim();
				System.out.println(re + "jj");
				String state;
				if (re.contains("10001") && re.contains("state") && !(re.contains("-10001"))) {
					state = "1";
					setMessageState(_id, state);
					if (Constant.group_type.equals("1")) {
						workDBUtil.updateState(_id, state);
					} else if (Constant.group_type.equals("2")) {
						circleBDUtil.updateState(_id, state);
					}
					refreshMessage();
				}
				if (re.equals("-10008")) {
					state = "3";
					setMessageState(_id, state);
					if (Constant.group_type.equals("1")) {
						workDBUtil.updateState(_id, state);
					} else if (Constant.group_type.equals("2")) {
						circleBDUtil.updateState(_id, state);
					}
					FDToastUtil.show(WorkChatActivity.this, "\u53d1\u9001\u5931\u8d25");
					refreshMessage();
				}
			}
		});
	}

	/**
	 * Returns false so the button still gets its default touch handling after voiceTouch runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
			case R.id.btn_press_voice:
				voiceTouch(event);
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * On press, stops any playback and starts recording. On release, a false result from
	 * dismissVolumeDialog stops the recording and drops it with a toast; otherwise the recorded
	 * path becomes a type "3" row and is uploaded. A cancelled gesture discards the recording.
	 */
	private void voiceTouch(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				long startTime = System.currentTimeMillis();
				if (voiceUtil.isPlaying()) {
					voiceUtil.stopPlaying();
				}
				voiceUtil.startRecord(this);
				break;
			case MotionEvent.ACTION_UP:
				boolean isSend = voiceUtil.dismissVolumeDialog();
				if (!isSend) {
					voiceUtil.stopRecord();
					FDToastUtil.show(this, "\u5f55\u5236\u65f6\u95f4\u592a\u77ed");
					return;
				}
				String path = voiceUtil.stopRecord();
				String group_id = data.get("group_id").toString();
				if (chat_type.equals("1")) {
					_id = addMessage("3", path, group_id, to_id);
				} else {
					_id = addGMessage("3", path);
				}
				sendPicOrVoice(_id, 3, path);
				break;
			case MotionEvent.ACTION_CANCEL:
				voiceUtil.dismissVolumeDialog();
				voiceUtil.stopRecord();
				break;
		}
	}

	/**
	 * Sets the row back to state 4 in memory and in the store, then routes it by the row's own
	 * chat_type (a local that shadows the field) and message_type. Text goes through XMPP again.
	 * Other types are re-uploaded from the stored path, so "3" is parsed to 3 and sent as voice.
	 */
	@Override
	public void reSend(int position) {
		String msg_type = DataUtils.getString(record.get(position), "message_type");
		String message = DataUtils.getString(record.get(position), "message");
		String groupID = DataUtils.getString(data, "group_id");
		String _id = DataUtils.getString(record.get(position), "_id");
		String chat_type = DataUtils.getString(record.get(position), "chat_type");
		if (Constant.group_type.equals("1")) {
			setMessageState(_id, "4");
			workDBUtil.updateState(_id, "4");
		} else {
			setMessageState(_id, "4");
			circleBDUtil.updateState(_id, "4");
		}
		if (chat_type.equals("1")) {
			if (Constant.group_type.equals("1")) {
				if (msg_type.equals("1")) {
					reSendText(chat_type, message, _id, msg_type, "mateConsultMate");
				} else {
					sendPicOrVoice(_id, Integer.parseInt(msg_type), message);
				}
			} else if (Constant.group_type.equals("2")) {
				if (msg_type.equals("1")) {
					reSendText(chat_type, message, _id, msg_type, "friendChat");
				} else {
					sendPicOrVoice(_id, Integer.parseInt(msg_type), message);
				}
			}

		} else {
			if (Constant.group_type.equals("1")) {
				if (msg_type.equals("1")) {
					reSendGroupText(_id, message, "groupConsult");
				} else {
					sendPicOrVoice(_id, Integer.parseInt(msg_type), message);
				}
			} else {
				if (msg_type.equals("1")) {
					reSendGroupText(_id, message, "doctorGroupConsult");
				} else {
					sendPicOrVoice(_id, Integer.parseInt(msg_type), message);
				}
			}
		}
	}

	/**
	 * Retries an existing group row without inserting a new one. A networkType of 0 marks it
	 * failed but still reaches the connection check, which decides whether anything is sent.
	 */
	private void reSendGroupText(String _id, String message, String groupChatType) {
		try {
			String groupID = DataUtils.getString(data, "group_id");
			if (MyApplication.networkType == 0) {
				if (Constant.group_type.equals("1")) {
					workDBUtil.updateState(_id, "3");
					setMessageState(_id, "3");
					refreshMessage();
				} else if (Constant.group_type.equals("2")) {
					circleBDUtil.updateState(_id, "3");
					setMessageState(_id, "3");
					refreshMessage();
				}
				Tools.showInfo(this, "\u4eb2\uff0c\u7f51\u7edc\u65ad\u5f00\u4e86\uff0c\u53d1\u9001\u5931\u8d25");
			}
			if (SmackImpl.mXMPPConnection == null || !SmackImpl.mXMPPConnection.isConnected()) {

				Tools.showInfo(this, "\u53d1\u9001\u5931\u8d25");
				setMessageState(_id, "3");
				if (Constant.group_type.equals("1")) {
					workDBUtil.updateState(_id, "3");
				} else if (Constant.group_type.equals("2")) {
					circleBDUtil.updateState(_id, "3");
				}
				refreshMessage();
				return;
			}
			if (TextUtils.isEmpty(message)) {
				Tools.showInfo(this, "\u4eb2\uff0c\u8bf7\u8f93\u5165\u6d88\u606f\u5185\u5bb9");
				return;
			}

			String send_time = String.valueOf(System.currentTimeMillis());

			sendGroupMessage(group_jid, FDSharedPreferencesUtil.get(WorkChatActivity.this, "msd", "doc_id"), groupID, groupChatType, "1", message, FDSharedPreferencesUtil.get(WorkChatActivity.this, "msd", "doc_name"), name,
					"groupHead", FDSharedPreferencesUtil.get(WorkChatActivity.this, "msd", "head_thumbnail"), "", send_time + "", _id + "");
		} catch (Exception e) {
			e.printStackTrace();
			Tools.showInfo(this, "\u53d1\u9001\u5931\u8d25");
			setMessageState(_id, "3");
			if (Constant.group_type.equals("1")) {
				workDBUtil.updateState(_id, "3");
			} else if (Constant.group_type.equals("2")) {
				circleBDUtil.updateState(_id, "3");
			}
			refreshMessage();
		}
	}

	/**
	 * Retries an existing one-to-one text row using the same checks as sendText, but without
	 * inserting a new row.
	 */
	private void reSendText(String chat_type, String message, String _id, String msg_type, String XmppChatType) {
		try {
			if (MyApplication.networkType == 0) {
				if (Constant.group_type.equals("1")) {
					workDBUtil.updateState(_id, "3");
					setMessageState(_id, "3");
					refreshMessage();
				} else if (Constant.group_type.equals("2")) {
					circleBDUtil.updateState(_id, "3");
					setMessageState(_id, "3");
					refreshMessage();
				}
				Tools.showInfo(this, "\u4eb2\uff0c\u7f51\u7edc\u65ad\u5f00\u4e86\uff0c\u53d1\u9001\u5931\u8d25");
			}
			if (SmackImpl.mXMPPConnection == null || !SmackImpl.mXMPPConnection.isAuthenticated()) {
				Tools.showInfo(this, "\u53d1\u9001\u5931\u8d25");
				if (Constant.group_type.equals("1")) {
					workDBUtil.updateState(_id, "3");
					setMessageState(_id, "3");
					refreshMessage();
				} else if (Constant.group_type.equals("2")) {
					circleBDUtil.updateState(_id, "3");
					setMessageState(_id, "3");
					refreshMessage();
				}
				return;
			} else {
				if (mXxService != null) {
					mXxService.sendMessage(JidAccount + "@xmpp.example", doc_id, XmppChatType, msg_type, message, doc_name, headsString, "",
							TimeUtil.getSendTime(System.currentTimeMillis()), _id);
					SmackImpl mSmackable = new SmackImpl(mXxService, WorkChatActivity.this);
					setMessageState(_id, mSmackable.state);
					refreshMessage();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (Constant.group_type.equals("1")) {
				workDBUtil.updateState(_id, "3");
				setMessageState(_id, "3");
				refreshMessage();
			} else if (Constant.group_type.equals("2")) {
				circleBDUtil.updateState(_id, "3");
				setMessageState(_id, "3");
				refreshMessage();
			}
		}
	}

	/**
	 * The redraw that every state change in this class relies on. It scrolls to the last row only
	 * while touchfalse is true.
	 */
	public void refreshMessage() {
		adapter.notifyDataSetChanged();
		if (touchfalse) {
			lv_msg.setSelection(record.size() - 1 < 0 ? 0 : record.size() - 1);
		}
	}

	/**
	 * Confirming the dialog dismisses it and runs the connection check again, which can show it
	 * once more.
	 */
	private void showCustomDialog() {
		try {
			dialog2 = new AlertDialog(this).builder();
			dialog2.setMsg("\u60a8\u73b0\u5728\u6ca1\u6709\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\uff01").setCanceledOnTouchOutside(false).setNegativeButton("\u786e\u5b9a", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog2.dismiss();
					judgeXMPPisAuthenticatedOrNo();
				}
			}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false without a dialog when there is no connection. When not authenticated, it shows
	 * the dialog and returns false unless that dialog is already showing; in that case it falls
	 * through to true. When authenticated with networkType not 0, it dismisses the dialog and
	 * returns true. An exception leaves the value true.
	 */
	private synchronized boolean judgeXMPPisAuthenticatedOrNo() {
		boolean isContinue = true;
		try {
			if (SmackImpl.mXMPPConnection == null) {
				isContinue = false;
				return isContinue;
			}
			NetworkUtil.sendingCheckNetworkUtil(this);
			if (!SmackImpl.mXMPPConnection.isAuthenticated()) {
				if (dialog2 == null || MyApplication.networkType == 0) {
					showCustomDialog();
					isContinue = false;
					return isContinue;
				} else if (!dialog2.isShowing()) {
					showCustomDialog();
					isContinue = false;
					return isContinue;
				}
			} else if (SmackImpl.mXMPPConnection.isAuthenticated() && MyApplication.networkType != 0) {
				if (dialog2 != null) {
					dialog2.dismiss();
					isContinue = true;
					return isContinue;
				}
			} else if (MyApplication.networkType == 0) {
				showCustomDialog();
				isContinue = false;
				return isContinue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isContinue;
	}

	/**
	 * Dismisses the network dialog when a "cancelDialogReceiver" broadcast arrives.
	 */
	class CancelDialogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (dialog2 != null) {
				dialog2.dismiss();
			}
		}
	}

	/**
	 * Ignores messages whose group_type differs from the current one. One-to-one messages are
	 * appended when their to_id matches. For groups, a matching group_jid with bb_type "1"
	 * finishes the screen, and a matching group_id appends the message; both checks run.
	 */
	private class NewChatReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			HashMap<String, Object> hashMap = (HashMap<String, Object>) intent.getExtras().get("data");
			if (!hashMap.isEmpty()) {
				String groupTypexx = DataUtils.getString(hashMap, "group_type");
				if (groupTypexx.equals(Constant.group_type)) {
					if (hashMap.get("chat_type").toString().equals("1")) {
						if (DataUtils.getString(hashMap, "to_id").equals(to_id)) {
							record.add(hashMap);
							setRead(hashMap);
							refreshMessage();
						}
					} else {
						if (DataUtils.getString(hashMap, "group_jid").equals(group_jid)) {
							if (DataUtils.getString(hashMap, "bb_type").equals("1")) {
								finish();
							}
						}
						if (DataUtils.getString(hashMap, "group_id").equals(group_id)) {
							record.add(hashMap);
							setRead(hashMap);
							refreshMessage();
						}
					}
				}
			}
		}
	}
}

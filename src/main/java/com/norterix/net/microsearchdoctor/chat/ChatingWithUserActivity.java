/*
 * Runs a doctor's consultation chat with one member and sends that member text, pictures and voice
 * through an XMPP service that onCreate binds. onCreate sets up the views, reads the member from
 * the launch intent and the doctor from shared preferences, then fills referData from the local
 * chat database. referData backs the list adapter; each new message is appended to it with state 4
 * and the send result later changes that state. Text goes straight through the service, while a
 * picture or voice file is first uploaded by HTTP POST and then sent as a file name, and the
 * server reply decides success, retry or failure (state 3). Broadcast receivers add incoming
 * messages for this member and close the no-network dialog, and judgeXMPPisAuthenticatedOrNo is
 * checked before sending.
 */
package com.norterix.net.microsearchdoctor.chat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.Debug;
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
import com.calreto.tools.BitmapUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.chat.adapter.ChatingWithUserAdapter;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.AnswerDBUtil;
import com.norterix.net.microsearchdoctor.db.ConsultHistoryEntity;
import com.norterix.net.microsearchdoctor.db.XutilsDB;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.smack.SmackImpl;
import com.norterix.net.microsearchdoctor.util.AlertDialog;
import com.norterix.net.microsearchdoctor.util.BActivity;
import com.norterix.net.microsearchdoctor.util.ChatUtils;
import com.norterix.net.microsearchdoctor.util.HttpFileUpTool;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.NetworkUtil;
import com.norterix.net.microsearchdoctor.util.SoundUtil;
import com.norterix.net.microsearchdoctor.util.VoiceUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click and touch listener for the chat buttons, and as the adapter's listener so
 * that resend requests from a row reach reSend.
 */
public class ChatingWithUserActivity extends BActivity implements OnClickListener, OnTouchListener,
		ChatingWithUserAdapter.ReferingAdapterListener {
	public static ChatingWithUserActivity chatingWithUserActivity;

	/**
	 * Prepended to each name in playSound, so SoundUtil.play receives a path under the sound/
	 * folder.
	 */
	private final static String SOUND_PREFIX = "sound/";

	/**
	 * 录音控制对象
	 */
	private VoiceUtil voiceUtil;

	private Button btn_press_voice;

	ListView mLvRefering;

	private Button btn_voice_chat;

	private ImageView back_iv;

	private TextView title_tv;

	private Button btn_pic;

	private Dialog dialog;

	private Button btn_refering_send;

	private EditText et_refering_mes;

	/**
	 * The same list object is handed to the adapter, so rows added or changed here only appear
	 * after notifyDataSetChanged. Rows are keyed by _id (the database row id), state, msg_type and
	 * message, among others.
	 */
	ArrayList<HashMap<String, Object>> referData = new ArrayList<HashMap<String, Object>>();

	private final String[] keys = { "client_key", "device_id", "token", "doc_id", "member_id", "message" };

	ChatingWithUserAdapter referingAdapter;

	private DbUtils db;

	private String userHead = "";

	/**
	 * False while a finger is down on the list, so refreshMessage neither redraws nor scrolls
	 * under the user.
	 */
	private boolean touchfalse = true;

	private String message;

	private String head_thumbnail;

	private String[] values;

	HttpUtils httpUtils = new HttpUtils();

	/**
	 * Any message posted here redraws the list; what and obj are ignored.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			refreshMessage();
		};
	};

	/**
	 * Expects msg.obj to be a Double volume level and shows one of three level images. For
	 * example, 2950.4 rounds to 2950, which falls in the 2800 to 3000 band and shows only
	 * iv_volume2.
	 */
	private final Handler volumeHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d("haha", msg.obj.toString());
			long d1 = Math.round((Double) msg.obj);
			if (d1 <= 2800) {
				iv_volume1.setVisibility(View.VISIBLE);
				iv_volume2.setVisibility(View.GONE);
				iv_volume3.setVisibility(View.GONE);
			} else if (d1 > 2800 && d1 <= 3000) {
				iv_volume1.setVisibility(View.GONE);
				iv_volume2.setVisibility(View.VISIBLE);
				iv_volume3.setVisibility(View.GONE);
			} else if (d1 > 3000) {
				iv_volume1.setVisibility(View.GONE);
				iv_volume2.setVisibility(View.GONE);
				iv_volume3.setVisibility(View.VISIBLE);
			}
		};
	};

	ImageView iv_volume1;
	ImageView iv_volume2;
	ImageView iv_volume3;

	private NetManagement netManagement;

	String doc_id;

	private String doctor_id;
	private String myName;
	private String doctor_type;

	private String token;

	private String device_id;

	private String client_key;

	private MessageReceiver messageReceiver;

	private AnswerDBUtil answerDBUtil;

	private HttpFileUpTool httpFileUpTool;

	private String member_id;

	private String member_name;

	private String member_account;

	android.app.AlertDialog volumeDialog;

	MyApplication myApplication;

	private CancelDialogReceiver cancelDialogReceiver;

	ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Drops the status callback and clears mXxService, so the send paths, which check for
			// null, stop calling sendMessage.
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Binding is asynchronous, so mXxService stays null until this runs. The service logs
			// in with the stored account only if it is not already authenticated.
			mXxService = ((XXService.XXBinder) service).getService();
			if (!mXxService.isAuthenticated()) {
				mXxService.Login(Constant.account, Constant.password);
			}
		}
	};

	private SmackImpl mSmackable;

	private XXService mXxService;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		initRecord(intent);
	}

	/**
	 * A null member_id also passes this test, because only the empty string is excluded. The whole
	 * list is replaced with the database history for this doctor and member.
	 */
	private void initRecord(Intent intent) {
		if (!"".equals(member_id)) {
			referingAdapter.setUserHead(userHead);
			ArrayList<HashMap<String, Object>> record = answerDBUtil.getChatList(null, doctor_id, member_id);
			referData.clear();
			referData.addAll(record);
			refreshMessage();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatting);
		bindXMPPService();
		answerDBUtil = AnswerDBUtil.getInstance(this);
		// initView must come before loadData, because loadData sets the adapter on mLvRefering and
		// hides the keyboard via et_refering_mes. loadData must run before the unread count is
		// updated, because it sets member_id, doctor_id and doctor_type.
		initView();
		loadData();
		answerDBUtil.updateMessageUnreadCount(member_id, doctor_id, doctor_type);
		loadErrorCode();
	}

	// 绑定服务
	private void bindXMPPService() {
		// The service is started if needed (BIND_AUTO_CREATE), and its connection arrives later
		// through mServiceConnection.
		Intent mServiceIntent = new Intent(this, XXService.class);
		Uri chatURI = Uri.parse(Constant.account);
		mServiceIntent.setData(chatURI);
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	private void loadErrorCode() {
		errorCodeMap.put("10001", "success");
		errorCodeMap.put("10001", "success");
		errorCodeMap.put("-10001", "参数不完整");
		errorCodeMap.put("-10002", "安全验证失败");
		errorCodeMap.put("-10003", "发送失败");
		errorCodeMap.put("-10004", "系统错误，请稍后重试！");
	}

	/**
	 * Field initializers run before onCreate, so this map already exists when loadErrorCode fills
	 * it. SendHandler reads it to turn a result code into a message.
	 */
	private final HashMap<String, String> errorCodeMap = new HashMap<String, String>();

	private void loadData() {
		member_id = getIntent().getStringExtra("member_id");
		member_name = getIntent().getStringExtra("member_name");
		member_account = getIntent().getStringExtra("account");
		myName = FDSharedPreferencesUtil.get(this, "msd", "doc_name");
		userHead = getIntent().getStringExtra("user_head");
		doctor_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
		doctor_type = FDSharedPreferencesUtil.get(this, "msd", "doc_type");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
		client_key = "YOUR_CLIENT_KEY";
		// The history is loaded before the adapter is built, so the first draw already shows it.
		ArrayList<HashMap<String, Object>> list = answerDBUtil.getChatList(null, doctor_id, member_id);
		referData.addAll(list);
		Debug.print("" + referData);
		referingAdapter = new ChatingWithUserAdapter(this, referData, userHead);
		referingAdapter.setReferingAdapterListener(this);
		mLvRefering.setAdapter(referingAdapter);
		// Any touch on the list hides the soft keyboard. Down pauses automatic refreshes and up
		// redraws once, which picks up messages that arrived in between.
		mLvRefering.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_refering_mes.getWindowToken(), 0);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchfalse = false;
					break;
				case MotionEvent.ACTION_UP:
					touchfalse = true;
					referingAdapter.notifyDataSetChanged();
					break;
				}
				// Returns false so the ListView still handles the touch and scrolls.
				return false;
			}
		});
		refreshMessage();
		// Runs the same database query again and replaces referData's contents, so the rows added
		// a few lines above are not kept twice.
		initRecord(getIntent());
	}

	/**
	 * 控件初始化
	 */
	private void initView() {
		// Reads the same preference key as doctor_id. doc_id is what the send paths pass to the
		// service and what the upload sends as user_id.
		doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
		voiceUtil = VoiceUtil.getInstance(this);
		mLvRefering = (ListView) findViewById(R.id.lv_refering);
		// 动画板
		View view = getLayoutInflater().inflate(R.layout.dialog_volume, null);
		// The volume images live in the dialog_volume view inflated here, which is why
		// volumeHandler can switch them.
		if (view != null) {
			iv_volume1 = (ImageView) view.findViewById(R.id.iv_volume1);
			iv_volume2 = (ImageView) view.findViewById(R.id.iv_volume2);
			iv_volume3 = (ImageView) view.findViewById(R.id.iv_volume3);
		}
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this).setView(view);
		volumeDialog = builder.create();
		et_refering_mes = (EditText) findViewById(R.id.et_refering_mes);
		et_refering_mes = (EditText) findViewById(R.id.et_refering_mes);
		// Shows the send button while there is text and the voice button when the field is empty.
		// The watcher refers to buttons assigned further down, which is fine because it only runs
		// on a later text change.
		et_refering_mes.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (!"".equals(s.toString())) {
					btn_voice_chat.setVisibility(View.GONE);
					btn_refering_send.setVisibility(View.VISIBLE);
				} else {
					btn_voice_chat.setVisibility(View.VISIBLE);
					btn_refering_send.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		btn_refering_send = (Button) findViewById(R.id.btn_refering_send);
		back_iv = (ImageView) findViewById(R.id.back_nohome_iv);
		title_tv = (TextView) findViewById(R.id.title_nohome_tv);
		// Requires the member_name extra to be present; it is trimmed before being placed in the
		// title.
		title_tv.setText("正在回答" + getIntent().getStringExtra("member_name").toString().trim() + "的咨询");
		title_tv.setTextSize(20);

		btn_refering_send.setBackgroundDrawable(BitmapUtil.newSelector(this, btn_refering_send.getBackground()));
		btn_refering_send.setOnClickListener(this);
		back_iv.setOnClickListener(this);

		btn_pic = (Button) findViewById(R.id.btn_pic);
		btn_pic.setOnClickListener(this);

		btn_voice_chat = (Button) findViewById(R.id.btn_voice_chat);
		btn_voice_chat.setOnClickListener(this);
		btn_press_voice = (Button) findViewById(R.id.btn_press_voice);
		btn_press_voice.setOnTouchListener(this);

		cancelDialogReceiver = new CancelDialogReceiver();
		IntentFilter cancelfilter = new IntentFilter("cancelDialogReceiver");
		// Registered for the whole life of the activity and unregistered in onDestroy.
		registerAppReceiver(cancelDialogReceiver, cancelfilter);
	}

	/**
	 * From API 33 on, the receiver is registered as not exported, so other apps' broadcasts do not
	 * reach it.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		myApplication = (MyApplication) getApplication();
		netManagement = NetManagement.getNetManagement();
		// The null check keeps repeated resumes from registering a second receiver; it is
		// unregistered once, in onDestroy.
		if (messageReceiver == null) {
			messageReceiver = new MessageReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.norterix.net.microsearchdoctor.action.new_consult");
			registerAppReceiver(messageReceiver, filter);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any voice playback when the screen leaves the foreground.
		voiceUtil.stopPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SoundUtil.release();
		unregisterReceiver(messageReceiver);

		// Marks the member's messages as read again on exit, which covers messages that arrived
		// while the screen was open.
		answerDBUtil.updateMessageUnreadCount(member_id, doctor_id, doctor_type);
		voiceUtil.stopPlaying();
		// 解除绑定服务
		Intent mServiceIntent = new Intent(this, XXService.class);
		Uri chatURI = Uri.parse(Constant.account);
		mServiceIntent.setData(chatURI);
		unbindService(mServiceConnection);
		unregisterReceiver(cancelDialogReceiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and cancelled crops send nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		System.out.println("state:" + requestCode + " imagePath1:" + imagePath);
		// 本地相册
		if (requestCode == 1) {
			// Gallery result (request 1): the picture at imagePath is added as a state 4 row and
			// uploaded.
			String id = addMessage(2, imagePath);
			sendPicOrVoice(id, 2, imagePath);

		}
		// 相机拍照
		else if (requestCode == 2) {

			File picture = new File(imagePath);
			// Camera result (request 2): the photo is not sent yet; it goes to the cropper, which
			// comes back as request 3.
			startPhotoZoom(Uri.fromFile(picture));
		}
		// 裁剪
		else if (requestCode == 3) {
			// Crop result: the cropped image at imagePath is added and uploaded.
			String id = addMessage(2, imagePath);
			sendPicOrVoice(id, 2, imagePath);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pic:
			createUploadDialogNotCrop();
			break;
		case R.id.btn_refering_send:
			if (judgeXMPPisAuthenticatedOrNo()) {
				// Ignores taps within 2 seconds of the last accepted one. For example, taps at
				// 1000 ms and 2500 ms give a gap of 1500, which is not above 2000, so the second
				// tap is dropped. lastClick is updated even when the text then turns out to be
				// empty.
				if (System.currentTimeMillis() - lastClick > 2 * 1000) {
					lastClick = System.currentTimeMillis();
					message = et_refering_mes.getText().toString().trim();
					if (message.equals("")) {
						FDToastUtil.show(this, "请输入消息内容");
						return;
					}
					if (SmackImpl.mXMPPConnection.isAuthenticated()) {
						et_refering_mes.setText("");
						// The row is stored with state 4 (sending) before the network send. Its
						// database id is returned and travels with the XMPP message, so the row
						// can be found and updated later.
						String id = addMessage(1, message);
						String sendTimes = "";
						String times = System.currentTimeMillis() + "";
						if (times != null && !"".equals(times)) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							sendTimes = sdf.format(Long.parseLong(times)) + "";
						}
						if (mXxService != null) {
							// The local row id is passed as the last argument, and the consult
							// record is saved only when the service is bound.
							mXxService.sendMessage(ChatUtils.getConsultJId(member_account), doc_id, "consultChat",
									"1", message, myName, Constant.HEAD_THUMBNAIL, "", sendTimes, id);
							// 存数据库
							saveConsultMessage(times, "1", message);
						}
						// The row's state is taken from a new SmackImpl's state field, whatever
						// sendMessage did.
						mSmackable = new SmackImpl(mXxService, this);
						setMessageState(id, mSmackable.state);
						refreshMessage();
					} else {
						FDToastUtil.show(this, "您已经离线，请稍等！");
					}
				}

			}
			break;
		case R.id.btn_voice_chat:
			if (btn_press_voice.getVisibility() == View.GONE) {
				et_refering_mes.setVisibility(View.GONE);
				btn_press_voice.setVisibility(View.VISIBLE);
			} else {
				et_refering_mes.setVisibility(View.VISIBLE);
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
	 * Builds the last-contact record for this member. type "1" stores text, "2" a picture and "3"
	 * voice, with the other content slots left empty and state set to "2". For text, the value
	 * stored is the message field set by the send button, not msg.
	 */
	private void saveConsultMessage(String times, String type, String msg) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("friend_id", member_id);
		map.put("message_table", "");
		map.put("add_time", times);
		if ("1".equals(type)) {
			map.put("message", message);
			map.put("msg_type", "1");
		} else {
			map.put("message", "");
		}
		if ("2".equals(type)) {
			map.put("pic", msg);
			map.put("msg_type", "2");
		} else {
			map.put("pic", "");
		}
		if ("3".equals(type)) {
			map.put("voice", msg);
			map.put("msg_type", "3");
		} else {
			map.put("voice", "");
		}
		map.put("title", "");
		map.put("state", "2");
		map.put("voice", "");
		map.put("phone", member_account);
		map.put("friend_head", userHead);
		map.put("friend_name", member_name);
		MyApplication.mInstance.saveLastFriendDb(map);
	}

	public void addMessage(HashMap<String, Object> map) {
	}

	/**
	 * Inserts the new row into the database with state 4 and who "2", and appends it to referData
	 * without redrawing; callers call refreshMessage. For a picture (type 2), the stored message
	 * is imagePath rather than the argument.
	 */
	public String addMessage(int msg_type, String message) {
		int result = 4;
		HashMap<String, Object> temp = new HashMap<String, Object>();
		temp.put("member_id", member_id);
		temp.put("member_name", member_name);
		temp.put("appointment_number", "");
		temp.put("doc_id", doctor_id);
		temp.put("doc_type", doctor_type);
		temp.put("who", "2");
		temp.put("msg_id", member_account);
		if (msg_type == 2) {
			temp.put("message", imagePath);
		} else {
			temp.put("message", message);
		}
		temp.put("state", result);
		temp.put("datetime", System.currentTimeMillis() + "");
		temp.put("msg_type", msg_type + "");

		// The id returned by the database insert becomes the row's _id, which is the key that
		// setMessageState matches on.
		String id = answerDBUtil.addMessage(temp) + "";
		temp.put("_id", id);
		referData.add(temp);
		return id;
	}

	/**
	 * Scans every row and updates each one whose _id equals _id. If none matches, nothing changes.
	 * _id must not be null.
	 */
	public void setMessageState(String _id, String state) {
		for (HashMap<String, Object> temp : referData) {
			String id = DataUtils.getString(temp, "_id");
			if (_id.equals(id)) {
				temp.put("state", state);
			}
		}
	}

	/**
	 * Scrolls to the last row. For an empty list, size minus 1 is -1, which is clamped to 0.
	 */
	public void refreshMessage() {
		if (touchfalse) {
			referingAdapter.notifyDataSetChanged();
			mLvRefering.setSelection(referData.size() - 1 < 0 ? 0 : referData.size() - 1);
		}
	}

	/**
	 * Asks the user to confirm a resend for the row at position; cancelling only closes the
	 * dialog.
	 */
	public void reSendDialog(final int position) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_mess_show, null);
		final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).create();
		dialog.show();
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		View mess_qd_btn = view.findViewById(R.id.mess_qd_btn);
		mess_qd_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// On confirm, the row is marked as sending (4) in memory and the list is redrawn.
				referData.get(position).put("state", "4");
				answerDBUtil.updateMessageState("4", DataUtils.getString(referData.get(position), "state"));
				referingAdapter.notifyDataSetChanged();
				HashMap<String, Object> msg = referData.get(position);
				int msg_type = Integer.parseInt(msg.get("msg_type").toString());
				String message = msg.get("message").toString();
			}
		});
		View mess_qx_btn = view.findViewById(R.id.mess_qx_btn);
		mess_qx_btn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();

					}
				});
	}

	/**
	 * 播放声音
	 * 
	 * @param soundName
	 */
	private void playSound(String soundName) {
		// For example, a name of beep.mp3 plays sound/beep.mp3.
		SoundUtil.play(getApplicationContext(), SOUND_PREFIX + soundName);
	}

	/**
	 * 图像上传
	 */
	public void uploadImage() {
		// Bottom sheet offering the camera (request 2) or the gallery (request 1). Both write to
		// the location getUri returns, and onActivityResult reads the result from imagePath.
		View view = LayoutInflater.from(this).inflate(R.layout.activity_dialog, null);
		final android.app.AlertDialog myDialog = new android.app.AlertDialog.Builder(this).create();
		myDialog.getWindow().setGravity(Gravity.BOTTOM);
		myDialog.show();
		myDialog.setContentView(view);

		Button camera = (Button) view.findViewById(R.id.camera);
		camera.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());

				startActivityForResult(intent, 2);
				myDialog.dismiss();
			}
		});
		Button photo = (Button) view.findViewById(R.id.photo);
		photo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent;
				// 如果是4.4及以上版本
				if (Build.VERSION.SDK_INT >= 19) {
					// On API 19 and up, the intent is switched to ACTION_PICK on external images
					// before the type is set.
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.setAction(Intent.ACTION_PICK);
					intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				} else {
					intent = new Intent(Intent.ACTION_GET_CONTENT);
				}
				intent.putExtra("crop", "true");
				intent.setType("image/*");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, 1);
				myDialog.dismiss();
			}
		});

		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
	}

	/**
	 * Server-side name of the last upload that succeeded, sent as the XMPP message body.
	 */
	private String fileNamexmpp;

	/**
	 * Set by sendPicOrVoice for each upload. Because it is shared, sendVoice copies it as soon as
	 * it starts.
	 */
	private String fileName;

	private String re;

	/**
	 * Builds the multipart upload for a picture (2) or voice (3) and runs it only if the
	 * connection check passes. Other types leave fileName as it was.
	 */
	private void sendPicOrVoice(final String _id, final int msg_type, final String message) {
		if (judgeXMPPisAuthenticatedOrNo()) {
			new HashMap<String, Object>();
			RequestParams params = new RequestParams();
			params.addBodyParameter("client_key", client_key);
			params.addBodyParameter("token", token);
			params.addBodyParameter("device_id", device_id);
			params.addBodyParameter("user_id", doc_id);
			params.addBodyParameter("user_type", 2 + "");
			if (msg_type == 2) {
				// The file name is derived from the phone stored under the login preferences.
				fileName = ChatUtils.getPicName(FDSharedPreferencesUtil.get(this, "login", "phone"));
			} else if (msg_type == 3) {
				fileName = ChatUtils.getVoiceName(FDSharedPreferencesUtil.get(this, "login", "phone"));
			}
			params.addBodyParameter("file_name", fileName);
			// An empty path adds no file part, but the request is still sent.
			if (!message.equals("")) {
				File mFile = new File(message);
				params.addBodyParameter("pic_voice", mFile);
			}
			sendVoice(_id, msg_type, params);
		}
	}

	int retryCount = 0;

	/**
	 * Failure states: 3 is failed, set on HTTP failure, on -10008, after the -10003 retry limit
	 * and on a JSON or number parse error.
	 */
	private void sendVoice(final String _id, final int msg_type, final RequestParams params) {
		// Captured now so that another upload changing fileName cannot alter this message's XMPP
		// file name or its retries.
		final String uploadFileName = fileName;
		httpUtils.send(HttpRequest.HttpMethod.POST, Interfaces.RECEIVEPICTUREORVOICE, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				// Any transport failure marks the row as failed (3) in memory and in the database.
				String state = "3";
				setMessageState(_id, state);
				answerDBUtil.updateState(_id, state);
				FDToastUtil.show(ChatingWithUserActivity.this, "发送失败");
				refreshMessage();
			}

			@SuppressLint("SimpleDateFormat")
			@Override
			public void onSuccess(ResponseInfo<String> info) {
				try {
					// A reply without a state key throws JSONException, which marks the row
					// failed.
					JSONObject obj = new JSONObject(info.result);
					strStatue = obj.getString("state");
					Log.i("tag", "发送状态：" + "=" + strStatue);
					String re = info.result.toString().trim();
					System.out.println(re + "jj");
					// Success is judged on the raw text. For example, {"state":"10001"} passes.
					// {"state":"-10001"} contains both strings, so it fails this test and matches
					// none of the later branches, which leaves the row at state 4.
					if (re.contains("10001") && !re.contains("-10001")) {
						retryCount = 0;
						// A non-numeric state here throws NumberFormatException and marks the row
						// failed.
						status = Integer.parseInt(strStatue);
						fileNamexmpp = Constant.picorvoicefront + uploadFileName;
						String sendTimes = "";
						String times = System.currentTimeMillis() + "";
						if (times != null && !"".equals(times)) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							sendTimes = sdf.format(Long.parseLong(times)) + "";
						}
						// The chat message and consult record are sent only when the service is
						// bound and authenticated. The row state is still set just below in either
						// case.
						if (mXxService != null && SmackImpl.mXMPPConnection.isAuthenticated()) {
							mXxService.sendMessage(ChatUtils.getConsultJId(member_account), doc_id, "consultChat", msg_type
									+ "", fileNamexmpp, myName, Constant.HEAD_THUMBNAIL, "", sendTimes, _id);
							saveConsultMessage(times, msg_type + "", fileNamexmpp);
						}
						SmackImpl mSmackable = new SmackImpl(mXxService, ChatingWithUserActivity.this);
						setMessageState(_id, mSmackable.state);
						refreshMessage();
					} else if (re.contains("-10003")) {
						// Retries at once with the same params. retryCount is shared by all
						// uploads and reset on success or failure. Counting from zero, the 50th -10003
						// reply in a row marks the message failed, after 50 requests in all.
						if (strStatue.equals("-10003")) {
							retryCount++;
							if (retryCount < 50) {
								// Restores fileName before the recursive call, so the retry
								// captures the same upload name.
								fileName = uploadFileName;
								sendVoice(_id, msg_type, params);
							} else {
								retryCount = 0;
								String state = "3";
								setMessageState(_id, state);
								answerDBUtil.updateState(_id, state);
								FDToastUtil.show(ChatingWithUserActivity.this, "发送失败");
								refreshMessage();
							}
						}
					} else if (strStatue.equals("-10008")) {
						// The -10008 test uses the exact state value, unlike the text search used
						// for the other codes.
						String state = "3";
						setMessageState(_id, state);
						answerDBUtil.updateState(_id, state);
						FDToastUtil.show(ChatingWithUserActivity.this, "发送失败");
						refreshMessage();
					} else if (re.contains("-10002")) {
						// Opens login on top of the stack; the row's state is left unchanged.
						Intent intent = new Intent(ChatingWithUserActivity.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					markUploadFailed(_id);
				} catch (JSONException e) {
					e.printStackTrace();
					markUploadFailed(_id);
				}
			}
		});
	}

	/**
	 * Same steps as the HTTP failure path, shared by both parse-error catches.
	 */
	private void markUploadFailed(String _id) {
		setMessageState(_id, "3");
		answerDBUtil.updateState(_id, "3");
		FDToastUtil.show(ChatingWithUserActivity.this, "发送失败");
		refreshMessage();
	}

	@Override
	public void startPhotoZoom(Uri uri) {
		// Square crop at 500 by 500 pixels, returned as request 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		// With return-data false, the crop is read from the file at getUri rather than from the
		// intent.
		intent.putExtra("return-data", false);// 保存为文件
		startActivityForResult(intent, 3);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the hold-to-talk button is routed here.
		switch (v.getId()) {
		case R.id.btn_press_voice:
			voiceTouch(event);
			break;
		default:
			break;
		}
		// Returns false so the button still gets its normal pressed handling.
		return false;
	}

	private void voiceTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 如果正在播放停止播放
			if (voiceUtil.isPlaying()) {
				// Playback and recording are not run at the same time.
				voiceUtil.stopPlaying();
			}
			voiceUtil.startRecord(this);
			break;
		case MotionEvent.ACTION_UP:
			// Closing the volume dialog reports whether the recording counts as long enough to
			// send.
			boolean isSend = voiceUtil.dismissVolumeDialog();
			String path = voiceUtil.stopRecord();
			if (!isSend) {
				voiceUtil.stopRecord();
				FDToastUtil.show(this, "录制时间太短");
			} else {
				// The first branch only stores the ISFIRSTRECORD flag and sends nothing. Later
				// recordings take the else branch and are sent.
				String isFirstRecord = FDSharedPreferencesUtil.get(this, "msd", Constant.ISFIRSTRECORD);
				if (isFirstRecord == "") {
					FDSharedPreferencesUtil.save(this, "msd", Constant.ISFIRSTRECORD, "1");
				} else {
					// While not authenticated, the recording is neither stored nor uploaded.
					if (SmackImpl.mXMPPConnection.isAuthenticated()) {
						String id = addMessage(3, path);
						sendPicOrVoice(id, 3, path);
					}

					refreshMessage();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture stops recording without sending.
			voiceUtil.dismissVolumeDialog();
			voiceUtil.stopRecord();
			break;
		default:
			break;
		}

	}

	/**
	 * Time in milliseconds of the last accepted send tap, used for the 2 second gap.
	 */
	long lastClick = 0;
	/**
	 * Raw state from the last upload reply.
	 */
	private String strStatue = "";
	/**
	 * Numeric form of the last successful upload state.
	 */
	int status = 0;
	private final ChatingWithUserAdapter.ReferingAdapterListener referingAdapterListener = new ChatingWithUserAdapter.ReferingAdapterListener() {
		@Override
		public void reSend(final int position) {
			reSendDialog(position);
		}
	};

	/**
	 * 重发消息
	 */
	@Override
	public void reSend(int position) {
		// Runs on the main thread. Offline, it shows the no-network dialog and the row stays
		// failed. Otherwise it marks the row as sending (4) in memory and in the database, then
		// sends text again as chat text and pictures and voice through the upload path.
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					if (!judgeXMPPisAuthenticatedOrNo()) {
						return;
					}
					// For pictures and voice, message holds the local file path stored by
					// addMessage, which is what sendPicOrVoice uploads.
					int msg_type = DataUtils.getInt(referData.get(position), "msg_type");
					String message = DataUtils.getString(referData.get(position), "message");
					String id = DataUtils.getString(referData.get(position), "_id");
					setMessageState(id, "4");
					answerDBUtil.updateState(id, "4");
					if (msg_type == 1) {
						if (mXxService != null) {
							mXxService.sendMessage(ChatUtils.getConsultJId(member_account), doc_id, "consultChat", "1", message,
									myName, Constant.HEAD_THUMBNAIL, "",
									new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(System.currentTimeMillis()), id);
						}
						mSmackable = new SmackImpl(mXxService, ChatingWithUserActivity.this);
						// As with a first send, the final state comes from SmackImpl.state.
						setMessageState(id, mSmackable.state);
					} else {
						sendPicOrVoice(id, msg_type, message);
					}
					referingAdapter.notifyDataSetChanged();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 关闭对话框的广播接受者
	class CancelDialogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Triggered by the "cancelDialogReceiver" action, and only acts once the no-network
			// dialog has been created.
			if (dialog2 != null) {
				dialog2.dismiss();
			}
		}
	}

	/**
	 * Kept so the connection check can tell whether the no-network dialog is already showing.
	 */
	private AlertDialog dialog2;

	/**
	 * The dialog cannot be closed by tapping outside it. Its button closes it and runs the check
	 * again, which reopens it if the connection is still down.
	 */
	private void showCustomDialog() {
		dialog2 = new AlertDialog(this).builder();
		dialog2.setMsg("您现在没有网络，请检查网络！").setCanceledOnTouchOutside(false).setNegativeButton("确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog2.dismiss();
				judgeXMPPisAuthenticatedOrNo();
			}
		}).show();
	}

	/**
	 * Returns true to allow a send. A null connection gives false without a dialog. Any exception,
	 * such as one from reading mSmackable before a first send has assigned it, is printed and
	 * leaves the result true.
	 */
	private synchronized boolean judgeXMPPisAuthenticatedOrNo() {
		boolean isContinue = true;
		try {
			if (SmackImpl.mXMPPConnection == null) {
				isContinue = false;
			} else {
				// 对发送的网络状态做一次判断
				NetworkUtil.sendingCheckNetworkUtil(this);
				// Not authenticated: shows the dialog and returns false if no dialog exists yet,
				// if networkType is 0, or if the dialog is not showing. If the dialog is already
				// up and networkType is not 0, nothing changes and the result is true.
				if (!SmackImpl.mXMPPConnection.isAuthenticated()) {
					if ((dialog2 == null) || (MyApplication.networkType == 0)) {
						showCustomDialog();
						isContinue = false;
					} else if (!dialog2.isShowing()) {
						showCustomDialog();
						isContinue = false;
					}
				} else if (!(mSmackable.isAuthenticated() && MyApplication.networkType != 0)) {
					// Authenticated but the SmackImpl check fails: only networkType 0 blocks the
					// send; otherwise the result stays true.
					if (MyApplication.networkType == 0) {
						showCustomDialog();
						isContinue = false;
					}
				} else {
					// Everything is connected, so a leftover no-network dialog is closed.
					if (dialog2 != null) {
						dialog2.dismiss();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isContinue;
	}

	/**
	 * Updates the row at a fixed position and database id from message 2002 (with a result code in
	 * obj) or 2003 (failure).
	 */
	private class SendHandler extends Handler {
		int position;
		String _id;

		public SendHandler(int position, String _id) {
			this.position = position;
			this._id = _id;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2002:
				// Codes missing from errorCodeMap count as success. For example, "12345" gives
				// state 1, while "-10003" is found in the map, shows its text and gives state 3.
				String result = msg.obj + "";
				if (errorCodeMap.get(result) == null) {
					answerDBUtil.updateMessageState("1", _id);
					Debug.print("success");
					referData.get(position).put("state", "1");
					referingAdapter.notifyDataSetChanged();
				} else if (errorCodeMap.get(result).equals("success")) {
					answerDBUtil.updateMessageState("1", _id);
					Debug.print("success");
					referData.get(position).put("state", "1");
					referingAdapter.notifyDataSetChanged();
				} else {
					FDToastUtil.show(ChatingWithUserActivity.this, errorCodeMap.get(result));
					answerDBUtil.updateMessageState("3", _id);
					referData.get(position).put("state", "3");
					referingAdapter.notifyDataSetChanged();
				}
				break;
			case 2003:
				// 2003 always marks the row failed.
				answerDBUtil.updateMessageState("3", _id);
				referData.get(position).put("state", "3");
				referingAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Receives new consultation messages broadcast inside the app.
	 */
	private class MessageReceiver extends BroadcastReceiver {
		@SuppressWarnings("unchecked")
		public void onReceive(Context context, Intent intent) {
			// The intent must carry extras with a "refer" map, otherwise this line throws.
			HashMap<String, Object> advice = (HashMap<String, Object>) intent.getExtras().get("refer");
			// Only messages for the member shown here are added and marked read; others are not
			// shown.
			if (member_id.equals(advice.get("member_id"))) {
				Debug.Log("has Message");
				referData.add(advice);
				refreshMessage();
				answerDBUtil.updateMessageUnreadCount(member_id, doctor_id, doctor_type);
			}
			try {
				if (db == null) {
					db = XutilsDB.getInstance(getApplicationContext());
				}
				// For any broadcast, the history entry looked up is the one for the current
				// member_id. It is deleted and saved again with state "1".
				ConsultHistoryEntity consultHistoryEntity = db.findFirst(Selector.from(ConsultHistoryEntity.class)
						.where("consult_id", "=", member_id));
				if (consultHistoryEntity != null) {
					db.delete(consultHistoryEntity);
					consultHistoryEntity.setState("1");
					db.save(consultHistoryEntity);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
}

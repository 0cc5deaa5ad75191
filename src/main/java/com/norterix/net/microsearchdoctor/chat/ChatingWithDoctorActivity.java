/*
 * Runs one chat conversation between the signed-in doctor and one peer: it loads the stored
 * history from ChatDBUtil into an in-memory list shown by ChatingWithDoctorAdapter, and sends new
 * text, picture and voice messages. Text goes straight out through the bound XXService. Pictures
 * and voice are first uploaded over HTTP, and only a successful upload sends the returned file
 * name through the same service. Each outgoing message is first written to the local database, and
 * its row id is then used to update its delivery state in both the list and the database. Incoming
 * chats arrive by local broadcast, and the server is told which message ids have been seen.
 */
package com.norterix.net.microsearchdoctor.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.ChatingWithDoctorAdapter;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.ChatDBUtil;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.smack.SmackImpl;
import com.norterix.net.microsearchdoctor.util.BActivity;
import com.norterix.net.microsearchdoctor.util.ChatUtils;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.VoiceUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatingWithDoctorActivity extends BActivity implements
		View.OnClickListener, View.OnTouchListener,
		ChatingWithDoctorAdapter.ChattingAdapterListener {

	/**
	 * Backing list shared with the adapter, so every add or clear here must be followed by
	 * adapter.refresh() for the screen to change.
	 */
	private final ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	private ChatingWithDoctorAdapter adapter;
	private NewChatReceiver receiver;
	private ChatDBUtil chatDBUtil;

	/**
	 * When it receives a message, redraws the list and scrolls to the last row; with an empty list
	 * the index is clamped to 0 instead of -1.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			adapter.refresh();
			lv_msg.setSelection(data.size() - 1 < 0 ? 0 : data.size() - 1);
		}
	};
	private final Handler volumeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("haha", msg.obj.toString());
			// msg.obj must be a Double or this cast throws; rounding turns, say, 2900.4 into 2900.
			long volume = Math.round((Double) msg.obj);
			// Picks exactly one of three level images: 2800 or below shows the first, 2801 to 3000
			// the second, above 3000 the third.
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
	 * Last trimmed text taken from the input box when Send was pressed.
	 */
	String message;
	private String myName;
	String to_doctor_id;
	String to_doctor_name;
	Button btn_pic;
	Button btn_voice_chat;
	ImageView back_iv;
	EditText msg_et;
	Button msg_btn;
	Button btn_press_voice;
	ListView lv_msg;
	TextView tittle_tv;
	AlertDialog volumeDialog;
	ImageView iv_volume1;
	ImageView iv_volume2;
	ImageView iv_volume3;
	private VoiceUtil voiceUtil;
	/**
	 * Upload file name with Constant.picorvoicefront prefixed, used as the XMPP body of a picture
	 * or voice message.
	 */
	private String fileNamexmpp;
	/**
	 * Peer's chat account from the launching intent, turned into a JID for every XMPP send.
	 */
	private String member_account;
	MyApplication myApplication;

	// 网络连接管理者
	NetManagement mNetManagement;
	private XXService mXxService;
	String doc_id;
	private String fileName;
	private String strStatue = "";// 要发送图片语音的返回的状态
	String device_id;
	String token;
	String client_key;

	/**
	 * The Constant.account URI is set as the intent data, and BIND_AUTO_CREATE starts the service
	 * if needed; binding is asynchronous, so mXxService stays null until onServiceConnected runs.
	 */
	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XXService.class);
		Uri chatURI = Uri.parse(Constant.account);
		mServiceIntent.setData(chatURI);
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before getData because it creates chatDBUtil and the adapter, which
		// initRecord then uses.
		setContentView(R.layout.chatting);
		bindXMPPService();
		initView();
		getData();

	}

	/**
	 * Reloads credentials from the "msd" preferences on every call, so requests built after a new
	 * login pick up the new token.
	 */
	void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(this,
				"msd", "device_id");
		token = FDSharedPreferencesUtil.get(this,
				"msd", "token");
		doc_id = FDSharedPreferencesUtil.get(this,
				"msd", "doc_id");
	}

	@Override
	protected void onResume() {
		super.onResume();
		tittle_tv.setText(to_doctor_name);
		// The receiver is created and registered only once per activity instance and is
		// unregistered in onDestroy.
		if (receiver == null) {
			receiver = new NewChatReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.norterix.net.microsearchdoctor.action.new_chat");
			// only this app's own chat broadcasts reach the screen
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(receiver, filter);
			}
		}
		// Acknowledges unread messages in one request by joining their ids and types with leading
		// commas; for ids 7 and 9 the msg_id value is ",7,9".
		ArrayList<HashMap<String, Object>> unreadMessages = chatDBUtil
				.getUnreadMessage(doc_id, to_doctor_id);
		if (unreadMessages.size() > 0) {
			StringBuilder temp1 = new StringBuilder();
			StringBuilder temp2 = new StringBuilder();
			for (HashMap<String, Object> temp : unreadMessages) {
				temp1.append("," + temp.get("msg_id").toString());
				temp2.append("," + temp.get("msg_type").toString());
			}
			String[] keys = new String[] { "client_key", "device_id", "token",
					"doc_id", "msg_id", "msg_type" };
			getData();
			String[] values = new String[] { client_key, device_id, token,
					doc_id, temp1.toString(), temp2.toString() };
			// The reply goes to mHandler, which ignores it, so a failed acknowledgement is not
			// retried here.
			mNetManagement.getJson(this, mHandler, keys, values,
					Interfaces.DOC_CALLBACK, null);
		}
		// Marks the conversation read locally whether or not any acknowledgement was sent.
		chatDBUtil.setRead(doc_id, to_doctor_id);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A null peer id becomes "" so the preference key below is just "f".
		if (to_doctor_id == null) {
			to_doctor_id = "";
		}
		// Resets the per-peer counter stored under the peer id plus "f", the same key initRecord
		// clears.
		FDSharedPreferencesUtil.save(this, "msd",
				to_doctor_id + "f", "0");
		chatDBUtil.setRead(doc_id, to_doctor_id);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		initRecord(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		voiceUtil.stopPlaying();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with the single registration in onResume; the binding made in onCreate is
		// released here as well.
		unregisterReceiver(receiver);
		voiceUtil.stopPlaying();
		Intent mServiceIntent = new Intent(this, XXService.class);
		Uri chatURI = Uri.parse(Constant.account);
		mServiceIntent.setData(chatURI);
		unbindService(mServiceConnection);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 1 and 3 send the result file as a picture right away; code 2, the camera shot, is
		// passed to startPhotoZoom first.
		if (resultCode == RESULT_OK) {
			System.out.println("state:" + requestCode + " imagePath1:"
					+ imagePath);
			if (requestCode == 1) {
				String id = addMessage(2, imagePath,
						to_doctor_id, to_doctor_name);
				sendPicOrVoice(id, 2, imagePath);
				refreshMessage();
			} else if (requestCode == 2) {
				File file = new File(imagePath);
				Uri uri = Uri.fromFile(file);
				startPhotoZoom(uri);
			} else if (requestCode == 3) {
				String id = addMessage(2, imagePath,
						to_doctor_id, to_doctor_name);
				sendPicOrVoice(id, 2, imagePath);
				refreshMessage();
			}
		}
	}

	// 服务连接(Activity与Service相绑)
	ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once connected, logs in with the fixed Constant account if the service is not yet
			// authenticated, so later sends can go out.
			mXxService = ((XXService.XXBinder) service).getService();

			if (!mXxService.isAuthenticated()) {
				mXxService.Login(Constant.account, Constant.password);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Drops the reference so the send paths, which check for null, skip XMPP until the
			// service binds again.
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}

	};

	// 初始化控件
	private void initView() {
		mNetManagement = NetManagement.getNetManagement();
		voiceUtil = VoiceUtil.getInstance(this);
		// 创建HttpUtils
		httpUtils = new HttpUtils();
		// The volume dialog is built once here and reused; the three level images live in its
		// layout, not in the activity layout.
		View view = getLayoutInflater().inflate(R.layout.dialog_volume, null);
		if (view != null) {
			iv_volume1 = (ImageView) view.findViewById(R.id.iv_volume1);
			iv_volume2 = (ImageView) view.findViewById(R.id.iv_volume2);
			iv_volume3 = (ImageView) view.findViewById(R.id.iv_volume3);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);
		volumeDialog = builder.create();
		// 发送消息的按钮
		msg_btn = (Button) findViewById(R.id.btn_refering_send);
		msg_btn.setOnClickListener(this);
		// 发送消息的输入框
		msg_et = (EditText) findViewById(R.id.et_refering_mes);
		msg_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Swaps Send and the voice toggle: any text shows Send, and an empty box shows the
				// voice toggle.
				if (!"".equals(s.toString())) {
					btn_voice_chat.setVisibility(View.GONE);
					msg_btn.setVisibility(View.VISIBLE);
				} else {
					btn_voice_chat.setVisibility(View.VISIBLE);
					msg_btn.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// 具体聊天内容
		lv_msg = (ListView) findViewById(R.id.lv_refering);
		// 标题
		tittle_tv = (TextView) findViewById(R.id.title_nohome_tv);
		back_iv = (ImageView) findViewById(R.id.back_nohome_iv);
		back_iv.setOnClickListener(this);
		btn_pic = (Button) findViewById(R.id.btn_pic);
		btn_pic.setOnClickListener(this);
		btn_voice_chat = (Button) findViewById(R.id.btn_voice_chat);
		btn_voice_chat.setOnClickListener(this);
		btn_press_voice = (Button) findViewById(R.id.btn_press_voice);
		btn_press_voice.setOnTouchListener(this);

		chatDBUtil = ChatDBUtil.getInstance(this);
		// The activity listens for the adapter's resend requests, which arrive at reSend.
		adapter = new ChatingWithDoctorAdapter(this, data);
		adapter.setChattingAdapterListener(this);
		lv_msg.setAdapter(adapter);
		// 聊天内容更新
		initRecord(getIntent());
	}

	// 初始化聊天记录
	private void initRecord(Intent intent) {
		this.myName = FDSharedPreferencesUtil.get(this,
				"msd", "doc_name");
		// Peer id, name and account come only from intent extras; if an extra is absent its field
		// becomes null.
		this.to_doctor_id = intent.getStringExtra("friend_id");
		this.to_doctor_name = intent.getStringExtra("friend_name");
		// 获取对方的聊天账号
		this.member_account = intent.getStringExtra("account");

		// 获取目前的聊天记录
		ArrayList<HashMap<String, Object>> record = chatDBUtil.getChatList(
				FDSharedPreferencesUtil.get(this,
						"msd", "doc_id"),
				to_doctor_id);
		// Clears before adding so a reused activity never mixes two conversations.
		data.clear();
		data.addAll(record);
		adapter.refresh();
		lv_msg.setSelection(data.size() - 1 < 0 ? 0 : data.size() - 1);
		FDSharedPreferencesUtil.save(this, "msd",
				to_doctor_id + "f", "0");
	}

	/**
	 * Timestamp of the last accepted Send tap, used to ignore taps within 1000 ms of it.
	 */
	long lastClick = 0;
	/**
	 * Retry counter for uploads answered with -10003, shared by all uploads and reset to 0 on
	 * success or when it reaches 50.
	 */
	int i = 0;
	int status = 0;

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pic:// 发送图片
			createUploadDialogNotCrop();

			break;
		case R.id.btn_refering_send:// 发送消息
			// Debounce: a second tap 500 ms after the first is ignored; one 1200 ms later is
			// accepted.
			if (System.currentTimeMillis() - lastClick > 1000) {
				lastClick = System.currentTimeMillis();
				// 消息内容
				message = msg_et.getText().toString().trim();

				// The box is cleared before the empty check, so whitespace-only input is wiped and
				// rejected.
				msg_et.setText("");
				if ("".equals(message)) {
					FDToastUtil.show(this, "发送的内容不能为空！");
					return;
				}
				// The message is stored and shown before sending, and its database id goes with
				// the XMPP message as its identifier.
				String id = addMessage(1, message,
						to_doctor_id, to_doctor_name);
				String sendTimes = "";
				// Formatted as month-day hour:minute:second and sent along as the message time.
				String times = System.currentTimeMillis() + "";// 获取系统时间
				if (times != null && !"".equals(times)) {
					SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
					sendTimes = sdf.format(Long.parseLong(times)) + "";
					sendTimes = sendTimes.toString();
				}
				// If the service has not bound yet, nothing goes out, but the row still gets a
				// state from SmackImpl below.
				if (mXxService != null) {
					mXxService.sendMessage(
							ChatUtils.getJId(member_account), doc_id,
							"friendChat", "1", message, myName,
							Constant.HEAD_THUMBNAIL, "", sendTimes, id);
				}
				// The state copied into the row is read from a fresh SmackImpl built around the
				// current service.
				SmackImpl mSmackable = new SmackImpl(mXxService, this);
				setMessageState(id, mSmackable.state);
				refreshMessage();

			}
			break;
		case R.id.btn_voice_chat:// 切换语音输入
			// Toggles between typing and hold-to-talk by showing one input and hiding the other.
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
		}
	}

	/**
	 * Stores an outgoing message with state 4 and sender marker "2", then adds it to the list and
	 * returns the database id as a string.
	 */
	private String addMessage(int msg_type, String message,
			String to_doctor_id, String to_doctor_name) {
		getData();
		HashMap<String, Object> msg = new HashMap<String, Object>();
		msg.put("doc_id",
				FDSharedPreferencesUtil.get(this,
						"msd", "doc_id"));
		msg.put("friend_id", to_doctor_id);
		msg.put("friend_name", to_doctor_name);
		// For pictures the stored text is the imagePath field, not the message argument.
		if (msg_type == 2) {
			msg.put("message", imagePath);
		} else {
			msg.put("message", message);
		}
		msg.put("state", 4);
		msg.put("who", "2");
		msg.put("msg_type", msg_type + "");
		// msg_id is filled with the peer account rather than a server message id.
		msg.put("msg_id", member_account);
		String id = chatDBUtil.addMessage(msg) + "";
		msg.put("_id", id);
		data.add(msg);
		refreshMessage();
		return id;
	}

	/**
	 * Updates only the in-memory row whose "_id" matches; callers also call chatDBUtil.updateState
	 * when the state must persist.
	 */
	public void setMessageState(String _id, String state) {
		for (HashMap<String, Object> temp : data) {
			String id = DataUtils.getString(temp, "_id");
			if (_id.equals(id)) {
				temp.put("state", state);
			}
		}
	}

	// 发送语音和图片
	private void sendPicOrVoice(final String _id, final int msg_type,
			String message) {

		HashMap<String, String> map = new HashMap<String, String>();
		// Builds the multipart upload: credentials, user_type "2", a file name and, when a path is
		// given, the file itself.
		RequestParams params = new RequestParams();
		params.addBodyParameter("client_key", client_key);
		params.addBodyParameter("token", token);
		params.addBodyParameter("device_id", device_id);
		params.addBodyParameter("user_id", doc_id);
		params.addBodyParameter("user_type", "2");

		// The file name comes from ChatUtils using the saved login phone; type 2 names a picture
		// and type 3 a voice clip, and other types keep the previous fileName.
		if (msg_type == 2) {
			fileName = ChatUtils.getPicName(FDSharedPreferencesUtil.get(this,
					"login", "phone"));
		} else if (msg_type == 3) {
			fileName = ChatUtils.getVoiceName(FDSharedPreferencesUtil.get(this,
					"login", "phone"));
		}
		params.addBodyParameter("file_name", fileName);
		// An empty path sends the form without a file part.
		if (!message.equals("")) {
			File mFile = new File(message);
			params.addBodyParameter("pic_voice", mFile);
		}
		sendVoice(_id, msg_type, params);

	}

	/**
	 * Posts the upload and decides the outcome from the response; it calls itself again with the
	 * same params when it gets -10003.
	 */
	private void sendVoice(final String _id, final int msg_type,
			final RequestParams params) {
		httpUtils.send(HttpRequest.HttpMethod.POST, Interfaces.RECEIVEPICTUREORVOICE,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {// 请求错误
						String state = 3 + "";
						setMessageState(_id, state);
						chatDBUtil.updateState(_id, state);
						FDToastUtil.show(ChatingWithDoctorActivity.this, "发送失败");
						refreshMessage();
					}

					@SuppressLint("SimpleDateFormat")
					@Override
					public void onSuccess(ResponseInfo<String> resultInfo) {
						try {
							JSONObject obj = new JSONObject(resultInfo.result);
							// A response without a "state" key throws JSONException and takes the
							// failure path below.
							strStatue = obj.getString("state");
							Log.i("tag", "发送状态：=" + strStatue);
							re = resultInfo.result.toString().trim();
							System.out.println(re + "jj");
							// The checks look at the whole response text, so their order matters:
							// success needs "10001" without the "-10001" form.
							if (re.contains("10001")
									&& !re.contains("-10001")) {
								i = 0;
								status = Integer.parseInt(strStatue);
								// The XMPP body is the upload file name with its prefix, and the
								// peer resolves the media from it.
								fileNamexmpp = Constant.picorvoicefront
										+ fileName;
								String sendTimes = "";
								String times = System.currentTimeMillis() + "";// 获取系统时间
								if (times != null && !"".equals(times)) {
									SimpleDateFormat sdf = new SimpleDateFormat(
											"MM-dd HH:mm:ss");
									sendTimes = sdf.format(Long
											.parseLong(times)) + "";
									sendTimes = sendTimes.toString();
								}
								if (mXxService != null) {
									mXxService.sendMessage(ChatUtils
											.getJId(member_account), doc_id,
											"friendChat", msg_type + "",
											fileNamexmpp, myName,
											Constant.HEAD_THUMBNAIL, "",
											sendTimes, _id);
								}
								SmackImpl mSmackable = new SmackImpl(
										mXxService, ChatingWithDoctorActivity.this);
								setMessageState(_id, mSmackable.state);
								refreshMessage();

							} else if (re.contains("-10003")) {
								// Retries only when the state field itself is -10003; 49 immediate
								// re-posts are made, and on the 50th -10003 the message is marked
								// failed.
								if (strStatue.equals("-10003")) {

									i = i + 1;
									if (i < 50) {
										sendVoice(_id, msg_type, params);
									} else {
										i = 0;
										String state = 3 + "";
										setMessageState(_id, state);
										chatDBUtil.updateState(_id, state);
										FDToastUtil.show(
												ChatingWithDoctorActivity.this,
												"发送失败");
										refreshMessage();
									}
								}
							} else if (re.contains("-10008")) {
								String state = 3 + "";
								setMessageState(_id, state);
								chatDBUtil.updateState(_id, state);
								FDToastUtil.show(ChatingWithDoctorActivity.this,
										"发送失败");
								refreshMessage();
							} else if (re.contains("-10002")) {
								// -10002 opens LoginActivity with CLEAR_TOP, and the message's
								// state is left unchanged.
								Intent intent = new Intent(
										ChatingWithDoctorActivity.this,
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
							String state = 3 + "";
							setMessageState(_id, state);
							chatDBUtil.updateState(_id, state);
							FDToastUtil.show(ChatingWithDoctorActivity.this,
									"发送失败");
							refreshMessage();
						}

					}
				});
	}

	/**
	 * 打开相册或拍照的dialog
	 */
	public void uploadImage() {
		// Shows a bottom dialog that starts either the camera (request 2) or the gallery with a
		// crop extra (request 1), writing to getUri(); onActivityResult handles both.
		View view = LayoutInflater.from(this).inflate(
				R.layout.activity_dialog, null);
		final Dialog myDialog = new AlertDialog.Builder(this).create();
		myDialog.getWindow().setGravity(Gravity.BOTTOM);
		myDialog.show();
		// The content view is set after show(), so the custom layout replaces the dialog content
		// that is installed when it is shown.
		myDialog.setContentView(view);
		Button camera = (Button) view.findViewById(R.id.camera);
		camera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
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

	// Handler == 关于网络连接的
	private final Handler mHandler = new Handler() {
		// Receives the acknowledgement replies from mNetManagement and does nothing with them.
		@Override
		public void handleMessage(Message msg) {
		}
	};
	private HttpUtils httpUtils;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.btn_press_voice:
			voiceTouch(event);
			break;
		}
		// Returning false leaves the button's own touch handling in place.
		return false;
	}

	public void voiceTouch(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops any clip that is playing before recording starts.
			if (voiceUtil.isPlaying()) {
				voiceUtil.stopPlaying();
			}
			voiceUtil.startRecord(this);

			break;
		case MotionEvent.ACTION_UP:

			// The return value decides whether the clip is sent; false leads to the "too short"
			// toast, and the recording is still stopped.
			boolean isSend = voiceUtil.dismissVolumeDialog();
			if (!isSend) {
				voiceUtil.stopRecord();
				FDToastUtil.show(this, "录制时间太短");
			} else {

				String path = voiceUtil.stopRecord();
				if (FDSharedPreferencesUtil.get(ChatingWithDoctorActivity.this,
						"msd", Constant.ISFIRSTRECORD) == "") {
					FDSharedPreferencesUtil
							.save(ChatingWithDoctorActivity.this,
									"msd",
									Constant.ISFIRSTRECORD, "1");
				} else {
					String id = addMessage(3, path,
							to_doctor_id, to_doctor_name);
					sendPicOrVoice(id, 3, path);
					refreshMessage();
				}
			}
			break;
		// A cancelled gesture stops recording and sends nothing.
		case MotionEvent.ACTION_CANCEL:
			voiceUtil.dismissVolumeDialog();
			voiceUtil.stopRecord();
			break;
		}
	}

	@Override
	public void reSend(int position) {
		int msg_type = DataUtils.getInt(data.get(position), "msg_type");
		String message = DataUtils.getString(data.get(position), "message");
		String id = DataUtils.getString(data.get(position), "_id");
		setMessageState(id, "4");
		chatDBUtil.updateState(id, "4");
		if (msg_type == 1) {
			String sendTimes = new SimpleDateFormat("MM-dd HH:mm:ss")
					.format(System.currentTimeMillis());
			if (mXxService != null) {
				mXxService.sendMessage(
						ChatUtils.getJId(member_account), doc_id,
						"friendChat", "1", message, myName,
						Constant.HEAD_THUMBNAIL, "", sendTimes, id);
			}
			SmackImpl mSmackable = new SmackImpl(mXxService, this);
			setMessageState(id, mSmackable.state);
		} else {
			// Pictures and voice re-upload from the stored local path, with the row's existing id.
			sendPicOrVoice(id, msg_type, message);
		}
		adapter.refresh();
	}

	/**
	 * Redraws and scrolls to the newest row; every send and failure path calls it after changing
	 * states.
	 */
	public void refreshMessage() {

		adapter.refresh();
		lv_msg.setSelection(data.size() - 1 < 0 ? 0 : data.size() - 1);
	}

	private String re;

	/**
	 * Handles the app's new_chat broadcast carrying a HashMap under the extra "chat".
	 */
	private class NewChatReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra must be a HashMap; any other type throws here.
			HashMap<String, Object> temp = (HashMap<String, Object>) intent
					.getExtras().get("chat");
			// Only a message from the open peer is shown and acknowledged; other peers' messages
			// are neither added nor acknowledged here.
			if (DataUtils.getString(temp, "friend_id").equals(to_doctor_id)) {
				data.add(temp);
				String[] keys = new String[] { "client_key", "device_id",
						"token", "doc_id", "msg_id", "msg_type" };
				getData();
				String[] values = new String[] {
						client_key,
						device_id,
						token,
						doc_id,
						DataUtils
								.getString(temp, "msg_id"),
						DataUtils.getString(temp, "msg_type") };
				mNetManagement.getJson(context, mHandler, keys, values,
						Interfaces.DOC_CALLBACK, null);
			}
			// Refresh runs for every broadcast, including ones for other peers that changed
			// nothing.
			adapter.refresh();
			lv_msg.setSelection(data.size() - 1 < 0 ? 0 : data.size() - 1);
		}
	}
}

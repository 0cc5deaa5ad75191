/*
 * A one-to-one chat screen between the signed-in doctor and the friend named in the launching
 * intent. Stored messages are loaded from the local chat database into the single data list that
 * backs the adapter. Each outgoing text, image or voice message is first saved locally with state
 * 4 and appended to that list, then posted over HTTP; the response rewrites its state to 1 or 3 in
 * both the list and the database. A broadcast receiver appends incoming messages for the current
 * friend, and those messages and earlier unread ones are reported back through a callback request
 * that uses credentials loaded by getData.
 */
package com.norterix.net.microsearchdoctor.friends;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import com.norterix.net.microsearchdoctor.adapter.ChattingAdapter;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.ChatDBUtil;
import com.norterix.net.microsearchdoctor.util.BActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.VoiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Chat extends BActivity implements View.OnClickListener,
		View.OnTouchListener, ChattingAdapter.ChattingAdapterListener {
	ListView lv_msg;
	MyApplication myApplication;
	EditText msg_et;
	Button msg_btn, btn_pic, btn_voice_chat, btn_press_voice;
	TextView tittle_tv;
	ImageView back_iv;
	String to_doctor_id, to_doctor_name;
	private ChattingAdapter adapter;
	/**
	 * The one list the adapter renders; initRecord, addMessage and the receiver change it in place
	 * and then refresh the adapter, so it is never replaced.
	 */
	private final ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	AlertDialog volumeDialog;
	private ChatDBUtil chatDBUtil;
	private VoiceUtil voiceUtil;
	ImageView iv_volume1, iv_volume2, iv_volume3;;
	private NewChatReceiver receiver;
	NetManagement mNetManagement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatting);
		initView();
		getData();
	}

	/**
	 * Request credentials filled by getData; sendMessage reads these fields without reloading
	 * them, so it depends on getData having run first (onCreate and addMessage both call it).
	 */
	String client_key, device_id, token, doc_id;

	/**
	 * Re-reads the preferences on every call, so a token saved after onCreate is picked up the
	 * next time a request is built.
	 */
	void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(this, "msd",
				"device_id");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(this, "msd",
				"doc_id");
	}

	@Override
	protected void onResume() {
		super.onResume();
		tittle_tv.setText(to_doctor_name);
		// Registered once and kept until onDestroy, so incoming chats are still appended while the
		// screen is paused or stopped.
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
		ArrayList<HashMap<String, Object>> unreadMessages = chatDBUtil
				.getUnreadMessage(doc_id, to_doctor_id);
		if (unreadMessages.size() > 0) {
			// Each id and type is prefixed with a comma; e.g. unread ids 7 and 9 with types 1 and
			// 3 give msg_id ",7,9" and msg_type ",1,3".
			StringBuilder msg_id = new StringBuilder();
			StringBuilder msg_type = new StringBuilder();
			for (HashMap<String, Object> temp : unreadMessages) {
				msg_id.append("," + temp.get("msg_id").toString());
				msg_type.append("," + temp.get("msg_type").toString());
			}
			String[] keys = { "client_key", "device_id", "token", "doc_id",
					"msg_id", "msg_type" };
			// Credentials are reloaded just before the values array copies them.
			getData();
			String[] values = { client_key, device_id, token, doc_id,
					msg_id.toString(), msg_type.toString() };
			mNetManagement.getJson(Chat.this, mHandler, keys, values,
					Interfaces.DOC_CALLBACK, null);
		}
		// Marks the conversation read locally without waiting for the callback request, whose
		// reply mHandler discards.
		chatDBUtil.setRead(doc_id, to_doctor_id);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Without this, concatenation would build the key "nullf"; an absent id gives the key "f"
		// instead.
		if (to_doctor_id == null) {
			to_doctor_id = "";
		}
		FDSharedPreferencesUtil.save(this, "msd", to_doctor_id
				+ "f", "0");
		chatDBUtil.setRead(doc_id, to_doctor_id);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Switches the same screen to the friend in the new intent; initRecord replaces the id,
		// name and list contents, and onResume then updates the title.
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
		unregisterReceiver(receiver);
		voiceUtil.stopPlaying();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 (camera) only passes the file on to startPhotoZoom; codes 1 and 3 send
		// the image.
		if (resultCode == RESULT_OK) {
			System.out.println("state:" + requestCode + " imagePath1:"
					+ imagePath);
			if (requestCode == 1) {// 相册
				// Sends the file at the imagePath field; the returned Intent is not read.
				String id = addMessage(2, imagePath, to_doctor_id,
						to_doctor_name);
				sendMessage(id, 2, imagePath, to_doctor_id, to_doctor_name);
				refreshMessage();
			} else if (requestCode == 2) {// 相机
				File file = new File(imagePath);
				startPhotoZoom(Uri.fromFile(file));
			} else if (requestCode == 3) {// 剪切
				String id = addMessage(2, imagePath, to_doctor_id,
						to_doctor_name);
				sendMessage(id, 2, imagePath, to_doctor_id, to_doctor_name);
				refreshMessage();
			}
		}
	}

	/**
	 * chatDBUtil and the adapter must exist before initRecord, which fills data and refreshes the
	 * adapter.
	 */
	private void initView() {
		mNetManagement = NetManagement.getNetManagement();
		voiceUtil = VoiceUtil.getInstance(this);
		httpUtils = new HttpUtils();
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_volume, null);
		if (view != null) {
			iv_volume1 = (ImageView) view.findViewById(R.id.iv_volume1);
			iv_volume2 = (ImageView) view.findViewById(R.id.iv_volume2);
			iv_volume3 = (ImageView) view.findViewById(R.id.iv_volume3);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(
				view);
		volumeDialog = builder.create();
		msg_btn = (Button) findViewById(R.id.btn_refering_send);
		msg_btn.setOnClickListener(this);
		msg_et = (EditText) findViewById(R.id.et_refering_mes);
		// Non-empty text shows the send button, empty text shows the voice button, so exactly one
		// of them is visible.
		msg_et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!"".equals(s.toString())) {
					btn_voice_chat.setVisibility(View.GONE);
					msg_btn.setVisibility(View.VISIBLE);
				} else {
					btn_voice_chat.setVisibility(View.VISIBLE);
					msg_btn.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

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
		chatDBUtil = ChatDBUtil.getInstance(this);
		adapter = new ChattingAdapter(Chat.this, data);
		adapter.setChattingAdapterListener(Chat.this);
		lv_msg.setAdapter(adapter);
		initRecord(getIntent());
	}

	/**
	 * doc_id is read straight from preferences because on first creation initView runs before
	 * getData has filled the field.
	 */
	private void initRecord(Intent intent) {
		to_doctor_id = intent.getStringExtra("friend_id");
		to_doctor_name = intent.getStringExtra("friend_name");
		ArrayList<HashMap<String, Object>> record = chatDBUtil.getChatList(
				FDSharedPreferencesUtil.get(this, "msd",
						"doc_id"), to_doctor_id);
		data.clear();
		data.addAll(record);
		adapter.refresh();
		// Scrolls to the last row; an empty list gives -1, which is clamped to 0.
		lv_msg.setSelection((data.size() - 1) < 0 ? 0 : (data.size() - 1));
		FDSharedPreferencesUtil.save(this, "msd", to_doctor_id
				+ "f", "0");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pic:
			createUploadDialogNotCrop();
			break;
		case R.id.btn_refering_send:
			// Clicks within 1000 ms of the last accepted one are dropped; lastClick changes only
			// on accepted clicks, and the input is cleared even when the trimmed text is empty.
			if ((System.currentTimeMillis() - lastClick) > 1000) {
				lastClick = System.currentTimeMillis();
				message = msg_et.getText().toString().trim();
				msg_et.setText("");
				if ("".equals(message)) {
					FDToastUtil.show(this, "发送的内容不能为空！");
				} else {
					String id = addMessage(1, message, to_doctor_id,
							to_doctor_name);
					sendMessage(id, 1, message, to_doctor_id, to_doctor_name);
					refreshMessage();
				}
			}
			break;
		case R.id.btn_voice_chat:
			// Toggles between the typing field and the hold-to-talk button.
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
		}
	}

	long lastClick = 0;
	String message;

	/**
	 * Saves an outgoing message (who "2", state 4) and returns its database id as text; callers
	 * pass that id to sendMessage so the reply can find the same row. For type 2 the imagePath
	 * field is stored instead of the message argument.
	 */
	private String addMessage(int msg_type, String message, String to_doctor_id,
			String to_doctor_name) {
		getData();
		HashMap<String, Object> msg = new HashMap<String, Object>();
		msg.put("doc_id",
				FDSharedPreferencesUtil.get(this, "msd",
						"doc_id"));
		msg.put("friend_id", to_doctor_id);
		msg.put("friend_name", to_doctor_name);
		if (msg_type == 2) {
			msg.put("message", imagePath);
		} else {
			msg.put("message", message);
		}
		msg.put("state", 4);
		msg.put("who", "2");
		msg.put("msg_type", msg_type + "");
		// The database id is copied into the map under "_id" so the list entry and database row
		// can be matched later.
		String id = chatDBUtil.addMessage(msg) + "";
		msg.put("_id", id);
		data.add(msg);
		refreshMessage();
		return id;
	}

	/**
	 * Scans the whole list and updates every entry whose "_id" matches; the list is not refreshed
	 * here.
	 */
	public void setMessageState(String _id, String state) {
		for (HashMap<String, Object> temp : data) {
			String id = DataUtils.getString(temp, "_id");
			if (_id.equals(id)) {
				temp.put("state", state);
			}
		}
	}

	private HttpUtils httpUtils;

	/**
	 * Posts a multipart request; type 1 sends the text as "message", any other type treats message
	 * as a file path and attaches it as "pic", skipping the file when the path is empty.
	 */
	public void sendMessage(final String _id, int msg_type, String message,
			String to_doctor_id, String to_doctor_name) {
		com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
		params.addBodyParameter("client_key", client_key);
		params.addBodyParameter("device_id", device_id);
		params.addBodyParameter("token", token);
		params.addBodyParameter("doc_id", doc_id);
		params.addBodyParameter("message_type", msg_type + "");
		params.addBodyParameter("to_doctor_id", to_doctor_id);
		params.addBodyParameter("to_doctor_name", to_doctor_name);
		if (msg_type == 1) {
			params.addBodyParameter("message", message);
		} else {
			if (!message.equals("")) {
				File mFile = new File(message);
				params.addBodyParameter("pic", mFile);
			}
		}
		httpUtils.send(HttpRequest.HttpMethod.POST, Interfaces.DOCTORCHAT,
				params, new RequestCallBack<String>() {

					// A transport failure marks the message state 3 in memory and in the database.
					public void onFailure(HttpException error, String msg) {
						String state = "3";
						setMessageState(_id, state);
						chatDBUtil.updateState(_id, state);
						FDToastUtil.show(Chat.this, "发送失败");
						refreshMessage();
					}

					public void onSuccess(ResponseInfo<String> info) {
						String re = info.result.toString().trim();
						System.out.println(re + "jj");
						// Success is judged by text search, not parsing: a reply containing
						// "state" and "10001" gives state 1, but any reply containing "-10001"
						// gives state 3.
						if (re.contains("10001") && re.contains("state")
								&& !re.contains("-10001")) {
							String state = "1";
							setMessageState(_id, state);
							chatDBUtil.updateState(_id, state);
							refreshMessage();
						} else {
							String state = "3";
							setMessageState(_id, state);
							chatDBUtil.updateState(_id, state);
							FDToastUtil.show(Chat.this, "发送失败");
							refreshMessage();
						}
					}
				});

	}

	private void addMessage(HashMap<String, Object> msg) {
		chatDBUtil.addMessage(msg);
	}

	/**
	 * Shows a bottom dialog whose camera and gallery options both pass getUri() as the output
	 * target, returning with request codes 2 and 1.
	 */
	public void uploadImage() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View womanView = inflater.inflate(R.layout.activity_dialog, null);
		final AlertDialog myDialog = new AlertDialog.Builder(this).create();
		myDialog.getWindow().setGravity(Gravity.BOTTOM);
		myDialog.show();
		myDialog.setContentView(womanView);
		Button camera = (Button) womanView.findViewById(R.id.camera);
		camera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);// "android.media.action.IMAGE_CAPTURE"
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, 2);
				myDialog.dismiss();
			}
		});
		Button photo = (Button) womanView.findViewById(R.id.photo);
		photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.putExtra("crop", "true");
				intent.setType("image/*");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, 1);
				myDialog.dismiss();
			}
		});
		Button cancel = (Button) womanView.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
	}

	/**
	 * Returns false so the touch is not consumed.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.btn_press_voice:
			voiceTouch(event);
			break;
		}
		return false;
	}

	// 按住说话
	public void voiceTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (voiceUtil.isPlaying()) {
				voiceUtil.stopPlaying();
			}
			voiceUtil.startRecord(this);
			break;
		case MotionEvent.ACTION_UP:
			boolean isSend = voiceUtil.dismissVolumeDialog();
			if (!isSend) {
				voiceUtil.stopRecord();
				FDToastUtil.show(Chat.this, "录制时间太短");
			} else {
				String path = voiceUtil.stopRecord();
				String id = addMessage(3, path, to_doctor_id, to_doctor_name);
				sendMessage(id, 3, path, to_doctor_id, to_doctor_name);
				refreshMessage();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			voiceUtil.dismissVolumeDialog();
			voiceUtil.stopRecord();
			break;
		}
	}

	/**
	 * Resets the stored row to state 4 and re-posts its saved text or file path to the current
	 * friend under the same id.
	 */
	@Override
	public void reSend(int position) {
		int msg_type = DataUtils.getInt(data.get(position), "msg_type");
		String message = DataUtils.getString(data.get(position), "message");
		String id = DataUtils.getString(data.get(position), "_id");
		setMessageState(id, "4");
		chatDBUtil.updateState(id, "4");
		sendMessage(id, msg_type, message, to_doctor_id, to_doctor_name);
		adapter.refresh();
	}

	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			adapter.refresh();
			lv_msg.setSelection((data.size() - 1) < 0 ? 0 : (data.size() - 1));
		}
	};
	/**
	 * Maps a rounded Double level to one of three images: up to 2800 the first, 2801–3000 the
	 * second, above 3000 the third; e.g. 2900.4 rounds to 2900 and shows the second. msg.obj must
	 * be a Double.
	 */
	private final Handler volumeHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d("haha", msg.obj.toString());
			long volume = Math.round(((Double) msg.obj).doubleValue());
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

	public void refreshMessage() {
		adapter.refresh();
		lv_msg.setSelection((data.size() - 1) < 0 ? 0 : (data.size() - 1));
	}

	// Receives the read-receipt callback responses; they are ignored
	private final Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
		};
	};

	/**
	 * Expects a HashMap under the "chat" extra. Only messages from the current friend are appended
	 * and acknowledged; other broadcasts still trigger a refresh and scroll with the list
	 * unchanged.
	 */
	private class NewChatReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final HashMap<String, Object> temp = (HashMap<String, Object>) intent
					.getExtras().get("chat");
			if (DataUtils.getString(temp, "friend_id").equals(to_doctor_id)) {
				data.add(temp);
				String[] keys = { "client_key", "device_id", "token", "doc_id",
						"msg_id", "msg_type" };
				getData();
				String[] values = { client_key, device_id, token, doc_id,
						DataUtils.getString(temp, "msg_id"),
						DataUtils.getString(temp, "msg_type") };
				mNetManagement.getJson(context, mHandler, keys, values,
						Interfaces.DOC_CALLBACK, null);
			}
			adapter.refresh();
			lv_msg.setSelection((data.size() - 1) < 0 ? 0 : (data.size() - 1));
		}
	}

}

/*
 * Shows the chat history for one question from the local database and lets the doctor send further
 * messages on it. onCreate takes question_id from the launching intent, loadData reads the
 * doctor's credentials from the "msd" preferences and fills the list, and the question's messages
 * are marked read. A send stores the message locally with state "4", appends it to the list and
 * posts it through NetManagement; SendHandler then sets the row to "1" or "3" in both the database
 * and the list. Failed rows can be resent through the adapter's reSend callback and a confirm
 * dialog. A broadcast receiver, registered in onStart and unregistered in onStop, appends incoming
 * messages for the same question.
 */
package com.norterix.net.microsearchdoctor.ask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.kwapp.net.fastdevelop.utils.Debug;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.BitmapUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.ReferingAdapter;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.AnswerDBUtil;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.util.ArrayList;
import java.util.HashMap;

//转诊
public class AskReferingActivity extends Activity implements View.OnClickListener {

	ListView mLvRefering;
	EditText et_refering_mes;
	Button btn_refering_send;
	/**
	 * question_id comes from the intent extra; the other four are read from preferences in
	 * loadData.
	 */
	String doctor_id, question_id, doctor_type, token, device_id;
	private MessageReceiver messageReceiver;
	private AnswerDBUtil answerDBUtil;
	private NetManagement netManagement;
	MyApplication myApplication;
	ArrayList<HashMap<String, Object>> referData;
	ReferingAdapter referingAdapter;

	/**
	 * Order matters: sendMessage builds values in the same order and the two arrays are paired by
	 * position.
	 */
	private final String[] keys = new String[] { "client_key",
			"device_id", "token", "doc_id", "question_id", "message" };
	/**
	 * Maps the server's "state" code to a message. SendHandler treats any code missing from this
	 * map as success, the same as "10001".
	 */
	private final HashMap<String, String> errorCodeMap = new HashMap<String, String>();

	private String[] values;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refering);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry a question_id extra. It scopes the chat list, the
		// broadcast filter and every unread and state update.
		question_id = bundle.getString("question_id");
		initView();
		// 初始化及设置转诊显示内容
		answerDBUtil = AnswerDBUtil.getInstance(this);
		loadData();
		// Clears the unread count for this question once its messages are shown. onStop and each
		// matching broadcast repeat this.
		answerDBUtil.updateMessageUnreadCount(question_id, doctor_id,
				doctor_type);
		loadErrorCode();
	}

	private void loadErrorCode() {
		errorCodeMap.put("10001", "success");
		errorCodeMap.put("-10001", "参数不完整");
		errorCodeMap.put("-10002", "安全验证失败");
		errorCodeMap.put("-10003", "发送失败");
		errorCodeMap.put("-10004", "系统错误，请稍后重试！");
	}

	private void loadData() {
		doctor_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
		doctor_type = FDSharedPreferencesUtil.get(this, "msd", "doc_type");
		 token = FDSharedPreferencesUtil.get(this, "msd", "token");
		 device_id = FDSharedPreferencesUtil.get(this,
		 "msd", "device_id");
		// referData is the adapter's backing list. Both sends and broadcasts append to it, and
		// list positions index into it.
		referData = answerDBUtil.getChatList(null, doctor_id, question_id);
		Debug.print("" + referData);
		referingAdapter = new ReferingAdapter(this, referData, "");
		mLvRefering.setAdapter(referingAdapter);
		referingAdapter.setReferingAdapterListener(referingAdapterListener);
		// Scrolls to the newest row. The clamp keeps an empty list at 0: size 0 gives -1, which
		// becomes 0.
		mLvRefering
				.setSelection(referData.size() - 1 < 0 ? 0 : referData.size()
						- 1);

	}

	private void initView() {
		mLvRefering = (ListView) findViewById(R.id.lv_refering);
		et_refering_mes = (EditText) findViewById(R.id.et_refering_mes);
		btn_refering_send = (Button) findViewById(R.id.btn_refering_send);
		btn_refering_send.setBackgroundDrawable(BitmapUtil.newSelector(this,
				btn_refering_send.getBackground()));
		btn_refering_send.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		myApplication = (MyApplication) getApplication();
		myApplication.setTittle(this, "即使回答中	");
		// sendMessage uses netManagement, so sending relies on onResume having run first.
		netManagement = NetManagement.getNetManagement();
	}

	@Override
	protected void onStart() {
		// 动态注册广播
		messageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norterix.net.microsearchdoctor.Message");
		// Paired with unregisterReceiver in onStop, so messages are only received while the screen
		// is started.
		registerReceiver(messageReceiver, filter);

		super.onStart();
	}

	@Override
	protected void onStop() {
		// 注销广播
		unregisterReceiver(messageReceiver);
		// 更新数据库中消息为已读状态
		answerDBUtil.updateMessageUnreadCount(question_id, doctor_id,
				doctor_type);
		super.onStop();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_refering_send:
			// Input made only of whitespace is rejected with a toast. The untrimmed text is what
			// gets stored and sent.
			if (!et_refering_mes.getText().toString().trim().equals("")) {
				addMessage();
			} else {
				FDToastUtil.show(this, "请输入消息内容");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 添加本地消息至数据库
	 */
	public void addMessage() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// A new outgoing row. state "4" is the in-flight value that SendHandler later replaces
		// with "1" or "3".
		map.put("msg_id", "-1");
		map.put("msg_type", "1");
		map.put("question_id", question_id);
		map.put("appointment_number", "");
		map.put("message", et_refering_mes.getText().toString());
		map.put("doc_id", doctor_id);
		map.put("doc_type", doctor_type);
		map.put("who", "2");
		map.put("state", "4");
		long _id = answerDBUtil.addMessage(map);
		// Only a positive row id counts as stored. If the insert fails, the input is cleared and
		// nothing is sent or shown.
		if (_id > 0) {
			// The row id is kept as a string in the map, so a resend and the handler can address
			// the same database row.
			map.put("_id", _id + "");
			referData.add(map);
			referingAdapter.notifyDataSetChanged();
			// The new row is the last index, and SendHandler uses that position to update it.
			sendMessage(map, _id + "", referData.size() - 1);
		} else {
			et_refering_mes.setText("");

		}
	}

	public void sendMessage(HashMap<String, Object> map, final String _id,
			final int position) {
		mLvRefering
				.setSelection(referData.size() - 1 < 0 ? 0 : referData.size()
						- 1);
		// The message comes from the map rather than the input field, so a resend transmits the
		// stored text.
		values = new String[] { "CLIENT_KEY_PLACEHOLDER",
			 device_id, token,
				doctor_id, question_id, map.get("message") + ""};
		et_refering_mes.setText("");
		netManagement.getJson(this, new SendHandler(position, _id), keys,
				values, Interfaces.DOCTORANSWERUSERQUESTION, null);
	}

	private final ReferingAdapter.ReferingAdapterListener referingAdapterListener = new ReferingAdapter.ReferingAdapterListener() {

		public void reSend(int position) {
			reSendDialog(position);
		}
	};

	public void reSendDialog(final int position) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_mess_show, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		view.findViewById(R.id.mess_qd_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						// Sets the row back to "4" in both the list and the database before
						// resending. The same _id and position are reused, so the result updates
						// the original row rather than adding a new one.
						referData.get(position).put("state", "4");
						answerDBUtil.updateMessageState("4", DataUtils.getString(
										referData.get(position), "_id"));
						referingAdapter.notifyDataSetChanged();
						sendMessage(referData.get(position),
								DataUtils.getString(referData.get(position),
										"_id"), position);
					}
				});
		view.findViewById(R.id.mess_qx_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}

	// 广播接收器
	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts for the open question are shown; all others are ignored. The "map"
			// extra is cast to HashMap and appended as a new row.
			if (intent != null
					&& intent.getStringExtra("question_id")
							.equals(question_id)) {
				referData.add((HashMap) intent.getExtras().get("map"));
				referingAdapter.notifyDataSetChanged();
				// The message is already on screen, so its unread count is cleared at once.
				answerDBUtil.updateMessageUnreadCount(question_id, doctor_id,
						doctor_type);
				mLvRefering.setSelection(referData.size() - 1);
			}
		}

	}

	/**
	 * One handler per request. It captures the list position and the database row id so the reply
	 * updates exactly that message.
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
			// The reply map's "state" field is looked up in errorCodeMap. For example, "10001" or
			// an unlisted code marks the row "1". "-10002" toasts its mapped text and marks the
			// row "3".
			case 2002:
				String result = ((HashMap<?, ?>) msg.obj).get("state") + "";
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
					FDToastUtil.show(AskReferingActivity.this,
							errorCodeMap.get(result));
					answerDBUtil.updateMessageState("3", _id);
					referData.get(position).put("state", "3");
					referingAdapter.notifyDataSetChanged();
				}
				break;
			// Marks the row "3" without a toast, which leaves it eligible for a resend.
			case 2003:
				answerDBUtil.updateMessageState("3", _id);
				referData.get(position).put("state", "3");
				referingAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

}

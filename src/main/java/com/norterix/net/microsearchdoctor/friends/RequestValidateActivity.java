/*
 * A friend request to another doctor, sent with an optional verification message. The target id
 * comes from the "to_doc_id" extra. A click on the button runs addFriend, which reads the message
 * and loads the stored credentials through getData. It then either stops early, when the "has_add"
 * extra is "1", or posts through NetManagement. The server reply reaches addHandler as message
 * 2002, and the text of its "state" entry decides the toast and whether the screen closes or goes
 * to LoginActivity.
 */
package com.norterix.net.microsearchdoctor.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.util.HashMap;

public class RequestValidateActivity extends Activity implements
		View.OnClickListener {
	Button validate_btn;
	EditText content_et;
	MyApplication myApplication;
	NetManagement netManagement;
	/**
	 * Id of the doctor being added; sent as the "to_doctor_id" parameter.
	 */
	private String details_doctor_id;
	private String token;
	private String doc_id;
	private String device_id;
	private String client_key;
	private String message;
	private String doctor_name;
	/**
	 * Read once from the launching intent; "1" means a request was already sent or the doctors are
	 * already friends.
	 */
	private String has_add;

	/**
	 * Runs the reply from getJson and only acts on message code 2002; an empty state shows nothing
	 * and leaves the screen open.
	 */
	private final Handler addHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 2002:
				// state是判断是否连接成功的返回参数
				String state = ((HashMap<String, Object>) msg.obj).get("state")
						.toString().trim();
				if (state != null && !"".equals(state)) {
					// The success test must exclude "-10001" because that string also contains
					// "10001"; without it a "-10001" reply would count as a sent request.
					if (state.contains("10001")
							&& !(state.contains("-10001"))) {
						FDToastUtil.show(RequestValidateActivity.this,
								"添加好友发送请求成功");
						 RequestValidateActivity.this.finish();

					} else if (state.contains("-10001")) {
						FDToastUtil.show(RequestValidateActivity.this, "参数不完整");
						Log.d("searchHandler", "参数不完整");
					} else if (state.contains("-10002")) {
						FDToastUtil.show(RequestValidateActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
						// An expired or replaced session clears this screen and opens
						// LoginActivity so the user can sign in again.
						Intent intent = new Intent();
						intent.setClass(RequestValidateActivity.this,
								LoginActivity.class);
						startActivity(intent);
						RequestValidateActivity.this.finish();
						Log.d("searchHandler", "安全验证失败");
					} else if (state.contains("-10004")) {
						FDToastUtil.show(RequestValidateActivity.this, "您已发送过请求或对方已是您好友");
						RequestValidateActivity.this.finish();
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request__validate);
		myApplication = (MyApplication) getApplication();
		netManagement = NetManagement.getNetManagement();
		details_doctor_id = getIntent().getStringExtra("to_doc_id");
		has_add = getIntent().getStringExtra("has_add");
		content_et = (EditText) findViewById(R.id.validate_content_et);

		validate_btn = (Button) findViewById(R.id.validate_btn);
		validate_btn.setOnClickListener(this);

	}

	/**
	 * 添加好友
	 */
	private void addFriend(String docId) {
		message = content_et.getText().toString().trim();
		// Keys are paired with addFriendParams by position, so both arrays must keep the same
		// order and length.
		String addFriendEndpoints[] = { "client_key", "device_id", "token",
				"doc_id", "to_doctor_id", "message", "doctor_name" };
		// Must run before the values array is built, because the array copies the field values as
		// they are at that moment.
		getData();
		String addFriendParams[] = { client_key, device_id, token, doc_id,
				details_doctor_id, message, doctor_name };
		// 判断有没有添加该好友
		if (has_add.equals("1")) {
			FDToastUtil.show(RequestValidateActivity.this, "您已发送过请求或对方已是您好友");
			RequestValidateActivity.this.finish();
		} else {
			netManagement.getJson(RequestValidateActivity.this, addHandler,
					addFriendEndpoints, addFriendParams,
					Interfaces.ADDDOCTORFRIENDS, null);
		}

	}

	/**
	 * Credentials come from the "msd" preferences store; the stored "doc_name" value is sent as
	 * "doctor_name".
	 */
	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(RequestValidateActivity.this,
				"msd", "device_id");
		token = FDSharedPreferencesUtil.get(RequestValidateActivity.this,
				"msd", "token");
		doc_id = FDSharedPreferencesUtil.get(RequestValidateActivity.this,
				"msd", "doc_id");
		doctor_name = FDSharedPreferencesUtil.get(RequestValidateActivity.this,
				"msd", "doc_name");
	}

	@Override
	protected void onResume() {
		super.onResume();
		String tittle = "身份验证";
		myApplication.setTitleNohome(this, tittle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.request__validate, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		addFriend(null);
	}

}

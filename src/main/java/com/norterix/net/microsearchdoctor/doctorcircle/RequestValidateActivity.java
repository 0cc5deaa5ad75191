/*
 * Sends a friend request, with an optional message, to the doctor whose id arrives as the
 * to_doc_id intent extra. Clicking send runs addFriend, which throttles taps and builds the
 * request from the message box and the credentials loaded by getData. It posts the request to
 * Interfaces.addDoctorFriends unless the has_add extra is "1". addHandler closes the screen on
 * success, on an already-requested state, or after opening LoginActivity when -10002 is returned.
 */
package com.norterix.net.microsearchdoctor.doctorcircle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragmentActivity;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.util.HashMap;

/**
 * 申请验证
 **/
@SuppressLint("HandlerLeak")
public class RequestValidateActivity extends BaseFragmentActivity implements View.OnClickListener {
	@ViewInject(R.id.et_request_message)
	EditText et_request_message;// 验证消息编辑框
	@ViewInject(R.id.btn_send_et_request)
	Button btn_send_et_request;// 发送请求按钮
	private String device_id, token, doc_id, client_key, message, doctor_name;
	private String details_doctor_id,has_add;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_circle_addfriend_request);
		initView();
	}

	private void initView() {
		// Must run before the listener is set, since it fills the annotated view fields.
		ViewUtils.inject(this);
		// 获取详细页面传递过来的值
		details_doctor_id = getIntent().getStringExtra("to_doc_id");
		has_add = getIntent().getStringExtra("has_add");
		btn_send_et_request.setOnClickListener(this);
	}

	/**
	 * 发送验证消息
	 */
	long lastClick = 0;
	private void addFriend(String friends_gid) {
		
		// Ignores taps within 1000 ms of the last accepted one. A tap at 5000 ms is sent, one at
		// 5800 ms is dropped, and one at 6100 ms is sent. The time is recorded even on the has_add
		// path.
		if((System.currentTimeMillis() - lastClick) > 1000 ){ 
			lastClick = System.currentTimeMillis();
			message = et_request_message.getText().toString().trim(); 
			String[] items = { "client_key", "device_id", "token", "doc_id", "to_doc_id",  "message","doc_name"};
			getData();
			String[] values = { client_key, device_id, token, doc_id,
					details_doctor_id,  message,doctor_name};
			// has_add must be present in the launching intent, since equals is called on it. "1"
			// only shows the already-requested hint and closes the screen, with no request sent.
			if(has_add.equals("1")){
				FDToastUtil.show(this, R.string.hint_requested_friend);
				this.finish();
			}else
				NetManagement.getNetManagement().getJson(this, addHandler, items, values,
						Interfaces.addDoctorFriends, null);
		} 
	}

	private final Handler addHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 2002:
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				String state = map.get("state").toString().trim();
				if (null == state || "".equals(state))
					return;

				// Success means the state contains 10001 but not -10001, e.g. "10001". "-10001"
				// matches neither branch, so the screen stays open.
				if (state.contains("10001") && !state.contains("-10001")) {
					FDToastUtil.show(RequestValidateActivity.this, R.string.hint_send_requested);
					RequestValidateActivity.this.finish(); 
				} else if (!state.contains("-10001")) {
					if (state.contains("-10002")) {
						FDToastUtil.show(RequestValidateActivity.this, R.string.relogin);
						Intent intent = new Intent();
						intent.setClass(RequestValidateActivity.this, LoginActivity.class);
						startActivity(intent);
						RequestValidateActivity.this.finish();
					}else if (state.contains("-10004")) {
						FDToastUtil.show(RequestValidateActivity.this,
								R.string.hint_requested_friend); 
						RequestValidateActivity.this.finish(); 
					}
				}
				break;
			default:
				break;
			}

		}

	};
	 
	/**
	 * Unlike the list screen, this also loads the user's own doc_name, which is sent as doc_name.
	 */
	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
		doctor_name = FDSharedPreferencesUtil.get(this, "msd", "doc_name");
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTitleFromId(this, R.string.text_new_friend);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.request__validate, menu);
		return true;
	}

	@Override
	public void onClick(View arg0) {
		// The send button is the only view registered with this listener.
		addFriend(null);

	}
}

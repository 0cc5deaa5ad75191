/*
 * Lets the doctor answer one patient question: it shows the question, the patient's details and
 * the doctor's own profile, and posts the typed reply to the questionAnswer endpoint. init fills
 * the views from the "data" map extra and from shared preferences, opens the keyboard after a
 * short delay, and keeps the send icon and flag in step with the input. onResume reloads the
 * doctor id, token and device id that SendPost sends, so they are set before any click. The
 * handler closes the screen on success or sends the user to login when the state reports -10002.
 */
package com.norterix.net.microsearchdoctor.ask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDNetUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.person.MyInformationActivity;
import com.norterix.net.microsearchdoctor.util.ImageUtils;
import com.norterix.net.microsearchdoctor.util.KeyBoardUtils;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.TimeUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@ContentView(R.layout.activity_question_reply)
public class QuestionReplyActivity extends Activity{
	@ViewInject(R.id.person_name)
	TextView person_name;
	@ViewInject(R.id.position_tv)
	TextView position_tv;
	@ViewInject(R.id.tv_time)
	TextView tv_time;
	@ViewInject(R.id.tv_content)
	TextView tv_content;
	@ViewInject(R.id.iv_head)
	ImageView iv_head_top;//患者头像
	@ViewInject(R.id.iv_head_botom)
	ImageView iv_head_botom; //医生头像
	@ViewInject(R.id.et_content)
	EditText et_content;//输入框
	@ViewInject(R.id.iv_send_msg)
	ImageView iv_send_msg;//发送消息按钮
	
	@ViewInject(R.id.doc_name)
	TextView doc_name;
	@ViewInject(R.id.tv_adress)
	TextView tv_address;
	
	
	ImageUtils imageUtils;
	
	String question_id;//问答id
	String question_content;//问答内容
	String nickname;
	String head_thumb;
	String question_time;
	String reply_id;//回复id
	String doctor_id;
	String doctor_type;
	HashMap<String, Object> data;
	String token;
	String device_id;
	/**
	 * Set by the text watcher: true while the input holds any characters, including spaces only.
	 */
	boolean flag = false;
	/**
	 * Trimmed input captured at click time and read by SendPost.
	 */
	String message = "";
	String last_region_name ="";
	NetManagement mNetManagement;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		init();
	}

	private void init() {
		
		// Every view fill sits in one try block, so a missing extra or a non-numeric date stops
		// the remaining fills, while the keyboard timer and text watcher below are still set up.
		try {
			imageUtils = new ImageUtils(this, R.drawable.defualt_img);
			imageUtils.displayImage(FDSharedPreferencesUtil.get(this, "msd", "head_thumbnail"), iv_head_botom);
			
			doc_name.setText(FDSharedPreferencesUtil.get(this, "msd", "doc_name"));
			position_tv.setText(FDSharedPreferencesUtil.get(this, "msd", "position"));
			
			Intent intent = getIntent();
			// The map extra uses the user_* and reply_* keys read below.
			data = (HashMap<String, Object>) intent.getExtras().get("data");
			
			last_region_name = DataUtils.getString(data, "user_address");
			// An empty address, or the literal "(null)(null)(null)" built from three null parts,
			// shows the fallback region label.
			if(last_region_name == null || "".equals(last_region_name) || "(null)(null)(null)".equals(last_region_name)){
				last_region_name = "未知地区";
			}
			tv_address.setText(last_region_name);
			question_id = DataUtils.getString(data, "reply_question_id");
			question_content = DataUtils.getString(data, "user_question_content");
			nickname = DataUtils.getString(data, "user_name");
			head_thumb = DataUtils.getString(data, "user_head_image");
			String time = DataUtils.getString(data, "user_question_date");
			// The stored date is in seconds; appending "000" turns it into milliseconds, so "123"
			// becomes 123000.
			question_time = TimeUtil.getOtherShowTime(Long.parseLong(time + "000"));
			reply_id = DataUtils.getString(data, "reply_id");
			person_name.setText(nickname);
			imageUtils.displayImage(head_thumb, iv_head_top);
			tv_time.setText(question_time);
			tv_content.setText(question_content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The keyboard opens 200 ms after setup; the task cancels its own Timer so the timer
		// thread ends after one run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						KeyBoardUtils.openKeybord(et_content, QuestionReplyActivity.this);
					}
				},
				200);

		et_content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The send icon swaps between two drawables by whether the input is empty, and the
				// flag is updated in the same place.
				if (TextUtils.isEmpty(s)) {
					flag = false;
					iv_send_msg.setImageResource(R.drawable.ask_btn_fs_h);

				} else {
					flag = true;
					iv_send_msg.setImageResource(R.drawable.ask_btn_fs_n);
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
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The keyboard is hidden whenever the screen loses focus.
		KeyBoardUtils.closeKeybord(et_content, this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Credentials are reread on each resume, so a new login done elsewhere is used for the
		// next send.
		mNetManagement = NetManagement.getNetManagement();
		MyApplication.mInstance.setTitleNo(this, R.string.ask_reply);
		doctor_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
		doctor_type = FDSharedPreferencesUtil.get(this, "msd", "doc_type");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
	}

	@OnClick({R.id.iv_send_msg,R.id.iv_head_botom})
	public void onclick(View v){
		
		switch (v.getId()) {
		case R.id.iv_send_msg:
			
			message = et_content.getText().toString().trim();
			// Both checks must pass: whitespace-only input sets flag to true but trims to empty,
			// so it only shows the prompt toast.
			if(flag && !TextUtils.isEmpty(message)){//发送消息
				SendPost();
			}else{
				FDToastUtil.show(this, "请输入你的建议");
			}
			break;

		case R.id.iv_head_botom://修改个人信息
			startActivity(new Intent(this,MyInformationActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Posts the reply through NetManagement; keys and values pair by index, and the outcome
	 * arrives in handler.
	 */
	private void SendPost() {
		String [] keys = new String [] {
				"client_key",
				"device_id",
				"token",
				"doc_id",
				"question_id",
				"message",
				"reply_id"
		};
		System.out.println("message"+message);
		
		String [] values = new String [] {
				"YOUR_CLIENT_KEY",
				device_id,
				token,
				doctor_id,
				question_id,
				message,
				reply_id
		};
		mNetManagement.getJson(this, handler, keys, values, Interfaces.questionAnswer, null);
	}
	//线程
	public class MyThread extends Thread{
		/**
		 * Sends the same post synchronously through FDNetUtil on its own thread and only prints
		 * the raw response, bypassing handler.
		 */
		@Override
		public void run() {
			super.run();
			String [] keys = new String [] {
					"client_key",
					"device_id",
					"token",
					"doc_id",
					"question_id",
					"message",
					"reply_id"
			};
			System.out.println("message"+message);
			String [] values = new String [] {
					"YOUR_CLIENT_KEY",
					device_id,
					token,
					doctor_id,
					question_id,
					message,
					reply_id
			};
			FDNetUtil fdNetUtil = new FDNetUtil();
			String result = fdNetUtil.postDataForString(QuestionReplyActivity.this,keys, values, 
					Interfaces.questionAnswer, null, null);
			System.out.println("result:::"+result);
		}
	}
	/**
	 * Runs on the main thread; what 2002 carries the parsed response map, and 2003 signals a
	 * failed request.
	 */
	Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case 2002://请求成功
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					String state = result.get("state").toString().trim();
					// Success means the state contains 10001 but not -10001; the screen then
					// closes after the toast.
					if (state.contains("10001") && !state.contains("-10001")) {
						FDToastUtil.show(QuestionReplyActivity.this, "发送成功");
						QuestionReplyActivity.this.finish();
					} else {
						if (state.contains("-10001")) {
							Log.d("ww", "参数不完整");
						} else if (state.contains("-10002")) {
							FDToastUtil.show(QuestionReplyActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
							Intent intent = new Intent();
							intent.setClass(QuestionReplyActivity.this, LoginActivity.class);
							startActivity(intent);
							// Finishing after starting login keeps the back button from returning
							// to a screen with expired credentials.
							QuestionReplyActivity.this.finish();
							System.out.println("安全验证失败");
							Log.d("ww", "安全验证失败");
						} else if (state.contains("-10003")) {
							Log.d("ww", "系统错误，请稍后重试！");
						}
					}
					break;
				// On failure the screen stays open with the typed text intact, so the user can
				// press send again.
				case 2003://请求失败
					Log.w("doc_question_list", "加载数据失败！");
					FDToastUtil.show(QuestionReplyActivity.this, "加载数据失败！");
					break;

				default:
					break;
			}

		}

	};
}

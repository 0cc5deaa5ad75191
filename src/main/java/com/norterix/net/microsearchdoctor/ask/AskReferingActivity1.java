/*
 * Reply screen for one patient question. onCreate shows the patient's nickname, avatar, question,
 * time and region from intent extras and opens the soft keyboard after 200 ms. onStart reloads the
 * doctor's credentials from the "msd" preferences. Send starts MyThread, which posts the reply on
 * a worker thread and parses the returned "state". Back to the UI thread, the screen closes only
 * on "10001"; otherwise the button is re-enabled and a failure toast is shown.
 */
package com.norterix.net.microsearchdoctor.ask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDNetUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.person.PersonActivity;

import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 用于应答转诊窗口
 */
public class AskReferingActivity1 extends Activity implements View.OnClickListener {
	ImageView back_iv, iv;
	TextView name_tv, time_tv, tv1, tv_address;
	EditText et_refering_mes;
	String doctor_id, question_id, doctor_type, token, device_id,head_thumb;
	String question_content,nickname,question_time;
	Button btn_refering_send;
	private static final String TAG = AskReferingActivity1.class.getName();
	/**
	 * Holds the trimmed input. onClick writes it on the UI thread and MyThread later reads it.
	 */
	String message = "" ;
	private FDImageLoader mFdImageLoader;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// The loader is configured before displayImage is called further down in onCreate.
			mFdImageLoader = FDImageLoader.getInstance(this);
			mFdImageLoader.setImageSubDirInSDCard("msd");
			mFdImageLoader.setImageUpperLimitPix(1000);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply);
		tv_address = (TextView) findViewById(R.id.tv_address);
		name_tv = (TextView) findViewById(R.id.name_tv1);
		time_tv = (TextView) findViewById(R.id.time_tv);
		iv = (ImageView) findViewById(R.id.iv);
		back_iv = (ImageView) findViewById(R.id.back_iv);
		back_iv.setOnClickListener(this);
		findViewById(R.id.me_iv).setOnClickListener(this);
		tv1 = (TextView) findViewById(R.id.sex_txt);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		last_region_name = bundle.getString("last_region_name");
		// A null, empty or literal "(null)(null)(null)" region shows the fallback text instead.
		if (last_region_name == null || "".equals(last_region_name)
				|| "(null)(null)(null)".equals(last_region_name)) {
			last_region_name = "未知地区";
		}
		tv_address.setText(last_region_name);
		question_id = bundle.getString("question_id");// 问题id
		question_content = bundle.getString("question_content");// 患者问题
		nickname = bundle.getString("nickname");//患者昵称
		head_thumb = bundle.getString("head_thumb");
		question_time = bundle.getString("question_time");
		et_refering_mes = (EditText) findViewById(R.id.et_refering_mes);
		// Lets the reply wrap over several lines instead of scrolling sideways.
		et_refering_mes.setSingleLine(false);  
		et_refering_mes.setHorizontallyScrolling(false);
		et_refering_mes.requestFocus();
		// The task cancels its own Timer when it runs, so it fires once and the timer thread then
		// ends. It is also where imm is assigned.
		final Timer timer = new Timer();  
		//设置200毫秒之后运行task  
		timer.schedule(new TimerTask() {  
			@Override  
			public void run() {  
				timer.cancel();
				//显示软键盘  
				imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.showSoftInput(et_refering_mes, InputMethodManager.SHOW_FORCED);  
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);  
			}  
		}, 200);  
		btn_refering_send = (Button) findViewById(R.id.btn_refering_send);
		btn_refering_send.setOnClickListener(this);
		tv1.setText(question_content);
		name_tv.setText(nickname);
		mFdImageLoader.displayImage(head_thumb, iv);
		time_tv.setText(question_time);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Assigned only by the timer task in onCreate; onClick and onPause both use it.
	 */
	private InputMethodManager imm;
	String last_region_name =""; 
	public void onClick(View v) {
		// Read on every click, including back and profile, but it is only sent on the send button.
		message = et_refering_mes.getText().toString().trim();
		switch (v.getId()) {
		case R.id.btn_refering_send:
			imm.hideSoftInputFromWindow(et_refering_mes.getWindowToken(), 0); //强制隐藏键盘 
			if (!message.equals("") && message != null) {
				// The page closes once the reply is taken; until then the button stays off.
				btn_refering_send.setEnabled(false);
				new MyThread().start();
			}else{
				if(message.equals("")){
					FDToastUtil.show(this,"您输入的内容为空，请重新输入");
				}
			}
			break;
			
		case R.id.back_iv:
			imm.hideSoftInputFromWindow(et_refering_mes.getWindowToken(), 0); //强制隐藏键盘 
			finish();
			break;
			
		case R.id.me_iv:
			Intent intent = new Intent(getApplicationContext(),
					PersonActivity.class);
			startActivity(intent);
			// Finishing after starting PersonActivity keeps this page off the back stack.
			finish();
			break;
			
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloaded on each start. MyThread reads these fields at send time, so the latest stored
		// credentials are used.
		doctor_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
		doctor_type = FDSharedPreferencesUtil.get(this, "msd", "doc_type");
		 token = FDSharedPreferencesUtil.get(this, "msd", "token");
		 device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
	}

	public class MyThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Keys are paired by position with values below.
			String keys[] = new String[] { "client_key", "device_id", "token",
					"doc_id", "question_id", "message"};
			System.out.println("message" + message);
			String values[] = new String[] {"CLIENT_KEY_PLACEHOLDER",
					device_id, token, doctor_id,
					question_id, message};
			// postDataForString runs inline on this worker thread, keeping the network call off
			// the UI thread.
			FDNetUtil fdNetUtil = new FDNetUtil();
			String result = fdNetUtil
					.postDataForString(AskReferingActivity1.this, keys, values,
							Interfaces.DOCTORANSWERUSERQUESTION, null, null);
			System.out.println("result:::" + result);
			String state = "";
			// If the result cannot be parsed, state stays "" and the send is treated as failed.
			try {
				state = new JSONObject(result).optString("state");
			} catch (Exception e) {
				e.printStackTrace();
			}
			final boolean sent = "10001".equals(state);
			// The finish or re-enable must run on the UI thread because it touches views and the
			// activity.
			runOnUiThread(new Runnable() {
				public void run() {
					if (sent) {
						finish();
					} else {
						btn_refering_send.setEnabled(true);
						FDToastUtil.show(AskReferingActivity1.this, "发送失败");
					}
				}
			});
		}
	}
	@Override
	protected void onPause() {  
		super.onPause();  
		// Hides the keyboard whenever the screen loses the foreground.
		imm.hideSoftInputFromWindow(et_refering_mes.getWindowToken(), 0); //强制隐藏键盘 
	}  
}

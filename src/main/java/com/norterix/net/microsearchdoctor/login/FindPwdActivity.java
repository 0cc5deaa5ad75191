/*
 * Resets a forgotten password in two requests: one button asks for an SMS code for the entered
 * phone, and submit validates the form and sends the phone, code and hashed password. Each reply
 * reaches its own Handler, which checks a state code and shows a toast. A successful code request
 * starts a 60-second countdown thread that updates the button through getcodeHandler, and
 * onDestroy stops that thread.
 */
package com.norterix.net.microsearchdoctor.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.kwapp.net.fastdevelop.utils.FDMD5Util;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.ValidateUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Desc 找回密码
 */
public class FindPwdActivity extends Activity implements View.OnClickListener {
	private Button btn_regist_getcode, mBtnSubmit; // 短信验证码
	private EditText fpsw_phone, //手机号
            fpsw_two_code, //验证码
            fpsw_psw, //密码
            fpsw_apsw;//重复密码
	NetManagement netManagement;
	private MyApplication myApplication;
	/**
	 * Seconds left in the countdown, written by the countdown thread and read by the runnables it
	 * posts to the main thread.
	 */
	int time;// 倒计时时间
	/**
	 * Held so onDestroy can interrupt the countdown; it is replaced each time a code request
	 * succeeds.
	 */
	private Thread codeThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpwd);
		netManagement=NetManagement.getNetManagement();
        initView();
	}

	private void initView() {
        fpsw_phone = (EditText) findViewById(R.id.fpsw_phone);
        fpsw_two_code = (EditText) findViewById(R.id.fpsw_two_code);
        fpsw_psw = (EditText) findViewById(R.id.fpsw_psw);
        fpsw_apsw = (EditText) findViewById(R.id.fpsw_apsw);
        btn_regist_getcode = (Button) findViewById(R.id.btn_regist_gettcode);
		btn_regist_getcode.setOnClickListener(this);
        mBtnSubmit = (Button) findViewById(R.id.btn_findpwd_submit);
        mBtnSubmit.setOnClickListener(this);
	}

	/**
	 * @Desc 倒计时
	 */
	Handler getcodeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * @Desc 标题
	 */
	protected void onResume() {
		super.onResume();
		myApplication = (MyApplication) getApplication();
		myApplication.setTitleNohome(this, "找回密码");
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (codeThread != null) {
			codeThread.interrupt();
		}
		// Dropping queued callbacks stops countdown updates that were already posted from touching
		// the button after the activity is gone.
		getcodeHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_regist_gettcode:
			String phone = fpsw_phone.getText() + "";
			// Only the emptiness test uses trimmed text, so an all-space entry gets the
			// enter-a-phone prompt, while the untrimmed text goes to ValidateUtil.isPhoneNumber.
			if (phone.trim().length() > 0) {
				if (ValidateUtil.isPhoneNumber(phone)) {
					//获取验证码
					netManagement.getString(this, getTwoPswHandler, new String[] { "client_key", "phone" }, new String[] { "YOUR_CLIENT_KEY", phone }, Interfaces.docForgetPwdAuthcode, "");
				} else {
					Toast.makeText(FindPwdActivity.this, "请输入正确的手机号", 0).show();
				}
			} else {
				Toast.makeText(FindPwdActivity.this, "请输入手机号", 0).show();
			}
			break;
		case R.id.btn_findpwd_submit: //找回密码提交网络
			String phones = fpsw_phone.getText().toString().trim();
			String auth_code = fpsw_two_code.getText().toString().trim();
			String pwd = fpsw_psw.getText().toString().trim();
			// Requires six or more word characters (letters, digits, underscore) and nothing else:
			// "abc12" fails on length, and "abc 123" fails because trimming cannot remove the
			// space in the middle.
			Pattern p = Pattern.compile("^\\w{6,}$");
			Matcher pwdM = p.matcher(pwd);
			String repwd = fpsw_apsw.getText().toString().trim();
			// 1.检验手机号
			if (phones != null && ValidateUtil.isPhoneNumber(phones)) {
				if (auth_code != null && !auth_code.equals("")) {//检查核对验证码
					if (pwdM.matches()) {//检查密码格式
						if (repwd != null && !repwd.equals("")) {//检查重复密码
							if (pwd.equals(repwd)) {//判断两次输入是否一致
								netManagement.getString(FindPwdActivity.this, getPswHandler, new String[] { "client_key", "phone", "auth_code", "pwd" }, new String[] { "YOUR_CLIENT_KEY", phones, auth_code, FDMD5Util.getMD5(pwd) }, Interfaces.doctorForgetPWD, "修改中，请稍候");
							} else {
								FDToastUtil.show(this, "两次输入密码不一致");
							}
						} else {
							FDToastUtil.show(this, "请输入重复密码");
						}
					} else {
						FDToastUtil.show(this, "请输入6位以上的密码");
					}
				} else {
					FDToastUtil.show(this, "请输入验证码");
				}
			} else {/** 手机格式不正确 */
				FDToastUtil.show(this, "请正确输入手机号码");
			}
			break;
		default:
			break;
		}

	}

	/**
	 * @Desc：网络请求结果集
	 */
	private final Handler getTwoPswHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Only what 2002 is handled; a message with any other what value is ignored without
			// feedback.
			switch (msg.what) {
			case 2002: // 成功
				String mMap = msg.obj + "";
				// Only the JSON state field is checked; "-10001" contains "10001", so the success
				// branch also requires that "-10001" is absent.
				String state = JSON.parseObject(mMap).getString("state");
				if (state.contains("10001")&&!state.contains("-10001")) {
					Toast.makeText(FindPwdActivity.this, "验证码发送成功，请留意您的短信收件箱！", 0).show();
					getCodeButton();
				} else if (state.contains("-10001")) {
					Log.d("ww", "参数不完整");
				} else if (state.contains("-10002")) {
					Toast.makeText(FindPwdActivity.this, "安全验证失败", 0).show();
				} else if (state.contains("-10003")) {
					Toast.makeText(FindPwdActivity.this, "手机号不存在！", 0).show();
				} else if (state.contains("-10004")) {
					Toast.makeText(FindPwdActivity.this, "系统错误，请稍后重试", 0).show();
				}
				break;
			}
		};

		// 获取验证码后,倒计时
		private void getCodeButton() {
			/** 60s倒计时 */
			btn_regist_getcode.setBackgroundResource(R.drawable.getcoding);
			// Disabling the button blocks further code requests until the countdown restores it at
			// zero.
			btn_regist_getcode.setClickable(false);// 设置不可点击
			codeThread = new Thread() {
				public void run() {
					super.run();
					// Runs 61 passes, from 60 down to 0, sleeping a second before each label
					// update; on the pass where i is 0, a second post restores the text,
					// background and clickability.
					for (int i = 60; i >= 0; i--) {
						time = i;
						try {
							Thread.sleep(1000);
							getcodeHandler.post(new Runnable() {
								public void run() {
									String str = time + "秒重试";
									btn_regist_getcode.setText(str);
								}
							});
							if (i == 0) {
								getcodeHandler.post(new Runnable() {
									public void run() {
										btn_regist_getcode.setBackgroundResource(R.drawable.getcode);
										btn_regist_getcode.setText("获取验证码");
										btn_regist_getcode.setClickable(true);
									}
								});
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							// An interrupt from onDestroy ends the thread at once, so the button
							// is not reset.
							return;
						}
					}
				}
			};
			codeThread.start();
		}
	};
	/**
	 * @Desc 忘记密码发送请求数据[10001:修改成功,-10001:参数不完整,-10002:验证失败,-10003:手机号不存在,-10004:验证码错误,-10005:验证码失效,-10006:与原密码相同]
	 */
	private final Handler getPswHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2002: // 成功
				String mMap = msg.obj + "";
				// Here the raw reply text is searched without JSON parsing, with the same guard
				// against "-10001" also containing "10001".
				String state = mMap;
				if (state.contains("10001")&&!state.contains("-10001")) {
					Toast.makeText(FindPwdActivity.this, "密码重置成功", 0).show();
					// Success ends the activity; every failure branch leaves the form open.
					FindPwdActivity.this.finish();
				} else if (state.contains("-10001")) {
					Toast.makeText(FindPwdActivity.this, "参数不完整", 0).show();
				}
				else if (state.contains("-10002")) {
					Toast.makeText(FindPwdActivity.this, "安全验证失败", 0).show();
				} else if (state.contains("-10003")) {
					Toast.makeText(FindPwdActivity.this, "手机号不存在！", 0).show();
				} else if (state.contains("-10004")) {
					Toast.makeText(FindPwdActivity.this, "验证码错误", 0).show();
				} else if (state.contains("-10005")) {
					Toast.makeText(FindPwdActivity.this, "验证码失效", 0).show();
				} else if (state.contains("-10006")) {
					Toast.makeText(FindPwdActivity.this, "该密码与原密码相同", 0).show();
				}
				break;
			}
		};
	};

}

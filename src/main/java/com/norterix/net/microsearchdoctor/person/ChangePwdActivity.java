/*
 * Lets a signed-in doctor change their password. onClick throttles taps, checks the three fields
 * in turn, and sends the old and new passwords through FDMD5Util, together with the stored device
 * id, token and doc id, to CHANGE_DOC_PWD. The reply's state string arrives on handler. On success
 * the saved login is cleared, HomeActivity is started and activities are closed through
 * MyApplication; known error codes show a toast.
 */
package com.norterix.net.microsearchdoctor.person;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.utils.FDMD5Util;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePwdActivity extends Activity implements View.OnClickListener{
	
	Button mBtnSure;
	EditText old_pwd_et;
	EditText new_pwd_et;
	EditText re_new_pwd_et;
	NetManagement mNetManagement;
	
	String old_pwd; 
	String new_pwd;
	Matcher new_pwdM;
	String re_new_pwd;
	
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch (msg.what) {
			case 2002:
				// msg.obj is used directly as the state string; success is "10001" without
				// "-10001", because "-10001" itself contains "10001".
				String state = msg.obj.toString().trim();
				if(state !=null && !state.equals("")){
				if ((state.contains("10001")) && (!state.contains("-10001"))) {
					FDToastUtil.show(ChangePwdActivity.this, "修改密码成功");
					Intent intent = new Intent(ChangePwdActivity.this,HomeActivity.class);
					startActivity(intent);
					// The saved login flag and password are cleared after a successful change, so
					// the old credentials are not reused.
					FDSharedPreferencesUtil.save(ChangePwdActivity.this, "login", "isLogin", "no");
					FDSharedPreferencesUtil.save(ChangePwdActivity.this, "login", "pwd", "");
					mMyApplication.destroyActivity();
					finish();
				} else {
					// 参数不完整
					if(!state.contains("-10001")){
						// 安全验证失败
						if(state.contains("-10002")){
							FDToastUtil.show(ChangePwdActivity.this, "安全验证失败");
						}
						// 当前密码不正确
						else if(state.contains("-10003")){
							FDToastUtil.show(ChangePwdActivity.this, "当前密码不正确");
						}
						// 新密码与原密码相同
						else if(state.contains("-10004")){
							FDToastUtil.show(ChangePwdActivity.this, "新密码不能与原密码相同");
						}
					}
				}
			}
				
				break;

			default:
				break;
			}
		}
	};
	private MyApplication myApplication;
	/**
	 * Set in onCreate and used by handler after success; myApplication above is set separately in
	 * onResume for the title bar.
	 */
	MyApplication mMyApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepwd);
		mNetManagement = NetManagement.getNetManagement();
		mMyApplication = (MyApplication) getApplication();
		initView();
	}
	
	private void initView(){
		old_pwd_et = (EditText) findViewById(R.id.old_pwd_et);
		new_pwd_et = (EditText) findViewById(R.id.new_pwd_et);
		re_new_pwd_et = (EditText) findViewById(R.id.re_new_pwd_et);
		mBtnSure = (Button) findViewById(R.id.btn_changepwd_sure);
		mBtnSure.setOnClickListener(this);
	}
	
	void getData(){
		old_pwd = old_pwd_et.getText().toString().trim();
		new_pwd = new_pwd_et.getText().toString().trim();
		// Matches six or more word characters (letters, digits, underscore) and nothing else, so
		// "abc12" fails, "abc_123" passes, and any space or symbol fails.
		Pattern pass = Pattern.compile("^\\w{6,}$");
		new_pwdM = pass.matcher(new_pwd);
		re_new_pwd = re_new_pwd_et.getText().toString().trim();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		myApplication = (MyApplication) getApplication();
		myApplication.setTitleNohome(this,"密码管理");
	}

	long lastClick=0;
	@Override
	public void onClick(View v) {
		// Taps within 1000 ms of the last accepted tap only show a warning; lastClick moves only
		// on accepted taps.
		if(System.currentTimeMillis()-lastClick<=1000){
			Toast.makeText(this, "不要点那么快呀!!!", Toast.LENGTH_SHORT).show();
		}else{
			lastClick=System.currentTimeMillis();
			getData();
			// getData has just refreshed the fields. The checks run in order: current password
			// present, new password matches the pattern, confirmation present, confirmation equal.
			// The first failure shows its toast and nothing is sent.
			if(!(old_pwd==null) && !(old_pwd.equals(""))){
				if(!new_pwdM.matches()){
					FDToastUtil.show(this, "请输入6位以上新密码");
				}else{
					if(re_new_pwd==null || re_new_pwd.equals("")){
						FDToastUtil.show(this, "请输入确认密码");
					}else{
						if(!re_new_pwd.equals(new_pwd)){
							FDToastUtil.show(this, "两次密码输入新密码不一致");
							return;
						}else{
							
							String[] keys = new String[]{"client_key", "device_id", "token", "doc_id", "old_pwd", "new_pwd"};
							String[] values = new String[]{"YOUR_CLIENT_KEY", FDSharedPreferencesUtil.get(ChangePwdActivity.this, "msd", "device_id"), 
									FDSharedPreferencesUtil.get(ChangePwdActivity.this, "msd", "token"), 
											FDSharedPreferencesUtil.get(ChangePwdActivity.this, "msd", "doc_id"),
											FDMD5Util.getMD5(old_pwd), FDMD5Util.getMD5(new_pwd)};
							mNetManagement.getString(getApplicationContext(), handler,
									keys,
									values, Interfaces.CHANGE_DOC_PWD, null);
						}
					}
				}
			}else{
				FDToastUtil.show(this, "请输入当前密码");
			}
		}
	}
}

/*
 * Runs the doctor login screen: it prefills phone and password from the "login" preferences,
 * checks them with regexes on click, and posts the MD5-hashed password with a device id to the
 * login endpoint through NetManagement. The response arrives in handler. On success it writes the
 * token, ids and profile to the "msd" and "login" preferences and to MyApplication statics, then
 * loads contacts and opens MainActivity. It then requests the joined work groups and finishes the
 * screen. The group-list reply replaces MyApplication.jionWorkGroupList and joins the groups on a
 * background thread when the XMPP connection is authenticated. The static loginActivity lets
 * ReSucc call login on this instance, which needs onResume to have set mNetManagement first.
 */
package com.norterix.net.microsearchdoctor.login;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.kwapp.net.fastdevelop.utils.FDMD5Util;
import com.kwapp.net.fastdevelop.utils.FDOtherUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.BitmapUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.home.MainActivity;
import com.norterix.net.microsearchdoctor.home.WelcomeActivity;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.util.GetContactList;
import com.norterix.net.microsearchdoctor.util.KeyBoardUtils;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.work.group.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity  extends InstrumentedActivity implements View.OnClickListener{
	private NetManagement mNetManagement;
	private EditText mEtNum, mEtPwd;

	private Button mTvRegist;
	private TextView mTvFind;
	private Button mBtnLogin;
	private String phone;
	private String pwd;

	/**
	 * Assigned in onCreate so that other screens, such as ReSucc, can start a login through this
	 * live instance.
	 */
	public static LoginActivity loginActivity;
	
	private Dialog loadingDialog;
	public static String bd_channel_id;
	public static String bd_user_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
        initView();
	    loginActivity = this;
	}

	
    /**
     * Hides the soft keyboard for both input fields whenever the screen stops.
     */
    public void onStop(){
        super.onStop();
        KeyBoardUtils.closeKeybord(mEtNum, this);
        KeyBoardUtils.closeKeybord(mEtPwd, this);
    }
    
	
    protected void onDestroy(){
    	super.onDestroy();
    }
    
    /**
     * Binds XXService with LOGIN_ACTION; once it connects, mServiceConnection logs in with
     * Constant.account and Constant.password.
     */
    private void bindXMPPService() {
    	Intent mServiceIntent = new Intent(this, XXService.class);
    	mServiceIntent.setAction(LOGIN_ACTION);
    	bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE
    			| BIND_DEBUG_UNBIND);
    }
	
	public static final String ACTION = "com.norterix.net.microsearchdoctor.login.LoginActivity";
	public static final String LOGIN_ACTION = "com.way.action.LOGIN";
	
    ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, final IBinder iBinder) {
            // The binder is cast to XXService.XXBinder, so the service must return that binder
            // type for LOGIN_ACTION.
            mXxService = ((XXService.XXBinder) iBinder).getService();
    		mXxService.Login(Constant.account, Constant.password);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Unregisters the status callback before dropping the reference, so no callback
			// reaches a service that is gone.
			mXxService.unRegisterConnectionStatusCallback();	
			mXxService = null;
		}
	};
	private XXService mXxService;
	
    
    /**
     * login reads mNetManagement, which is assigned only here and in getJionGroupRoom, so login
     * works only after the first resume.
     */
    protected void onResume(){
        super.onResume();
        mNetManagement = NetManagement.getNetManagement();
    }
	
	/**
	 * Prefills both fields from the "login" preferences that saveInfo2Local writes after a
	 * successful login.
	 */
	private void initView() {
		mEtNum = (EditText) findViewById(R.id.et_login_num);
		//从 默认获取保持的电话号码
		mEtNum.setText(FDSharedPreferencesUtil.get(this, "login", "phone"));
		mEtPwd = (EditText) findViewById(R.id.et_login_pwd);
		mEtPwd.setText(FDSharedPreferencesUtil.get(this, "login", "pwd"));
		mBtnLogin = (Button) findViewById(R.id.btn_login);
		mTvFind = (TextView) findViewById(R.id.tv_login_pwd);
		mTvRegist = (Button) findViewById(R.id.tv_login_register);
		mBtnLogin.setOnClickListener(this);
		mTvFind.setOnClickListener(this);
		mTvRegist.setOnClickListener(this);

		//设置点击效果
		mBtnLogin.setBackgroundDrawable(BitmapUtil.newSelector(LoginActivity.this,mBtnLogin.getBackground()));
		mTvRegist.setBackgroundDrawable(BitmapUtil.newSelector(LoginActivity.this,mTvRegist.getBackground()));
	}
	
	
	/**
	 * 登录的方法
	 * @param phone
	 * @param pwd
	 * @param context
	 * @param isShowMsg   是否提示
	 */
	public void login(String phone,String pwd,Context context,boolean isShowMsg){
		// keys and values are parallel arrays, so each value must keep the position of its key.
		String[] keys = { "client_key","device_id", "phone", "pwd" };
		String client_key = "YOUR_CLIENT_KEY";
		// The device id is the UUID with colons removed; the handler and getJionGroupRoom derive
		// it the same way, so the stored and sent ids match.
		String device_id = FDOtherUtil.getUUID(this).replace(":", "");
		// The fields keep the password as typed, before hashing, and saveInfo2Local later stores
		// these values.
		this.phone = phone;
		this.pwd = pwd;
		// Only the local copy sent in the request is replaced by its MD5 hash.
		pwd = FDMD5Util.getMD5(pwd);
		String[] values = { client_key,device_id, phone, pwd };
		// The reply goes to handler; the last argument is "" when isShowMsg is true and null
		// otherwise.
		mNetManagement.getJson(context, handler, keys, values, Interfaces.DOC_LOGIN,isShowMsg?"":null);
	}
	
	
	/**
	 * 登录的方法
	 * @param phone
	 * @param pwd
	 */
	public void login(String phone,String pwd){
		// Uses this activity as the context with messages on; any exception is printed and not
		// passed to the caller.
		try {
			login(phone,pwd,this,true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles the login reply. It also holds the group-list handler and the helpers that its
	 * success branch calls.
	 */
	private final Handler handler = new Handler() {
		// Receives the reply to getJionGroupRoom; here success means a state equal to "10001"
		// exactly.
		Handler JionGroupRoomHandler = new Handler() {
			public void handleMessage(Message msg) {
				HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
				switch (msg.what) {
				case 2002:
					 if ("10001".equals(res.get("state"))) {
						// The old list is emptied before the reference is replaced, so any holder
						// of the previous list sees it empty.
						if(MyApplication.jionWorkGroupList.size()>0){
							MyApplication.jionWorkGroupList.clear();
						}
						MyApplication.jionWorkGroupList = (ArrayList) res.get("group_list");
						// 聊天服务器先于群列表登录好时，拿到列表再加入群
						new Thread() {
							public void run() {
								if (com.norterix.net.microsearchdoctor.smack.SmackImpl.mXMPPConnection != null
										&& com.norterix.net.microsearchdoctor.smack.SmackImpl.mXMPPConnection.isAuthenticated()) {
									new com.norterix.net.microsearchdoctor.work.group.GroupChatBiz().joinGroup();
								}
							}
						}.start();
					}
					break;
				case 2003:
					Toast.makeText(LoginActivity.this, "服务器通信失败,请稍后再试", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				
					String state = result.get("state").toString().trim();
					if (state != null && !state.equals("")) {
						// Error codes contain the success code as text: "-10001".contains("10001")
						// is true. The second test stops such replies from being read as a
						// success.
						if (state.contains("10001")&&!state.contains("-10001")) {
							try {
								String device_id = FDOtherUtil.getUUID(LoginActivity.this).replace(
										":", "");
								// Persists the session values that later requests read back, for
								// example the token and doc_id used in getJionGroupRoom.
								FDSharedPreferencesUtil.save(LoginActivity.this, "msd","device_id", device_id);
								FDSharedPreferencesUtil.save(LoginActivity.this, "msd", "is_busy", "0");
								FDSharedPreferencesUtil.save(LoginActivity.this, "msd", "token", result.get("token").toString().trim());
								HashMap<String, Object> doc_info = (HashMap<String, Object>) result.get("doc_info");
								HashMap<String, Object> edit_info = (HashMap<String, Object>) result.get("edit_info");
								System.out.println("login doc_id  :::::"+DataUtils.getString(doc_info, "doc_id"));
								FDSharedPreferencesUtil.save(LoginActivity.this, "msd", "doc_id", DataUtils.getString(doc_info, "doc_id"));
								
								//初始化参数信息
								MyApplication.DEVICE_ID = device_id;
								MyApplication.TOKEN = result.get("token").toString().trim();
								MyApplication.DOC_ID = DataUtils.getString(doc_info, "doc_id").toString();
								//医生还是助理
								FDSharedPreferencesUtil.save(LoginActivity.this, "msd", "doc_type", DataUtils.getString(doc_info, "doc_type"));
								//角色标识
								FDSharedPreferencesUtil.save(LoginActivity.this, "msd", "p","1");
								
								// 保存data到本地
								saveInfo2Local(doc_info, edit_info);

								//获取好友放到对象里
								GetContactList getContactList = new GetContactList(
										loginActivity);
								// Built with the static loginActivity, which equals this instance
								// once onCreate has run.
								getContactList.getContactList();
								//登录成功
								WelcomeActivity.loginByFlag = -1;
								// These flags are set before the screen finishes, so the other
								// screens that read them see a logged-in state.
								MyApplication.LOGIN_IN = true;
								// 进入首页
								goHomeActivity(doc_info, edit_info);
								
								/******************登录(开始)************************/
								MyApplication.phoneNum = FDSharedPreferencesUtil.get(LoginActivity.this, "login", "phone");
								// The username is the phone that saveInfo2Local has just saved to
								// the preferences, so that call must come before this block.
								UserEntity userEntity = new UserEntity();
								String username = MyApplication.phoneNum;
								userEntity.setUsername(username);
								userEntity.setPassword(Constant.password);
								// The chat user id is the phone joined to
								// MyApplication.serviceName by "@", for example 13800000000@
								// followed by the service name.
								userEntity.setUser(username + "@" + MyApplication.serviceName);
								MyApplication.currentUser = userEntity;
								// Sends the group-list request; its reply is handled by
								// JionGroupRoomHandler after this activity finishes.
								getJionGroupRoom();
								LoginActivity.this.finish();
								/******************登录(结束)************************/
								
							} catch (Exception e) {
								// If a step fails, the values saved before it remain in the
								// preferences, and finish is skipped, so the screen stays open.
								e.printStackTrace();
							}
						} else {
							// Only codes -10001 to -10005 show a message; any other state shows
							// nothing.
							if (state.contains("-10001")) {
								FDToastUtil.show(LoginActivity.this, "登陆参数不完整！");
							} else if (state.contains("-10002")) {
								FDToastUtil.show(LoginActivity.this, "安全验证失败！");
							} else if (state.contains("-10003")) {
								FDToastUtil.show(LoginActivity.this, "手机号不存在！");
							} else if (state.contains("-10004")) {
								FDToastUtil.show(LoginActivity.this, "密码错误！");
							} else if (state.contains("-10005")) {
								FDToastUtil.show(LoginActivity.this, "系统错误，请稍后重试！");
							}
						}
					}
				break;
			case 2003:
				// Receives code 2003, which this handler reports as a failure to reach the server.
				Toast.makeText(LoginActivity.this, "服务器通信失败,请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

		// 获取加入的工作组房间信息
		public void getJionGroupRoom() {
			// Fetches the singleton again, so this request does not depend on the field that
			// onResume set.
			mNetManagement = NetManagement.getNetManagement();
			String[] keys = { "client_key", "device_id", "token",
					"doc_id","group_type" };
			String client_key = "YOUR_CLIENT_KEY";
			String group_type = "3";
			String token = FDSharedPreferencesUtil.get(LoginActivity.this,
					"msd", "token");
			// Overwrites the phone field with the saved phone, and Constant.account becomes the
			// account that XXService logs in with.
			phone = FDSharedPreferencesUtil.get(LoginActivity.this, "login",
					"phone");
			Constant.account = phone;
			String device_id = FDOtherUtil.getUUID(LoginActivity.this).replace(
					":", "");
			String[] values = { client_key, device_id, token,
					FDSharedPreferencesUtil.get(LoginActivity.this, "msd",
							"doc_id"),group_type };
			mNetManagement.getJson(LoginActivity.this,
					JionGroupRoomHandler, keys, values,
					Interfaces.groupList,null);
		}
		
		/**
		 * 跳到首页
		 */
		public void goHomeActivity(HashMap<String, Object> doc_info,
				HashMap<String, Object> edit_info) {
			// Both arguments are ignored; this only starts MainActivity.
			startActivity(new Intent(LoginActivity.this, MainActivity.class));
		}

		// 保存个人信息
		private void saveInfo2Local(HashMap<String, Object> doc_info,
				HashMap<String, Object> edit_info) {
			// Writes isLogin, phone and password to "login" from the fields that login() set. The
			// profile keys come from doc_info and edit_info into "msd", and DataUtils.getString
			// reads each value.
			FDSharedPreferencesUtil.save(LoginActivity.this, "login", "isLogin",
					"yes");
			FDSharedPreferencesUtil.save(LoginActivity.this, "login", "phone",
					phone);
			// Read back from the preferences just written, so Constant.account matches the saved
			// phone.
			Constant.account = FDSharedPreferencesUtil.get(LoginActivity.this,
					"login", "phone");
			FDSharedPreferencesUtil.save(LoginActivity.this, "login", "pwd",
					pwd);
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd", "city_id",
					DataUtils.getString(doc_info, "city_id"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd", "doc_id",
					DataUtils.getString(doc_info, "doc_id"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd", "doc_type",
					DataUtils.getString(doc_info, "doc_type"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd", "doc_name",
					DataUtils.getString(edit_info, "doc_name"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd",
					"subject_id",
					DataUtils.getString(edit_info, "subject_id"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd",
					"subject_name",
					DataUtils.getString(edit_info, "subject_name"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd", "sex",
					DataUtils.getString(edit_info, "sex"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd",
					"is_authen", DataUtils.getString(edit_info, "is_authen"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd",
					"province_id",
					DataUtils.getString(doc_info, "province_id"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd", "sex",
					DataUtils.getString(edit_info, "sex"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd", "position",
					DataUtils.getString(edit_info, "position"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd", "hospital",
					DataUtils.getString(edit_info, "hospital"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd",
					"be_good_at",
					DataUtils.getString(edit_info, "be_good_at"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd", "bir_ym",
					DataUtils.getString(edit_info, "bir_ym"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd",
					"certification_pic",
					DataUtils.getString(edit_info, "certification_pic"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd",
					"work_experience",
					DataUtils.getString(edit_info, "work_experience"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd", "money",
					DataUtils.getString(doc_info, "money"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd",
					"head_thumbnail",
					DataUtils.getString(doc_info, "head_thumbnail"));
			// Also kept in Constant so that screens can use the avatar without reading the
			// preferences.
			Constant.HEAD_THUMBNAIL = DataUtils.getString(doc_info,
					"head_thumbnail");
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd", "doc_type",
					DataUtils.getString(doc_info, "doc_type"));
			FDSharedPreferencesUtil.save(LoginActivity.this, "msd",
					"education",
					DataUtils.getString(edit_info, "education"));
		}
	};
	
	
	/**
	 * 使用正则提取 手机号码和密码
	 */
	private Matcher phoneM,pwdM;
	/**
	 * Only builds the matchers from the trimmed field text; onClick then calls matches() on them.
	 */
	void getDate(){
		phone = mEtNum.getText().toString().trim();
		// Accepts either a mobile number of 1 plus ten digits, such as 13800000000, or an
		// area-coded landline with an optional hyphen and an optional extension of 1 to 4 digits,
		// such as 0755-12345678.
		Pattern phonePattern = Pattern.compile("((^(1)[0-9]{10}$)|(^0[1,2]{1}\\d{1}-?\\d{8}$)|(^0[3-9]{1}\\d{2}-?\\d{7,8}$)|(^0[1,2]{1}\\d{1}-?\\d{8}-(\\d{1,4})$)|(^0[3-9]{1}\\d{2}-?\\d{7,8}-(\\d{1,4})$))");
		phoneM = phonePattern.matcher(phone);
		pwd = mEtPwd.getText().toString().trim();
		// Requires at least six word characters (letters, digits or underscore), so "abc12" fails
		// and "abc123" passes.
		Pattern pass=Pattern.compile("^\\w{6,}$");
		pwdM = pass.matcher(pwd);
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isOk = false;
		// A repeat count of 0 means a held Back key acts only once. The event is consumed, so the
		// default Back handling does not run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			//返回的时候把可能存在的主页关闭
			this.finish();
			try {
				String isLogin = FDSharedPreferencesUtil.get(this, "login",
						"isLogin");
				// The home screen is closed only when a login has been recorded and its static
				// instance exists.
				if ("yes".equals(isLogin) && HomeActivity.homeActivity!=null) {
					HomeActivity.homeActivity.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		    isOk = true;
		} else {
			isOk = super.onKeyDown(keyCode, event);
		}
		return isOk;
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			getDate();
            // The phone is checked before the password, so only the first problem is shown, and
            // login runs only when both pass.
            if(!phoneM.matches()){
            	FDToastUtil.show(this, "请正确输入你的手机号码");
            }else if(!pwdM.matches()){
            	FDToastUtil.show(this, "请正确输入你的密码");
            }else{
            	login(phone,pwd);
            }
			break;
		case R.id.tv_login_register:
			Intent intent = new Intent(LoginActivity.this,RegistActivity.class);
			// The "from" extra marks the registration screen as opened for a new registration.
			intent.putExtra("from", "register");
			startActivity(intent);
			break;
		case R.id.tv_login_pwd:
			startActivity(new Intent(LoginActivity.this,FindPwdActivity.class));
			break;
		default:
			break;
		}
	}

}

/*
 * Shows the signed-in doctor's profile, or a login and register prompt when nobody is signed in,
 * and routes taps to the related screens. init reads login state, profile fields, the busy flag
 * and the verification status from SharedPreferences, then sets which layouts are visible.
 * onResume calls init each time and binds the XMPP service once while logged in. Toggling the busy
 * switch saves the new flag locally and posts it to the server; responses arrive on a Handler.
 * Logout sends a server request, clears the stored login values, resets global flags, leaves group
 * rooms, logs out of chat and then calls init again to show the logged-out layout.
 */
package com.norterix.net.microsearchdoctor.person;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.Attestation;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.login.RegistActivity;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.smack.SendNullPackage;
import com.norterix.net.microsearchdoctor.smack.SmackImpl;
import com.norterix.net.microsearchdoctor.util.ImageUtils;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.CircleImageView;
import com.norterix.net.microsearchdoctor.work.group.GroupChatBiz;
import com.norterix.net.microsearchdoctor.wxshare.ShareVsunActivity;

import java.util.HashMap;

/**
 * 个人中心
 */
@ContentView(R.layout.activity_my_information)
public class MyInformationActivity extends Activity implements CompoundButton.OnCheckedChangeListener{
	MyApplication myApplication;
	@ViewInject(R.id.rl_my_info_unlogin)
	RelativeLayout rl_unlogin;
	@ViewInject(R.id.rl_my_info_login)
	RelativeLayout rl_login;
	@ViewInject(R.id.iv_person_head)
	CircleImageView iv_person_head;
	@ViewInject(R.id.nick_name)
	TextView nick_name;
	@ViewInject(R.id.sex)
	TextView sex;
	@ViewInject(R.id.phone_number)
	TextView phone_number;
	@ViewInject(R.id.tv_edit_info)
	TextView mTvCInfo;
	// 退出登录
	@ViewInject(R.id.ll_07)
	LinearLayout ll_exit;
	@ViewInject(R.id.toggle_check)
	ToggleButton toggle_check;
	@ViewInject(R.id.check_state)
	TextView tv_state;
	@ViewInject(R.id.tv_mark)
	TextView position_tv;
	@ViewInject(R.id.rl_mark)
	RelativeLayout rl_mark;
	
	NetManagement mNetManagement;
	/**
	 * Holds the value read by the most recent init; "yes" means logged in. onclick tests this
	 * cached value, so login-only items follow the state as of the last init.
	 */
	String login_state = "";
	String is_authen;
	Context context;
	ImageUtils imageUtils;
	/**
	 * Busy flag as a string: "1" is busy and any other value is treated as free.
	 */
	String is_busy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		context = this;
		imageUtils = new ImageUtils(context, R.drawable.defualt_img);
		init();
	}

	/**
	 * Rebuilds the screen from stored values only and makes no network call, so it is cheap to run
	 * on every resume and after logout.
	 */
	private void init() {
		login_state = FDSharedPreferencesUtil.get(this, "login", "isLogin");
		if (login_state.equals("yes")) {
			rl_login.setVisibility(View.VISIBLE);
			rl_unlogin.setVisibility(View.GONE);
			ll_exit.setVisibility(View.VISIBLE);
			rl_mark.setVisibility(View.VISIBLE);
			imageUtils.displayImage(FDSharedPreferencesUtil.get(this, "msd", "head_thumbnail"), iv_person_head);
			nick_name.setText(FDSharedPreferencesUtil.get(this, "msd", "doc_name"));
			sex.setText(FDSharedPreferencesUtil.get(this, "msd", "sex"));
			position_tv.setText(FDSharedPreferencesUtil.get(this, "msd", "position"));
			phone_number.setText(FDSharedPreferencesUtil.get(context, "login", "phone"));
			is_authen = FDSharedPreferencesUtil.get(this, "msd", "is_authen");
			is_busy =FDSharedPreferencesUtil.get(context, "msd", "is_busy");
			// setChecked runs before this init attaches the listener. On the first call, restoring
			// the stored state therefore sends no status request.
			if(is_busy.equals("1")){
				toggle_check.setChecked(true);
				tv_state.setText(R.string.tv_busy);
			}else{
				toggle_check.setChecked(false);
				tv_state.setText(R.string.tv_free);
			}
			toggle_check.setOnCheckedChangeListener(this);
			// 是否认证，0表示未认证，1表示通过认证，2表示审核中，3表示认证不通过
			if (is_authen.equals("0")) {
				mTvCInfo.setText("完善资料");
			} else if (is_authen.equals("1")) {
				mTvCInfo.setText("修改资料");
			} else if (is_authen.equals("2")) {
				mTvCInfo.setText("资料审核中");
			} else if (is_authen.equals("3")) {
				mTvCInfo.setText("完善资料");
				// Status "3" shows the same label as "0" and also shows a toast each time init
				// runs. Any value outside 0 to 3 leaves the label unchanged.
				FDToastUtil.show(this, "认证不通过，请您重新修改资料");
			}
		} else {
			rl_login.setVisibility(View.GONE);
			rl_unlogin.setVisibility(View.VISIBLE);
			ll_exit.setVisibility(View.GONE);
			rl_mark.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 改变医生接诊状态
	 */
	public void getDoctorStateData(String is_busy) {
		// Sends the busy flag with the stored device id, token and doctor id. keys and values are
		// matched by position, so both arrays must keep the same order.
		mNetManagement = NetManagement.getNetManagement();
		String[] keys = { "client_key", "device_id", "token", "doc_id", "is_busy" };
		String[] values = { "YOUR_CLIENT_KEY", FDSharedPreferencesUtil.get(this, "msd", "device_id"),
				FDSharedPreferencesUtil.get(this, "msd", "token"),
				FDSharedPreferencesUtil.get(this, "msd", "doc_id"),is_busy};
		// The reply goes to busHyhandler. The local flag and label are already updated before this
		// call, so a failed request does not roll them back.
		mNetManagement.getJson(getApplicationContext(), busHyhandler, keys, values, Interfaces.CHANGE_IS_BUSY, null);
	}

	/**
	 * The Handler is created with the Activity on the main thread, so handleMessage runs there and
	 * may start activities and show toasts.
	 */
	Handler busHyhandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The network helper delivers the parsed JSON map under what 2002; the "state" field
			// carries the result code as text.
			case 2002:
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				if (null != map.get("state")) {
					String status = map.get("state").toString().trim();
					if (status.contains("10001")) {
						
					} else if (status.contains("-10001")) {

					} else if (status.contains("-10002")) {
						// token 失效，重新登录
						FDToastUtil.show(context, "您的账号已失效");
						// A -10002 state means the token has expired. The user is sent to login,
						// and this screen is finished so Back does not return to a stale profile.
						Intent intent = new Intent();
						intent.setClass(MyInformationActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
					} 
				}
				break;
			}
		}
	};

	@OnClick({ R.id.tv_login, R.id.tv_register, R.id.ll_01, R.id.ll_02,
			R.id.ll_03, R.id.ll_04,R.id.ll_05,R.id.ll_06, R.id.ll_07 })
	public void onclick(View v) {
		// Reused by the branches that need extras or a conditional target; the other branches
		// build their own Intent.
		Intent intent = new Intent();
		switch (v.getId()) {
		// 医生登录
		case R.id.tv_login:
			startActivity(new Intent(this, LoginActivity.class));
			break;
		// 医生注册
		case R.id.tv_register:
			startActivity(new Intent(this, RegistActivity.class));
			break;
		// 编辑资料
		case R.id.ll_01:
			if (login_state.equals("yes")) {
				// Reads the status again instead of using the copy from init, because it may have
				// changed while this screen stayed open.
				is_authen = FDSharedPreferencesUtil.get(this, "msd", "is_authen");
				if (is_authen.equals("2")) {
					FDToastUtil.show(this,"您的资料正在审核中，微寻会在第一时间将审核结果以短信及站内通知方式发送至您的注册手机，请留意查收。");
				} else {
					// "0" opens the first-time verification form. Any other status except "2",
					// such as "1" or "3", opens the profile editor.
					if (is_authen.equals("0")) {
						intent.setClass(this, Attestation.class);
					} else {
						intent.setClass(this, ChangeInfoActivity.class);
					}
					startActivity(intent);
				}
			} else {
				Intent test = new Intent(this, LoginActivity.class);
				startActivity(test);
			}
			break;
		// 金币记录
		case R.id.ll_02:
			if (login_state.equals("yes")) {
				intent.setClass(this, MoneyDetailActivity.class);
				startActivity(intent);
			} else {
				Intent test = new Intent(this, LoginActivity.class);
				startActivity(test);
			}
			break;
		// 使用指南
		case R.id.ll_03:
			// The three document links open the same web screen, with only the title and URL
			// extras changing. None of them requires login.
			intent.setClass(this, ShowActivity.class);
			intent.putExtra("title", "使用指南");
			intent.putExtra("url", Interfaces.DOC_USE_EXPLAIN);
			startActivity(intent);
			break;
		// 服务协议
		case R.id.ll_04:
			intent.setClass(this, ShowActivity.class);
			intent.putExtra("title", "服务协议");
			intent.putExtra("url", Interfaces.DOC_STATEMENT);
			startActivity(intent);
			break;
		//认证说明
		case R.id.ll_05:
			intent.setClass(this, ShowActivity.class);
			intent.putExtra("title", "认证说明");
			intent.putExtra("url", Interfaces.DOC_RENZHENG);
			startActivity(intent);
			break;
		case R.id.ll_06:
			startActivity(new Intent(this,ShareVsunActivity.class));
			break;
		// 退出登录
		case R.id.ll_07:
			// The request reads token and doc_id from the "msd" store, which the lines below do
			// not clear, so it still sends the stored credentials.
			getDoctorLogoutData();
			FDSharedPreferencesUtil.save(this, "login", "token", "");
			FDSharedPreferencesUtil.save(this, "login", "pwd", "");
			FDSharedPreferencesUtil.save(this, "login", "isLogin", "no");
			// Clearing LOGIN_IN stops onResume from binding the XMPP service again.
			MyApplication.LOGIN_IN = false;
			// 清理掉新消息
			MyApplication.red_Msg_consult_vsun = false;
			SendNullPackage.newInstance().isRunning = false;
			GroupChatBiz biz = new GroupChatBiz();
			biz.leaveAllJoinGroupRoom();
			
			// A new SmackImpl wraps the bound service. mXxService is set only after
			// onServiceConnected has run.
			SmackImpl mSmackable = new SmackImpl(mXxService,this);
			mSmackable.logout1();
			// isLogin is now "no", so init switches to the logged-out layout at once.
			init();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		myApplication=(MyApplication) getApplication();
		myApplication.setTitleNohome(this, "我的微寻");
		// Runs on every return to this screen, so changes made in login or edit screens show up
		// here. The XMPP service is bound once, on the first resume while logged in, and unbound
		// in onDestroy.
		init();
		// bound stops a second bind on later resumes; it stays true until the Activity is
		// destroyed.
		if(MyApplication.LOGIN_IN && !bound){
		bindXMPPService();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only if a bind was requested, since unbinding a connection that was never bound
		// throws an exception.
		if (bound) {
			unbindService(mServiceConnection);
		}
	}

	/**
	 * The Handler is static and does not reference any Activity, so it can receive the logout
	 * reply after this screen has been finished.
	 */
	public static Handler logoutHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				if (null != map.get("state")) {
					String status = map.get("state").toString().trim();
					if (status.contains("10001")) {

					} else if (status.contains("-10001")) {

					} else if (status.contains("-10002")) {
						
					}
				}
				break;
			}
		}
	};

	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be the service's own XXBinder type; the cast gives direct access to
			// the running XXService.
			mXxService = ((XXService.XXBinder) binder).getService();
			// Login only when the service is not already authenticated.
			if (!mXxService.isAuthenticated()) {
				mXxService.Login(Constant.account, Constant.password);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Called when the service process is lost. The status callback is removed and the
			// reference cleared, so it is re-set on the next connect.
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}
	};
	private XXService mXxService;
	private boolean bound;

	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XXService.class);
		// The chat account is passed as the intent's data URI, so the service can read the account
		// from the binding intent.
		Uri chatURI = Uri.parse(Constant.account);
		mServiceIntent.setData(chatURI);
		bindService(mServiceIntent, mServiceConnection,Context.BIND_AUTO_CREATE);
		// bound is set as soon as the bind is requested, before any connection callback arrives.
		bound = true;
	}

	/**
	 * 退出登录
	 */
	public void getDoctorLogoutData() {
		// The logout request uses the key "doctor_id", while the busy-state request sends the same
		// stored id as "doc_id".
		mNetManagement = NetManagement.getNetManagement();
		String[] keys = { "client_key", "device_id", "token", "doctor_id" };
		String[] values = { "YOUR_CLIENT_KEY", FDSharedPreferencesUtil.get(this, "msd", "device_id"),
				FDSharedPreferencesUtil.get(this, "msd", "token"),
				FDSharedPreferencesUtil.get(this, "msd", "doc_id") };
		mNetManagement.getJson(getApplicationContext(), logoutHandler, keys, values, Interfaces.DOCTOR_LOGOUT, null);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each toggle updates the field, the stored flag, the server and the label together, so
		// the next init shows the same state. For example, checking the switch saves "1" and posts
		// is_busy=1.
		if(isChecked){
			is_busy = "1";
			FDSharedPreferencesUtil.save(context, "msd", "is_busy","1");
			getDoctorStateData("1");
			tv_state.setText(R.string.tv_busy);
		}else{
			is_busy = "0";
			FDSharedPreferencesUtil.save(context, "msd", "is_busy","0");
			getDoctorStateData("0");
			tv_state.setText(R.string.tv_free);
		}
	}
}

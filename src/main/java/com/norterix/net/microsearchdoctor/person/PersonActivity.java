/*
 * Shows the doctor's profile page. It fills the labels from values kept in the "msd" and "login"
 * preference stores, lets the doctor switch between idle and busy, opens related pages, checks for
 * a newer app version and logs out. onCreate builds the views and binds XXService, and onDestroy
 * releases that binding; the logout branch uses the bound service. Network calls go through
 * NetManagement.getJson, which reports back to a Handler. Message code 2002 carries a HashMap
 * whose "state" string decides the outcome. onResume refreshes the status label and spinner
 * selection from preferences each time the page comes back to the front.
 */
package com.norterix.net.microsearchdoctor.person;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.BitmapUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.Attestation;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.smack.SmackImpl;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.wxshare.ShareVsunActivity;

import java.util.HashMap;

public class PersonActivity extends Activity implements OnClickListener,
		OnItemSelectedListener {
	// 定义服务变量
	private XXService mXxService;
	Spinner sp_person_change_state;// 切换状态
	RelativeLayout rl_change_info, rl_share_vsun;// 修改个人信息。分享微寻医生
	private ArrayAdapter<String> adapter;
	// 下拉框演示
	private static final String[] STATES = { "空闲", "忙碌" };
	RelativeLayout mLayoutDetail, mLayoutAccount, mLayoutDeclare,
			mLayoutDeclaring, mLayoutUpdate;
	RelativeLayout mrenzhneg;
	TextView mTvCInfo, name_tv, sex_tv, position_tv, doc_v, tv_person_num_show;
	ImageView iv_person_head;
	private RelativeLayout mBtnQuite;
	Context context;
	MyApplication myApplication;
	FDImageLoader mFdImageLoader;
	// 认证，申请中，拒绝
	String is_authen;
	NetManagement mNetManagement;
	/**
	 * Last idle/busy choice as "0" or "1", mirrored under "is_busy" in the "msd" store.
	 */
	String is_busy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person);
		mFdImageLoader = FDImageLoader.getInstance(this);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		context = this;
		initView();
		bindXMPPService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		myApplication = (MyApplication) this.getApplication();
		is_authen = FDSharedPreferencesUtil.get(this, "msd", "is_authen");
		// Status codes map to the label. "0" and "3" ask the doctor to complete the profile, "1"
		// to edit it, and "2" says it is under review; "3" also shows a rejection toast. Any other
		// value leaves the label as it was.
		if (is_authen.equals("0")) {
			mTvCInfo.setText("完善资料");
		} else if (is_authen.equals("1")) {
			mTvCInfo.setText("修改资料");
		} else if (is_authen.equals("2")) {

			mTvCInfo.setText("资料审核中");
		} else if (is_authen.equals("3")) {
			mTvCInfo.setText("完善资料");
			FDToastUtil.show(this, "认证不通过，请您重新修改资料");
		}
		// The verified badge shows only for status "1".
		if (is_authen.equals("1")) {
			doc_v.setVisibility(View.VISIBLE);
		} else {
			doc_v.setVisibility(View.GONE);
		}

		// 设置微寻状态
		is_busy = FDSharedPreferencesUtil.get(context, "msd", "is_busy");
		// Any value other than "1", including a missing one, selects position 0 (idle).
		sp_person_change_state.setSelection("1".equals(is_busy) ? 1 : 0);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call made from onCreate; it must be given the same connection
		// object that was passed there.
		unbindService(mServiceConnection);
	}

	// 初始化界面
	private void initView() {
		rl_change_info = (RelativeLayout) findViewById(R.id.rl_change_info);
		rl_change_info.setOnClickListener(this);
		// STATES position 0 is idle and 1 is busy. The spinner also reports its initial selection
		// after first layout, so opening this page saves and sends the kept state set in onResume.
		sp_person_change_state = (Spinner) findViewById(R.id.tv_person_change_state);
		rl_share_vsun = (RelativeLayout) findViewById(R.id.rl_share_vsun);
		/*
		 * 将可选内容与ArrayAdapter连接起来
		 */
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, STATES);

		/*
		 * 设置下拉列表的风格
		 */
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		/* 将adapter 添加到spinner中 */
		sp_person_change_state.setAdapter(adapter);

		/* 设置Spinner的事件监听器 */
		sp_person_change_state.setOnItemSelectedListener(this);

		/* 设置Spinner的显示 */
		sp_person_change_state.setVisibility(View.VISIBLE);

		doc_v = (TextView) findViewById(R.id.doc_v);
		is_authen = FDSharedPreferencesUtil.get(this, "msd", "is_authen");
		name_tv = (TextView) findViewById(R.id.nickname_number_txt);
		name_tv.setText(FDSharedPreferencesUtil.get(this, "msd", "doc_name"));

		sex_tv = (TextView) findViewById(R.id.sex_tv);
		sex_tv.setText(FDSharedPreferencesUtil.get(this, "msd", "sex"));

		position_tv = (TextView) findViewById(R.id.position_tv);
		position_tv.setText(FDSharedPreferencesUtil
				.get(this, "msd", "position"));

		iv_person_head = (ImageView) findViewById(R.id.iv_person_head);
		mFdImageLoader.displayImage(
				FDSharedPreferencesUtil.get(this, "msd", "head_thumbnail"),
				iv_person_head);
		tv_person_num_show = (TextView) findViewById(R.id.tv_person_num_show);
		tv_person_num_show.setText("账号:" + FDSharedPreferencesUtil.get(context, "login", "phone"));

		mTvCInfo = (TextView) findViewById(R.id.tv_person_change);
		mBtnQuite = (RelativeLayout) findViewById(R.id.person_quite);
		mBtnQuite.setBackgroundDrawable(BitmapUtil.newSelector(context,
				mBtnQuite.getBackground()));
		mLayoutDetail = (RelativeLayout) findViewById(R.id.layout_person_detail);
		mLayoutAccount = (RelativeLayout) findViewById(R.id.layout_person_account);
		mLayoutDeclare = (RelativeLayout) findViewById(R.id.layout_person_declare);
		mLayoutDeclaring = (RelativeLayout) findViewById(R.id.layout_person_declaration);
		mLayoutUpdate = (RelativeLayout) findViewById(R.id.layout_person_update);
		mrenzhneg = (RelativeLayout) findViewById(R.id.renzheng_shuoming);
		mrenzhneg.setOnClickListener(this);
		mTvCInfo.setOnClickListener(this);
		mBtnQuite.setOnClickListener(this);
		mLayoutDetail.setOnClickListener(this);
		mLayoutAccount.setOnClickListener(this);
		mLayoutDeclare.setOnClickListener(this);
		mLayoutDeclaring.setOnClickListener(this);
		rl_share_vsun.setOnClickListener(this);
		// The update row has its own listener, so onClick below has no case for it.
		mLayoutUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});
	}

	/**
	 * Service connection
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to XXService.XXBinder, so this connection works only with
			// XXService's local binder.
			mXxService = ((XXService.XXBinder) service).getService();

			// 判断是否录入成功
			if (!mXxService.isAuthenticated()) {
				mXxService.Login(Constant.account, Constant.password);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// 处理异常unexpected disconnection
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}
	};

	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XXService.class);
		// The account string is attached as the intent's data URI; BIND_AUTO_CREATE starts the
		// service if it is not already running.
		Uri chatURI = Uri.parse(Constant.account);
		mServiceIntent.setData(chatURI);
		bindService(mServiceIntent, mServiceConnection,
				BIND_AUTO_CREATE);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.layout_person_account:
			intent.setClass(this, TradeActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_person_detail:
			intent.setClass(this, MoneyDetailActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_change_info:
			// The status is reread here, not taken from the field, so a value saved since onResume
			// is honoured. "2" only shows a toast, "0" opens the first-time Attestation form, and
			// every other value, including "3", opens ChangeInfoActivity.
			is_authen = FDSharedPreferencesUtil.get(this, "msd", "is_authen");
			if (is_authen.equals("2")) {
				FDToastUtil
						.show(PersonActivity.this,
								"您的资料正在审核中，微寻会在第一时间将审核结果以短信及站内通知方式发送至您的注册手机，请留意查收。");
			} else {
				if (is_authen.equals("0")) {
					intent.setClass(this, Attestation.class);
				} else {
					intent.setClass(this, ChangeInfoActivity.class);
				}
				startActivity(intent);
			}
			break;
		case R.id.layout_person_declare:
			// The three document rows share ShowActivity and differ only in the "title" and "url"
			// extras it reads.
			intent.setClass(this, ShowActivity.class);
			intent.putExtra("title", "使用指南");
			intent.putExtra("url", Interfaces.DOC_USE_EXPLAIN);
			startActivity(intent);
			break;
		case R.id.layout_person_declaration:// 服务协议
			intent.setClass(this, ShowActivity.class);
			intent.putExtra("title", "服务协议");
			intent.putExtra("url", Interfaces.DOC_STATEMENT);
			startActivity(intent);
			break;
		case R.id.renzheng_shuoming:
			intent.setClass(this, ShowActivity.class);
			intent.putExtra("title", "认证说明");
			intent.putExtra("url", Interfaces.DOC_RENZHENG);
			startActivity(intent);
			break;
		case R.id.rl_share_vsun:
			// 分享微寻
			startActivity(new Intent(PersonActivity.this,ShareVsunActivity.class));
			break;
		case R.id.person_quite:
			/* 退出的同时释放资源 */
			// 退出的时候调用logout1() 就是退出Xmpp 的常连接
			SmackImpl mSmackable = new SmackImpl(mXxService, this);
			mSmackable.logout1();
			getDoctorLogoutData();
			FDSharedPreferencesUtil.save(this, "login", "token", "");
			FDSharedPreferencesUtil.save(this, "login", "pwd", "");
			FDSharedPreferencesUtil.save(this, "login", "isLogin", "no");
			intent.setClass(this, LoginActivity.class);
			// This activity is handed to MyApplication before destroyActivity is called; it is
			// then finished and the login screen is started.
			myApplication.addActivity(PersonActivity.this);
			myApplication.destroyActivity();
			finish();
			startActivity(intent);
			break;
		}
	}

	// 设置忙碌状态接口
	public void getDoctorStateData(String is_busy) {
		mNetManagement = NetManagement.getNetManagement();
		// The names and values are parallel arrays: the name at each index is sent with the value
		// at the same index.
		String strings[] = {"client_key","device_id","token","doc_id","is_busy"};
		String values[] = {"YOUR_CLIENT_KEY",
				FDSharedPreferencesUtil.get(this, "msd", "device_id"),
				FDSharedPreferencesUtil.get(this, "msd", "token"),
				FDSharedPreferencesUtil.get(this, "msd", "doc_id"), is_busy };
		// The reply arrives on busHyhandler below.
		mNetManagement
		.getJson(getApplicationContext(), busHyhandler,strings,values,Interfaces.CHANGE_IS_BUSY,null);
	
	}

	// 处理忙碌状态接口的返回结果
	Handler busHyhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Only code 2002 is handled; any other message is ignored.
			case 2002:
				HashMap<String, Object> jsonMap = (HashMap<String, Object>) msg.obj;
				if (jsonMap.get("state") != null) {
					String state = jsonMap.get("state").toString().trim();
					// contains("10001") is also true for "-10001", so the negation is needed to
					// pick out success. Success and "-10001" do nothing, while "-10002" sends the
					// user back to login and closes this page. For example, "-10002" fails the
					// first two tests and reaches the third.
					if (state.contains("10001") && !state.contains("-10001")) {

					} else if (state.contains("-10001")) {

					} else if (state.contains("-10002")) {
						FDToastUtil.show(context, "您的账号已失效");
						Intent intent = new Intent();
						intent.setClass(PersonActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
					}
				}
				break;
			}
		}
	};

	// 退出登录接口
	public void getDoctorLogoutData() {
		mNetManagement = NetManagement.getNetManagement();

		// This request sends the doctor ID under "doctor_id", whereas the busy-state request names
		// it "doc_id".
		String strings[] = { "client_key", "device_id", "token", "doctor_id" };
		String values[] = { "YOUR_CLIENT_KEY",
				FDSharedPreferencesUtil.get(this, "msd", "device_id"),
				FDSharedPreferencesUtil.get(this, "msd", "token"),
				FDSharedPreferencesUtil.get(this, "msd", "doc_id") };

		mNetManagement.getJson(getApplicationContext(), logoutHandler,
                strings, values, Interfaces.DOCTOR_LOGOUT, null);
	}

	Handler logoutHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> jsonMap = (HashMap<String, Object>) msg.obj;
				if (jsonMap.get("state") != null) {
					String state = jsonMap.get("state").toString().trim();
					// Only success shows a toast; any other state is silent.
					if (state.contains("10001") && !state.contains("-10001")) {
						FDToastUtil.show(context, "退出成功");

					}

				}
				break;
			}

		}
	};

	/**
	 * Holds the dialog last shown by the version check so its button listener can dismiss it. The
	 * listener reads this field when clicked, which is after the assignment has completed.
	 */
	AlertDialog createDialog;

	public void upload() {
		try {
			// The local versionCode comes from the package manager. If that package is not found,
			// the exception is printed and no request is sent.
			int versionCode = getPackageManager().getPackageInfo(
					"com.kapp.net.microsearchdoctor", 0).versionCode;
			NetManagement mNetManagement = NetManagement.getNetManagement();
			// Turns off NetManagement's own toasts before this request.
			mNetManagement.setIsToast(false);
			// The reply handler is anonymous and captures versionCode. The request sends client
			// "1" and passes a message text as the last argument, where the other requests here
			// pass null.
			mNetManagement
					.getJson(
							this,
							new Handler() {
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									switch (msg.what) {
									case 2002:
										@SuppressWarnings("unchecked")
										HashMap<String, Object> jsonMap = (HashMap<String, Object>) msg.obj;
										if (jsonMap.get("state") != null) {
											String state = jsonMap.get("state")
													.toString().trim();
											// On success, the dialog appears only when the
											// server's "version" equals the local code. With local
											// 12, a server value of "12" shows it and "13" shows
											// nothing.
											if (state.contains("10001")
													&& !state.contains("-10001")) {
												if (versionCode == Integer
														.valueOf(""
																+ jsonMap
																		.get("version"))) {
													createDialog = createDialog(
															"已经是最新版本",
															new UpdateListener() {
																@Override
																public void ensure() {
																	createDialog
																			.dismiss();
																}
															});
												}
											}
										}
										break;
									// Code 2003 shows the same up-to-date dialog without comparing
									// versions.
									case 2003:
										createDialog = createDialog("已经是最新版本",
												new UpdateListener() {
													@Override
													public void ensure() {
														createDialog.dismiss();
													}
												});
										break;
									}
								}
							},

							new String[] { "client_key", "device_id",
									"doc_id", "token", "client" },
							new String[] {
									"YOUR_CLIENT_KEY",
									FDSharedPreferencesUtil.get(context, "msd",
											"device_id"),
									FDSharedPreferencesUtil.get(this, "msd",
											"doc_id"),
									FDSharedPreferencesUtil.get(this, "msd",
											"token"), "1" }, // 1->微寻医生
							Interfaces.GET_APK, "正在检查,请稍后");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callback for the dialog's single button.
	 */
	interface UpdateListener {
		public void ensure();

	}

	/**
	 * Builds and shows a one-button dialog with the given text; the returned dialog is already
	 * visible.
	 */
	AlertDialog createDialog(String str, final UpdateListener listener) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.item_update_alertdialog, null);
		TextView update_tv = (TextView) view.findViewById(R.id.update_tv);
		update_tv.setText(str);

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.getWindow().setGravity(Gravity.CENTER);
		// show() comes before setContentView because AlertDialog installs its own layout when
		// first shown, which would replace a view set earlier.
		dialog.show();
		dialog.setContentView(view);
		Button update_yes = (Button) view.findViewById(R.id.update_yes_btn);

		// 设置按钮显示
		update_yes.setText("确定");

		update_yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.ensure();
			}
		});

		Button update_btn_no = (Button) view.findViewById(R.id.update_btn_no);
		// Only the confirm button is kept; the layout's second button is hidden.
		update_btn_no.setVisibility(View.GONE);

		return dialog;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Both branches save the choice, send it to the server, colour the selected item and show
		// a toast; positions other than 0 and 1 do nothing.
		if (position == 0) {
			is_busy = "0";
			FDSharedPreferencesUtil.save(context, "msd", "is_busy", "0");
			getDoctorStateData("0");
			try {
				// The view may be null or not a TextView. Any exception from the cast or the
				// colour change is printed, and the rest of the branch still runs.
				TextView tv = (TextView) view;
				tv.setTextColor(getResources().getColor(R.color.light_green));
			} catch (Exception e) {
				e.printStackTrace();
			}
			FDToastUtil.show(context, "您现在为空闲状态");
		}
		if (position == 1) {
			is_busy = "1";
			FDSharedPreferencesUtil.save(context, "msd", "is_busy", "1");
			getDoctorStateData("1");
			try {
				TextView tv = (TextView) view;
				tv.setTextColor(getResources().getColor(R.color.orange));
			} catch (Exception e) {
				e.printStackTrace();
			}
			FDToastUtil.show(context, "您现在为忙碌状态");
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}

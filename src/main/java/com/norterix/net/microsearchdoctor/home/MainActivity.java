package com.norterix.net.microsearchdoctor.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.broadcastreceiver.XXBroadcastReceiver;
import com.norterix.net.microsearchdoctor.casehistory.CaseHistoryActivity;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.person.MyInformationActivity;
import com.norterix.net.microsearchdoctor.receiver.JoinGroupReceiver;
import com.norterix.net.microsearchdoctor.receiver.RedMessageReceiver;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.util.MyApplication;

/**
 * 首页：八个功能入口和广告图；绑定 XXService，已登录时登录聊天服务器
 */
public class MainActivity extends Activity implements View.OnClickListener {
	public static XXService mXxService;
	public static ImageView iv_01;

	private static final int[] TILES = { R.id.ll_01, R.id.ll_02, R.id.ll_03, R.id.ll_04, R.id.ll_05, R.id.ll_06,
			R.id.ll_07, R.id.ll_08 };
	private final BroadcastReceiver redMessageReceiver = new RedMessageReceiver();
	private final BroadcastReceiver netReceiver = new XXBroadcastReceiver();
	private final BroadcastReceiver joinGroupReceiver = new JoinGroupReceiver();

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXxService = ((XXService.XXBinder) service).getService();
			if (MyApplication.LOGIN_IN && !mXxService.isAuthenticated()) {
				mXxService.Login(Constant.account, Constant.password);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		MyApplication.mInstance.setTittle(this, getString(R.string.app_name));
		iv_01 = (ImageView) findViewById(R.id.iv_01);
		if (MyApplication.red_Msg_consult_vsun) {
			iv_01.setImageResource(R.drawable.red_consult);
		}
		for (int id : TILES) {
			findViewById(id).setOnClickListener(this);
		}
		registerReceiver(redMessageReceiver, new IntentFilter("red_consult_message"));
		IntentFilter net = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(netReceiver, net);
		registerReceiver(joinGroupReceiver, net);
		bindService(new Intent(this, XXService.class), mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(redMessageReceiver);
		unregisterReceiver(netReceiver);
		unregisterReceiver(joinGroupReceiver);
		unbindService(mServiceConnection);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_01:
		case R.id.ll_02:
		case R.id.ll_03:
		case R.id.ll_04:
		case R.id.ll_05:
		case R.id.ll_06:
			// 前六个入口打开主框架的同序号标签
			Intent home = new Intent(this, HomeActivity.class);
			for (int i = 0; i < 6; i++) {
				if (TILES[i] == v.getId()) {
					home.putExtra("tab", i);
				}
			}
			startActivity(home);
			break;
		case R.id.ll_07:
			startActivity(new Intent(this, CaseHistoryActivity.class));
			break;
		case R.id.ll_08:
			startActivity(new Intent(this, MyInformationActivity.class));
			break;
		default:
			break;
		}
	}
}

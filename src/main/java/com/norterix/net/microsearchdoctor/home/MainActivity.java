/*
 * Shows the home screen: eight entry tiles and an auto-scrolling ad banner. The activity also
 * binds the chat service and logs in when the app is marked as logged in. onCreate fills the
 * banner with two local images at once and requests the ad list, and adHandler swaps in the server
 * ads when that request succeeds. Three broadcast receivers and the service binding are set up in
 * onCreate and released in onDestroy, so these two methods must stay paired. The first six tiles
 * open HomeActivity on the tab with the same index, and the last two open their own screens.
 */
package com.norterix.net.microsearchdoctor.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.ImageView;

import com.calreto.tools.DataUtils;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.ImageBannerAdapter;
import com.norterix.net.microsearchdoctor.adapter.ImageBannerNullAdapter;
import com.norterix.net.microsearchdoctor.broadcastreceiver.XXBroadcastReceiver;
import com.norterix.net.microsearchdoctor.casehistory.CaseHistoryActivity;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.person.MyInformationActivity;
import com.norterix.net.microsearchdoctor.receiver.JoinGroupReceiver;
import com.norterix.net.microsearchdoctor.receiver.RedMessageReceiver;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.CircleFlowIndicator;
import com.norterix.net.microsearchdoctor.view.ViewFlow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 首页：八个功能入口和广告图；绑定 XXService，已登录时登录聊天服务器
 */
public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Static, so it can be reached without this activity instance; it is set when the binding
	 * connects and reset to null when it drops, so it can be null at any time.
	 */
	public static XXService mXxService;
	/**
	 * Static so the red consult dot can be changed from outside this activity; onCreate shows it
	 * at once if the consult flag is already set.
	 */
	public static ImageView iv_01;

	/**
	 * The order matters: onClick sends the index of the first six ids as the HomeActivity tab
	 * number.
	 */
	private static final int[] TILES = { R.id.ll_01, R.id.ll_02, R.id.ll_03, R.id.ll_04, R.id.ll_05, R.id.ll_06,
			R.id.ll_07, R.id.ll_08 };
	/** 没有广告时轮播的本地图片 */
	private static final List<Integer> LOCAL_ADS = Arrays.asList(R.drawable.ad_01, R.drawable.banner_first);
	private ViewFlow viewFlow;
	/**
	 * Each receiver below is registered in onCreate and unregistered in onDestroy; removing either
	 * call breaks the other or leaks the receiver.
	 */
	private final BroadcastReceiver redMessageReceiver = new RedMessageReceiver();
	private final BroadcastReceiver netReceiver = new XXBroadcastReceiver();
	private final BroadcastReceiver joinGroupReceiver = new JoinGroupReceiver();

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXxService = ((XXService.XXBinder) service).getService();
			// The login runs only when the app says the user is logged in and the service is not
			// yet authenticated, so a rebind with a live session does not log in again.
			if (MyApplication.LOGIN_IN && !mXxService.isAuthenticated()) {
				mXxService.Login(Constant.account, Constant.password);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The callback is removed before the reference is dropped; after this line mXxService
			// must not be used.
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
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		viewFlow.setFlowIndicator((CircleFlowIndicator) findViewById(R.id.viewflowindic));
		// The local images fill the banner at once, so it is not empty while the ad request is
		// pending or if that request fails.
		showBanner(new ImageBannerNullAdapter(this, LOCAL_ADS), LOCAL_ADS.size());
		String[] keys = { "client_key", "device_id", "token" };
		String[] values = { Constant.CLIENT_KEY, FDSharedPreferencesUtil.get(this, "msd", "device_id"),
				FDSharedPreferencesUtil.get(this, "msd", "token") };
		NetManagement.getNetManagement().getJson(this, adHandler, keys, values, Interfaces.HOSPITALCENTRAIISSUEAdLIST,
				null);
		registerReceiver(redMessageReceiver, new IntentFilter("red_consult_message"));
		IntentFilter net = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(netReceiver, net);
		// Both receivers share the same connectivity filter, so each network change reaches both
		// of them.
		registerReceiver(joinGroupReceiver, net);
		// BIND_AUTO_CREATE starts the service if it is not running; onDestroy unbinds it.
		bindService(new Intent(this, XXService.class), mServiceConnection, BIND_AUTO_CREATE);
	}

	/** 广告栏从第一张开始轮播；指示器按 count 画圆点 */
	private void showBanner(Adapter adapter, int count) {
		viewFlow.setAdapter(adapter);
		viewFlow.setSideBuffer(count);
		// The start position is a large multiple of count; for example, with the two local images
		// it is 2000.
		viewFlow.setSelection(count * 1000);
		viewFlow.startAutoFlowTimer();
	}

	/**
	 * 广告列表返回 handler，2002 成功：有广告时换下本地图片
	 */
	private final Handler adHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Any reply other than 2002 is ignored, and so is a reply that arrives after the
			// activity began finishing, so no views are touched after finish.
			if (msg.what != 2002 || isFinishing()) {
				return;
			}
			HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
			ArrayList<HashMap<String, Object>> list = DataUtils.getArrayList(res, "list");
			// The local banner stays when state is not "10001" or the list is empty; only a
			// non-empty successful list replaces it.
			if ("10001".equals(res.get("state")) && !list.isEmpty()) {
				List<AdList> ads = new ArrayList<AdList>();
				for (HashMap<String, Object> ad : list) {
					ads.add(new AdList(DataUtils.getString(ad, "ad_pic"), DataUtils.getString(ad, "index_url"),
							DataUtils.getString(ad, "index_title")));
				}
				showBanner(new ImageBannerAdapter(MainActivity.this, ads), ads.size());
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer is stopped before the receivers and the binding are released.
		viewFlow.stopAutoFlowTimer();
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
			// This loop turns the tapped id into its index in TILES; for example, ll_03 gives tab
			// 2.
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

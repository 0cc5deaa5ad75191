/*
 * Shows the list returned by the GET_MY_BID interface in a pull-to-refresh list; tapping a row
 * opens ClientDetailsActivity. A pull-down, or an outside call to the public loadData, reads
 * credentials from preferences and posts them through NetManagement. dataHandler then replaces
 * every row with the returned list. There is no paging: load-more is disabled and onLoadMore does
 * nothing. The root view is built in onCreate so the list can be wired there, and onCreateView
 * returns that same view.
 */
package com.norterix.net.microsearchdoctor.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.OtherAdapter;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MyOtherFragment extends BaseFragment implements  XListView.IXListViewListener {

	/**
	 * Inflated at most once; both onCreate and onCreateView check for null before inflating, so
	 * the list set up in onCreate is the one that gets displayed.
	 */
	private ViewGroup mainView;
	Context context;
	
	//所需要的数据model
		private OtherAdapter adapter;
		private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	  NetManagement mNetManagement;
	  String client_key, device_id, token, doc_id;
	 private XListView myOder_lv;

	
	private Handler dataHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				// The refresh header is stopped before the state is checked, so it closes on
				// failure codes too.
				myOder_lv.stopRefresh();
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String state = result.get("state").toString().trim();
				if (state != null && !"".equals(state)) {
					if (state.contains("10001")
							&& !state.contains("-10001")) {
						ArrayList<HashMap<String, Object>> data_list = (ArrayList<HashMap<String, Object>>) result
								.get("list");
						// Every successful reply replaces all rows, because the request sends no
						// page number.
						list.removeAll(list);
						list.addAll(data_list);
						adapter.notifyDataSetChanged();
						Date date = new Date();
						SimpleDateFormat fm = new SimpleDateFormat(
								"MM-dd HH:mm:ss");
						String update = fm.format(date);
						// onRefresh shows this saved time as the last refresh time.
						FDSharedPreferencesUtil.save(context, "msd",
								"other_update", update);
					} else if (state.contains("-10001")) {
						Log.d("ww", "参数不完整");
					} else if (state.contains("-10002")) {
						FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
						Intent intent = new Intent();
						intent.setClass(getActivity(),
								LoginActivity.class);
						// Only the login screen is started; the hosting activity is left open.
						startActivity(intent);
						System.out.println("安全验证失败");
						Log.d("ww", "安全验证失败");
					} else if (state.contains("-10003")) {
						Log.d("ww", "没有数据");
					} else if (state.contains("-10004")) {
						Log.e("ww", "系统错误，请稍后重试！");
					}
				}
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is inflated here, with no parent, because the list view must exist before it is
		// wired below, ahead of onCreateView.
		if (mainView == null) {
			mainView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_my_order, null);
		}
		 context = getActivity();
		mNetManagement = NetManagement.getNetManagement();
		adapter = new OtherAdapter(getActivity(),list);
		myOder_lv = (XListView) mainView.findViewById(R.id.myOder_lv);
		myOder_lv.setPullLoadEnable(false);
		myOder_lv.setPullRefreshEnable(true);
		myOder_lv.setXListViewListener(this);
		myOder_lv.setAdapter(adapter);
		myOder_lv.setVerticalScrollBarEnabled(false);
		myOder_lv.setCacheColorHint(0);
		myOder_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int listPosition, long id) {
				// 列表带有头部，位置需减一
				int position = listPosition - 1;
				Intent intent = new Intent(getActivity(),
						ClientDetailsActivity.class);
				// The header row shifts positions by one, so position 1 reads the first entry of
				// list.
				HashMap<String, Object> map = new HashMap<String, Object>(list.get(position));
				Log.d("ww", map.toString());
				// Each value is turned into a string in a copy, so the list row keeps its values.
				for (String key : map.keySet()) {
					// Values become strings so the copied map can travel as a Serializable extra;
					// null values become "null".
					map.put(key, map.get(key) + "");
				}
				intent.putExtra("map", map);
				startActivity(intent);
			}
		});
		
	}
	
	
	// 加载
	public  void loadData() {
		String [] keys = new String []{
				"client_key", "device_id", "token", "doc_id"};
		// getData must run before the values array is built, since the array captures the field
		// values at that moment.
		getData();
		String [] values = new String []{
			client_key, device_id, token, doc_id
		};
		mNetManagement.getJson(context, dataHandler,keys, values, Interfaces.GET_MY_BID, null);
	}
	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Normally skipped, because onCreate has already inflated mainView.
		if (mainView == null) {
			mainView = (ViewGroup) inflater.inflate(R.layout.fragment_my_order, null);
		}
		return mainView;
	}
	
	public void onResume() {
		super.onResume();
		mNetManagement = NetManagement.getNetManagement();
	}
	@Override
	public void onRefresh() {
		String client_update = FDSharedPreferencesUtil.get(context, "msd",
				"other_update");
		myOder_lv.setRefreshTime(client_update);
		// Each pull-down reloads the full list.
		loadData();
	}
	@Override
	public void onLoadMore() {
		
	}

	
}

/*
 * Searches for doctors to add as friends. The search button, pull-to-refresh and load-more first
 * reset or advance `page` and `tag`, then call `loadData`. `loadData` reads the query, fills the
 * request fields from preferences and sends a SEEK_FRIEND request through NetManagement, with
 * `mHandler` as the callback. `mHandler` branches on the reply's state code, updates the shared
 * `datas` list behind AddFriendAdapter and turns load-more on or off from `total_page`. Tapping a
 * row opens Add_Friend_Info_Activity for that entry's doctor_id.
 */
package com.norterix.net.microsearchdoctor.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.kwapp.net.fastdevelop.utils.FDValidateUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.friends.adapter.AddFriendAdapter;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 查找好友
 * 
 */
public class AddFriendActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, XListView.IXListViewListener {

	MyApplication myApplication;
	XListView lv;
	/**
	 * Backing list shared with AddFriendAdapter. It is changed in place and never replaced, so
	 * each change must be followed by notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, Object>> datas;
	AddFriendAdapter adapter;
	ImageView iv;
	String message = "";
	EditText search_et;
	
	NetManagement mNetManagement;
	/** 接口所必须的信息 */
	String client_key;
	String device_id;
	String token;
	String doc_id;
	/**
	 * Zero-based page index sent with each request. A new search or refresh resets it to 0, and
	 * onLoadMore increments it.
	 */
	int page = 0;
	int count_per_page = 20;
	/** total_page */
	int total_page = 1;
	/** 加载的标记，0：没有点加载更多，1：点了加载更多 */
	String tag = "0";

	/**
	 * Handles replies from NetManagement. Only `what` 2002 is handled; any other message falls to
	 * default and is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获取好友列表
			case 2002:
				// Both list spinners are stopped before the state check, so they end even when the
				// reply is a failure or an error code.
				lv.stopLoadMore();
				lv.stopRefresh();
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String state = result.get("state").toString().trim();
				if (state == null || "".equals(state)) {
					// 请求失败
				} else {
					// The -10001 exclusion is needed because contains("10001") also matches
					// "-10001", the incomplete-parameters code handled in a later branch.
					if (state.contains("10001") && !state.contains("-10001")) {
						// 成功
						// 取数据
						total_page = Integer.parseInt(result.get("total_page")
								.toString().trim());
						// A single-page result always clears the list first, even during load
						// more, so it is never appended to older rows.
						if (total_page == 1) {
							datas.clear();
							adapter.notifyDataSetChanged();
						}
						// Pages count from 0. With total_page 5, loading more stays on for pages 0
						// to 3 (4 > 3) and turns off at page 4.
						if (total_page - 1 > page) {
							lv.setPullLoadEnable(true);
						} else {
							lv.setPullLoadEnable(false);
						}
						
						ArrayList<HashMap<String,Object>> data_list = (ArrayList<HashMap<String, Object>>) result
								.get("friend_list");
						// `tag` "0", set by onRefresh, replaces the rows, while "1", set by
						// onLoadMore, appends this page. The search button leaves `tag` unchanged
						// but clears `datas` itself before sending.
						if (tag.equals("0")) {
							datas.clear();
							adapter.notifyDataSetChanged();
						}
						datas.addAll(data_list);
						adapter.notifyDataSetChanged();

						// The reply time, as month-day and hours:minutes:seconds, is saved under
						// historytrade_update and shown as the refresh time in onRefresh.
						Date date = new Date();
						SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
						String update = fm.format(date);
						FDSharedPreferencesUtil.save(AddFriendActivity.this, "msd", "historytrade_update", update);
						
					} else if (state.contains("-10001")) {
						// 参数不完整
						Log.d("ww", "参数不完整");
					} else if (state.contains("-10002")) {
						// 安全验证失败
						FDToastUtil.show(AddFriendActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
						// On the session-failure code the user is sent to LoginActivity. This
						// activity is not finished, so it stays in the back stack.
						Intent intent=new Intent();
						intent.setClass(AddFriendActivity.this, LoginActivity.class);
						AddFriendActivity.this.startActivity(intent);
						
						System.out.println("安全验证失败");
						Log.d("ww", "安全验证失败");
					} else if (state.contains("-10003")) {
						// 系统错误，请稍后重试！
						Log.d("ww", "系统错误，请稍后重试！");

						// For -10003 the list is emptied and the user is told that no friend
						// matched.
						datas.clear();
						adapter.notifyDataSetChanged();
						FDToastUtil.show(AddFriendActivity.this, "没有符合条件的好友");
						
					}
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend);
		myApplication = (MyApplication) getApplication();		 
		mNetManagement = NetManagement.getNetManagement();
		
		initView();
	}

	/**
	 * 初始化控件
	 */
	public void initView() {
		iv = (ImageView) findViewById(R.id.validate_btn);
		lv = (XListView) findViewById(R.id.search_result_lv);
		search_et = (EditText) findViewById(R.id.validate_content_et);
		
		datas = new ArrayList<HashMap<String, Object>>();
		adapter = new AddFriendAdapter(this, datas);
		lv.setAdapter(adapter);
		
		iv.setOnClickListener(this);
		// Load-more starts disabled and is enabled only by a reply that reports further pages.
		lv.setPullLoadEnable(false);
		lv.setXListViewListener(this);
		lv.setAdapter(adapter);
		lv.setVerticalScrollBarEnabled(false);
		lv.setCacheColorHint(0);
		lv.setOnItemClickListener(this);
		
	}
	
private void loadData(){
		
	message = search_et.getText().toString().trim();
	
	// An empty query sends no request and empties the list; removeAll on the list itself has the
	// same effect as clear().
	if(FDValidateUtil.isEmptyString(message)){
		FDToastUtil.show(getApplicationContext(), "请输入内容");
		datas.removeAll(datas);
		adapter.notifyDataSetChanged();
	}else{
		String[] keys = { "client_key", "device_id", "token", "doc_id",
				"message", "page", "count_per_page" };
		// getData must run before `values` is built, otherwise the array would capture the
		// previous credentials, which are null before the first call.
		getData();
		String[] values = { client_key, device_id, token, doc_id, message,
				page + "", count_per_page + "" };

		// The reply is delivered to `mHandler` as message 2002, and the last argument is passed as
		// an empty string.
		mNetManagement.getJson(AddFriendActivity.this, mHandler, keys, values,
				Interfaces.SEEK_FRIEND, "");
	}
	}

	/**
	 * 从SharedPreferences获取所需数据
	 */
	void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(AddFriendActivity.this, "msd",
				"device_id");
		token = FDSharedPreferencesUtil.get(AddFriendActivity.this, "msd",
				"token");
		doc_id = FDSharedPreferencesUtil.get(AddFriendActivity.this, "msd",
				"doc_id");
	}

	@Override
	protected void onResume() {
		super.onResume();
		String tittle = "查找好友";
		
		myApplication.setTitleNohome(AddFriendActivity.this, tittle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_friend, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.validate_btn:
			// 请求服务器 搜索
			page = 0;
			try {
				datas.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadData();
			lv.stopRefresh();
			// The list is redrawn here so the cleared rows disappear at once; the reply itself is
			// handled in `mHandler`.
			adapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}
	@Override
	public void onRefresh() {
		// Shows the time of the last successful load, as saved by `mHandler`.
		String client_update = FDSharedPreferencesUtil.get(getApplicationContext(), "msd", "historytrade_update");
		lv.setRefreshTime(client_update);
		page = 0;
		tag = "0";
		loadData();
		lv.stopRefresh();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoadMore() {
		// `page` is advanced before the request is sent. `mHandler` turns load-more off once
		// `page` reaches total_page - 1.
		page++;
		tag = "1";
		loadData();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row positions are shifted down by one, so tapping position 1 opens datas[0]. Position 0
		// gives index -1, and the resulting IndexOutOfBoundsException is caught and only printed.
		position = position - 1;
		try {
			// Only has_add and friend_id are passed on; the detail screen loads the rest of the
			// profile itself.
			Intent intent = new Intent(this, Add_Friend_Info_Activity.class);
			intent.putExtra("has_add",
					DataUtils.getString(datas.get(position), "has_add"));
			intent.putExtra("friend_id",
					DataUtils.getString(datas.get(position), "doctor_id"));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

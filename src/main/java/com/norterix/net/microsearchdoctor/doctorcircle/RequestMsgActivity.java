/*
 * Shows incoming friend requests in a paged pull-to-refresh list and lets the user accept or
 * refuse each one. onCreate builds the list and adapter over the shared datas list.
 * getFriendsValidateList then sends the credentials loaded by getData, plus page and
 * count_per_page, to Interfaces.addFriendList. Its handler replaces or appends rows depending on
 * tag, which onRefresh sets to "0" and onLoadMore sets to "1". Tapping yes or no in a row calls
 * loadData1, and mHandler then reloads page 0 so each row's status comes back from the server. A
 * state containing -10002 sends the user to LoginActivity.
 */
package com.norterix.net.microsearchdoctor.doctorcircle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragmentActivity;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class RequestMsgActivity extends BaseFragmentActivity implements
		View.OnClickListener, XListView.IXListViewListener, AdapterView.OnItemClickListener {
	/**
	 * Pull-to-refresh list. The response handlers call stopLoadMore and stopRefresh to end its
	 * spinners.
	 */
	private XListView lv;
	private RequestMsgAdapter adapter;
	private String device_id, token, doc_id, client_key;
	private NetManagement mNetManagement;
	/**
	 * Zero-based page index sent to the server. It is reset to 0 by onRefresh and after an accept
	 * or refuse, and incremented by onLoadMore.
	 */
	private int page = 0;	
	private final int count_per_page = 20;
	ArrayList<HashMap<String, Object>> dataHashMap;
	/**
	 * Page count from the last successful response. It decides whether load-more stays enabled.
	 */
	private int total_page = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request__msg_);
		mNetManagement = NetManagement.getNetManagement();
		initView();
		getFriendsValidateList();
	}
	/**
	 * Builds a new Handler for every call, so each request's reply is handled by the handler
	 * created alongside it.
	 */
	private void getFriendsValidateList() {

		String[] items = { "client_key", "device_id", "token", "doc_id",
				"page", "count_per_page" };
		// Must run before values is built, because the array copies the current field values;
		// without it the first request would send null credentials.
		getData();
		String[] values = { client_key, device_id, token, doc_id,
				String.valueOf(page), String.valueOf(count_per_page) };
		mNetManagement.getJson(this, new Handler() {
			@Override
			public void handleMessage(Message msg) { 
				switch (msg.what) {
				// Only what 2002 is handled, so the list spinners are stopped only for that
				// message.
				case 2002:
					
					lv.stopLoadMore();
					lv.stopRefresh();
					HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
					
					String state =map.get("state").toString().trim();
					if (null == state || "".equals(state))
						return;
					// Treats a state as success when it contains 10001 but not -10001. For example
					// "10001" passes, while "-10001" fails both this test and the else-if below,
					// so nothing changes.
					if (state.contains("10001") && !state.contains("-10001")) {

						total_page = Integer.parseInt(map.get("total_page")
								.toString().trim());

						// A zero page count empties the list, so no stale rows stay on screen.
						if (total_page == 0) {
							final boolean isOK = datas.removeAll(datas); 
							Log.d(tag, "datas removeAll: " + isOK); 
							adapter.notifyDataSetChanged();
						}
						// Keeps load-more on only while a later page exists. With total_page 3,
						// page 1 gives 2 > 1 (enabled), and page 2 gives 2 > 2 (disabled).
						if (total_page - 1 > page) {
							lv.setPullLoadEnable(true);
						} else {
							lv.setPullLoadEnable(false);
						}
						ArrayList<HashMap<String, Object>> data_list = (ArrayList<HashMap<String, Object>>) map
								.get("list");
						// tag "0" (refresh or reload) replaces the rows; tag "1" (load more)
						// appends the new page to the existing ones.
						if (tag.equals("0")) {
							datas.removeAll(datas);
							adapter.notifyDataSetChanged();
						} 
						datas.addAll(data_list);
						adapter.notifyDataSetChanged(); 

						// Stores the time of this successful load under "historytrade_update";
						// onRefresh shows it as the last refresh time.
						Date date = new Date();
						SimpleDateFormat fm = new SimpleDateFormat(
								"MM-dd HH:mm:ss");
						final String update = fm.format(date);
						FDSharedPreferencesUtil.save( 
								RequestMsgActivity.this, "msd", "historytrade_update", update);
					} else if (!state.contains("-10001")) {
						// Shows a relogin toast, opens LoginActivity and finishes this screen.
						// Other failure states leave the list untouched.
						if (state.contains("-10002")) { // 需要重新登录
							FDToastUtil.show( RequestMsgActivity.this, R.string.relogin);
							Intent intent = new Intent();
							intent.setClass( RequestMsgActivity.this, LoginActivity.class);
							startActivity(intent);
							finish();
						} else if (state.contains("-10003")) {
						}
					}

					break;
				default:
					break;
				}

			}

		}, items, values, Interfaces.addFriendList, null);
	}
	/**
	 * An optional "friendValidata" extra becomes the first row before any server reply. datas is
	 * the same list instance the adapter holds, so later add or removeAll calls on it appear after
	 * notifyDataSetChanged.
	 */
	private void initView() {
		dataHashMap = new ArrayList<HashMap<String, Object>>();
		lv = (XListView) findViewById(R.id.verification_result_lv);
		Bundle bundle = null;
		if (getIntent() != null) {
			bundle = getIntent().getExtras();
		}
		if (bundle != null) {
			HashMap<String, Object> friendValidata = (HashMap<String, Object>) bundle
					.get("friendValidata");

			// datas is already created here, because field initializers run before onCreate.
			datas.add(friendValidata);
		}
		adapter = new RequestMsgAdapter(this, datas);
		if (lv != null) {
			lv.setAdapter(adapter);
			// Load-more stays off until a response shows that more pages exist.
			lv.setPullLoadEnable(false);
			lv.setXListViewListener(this);
			lv.setAdapter(adapter);
			lv.setVerticalScrollBarEnabled(false); 
			lv.setCacheColorHint(0);
			lv.setOnItemClickListener(this);
		}else{
			Log.e(tag, "lv is null");
		}
	}

	/**
	 * 获取数据源
	 */
	@Deprecated
	private void loadData() {
		// Sends the same parameters as getFriendsValidateList, but to Interfaces.SEEK_FRIEND, and
		// the reply goes to msgHandler.
		String[] items = { "client_key", "device_id", "token", "doc_id",
				"page", "count_per_page" };
		getData();
		String[] values = { client_key, device_id, token, doc_id, page + "",
				count_per_page + "" };
		mNetManagement.getJson(this, msgHandler, items, values,
				Interfaces.SEEK_FRIEND, null);
	}

	/**
	 * Same paging and tag logic as the inline handler, but it reads rows from "friend_list", and
	 * on -10002 it opens LoginActivity without finishing this screen.
	 */
	private final Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				lv.stopLoadMore();
				lv.stopRefresh();
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				String state = map.get("state").toString().trim();
				if (null == state || "".equals(state))
					return;
				if (state.contains("10001") && !state.contains("-10001")) {

					total_page = Integer.parseInt(map.get("total_page")
							.toString().trim());

					if (total_page == 0) {
						datas.removeAll(datas);
						adapter.notifyDataSetChanged();
					}
					if (total_page - 1 > page) {
						lv.setPullLoadEnable(true);
					} else {
						lv.setPullLoadEnable(false);
					}
					ArrayList<HashMap<String, Object>> data_list = (ArrayList<HashMap<String, Object>>) map
							.get("friend_list");
					if (tag.equals("0")) {
						datas.removeAll(datas);
						adapter.notifyDataSetChanged();
					}

					datas.addAll(data_list);
					adapter.notifyDataSetChanged();

					Date date = new Date();
					SimpleDateFormat fm = new SimpleDateFormat(
							"MM-dd HH:mm:ss");
					final String update = fm.format(date);
					FDSharedPreferencesUtil.save( 
							RequestMsgActivity.this, "msd",
							"historytrade_update", update);
				} else if (!state.contains("-10001")) {
					if (state.contains("-10002")) { // 需要重新登录
						FDToastUtil.show( RequestMsgActivity.this, R.string.relogin);
						Intent intent = new Intent();
						intent.setClass( RequestMsgActivity.this, LoginActivity.class);
						startActivity(intent);
					} else if (state.contains("-10003")) {
					}
				}

				break;
			default:
				break;
			}
		}

	};

	ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
	/**
	 * Reloads device_id, token and doc_id from the "msd" preferences on each call, so a token
	 * saved after a new login is used by the next request.
	 */
	void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTitleFromId(this,R.string.text_new_friend);
		// Resets the "friend_verify" preference to "0" every time this screen becomes visible.
		FDSharedPreferencesUtil.save(this, "msd", "friend_verify", "0");
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_friend, menu);
		return true;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Reloads using the current page and tag values.
		case R.id.validate_btn:
			getFriendsValidateList();
			lv.stopRefresh();
			adapter.notifyDataSetChanged();
			break;

		default:
			break;
		}

	}
	String tag = "0";
	@Override
	public void onRefresh() {
		final String client_update = FDSharedPreferencesUtil.get(getApplicationContext(), "msd", 
				"historytrade_update");
		lv.setRefreshTime(client_update);
		page = 0;
		tag = "0";
		getFriendsValidateList();
		lv.stopRefresh();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoadMore() {
		// Moves to the next page before the request, and sets tag "1" so the reply is appended.
		page++;
		tag = "1";
		getFriendsValidateList();
	}

	/**
	 * Binds each request row: name, avatar, attached message, and either the yes/no buttons or a
	 * status label.
	 */
	public class RequestMsgAdapter extends BaseAdapter {

		Context context;
		ArrayList<HashMap<String, Object>> datas;
		LayoutInflater layoutInflater;
		FDImageLoader mFdImageLoader;
		public RequestMsgAdapter(Context context,
				ArrayList<HashMap<String, Object>> datas) {
			super();
			this.context = context;
			this.datas = datas;
			layoutInflater = LayoutInflater.from(context);
			mFdImageLoader = FDImageLoader.getInstance(context);
			mFdImageLoader.setImageSubDirInSDCard("msd");
			mFdImageLoader.setBitmapShow(true);

		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public HashMap<String, Object> getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, Object> data = datas.get(position);
			HoldView holdView;
			if (convertView == null) {
				holdView = new HoldView();
				convertView = layoutInflater.inflate(
						R.layout.activity_request__msg_item, null);
				holdView.aTvContent = (TextView) convertView
						.findViewById(R.id.cont_tv);
				holdView.aTvName = (TextView) convertView
						.findViewById(R.id.name_tv);
				holdView.head = (ImageView) convertView
						.findViewById(R.id.head_iv);
				holdView.btnYes = (Button) convertView
						.findViewById(R.id.yes);
				holdView.btnNO = (Button) convertView
						.findViewById(R.id.no);
				holdView.flag_tv = (TextView) convertView
						.findViewById(R.id.flag_tv);
				holdView.flag_tv.setVisibility(View.GONE);
				// These friend_id tags and listeners are set only when a row view is first
				// inflated. The tags are replaced with the id map below on every bind.
				holdView.btnYes.setTag(DataUtils.getString(data, "friend_id"));
				holdView.btnNO.setTag(DataUtils.getString(data, "friend_id"));
				holdView.btnYes.setOnClickListener(new ClickListen(position));
				holdView.btnNO.setOnClickListener(new ClickListen(position));
				
				convertView.setTag(holdView);
			} else {
				holdView = (HoldView) convertView.getTag();
			}

			if (data.get("doctor_name") != null)
				holdView.aTvName.setText((data.get("doctor_name").toString()
						.trim()) + " 请求加为好友");
			if (data.get("head_portrait_thmb") != null)
				mFdImageLoader.displayImage(data.get(
						"head_portrait_thmb").toString().trim(),
						holdView.head);
			if (data.get("message") != null) {
				holdView.aTvContent.setText("附加信息："
						+ data.get("message").toString().trim());
			}
			final String isRead = DataUtils.getString(data, "is_read");
			final String isFriend = DataUtils.getString(data, "is_friend");
		
			// Both flags "1" shows the agreed label; is_friend "0" with is_read "1" shows the
			// refused label; any other pair, e.g. is_read "0", shows the yes/no buttons. If either
			// flag is null, the recycled view's previous state is kept.
			if(null != isRead && null != isFriend){
				if("1".equals(isFriend) && "1".equals(isRead)){
					holdView.flag_tv.setText("已同意");
					holdView.flag_tv.setVisibility(View.VISIBLE);
					holdView.btnYes.setVisibility(View.GONE);
					holdView.btnNO.setVisibility(View.GONE);
				}else if(isFriend.toString().equals("0") && "1".equals(isRead)){
					holdView.flag_tv.setText("已拒绝"); 
					holdView.btnYes.setVisibility(View.GONE);
					holdView.btnNO.setVisibility(View.GONE);
					holdView.flag_tv.setVisibility(View.VISIBLE);
				}else{
					holdView.flag_tv.setText("");
					holdView.btnYes.setVisibility(View.VISIBLE);
					holdView.btnNO.setVisibility(View.VISIBLE);
					holdView.flag_tv.setVisibility(View.GONE);
				}
				
			}
			
			// Rebuilt on each bind so that a recycled row's buttons carry the ids of the row now
			// shown.
			HashMap<String, Object> str = new HashMap<String, Object>();
			str.put("doctor_id", DataUtils.getString(data, "doctor_id"));
			str.put("friend_id", DataUtils.getString(data, "friend_id"));  
			holdView.btnYes.setTag(str);
			holdView.btnNO.setTag(str); 
			return convertView;
		}

		class HoldView {
			TextView aTvName;
			TextView aTvSex;
			TextView aTvContent;
			ImageView head;
			Button btnYes;
			Button btnNO;
			TextView flag_tv;
		}
		/**
		 * Handles yes/no taps: reads the ids from the button tag, finds the row's holder and sends
		 * the decision.
		 */
		class ClickListen implements View.OnClickListener{
			HoldView holdView ;
			int position;
			public ClickListen(int position) {
				this.position = position;
			}
			@Override
			public void onClick(View v) {
				
				final Object tag1 = v.getTag();
				if(null != tag1){
					HashMap<String, Object> map = (HashMap<String, Object>) tag1;
					final String doctor_id = DataUtils.getString(map, "doctor_id");
					final String friend_id = DataUtils.getString(map, "friend_id");
					// Walks from the button up two parents to the row root, whose tag is the
					// HoldView. This depends on the item layout's nesting depth, and a failed cast
					// logs the error and stops.
					final View parent = (View) v.getParent();
					try {
						holdView = (HoldView) ((View) parent.getParent()).getTag();
					} catch (Exception e) {
						Log.e(tag, e.getMessage());;
						return;
					}
					
					switch (v.getId()) {
					case R.id.yes:
						Log.e(tag, "Onclick Yes");
						// Hides the buttons at once, before the server replies. The label keeps
						// the text set at bind time, which is empty for a pending row.
						holdView.flag_tv.setVisibility(View.VISIBLE);
						holdView.btnYes.setVisibility(View.GONE);
						holdView.btnNO.setVisibility(View.GONE);
						// 1 means accept and 0 means refuse; the value is sent as is_friend.
						loadData1(doctor_id, friend_id,1);
						break;

					case R.id.no:
						Log.e(tag, "Onclick No");
						holdView.flag_tv.setVisibility(View.VISIBLE);
						holdView.btnYes.setVisibility(View.GONE);
						holdView.btnNO.setVisibility(View.GONE);
						loadData1(doctor_id, friend_id,0);
						break;
					}
		 		}
				
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}

	String fromDoctorID ="";
	/**
	 * Sends the other doctor's id as from_doc_id and the decision as is_friend, using freshly
	 * loaded credentials, and keeps that id in fromDoctorID.
	 */
	void loadData1(Object doctor_id,String friend_id,int isFriend) {
		 fromDoctorID = doctor_id != null ? doctor_id .toString() : ""; //为好友操作的对方ID  
		String[] items = { "client_key", "device_id", "token", "doc_id", "from_doc_id", "is_friend"};
		getData();
		String[] values = {client_key,device_id,token,doc_id,doctor_id != null ? doctor_id .toString() : "",isFriend+""};

		for (String value : values) { 
			Log.e(tag, value);
		}
		mNetManagement.getJson(this, mHandler, items, values, Interfaces.isAddFriend, null);
		
	}
 
	 
	@SuppressWarnings("unchecked")
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 2002: 
				Log.e("handleMessage ", "result: " + (msg.obj!=null ? msg.obj.toString() : null));
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				String state = map.get("state").toString().trim();
				// On success, the is_friend value from the reply chooses the toast: "1" gives the
				// accepted message, anything else the refused message.
				if (state.contains("10001") && !state.contains("-10001")) { // 访问成功
					Object obj = map.get("is_friend");
					final String is_friend = obj !=null ? obj.toString() : "";
					FDToastUtil.show(getApplicationContext(), is_friend.equals("1") ? "已同意好友请求" : "已拒绝请求");
					// Reloads from page 0 with tag "0" so the row status comes from the
					// server.
					page = 0;
					tag = "0";
					getFriendsValidateList();
					adapter.notifyDataSetChanged();
				} else if (!state.contains("-10001")) {
					if (state.contains("-10002")) { // 需要重新登录
						FDToastUtil.show(RequestMsgActivity.this, R.string.relogin);
						Intent intent = new Intent();
						intent.setClass(RequestMsgActivity.this,
								LoginActivity.class);
						startActivity(intent);
					} else if (state.contains("-10003")) {
					}
				}
				break;
			}

		}

	};

}

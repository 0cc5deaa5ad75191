/*
 * Shows a pull-to-refresh list of candidate friends and opens a detail screen for a tapped entry.
 * The list is filtered by subject, sex and city taken from the launching intent. onCreate reads
 * those filters, builds the adapter over the data list and sends the first request. onRefresh and
 * onLoadMore set page and tag before calling getAddFriendsData, and addFriendsHandler applies the
 * reply, replacing rows when tag is "0" and appending them when it is "1". Credentials are read
 * again from the "msd" preferences before every request.
 */
package com.norterix.net.microsearchdoctor.doctorcircle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.calreto.tools.DateUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.AddFriendsAdapter;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.friends.Add_Friend_Info_Activity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

public class AddFriendsListActivity extends Activity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {
	XListView xlv;
	AddFriendsAdapter adapter;
	ArrayList<HashMap<String, Object>> data;
	String client_key;
	String device_id;
	String token;
	String doc_id;
	/**
	 * Page count from the last accepted reply; compared with page to decide whether loading more
	 * stays enabled.
	 */
	int total_page;
	NetManagement mNetManagement;
	/**
	 * Zero-based index of the page to request; reset to 0 on refresh and increased by one on load
	 * more.
	 */
	int page = 0;
	int count_per_page = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_friends_list);
		initView();
		getAddFriendsData();
	}

	public void initView() {
		// Missing extras fall back to empty strings, so the request always sends a value for each
		// filter key.
		sub_id = getIntent().getStringExtra("subject_id");
		if (sub_id == null) {
			sub_id = "";
		}
		sex = getIntent().getStringExtra("sex");
		if (sex == null) {
			sex = "";
		}
		region_id = getIntent().getStringExtra("cityid");
		if (region_id == null) {
			region_id = "";
		}
		data = new ArrayList<HashMap<String, Object>>();
		adapter = new AddFriendsAdapter(this, data);
		xlv = (XListView) findViewById(R.id.xlv);
		xlv.setXListViewListener(this);
		// Loading more stays off until a reply reports pages beyond the current one.
		xlv.setPullLoadEnable(false);
		xlv.setPullRefreshEnable(true);
		xlv.setDividerHeight(0);
		xlv.setAdapter(adapter);
		xlv.setVerticalScrollBarEnabled(false); // 滚动条不显示
		xlv.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication application = (MyApplication) getApplication();
		application.setTitleNohome(this, "添加好友");
	}

	/**
	 * Reads the stored values again on each call, so every request carries whatever is saved at
	 * send time.
	 */
	public void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
	}

	String message = "";
	String region_id = "";
	String sex = "";
	String sub_id = "";

	private void getAddFriendsData() {
		mNetManagement = NetManagement.getNetManagement();
		String[] keys = { "client_key", "device_id", "token", "user_id",
				"message", "region_id", "sex", "sub_id", "page",
				"count_per_page" };
		getData();
		// Values pair with keys index by index; doc_id is sent under the user_id key, and message
		// stays empty on this screen.
		String[] velues = { client_key, device_id, token, doc_id, message,
				region_id, sex, sub_id, page + "", count_per_page + "" };
		mNetManagement.getJson(this, addFriendsHandler, keys, velues,
				Interfaces.SEEKFRIEND, "");
	}

	Handler addFriendsHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2002:
				xlv.stopLoadMore();
				xlv.stopRefresh();
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				String state = DataUtils.getString(map, "state");
				if (state.equals("10001")) {
					total_page = Integer.parseInt(DataUtils.getString(map,
							"total_page"));
					// Pages count from zero: with total_page 3, page 0 or 1 enables load more (2 >
					// 1), while page 2 disables it (2 > 2 is false).
					if (total_page - 1 > page) {
						xlv.setPullLoadEnable(true);
					} else {
						xlv.setPullLoadEnable(false);
					}
					try {
						ArrayList<HashMap<String, Object>> datares = (ArrayList<HashMap<String, Object>>) map
								.get("friend_list");
						// Tag "0" marks a refresh, so the old rows are dropped before the new page
						// is added; tag "1" keeps them and appends.
						if (tag.equals("0")) {
							data.clear();
							adapter.notifyDataSetChanged();
						}
						// If friend_list is absent, this call throws and the catch below leaves
						// the list as it was.
						if (datares.size() == 0) {
							FDToastUtil.show(AddFriendsListActivity.this, "暂无数据");
						}
						data.addAll(datares);
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();

					}
				} else if (state.equals("-10001")) {
				} else if (state.equals("-10002")) {
					FDToastUtil.show(AddFriendsListActivity.this, "你的账号已过期");
					startActivity(new Intent(AddFriendsListActivity.this,
							LoginActivity.class));
					finish();
				} else if (state.equals("-10004")) {
					FDToastUtil.show(AddFriendsListActivity.this, "暂无数据");
				}
				break;
			}
		}
	};
	/**
	 * Written together with page by onRefresh and onLoadMore, then read by the handler when the
	 * reply arrives.
	 */
	String tag = "0";

	@Override
	public void onRefresh() {
		xlv.setRefreshTime(DateUtil.getRefreshTime());
		page = 0;
		tag = "0";
		getAddFriendsData();
	}

	@Override
	public void onLoadMore() {
		page = page + 1;
		tag = "1";
		getAddFriendsData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Subtracts one from the list position, so pos 1 reads data index 0; pos 0 gives index -1,
		// and the exception it raises is caught and printed.
		int position = pos - 1;
		try {
			Intent intent = new Intent(AddFriendsListActivity.this,
					Add_Friend_Info_Activity.class);
			intent.putExtra("has_add",
					DataUtils.getString(data.get(position), "is_friend"));
			intent.putExtra("friend_id",
					DataUtils.getString(data.get(position), "user_id"));
			intent.putExtra("user_name", data.get(position).get("user_name")
					.toString().trim());
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

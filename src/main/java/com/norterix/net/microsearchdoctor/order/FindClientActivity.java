/*
 * Lets the user search clients by keyword and shows the results in a paged pull-to-refresh list.
 * The search button and a pull-down both reset page to 0 and tag to "0". A pull-up increments page
 * and sets tag to "1". In each case loadData reads credentials and the keyword through getData and
 * posts the request through NetManagement. dataHandler gets the reply as message 2002, clears the
 * rows first when tag is "0", appends the returned list, and uses total_page to decide whether
 * load-more stays on. The time of each successful load is saved to preferences and shown as the
 * refresh time on the next pull-down.
 */
package com.norterix.net.microsearchdoctor.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DisplayMetricsUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.ClientAdapter;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.person.PersonActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

// 寻找客源界面
public class FindClientActivity extends Activity implements View.OnClickListener,
		XListView.IXListViewListener {
	Context context;
	NetManagement mNetManagement;
	// 头布局
	// 头布局中间
	private TextView tittle_tv;
	private ImageView back_iv;

	// 头布局右边
	private ImageView me_iv;

	// 预约客户
	private TextView finclient_tv;

	private EditText find_et;

	private ClientAdapter adapter;
	private XListView find_lv;
	// 底布局
	private TextView hint_tv;

	/**
	 * The adapter is built over this list, and the handler only changes it in place before calling
	 * notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	MyApplication application;
	/**
	 * getData re-reads these before every request (search only on a refresh), and count_per_page is always reset to "20".
	 */
	String client_key, device_id, token, search, doc_id, count_per_page = "20", city_id;
	// 分页：0 为刷新，1 为加载更多
	String tag = "0";

	/**
	 * Overwritten by each successful reply and compared with the zero-based page to decide whether
	 * more pages exist.
	 */
	int total_page = 1;
	// 当前页
	int page = 0;

	/**
	 * Built with the default constructor while the activity is created on the UI thread, so
	 * replies are handled on that thread and may update views directly.
	 */
	private Handler dataHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				// Rows are cleared for a refresh before the state is checked, so a refresh that
				// fails or finds nothing leaves the list empty.
				if (tag.equals("0")) {
					list.removeAll(list);
				}
				adapter.notifyDataSetChanged();
				find_lv.stopLoadMore();
				find_lv.stopRefresh();
				tittle_tv.setText("客户大厅");
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String state = result.get("state").toString().trim();
				if (state != null && !"".equals(state)) {
					// A state holding 10001 but not -10001 counts as success; the negative codes
					// are then tried in order, and any other state changes nothing beyond the
					// cleared list.
					if (state.contains("10001")
							&& !state.contains("-10001")) {

						total_page = Integer.parseInt(result.get("total_page").toString().trim());
						ArrayList<HashMap<String, Object>> data_list = (ArrayList<HashMap<String, Object>>) result
								.get("list");
						list.addAll(data_list);
						adapter.notifyDataSetChanged();
						hint_tv.setVisibility(View.VISIBLE);
						hint_tv.setText("根据您的寻找条件，请选择意向客户");
						// Pages are zero-based: with total_page 3, page 0 gives 2 > 0 and
						// load-more stays on, while page 2 gives 2 > 2, false, and it is turned
						// off.
						if (total_page - 1 > page) {
							find_lv.setPullLoadEnable(true);
						} else {
							find_lv.setPullLoadEnable(false);
						}
						Date date = new Date();
						SimpleDateFormat fm = new SimpleDateFormat(
								"MM-dd HH:mm:ss");
						String update = fm.format(date);
						// onRefresh reads this value back and shows it as the last refresh time.
						FDSharedPreferencesUtil.save(context, "msd",
								"findclient_update", update);
					} else if (state.contains("-10001")) {
						Log.d("ww", "参数不完整");
					} else if (state.contains("-10002")) {
						FDToastUtil.show(FindClientActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
						Intent intent = new Intent();
						intent.setClass(FindClientActivity.this,
								LoginActivity.class);
						startActivity(intent);
						// Finishing removes this screen so the user cannot return to it after
						// signing in again.
						finish();
						Log.d("ww", "安全验证失败");
					} else if (state.contains("-10003")) {
						Log.d("ww", "没有数据");
						hint_tv.setVisibility(View.VISIBLE);
						// search holds the keyword from the last refresh, because getData does not
						// reread it during load-more.
						hint_tv.setText("对不起，没有找到含有“" + search
								+ "”字样的客户，请检查是否输入有误。");
					} else if (state.contains("-10004")) {
						Log.d("ww", "系统错误，请稍后重试！");
					}
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findclient);
		context = this;
		mNetManagement = NetManagement.getNetManagement();
		init();
	}

	/**
	 * Credentials, doctor id and city id are read from the "msd" preferences on every call, so
	 * changes saved elsewhere take effect on the next request.
	 */
	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		if (tag.equals("0")) {
			search = find_et.getText().toString().trim();
		}
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		count_per_page = "20";
		city_id = FDSharedPreferencesUtil.get(context, "msd", "city_id");
	}

	private void init() {
		tittle_tv = (TextView) this.findViewById(R.id.tittle_tv);
		tittle_tv.setText("寻找客户");
		back_iv = (ImageView) this.findViewById(R.id.back_iv);
		back_iv.setOnClickListener(this);
		me_iv = (ImageView) this.findViewById(R.id.me_iv);
		me_iv.setOnClickListener(this);

		finclient_tv = (TextView) this.findViewById(R.id.finclient_tv);
		finclient_tv.setOnClickListener(this);

		hint_tv = (TextView) this.findViewById(R.id.hint_tv);

		adapter = new ClientAdapter(this, list);
		find_lv = (XListView) this.findViewById(R.id.find_lv);
		find_lv.setPullRefreshEnable(true);
		// Load-more starts off and is turned on only by a successful reply that reports more
		// pages.
		find_lv.setPullLoadEnable(false);
		find_lv.setXListViewListener(this);
		find_lv.setAdapter(adapter);
		find_lv.setVerticalScrollBarEnabled(false);
		find_lv.setCacheColorHint(0);
		find_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(FindClientActivity.this,
						ClientDetailsActivity.class);

				// 列表带有头部，位置需减一
				HashMap<String, Object> map = new HashMap<String, Object>(list.get(position - 1));
				// Each value is replaced by its string form in a copy, so the list row keeps its values.
				for (String key : map.keySet()) {
					// A null value becomes the text "null" here.
					map.put(key, map.get(key) + "");
				}
				// Once every value is a String, the whole map can be carried in the intent as a
				// Serializable extra.
				intent.putExtra("map", map);
				startActivity(intent);

			}
		});

		find_et = (EditText) this.findViewById(R.id.find_et);

	}

	// 点击空白处隐藏系统键盘
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The decision is made only on the down event of a touch.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (DisplayMetricsUtil.isShouldHideInput(v, ev)) {

				if (DisplayMetricsUtil.hideInputMethod(this, v)) {
					return true; // 隐藏键盘时，其他控件不响应点击事件
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	// 点击返回键回到首页的第一个tab
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consuming Back keeps this activity open and only switches the home tab host to its
			// first tab.
			HomeActivity.mTabHost.setCurrentTabByTag("0");
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back_iv:
			// the hall is opened from the client tab's seek_iv: back is that tab
			finish();
			break;

		case R.id.me_iv:
			Intent intent = new Intent(this, PersonActivity.class);
			startActivity(intent);
			break;
		case R.id.finclient_tv:
			// Clears rows like a refresh and restarts at page 0.
			tag = "0";
			page = 0;
			loadData("请稍后。。");
			break;

		default:
			break;
		}

	}

	// 加载网络数据
	private void loadData(String dialog) {
		String keys[];
		String values[];
		getData();
		// With an empty keyword no request is sent and the refresh header and load-more footer are stopped.
		if (search.length() > 0) {
			// Keys and values are matched by index, so both arrays must keep the same order; page
			// is sent as decimal text.
			keys = new String[] { "client_key", "device_id", "token", "search",
					"doc_id", "page", "count_per_page", "city_id" };
			values = new String[] { client_key, device_id, token, search,
					doc_id, page + "", count_per_page, city_id };
			mNetManagement.getJson(this, dataHandler, keys, values,
					Interfaces.SEARCH_MEMBER, dialog);
		} else {
			FDToastUtil.show(FindClientActivity.this, "请输入匹配关键字");
			find_lv.stopRefresh();
			find_lv.stopLoadMore();
			if (tag.equals("1")) {
				// This undoes the increment from onLoadMore: page 1 becomes 2 in onLoadMore, then
				// returns to 1 here when the keyword is empty.
				page--;
			}
		}
	}

	protected void onResume() {
		super.onResume();
		// The NetManagement instance is fetched again each time the screen returns to the
		// foreground.
		mNetManagement = NetManagement.getNetManagement();
	}

	@Override
	public void onRefresh() {
		String findclient_update = FDSharedPreferencesUtil.get(context, "msd",
				"findclient_update");
		find_lv.setRefreshTime(findclient_update);
		tag = "0";
		page = 0;
		// Unlike the search button, a pull-down passes no dialog text.
		loadData(null);
	}

	@Override
	public void onLoadMore() {
		// page is raised before the request and is lowered again only when loadData finds no
		// keyword.
		page++;
		tag = "1";
		loadData(null);
	}
}

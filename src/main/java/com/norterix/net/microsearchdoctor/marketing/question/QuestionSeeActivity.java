/*
 * Shows a paged, pull-to-refresh list of the users who viewed one question, which is picked by the
 * "s_id" intent extra. initView binds the XListView to a SimpleAdapter over the shared data list
 * and sends the first request. getQuestionSee reloads the credentials from shared preferences and
 * asks NetManagement for the current page, and the reply arrives in questionSeeHandler. The
 * handler either replaces or appends rows depending on page, turns pull-to-load on or off by
 * comparing page with total_page, and saves the timestamp that onRefresh later shows. onRefresh
 * and onLoadMore only change page before sending a new request, so page must hold the index of the
 * page being fetched when its reply arrives.
 */
package com.norterix.net.microsearchdoctor.marketing.question;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 问题查看用户详情
 */
public class QuestionSeeActivity extends Activity implements
		XListView.IXListViewListener, View.OnClickListener {

	XListView xlv_question_see;
	NetManagement netManagement;
	FDImageLoader imageLoader;
	Context context;

	/**
	 * Credentials and ids sent with every request; getData refills all but s_id from the "msd"
	 * preferences before each call, so a token saved elsewhere is used on the next request.
	 */
	String client_key, device_id, token, doc_id, s_id;
	/**
	 * Zero-based index of the page being requested; onRefresh resets it to 0, onLoadMore
	 * increments it, and the handler reads it to decide whether to clear data.
	 */
	int page = 0;
	int count_per_page = 10;

	/**
	 * Backing list of the adapter, holding the maps from "subject_user_list" bound by the keys
	 * account, user_ip, see_time and money; it is changed in place and then followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, Object>> data;
	SimpleAdapter adapter;

	private TextView title_nohome_tv;
	private ImageView back_nohome_iv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_see);

		initView();
		getData();
		getQuestionSee("");

	}

	private void initView() {

		context = this;

		xlv_question_see = (XListView) findViewById(R.id.xlv_question_see);
		netManagement = NetManagement.getNetManagement();
		imageLoader = FDImageLoader.getInstance(context);
		imageLoader.setBitmapShow(true);
		imageLoader.setImageSubDirInSDCard("msd");
		s_id = getIntent().getStringExtra("s_id");

		title_nohome_tv = (TextView) findViewById(R.id.title_nohome_tv);
		title_nohome_tv.setText("用户查看详情");

		back_nohome_iv = (ImageView) findViewById(R.id.back_nohome_iv);
		back_nohome_iv.setOnClickListener(this);

		data = new ArrayList<HashMap<String, Object>>();
		adapter = new SimpleAdapter(context, data, R.layout.item_user_see,
				new String[] { "account", "user_ip", "see_time", "money" },
				new int[] { R.id.tv_account, R.id.tv_user_ip,
						R.id.tv_see_time, R.id.tv_charging }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are striped by position parity: even positions (0, 2, 4...) get light grey
				// #f4f4f4 and odd ones white; the colour is set on every call because a recycled
				// view keeps the background of the row it last showed.
				if (convertView == null) {
					convertView = super.getView(position, convertView, parent);
					if (position % 2 == 0) {
						convertView.setBackgroundColor(Color
								.parseColor("#f4f4f4"));
					} else {
						convertView.setBackgroundColor(context
								.getResources().getColor(R.color.white));
					}
				} else {
					if (position % 2 == 0) {
						convertView.setBackgroundColor(Color
								.parseColor("#f4f4f4"));
					} else {
						convertView.setBackgroundColor(context
								.getResources().getColor(R.color.white));
					}
				}
				// Binds the row's texts; when convertView was null the first super call already
				// inflated it, and SimpleAdapter reuses the non-null view passed here instead of
				// inflating again.
				return super.getView(position, convertView, parent);
			}
		};
		xlv_question_see.setAdapter(adapter);
		xlv_question_see.setPullLoadEnable(false);
		xlv_question_see.setPullRefreshEnable(true);
		xlv_question_see.setVerticalScrollBarEnabled(false);
		xlv_question_see.setCacheColorHint(0);
		xlv_question_see.setXListViewListener(this);
		getQuestionSee(null);
	}

	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
	}

	/**
	 * Keys and values are parallel arrays matched by index, so a new parameter needs an entry at
	 * the same position in both; is_pay is always sent as "0".
	 */
	private void getQuestionSee(String msg) {
		String[] keys = new String[] { "client_key", "device_id", "token",
				"doctor_id", "s_id", "is_pay", "page", "count_per_page" };
		getData();
		String[] values = new String[] { client_key, device_id, token, doc_id,
				s_id, "0", page + "", count_per_page + "" };
		netManagement.getJson(context, questionSeeHandler, keys, values,
				Interfaces.SUBJECTS_USER_SEE_DETAILS, msg);
	}

	@SuppressWarnings("unchecked")
	private final Handler questionSeeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				xlv_question_see.stopLoadMore();
				xlv_question_see.stopRefresh();
				// 成功
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;

				String state = result.get("state").toString();

				// A plain contains test on "10001" would also match "-10001", so the negative code
				// is excluded explicitly; the error codes are then tested in turn.
				if (state.contains("" + 10001) && !state.contains("" + (-10001))) {

					int total_page = Integer.parseInt(result.get("total_page")
							.toString());
					// Example: with total_page 3, page 1 gives 2 > 1 so load-more stays on, while
					// page 2 gives 2 > 2, which is false, so it is turned off.
					if (total_page - 1 > page) {
						xlv_question_see.setPullLoadEnable(true);
					} else {
						xlv_question_see.setPullLoadEnable(false);
					}

					// Only a first-page reply replaces the rows; later pages append, so a refresh
					// must reset page to 0 before sending its request.
					if (page == 0) {
						data.clear();
					}

					// If subject_user_list is missing or of another type, the exception is only
					// printed and data stays unchanged, while the timestamp and notify below still
					// run.
					try {
						ArrayList<HashMap<String, Object>> subject_user_list = (ArrayList<HashMap<String, Object>>) result
								.get("subject_user_list");
						if (subject_user_list.size() == 0) {
							Toast.makeText(QuestionSeeActivity.this, "暂无数据", 0)
									.show();
						}
						data.addAll(subject_user_list);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// 更新时间
					Date date = new Date();
					SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
					String update = fm.format(date);
					// onRefresh passes this stored timestamp to setRefreshTime on the next pull.
					FDSharedPreferencesUtil.save(context, "msd",
							"historytrade_update", update);
					adapter.notifyDataSetChanged();
				} else if (state.contains("" + (-10001))) {
					Log.d("ww", "参数不完整");
				} else if (state.contains("" + (-10002))) {

					// Opens the login screen but does not finish this activity, so back returns
					// here.
					FDToastUtil.show(context, "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(context, LoginActivity.class);
					startActivity(intent);
					System.out.println("安全验证失败");
					Log.d("ww", "安全验证失败");
				} else if (state.contains("" + (-10003))) {
					Log.d("ww", "系统错误，请稍后重试！");
				}

				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onRefresh() {
		String client_update = FDSharedPreferencesUtil.get(context, "msd",
				"historytrade_update");
		xlv_question_see.setRefreshTime(client_update);
		page = 0;
		getQuestionSee(null);
	}

	@Override
	public void onLoadMore() {
		page++;
		getQuestionSee(null);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_nohome_iv:
			finish();
			break;

		default:
			break;
		}

	}
}

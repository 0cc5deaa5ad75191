/*
 * Lists a doctor's client follow-up reminders in a pull-to-refresh list, fetched page by page from
 * USER_FOLLOW_UP. init builds the views and requests page 0. onRefresh and onLoadMore set page and
 * tag before calling loadData, and each reply reaches dataHandler as message 2002. tag decides
 * whether the handler replaces list ("0") or appends to it ("1"), and every change is followed by
 * notifyDataSetChanged because the adapter shares list. Tapping a row opens CaseDetailActivity for
 * that record.
 */
package com.norterix.net.microsearchdoctor.client;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.ClientInterviewAdapter;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class ClientInterviewFragment extends BaseFragment implements XListView.IXListViewListener{
	private String device_id;
	private String client_key;
	private String token;
	private String doc_id;
	private String count_per_page;
	private NetManagement mNetManagement;
	/**
	 * Backing rows for the adapter. The field is final because the adapter keeps this same
	 * instance, so the list is cleared and refilled rather than replaced.
	 */
	private final ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private ClientInterviewAdapter adapter;
	private XListView remind_lv;
	/**
	 * Zero-based page index sent with each request. total_page holds the page count from the last
	 * successful reply.
	 */
	private int page = 0;
	private int total_page = 1;
	private RelativeLayout rl_no_data2;
	private Button btn_search_remind;
	private ViewGroup mainView;// fragment的根布局

	private final Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				// Both list spinners are stopped on every reply, whatever its state.
				remind_lv.stopLoadMore();
				remind_lv.stopRefresh();
				@SuppressWarnings("unchecked")
				final HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				final String state = result.get("state").toString().trim();
				if (state != null && !"".equals(state)) {
					// The success test excludes "-10001" because that string also contains
					// "10001". The error branches are then tested in the order shown.
					if (state.contains("10001") && (!state.contains("-10001"))) { // 接口返回正确
						total_page = Integer.parseInt(result.get("total_page")
								.toString().trim());
						final int item_count = result.size();

						// More pages exist when the last page index, total_page - 1, is above the
						// current page. For example, with total_page 3, page 1 enables pull-up
						// loading and page 2 disables it.
						if ((total_page - 1) > page) {
							remind_lv.setPullLoadEnable(true);
						} else {
							remind_lv.setPullLoadEnable(false);
						}
						@SuppressWarnings("unchecked")
						final ArrayList<HashMap<String, Object>> data_list = (ArrayList<HashMap<String, Object>>) result.get("list");
						@SuppressWarnings("unchecked")
						final ArrayList<HashMap<String, Object>> data_birthday = (ArrayList<HashMap<String, Object>>) result.get("birthday");
						@SuppressWarnings("unchecked")
						final ArrayList<HashMap<String, Object>> data_listo = (ArrayList<HashMap<String, Object>>) result.get("listo");

						// The three arrays are appended in the order birthday, list, listo. If all
						// three are null, both the rows and the no-data view stay as they were.
						if (data_birthday != null || data_list != null
								|| data_listo != null) {
							if (tag.equals("0")) {
								list.clear();
								adapter.notifyDataSetChanged();
							}
							if (data_birthday != null) {
								list.addAll(data_birthday);
							}
							if (data_list != null) {
								list.addAll(data_list);
							}
							if (data_listo != null) {
								list.addAll(data_listo);
							}
							adapter.notifyDataSetChanged();
							rl_no_data2.setVisibility(View.GONE);
							final Date date = new Date();// 取时间
							final SimpleDateFormat fm = new SimpleDateFormat(
									"MM-dd HH:mm:ss");
							// The time of this load is saved under "remind_update", and onRefresh
							// shows it as the last refresh time.
							final String update_time = fm.format(date);
							FDSharedPreferencesUtil.save(getActivity(), "msd",
									"remind_update", update_time);
						}
					} else if (state.contains("-10001")) {
						Log.d("ww", "参数不完整");
					} else if (state.contains("-10002")) { // 非法请求
						// When the account is expired or logged in elsewhere, the user sees a
						// toast and is sent to LoginActivity.
						Toast.makeText(getActivity(), "你的账号已过期或在其他地方登录，请重新登录", 0).show();	
				    	Intent intent = new Intent();
				    	intent.setClass(getActivity(), LoginActivity.class);
				    	startActivity(intent);
					} else if (state.contains("-10003")) { // 没数据
						Log.d("ww", "系统错误，请稍后重试！");
						rl_no_data2.setVisibility(View.VISIBLE);
					}
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * "0" makes the next reply replace list and "1" makes it append. onRefresh and onLoadMore set
	 * this just before loading.
	 */
	String tag = "0";

	/**
	 * Credentials are read from the "msd" preferences on every request, so a token saved by a new
	 * login is used by the next call.
	 */
	private void getData() {

		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(getActivity(), "msd",
				"device_id");
		token = FDSharedPreferencesUtil.get(getActivity(), "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id");

		count_per_page = "20";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public ClientInterviewFragment() {
	}

	/**
	 * KEYS and VALUES are parallel arrays and must stay in the same order. page is sent as its
	 * decimal string, for example "0" on the first load.
	 */
	public void loadData(String loadingMessage) {
		mNetManagement = NetManagement.getNetManagement();
		final String[] KEYS = { "client_key", "device_id", "token", "doc_id",
				"page", "count_per_page" };
		getData();
		final String[] VALUES = { client_key, device_id, token, doc_id,
				page + "", count_per_page };
		System.out.println();
		mNetManagement.getJson(getActivity(), dataHandler, KEYS, VALUES,
				Interfaces.USER_FOLLOW_UP, loadingMessage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = (ViewGroup) inflater.inflate(R.layout.clientinterview, null);
		init();
		return mainView;
	}

	public void init() {
		btn_search_remind = (Button) mainView.findViewById(R.id.btn_search_remind);
		btn_search_remind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SerchCaseActivity.class);
				startActivity(intent);
				
			}
		});
		rl_no_data2 = (RelativeLayout) mainView
				.findViewById(R.id.rl_no_data2);
		adapter = new ClientInterviewAdapter(getActivity(), list);
		remind_lv = (XListView) mainView.findViewById(R.id.myOder_lv);
		remind_lv.setPullLoadEnable(false);
		remind_lv.setPullRefreshEnable(true);
		remind_lv.setXListViewListener(this);
		remind_lv.setAdapter(adapter);
		remind_lv.setVerticalScrollBarEnabled(false);
		remind_lv.setCacheColorHint(0);
		remind_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Shifts the clicked position down by one before indexing list, so the row at
				// position 1 maps to list index 0.
				position = position - 1;
				final Intent intent = new Intent(getActivity(),
						CaseDetailActivity.class);
				intent.putExtra("medical_record_id", DataUtils.getString(list.get(position), "medical_record_id").toString()
						.trim());
				intent.putExtra("member_head_thumbnail", DataUtils.getString(list.get(position), "member_head_thumbnail").toString()
						.trim());
				intent.putExtra("name", DataUtils.getString(list.get(position), "name").toString()
						.trim());
				intent.putExtra("sex", DataUtils.getString(list.get(position), "sex").toString()
						.trim());
				startActivity(intent);

			}
		});
		// The first load runs as soon as the views exist, with no loading message.
		loadData(null);
	}

	@Override
	public void onRefresh() {
		final String client_update = FDSharedPreferencesUtil.get(getActivity(),
				"msd", "remind_update");
		remind_lv.setRefreshTime(client_update);
		// A refresh restarts from page 0, and its reply replaces the rows.
		page = 0;
		tag = "0";
		loadData(null);
	}

	@Override
	public void onLoadMore() {
		// page is advanced before the request, so after page 0 this asks for page 1 and its rows
		// are appended.
		page++;
		tag = "1";
		loadData(null);

	}
}

/*
 * Shows the doctor's case-history list as a paged pull-to-refresh XListView, backed by a shared
 * list of HashMap rows. loadData builds the request from stored credentials, the current page and
 * a fixed page size, then calls NetManagement.getJson. The parsed reply arrives in dataHandler.
 * onRefresh resets page and tag so the reply replaces the list; onLoadMore increments page and
 * sets tag to "1" so the reply is appended. Tapping a row opens CaseDetailActivity with that row's
 * values.
 */
package com.norterix.net.microsearchdoctor.client;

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
import android.widget.Button;
import android.widget.RelativeLayout;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.CaseAdapter;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class RemindFragment extends BaseFragment implements XListView.IXListViewListener {

	private String client_key, token, doc_id, device_id, count_per_page;
	private RelativeLayout rl_no_data2;
	private Button btn_search_remind;

	private XListView remind_lv;
	private CaseAdapter adapter;
	private Context context;
	NetManagement mNetManagement;
	/**
	 * The adapter holds this same list object, so rows are changed in place and then
	 * notifyDataSetChanged is called; replacing the reference would disconnect the adapter.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Zero-based page index sent as "page". total_page is overwritten from each successful reply.
	 */
	private int page = 0;
	private int total_page = 1;

	private Handler dataHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2002:
				remind_lv.stopLoadMore();
				remind_lv.stopRefresh();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String state = result.get("state").toString().trim();

				if (state != null && !"".equals(state)) {
					// A reply counts as success when it contains 10001 without "-10001". Error
					// codes carry a minus sign and go to the else branch.
					if (state.contains("10001") && !state.contains("-10001")) {
						total_page = Integer.parseInt(result.get("total_page")
								.toString().trim());
						int total_recoder = result.size();
						// With total_page 3, page 1 gives 2 > 1, so load-more stays on. On page 2
						// the test gives 2 > 2, which is false, so the footer is turned off on the
						// last page.
						if ((total_page - 1) > page) {
							remind_lv.setPullLoadEnable(true);
						} else {
							remind_lv.setPullLoadEnable(false);
						}
						
						// 存放请求数据返回的数组的集合
						@SuppressWarnings("unchecked")
						ArrayList<HashMap<String, Object>> data_list = (ArrayList<HashMap<String, Object>>) result
								.get("list");
						// tag "0" means a first load or a pull-to-refresh, so the old rows are
						// cleared before the new page is added. Load-more sets "1" and appends
						// instead.
						if(tag.equals("0")){
							list.removeAll(list);
							adapter.notifyDataSetChanged();
						}
						list.addAll(data_list);
						adapter.notifyDataSetChanged();
						rl_no_data2.setVisibility(View.GONE);

						// 获取系统当前时间并保存
						Date date = new Date();
						SimpleDateFormat fm = new SimpleDateFormat(
								"MM-dd HH:mm:ss");
						String update = fm.format(date);
						// onRefresh reads this back and shows it as the "last updated" time in the
						// list header.
						FDSharedPreferencesUtil.save(context, "msd",
								"remind_update", update);
					} else {
						if (state.contains("-10001")) {
							Log.d("ww", "参数不完整");
						} else if (state.contains("-10002")) {
							FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
							Intent intent = new Intent();
							intent.setClass(getActivity(), LoginActivity.class);
							startActivity(intent);
							System.out.println("安全验证失败");
							Log.d("ww", "安全验证失败");
						} else if (state.contains("-10003")) {
							Log.d("ww", "系统错误，请稍后重试！");
							rl_no_data2.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
			default:
				break;
			}
		};
	};
	
	private ViewGroup mainView;
	/**
	 * Set by onRefresh and onLoadMore before each request, and read in dataHandler to decide
	 * between replacing and appending rows.
	 */
	String tag="0";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		// The layout is inflated here because the views are looked up in onCreate. onCreateView
		// then finds mainView non-null and returns the same instance.
		if (mainView == null) {
			mainView = (ViewGroup) LayoutInflater
					.from(getActivity()).inflate(R.layout.fragment_my_order,
							null);
		}

		// 初始化数据
		context = getActivity();
		mNetManagement = NetManagement.getNetManagement();

		
		btn_search_remind = (Button) mainView.findViewById(R.id.btn_search_remind);
		btn_search_remind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						FindCaseActivity.class);
				startActivity(intent);
			}
		});
		
		
		rl_no_data2 = (RelativeLayout) mainView.findViewById(R.id.rl_no_data2);
		adapter = new CaseAdapter(getActivity(), list);
		remind_lv = (XListView) mainView.findViewById(R.id.myOder_lv);
		// 设置不显示脚布局
		remind_lv.setPullLoadEnable(false);
		// 显示头部刷新控件，可以下拉刷新
		remind_lv.setPullRefreshEnable(true);
		remind_lv.setXListViewListener(this);
		remind_lv.setAdapter(adapter);
		remind_lv.setVerticalScrollBarEnabled(false);// 隐藏滚动条
		remind_lv.setCacheColorHint(0);// 设置滑动底色：透明
		remind_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int itemIndex, long id) {
				// 由于加入了headerView所以下标需要-1
				int position = itemIndex - 1;
				Intent intent = new Intent(getActivity(),
						CaseDetailActivity.class);
				intent.putExtra("medical_record_id", list.get(position)
		                  				.get("case_history_id").toString().trim());
				HashMap<String, Object> map=list.get(position);
				// Null values in the row map become "", so the toString calls below give an empty
				// string instead of failing on null. This changes the map that the list itself
				// holds.
				Iterator iter = map.keySet().iterator();
				while (iter.hasNext()) {
		        Object key = iter.next();
		        if(map.get(key)==null){
		        	map.put((String) key, "");
		        }
		        }				
				intent.putExtra("name", map.get("member_name").toString());
				intent.putExtra("sex", map.get("sex").toString());
				intent.putExtra("member_head_thumbnail", map.get("member_head_thumbnail").toString());
				intent.putExtra("map", map);
				startActivity(intent);
			}
		});
		// Only this first load passes a loading message; refresh and load-more pass null.
		loadData("请稍后。。");
    }
	
	@Override
	public void onResume() {
		super.onResume();
		mNetManagement = NetManagement.getNetManagement();
	}
	

	public void loadData(String loadingMessage) {
		String[] keys = new String[] { "client_key", "device_id", "token",
				"doc_id", "page", "count_per_page" };
		getData();
		String[] values = new String[] { client_key, device_id, token, doc_id,
				page + "", count_per_page };
		// The parsed reply goes to dataHandler as a HashMap under what 2002, carrying state,
		// total_page and list.
		mNetManagement.getJson(context, dataHandler, keys, values,
				Interfaces.GET_CASE_HISTORY_LIST, loadingMessage);
	}

	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		// Each page asks for 20 records.
		count_per_page = "20";
	}


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		if (mainView == null) {
			mainView = (ViewGroup) inflater
					.inflate(R.layout.fragment_my_order, null);
			
		}

		return mainView;
	}
	@Override
	public void onRefresh() {
		// 显示上次刷新时间
		String client_update = FDSharedPreferencesUtil.get(context, "msd",
				"remind_update");
		remind_lv.setRefreshTime(client_update);

		// Goes back to page 0 and tag "0" so the reply replaces the whole list.
		page = 0;
		tag = "0";
		loadData(null);
	}

	@Override
	public void onLoadMore() {
		// Moves to the next page before the request. The reply's total_page then decides whether
		// load-more stays enabled.
		page++;
		tag = "1";
		loadData(null);
	}
}

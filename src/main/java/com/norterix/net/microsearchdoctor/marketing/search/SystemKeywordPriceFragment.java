/*
 * Shows a paged, pull-to-refresh list of keywords with their highest and lowest prices, and
 * switches to server search results as the user types. onResume and pull-to-refresh call
 * onRefresh, which resets to page 0 of the keyword list. Query changes call getSearchList, which
 * sets the shared searching flag so onLoadMore repeats the right request for the next page. Each
 * request reads login values from shared preferences and is answered on keywordHandler or
 * searchHandler. These check the state code, roll the page back on failure, fill the shared data
 * list behind the adapter and store the update time shown on the next refresh.
 */
package com.norterix.net.microsearchdoctor.marketing.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.SearchViewX;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 搜索关键词列表
 * 
 */
public class SystemKeywordPriceFragment extends BaseFragment implements XListView.IXListViewListener{
	Context context;
	XListView xlv_keyword_list;//搜索关键词列表
	NetManagement netManagement;//网络管理类
	SearchViewX sv_search_keyword;
	/**
	 * Request parameters refilled by getData before every request; keyname keeps the last search
	 * text for onLoadMore.
	 */
	String client_key,device_id,token,doc_id,subject_id,province_id,keyname;
	/**
	 * True after a search request and false after onRefresh; chooses which request onLoadMore
	 * repeats.
	 */
	boolean searching;
	/**
	 * keywordList accumulates keyword pages, searchKeywordList holds the last search page, and
	 * data is the list the adapter displays.
	 */
	ArrayList<HashMap<String, Object>> keywordList=new ArrayList<HashMap<String,Object>>();
	ArrayList<HashMap<String, Object>> searchKeywordList;
	ArrayList<HashMap<String, Object>> data;
	SimpleAdapter adapter;
	/**
	 * Zero-based page index sent with each request; onLoadMore increments it before fetching, and
	 * the handlers decrement it again when a request for a later page fails.
	 */
	int page=0;
	int count_per_page=10;
	FDImageLoader imageLoader;
	View contentView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Inflated without a parent, so the root gets no layout params from XML; the next lines
		// set MATCH_PARENT explicitly.
		contentView = inflater.inflate(R.layout.fragment_system_keyword, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 
		contentView.setLayoutParams(params);
		initView();
		return contentView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Request code 1 comes from the detail button's startActivityForResult; result code 1
	    // empties the keyword rows and requests the list again with the current page value.
	    switch (requestCode) {
	    case 1:
	    	switch (resultCode) {
			case 1:
				keywordList.clear();
		    	getKeywordList(null);
				break;

			default:
				break;
			}
	    	break;

		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	private void initView(){
		context = getActivity();
		sv_search_keyword = (SearchViewX) contentView.findViewById(R.id.sv_search_keyword);
		sv_search_keyword.setOnQueryTextListener(new MyOnQueryTextListener());
		xlv_keyword_list = (XListView) contentView.findViewById(R.id.xlv_keyword_list);
		netManagement = NetManagement.getNetManagement();
		imageLoader = FDImageLoader.getInstance(context);
		imageLoader.setBitmapShow(true);
		imageLoader.setImageSubDirInSDCard("msd");
        data = new ArrayList<HashMap<String, Object>>();
		// Each row binds the map values for keyword_name, highest_price and lowest_price to the
		// three text views of the item layout.
		adapter = new SimpleAdapter(context, data,
				R.layout.item_search_keyword,
				new String[] {"keyword_name","highest_price","lowest_price"},
				new int[] {R.id.tv_keyword_name,R.id.tv_highest_price,R.id.tv_lowest_price}){
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Rows alternate colours by position, e.g. 0 grey and 1 white; both branches set
				// the colour because a recycled view may still carry the other one.
				if(convertView==null){
					convertView = super.getView(position, convertView, parent);
					if (position%2 == 0) {//双数
						convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
					}else{
						convertView.setBackgroundColor(Color.WHITE);
					}
				}else{
					if (position%2 == 0) {//双数
						convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
					}else{
						convertView.setBackgroundColor(Color.WHITE);
					}
				}
				Button btn_search_detail = (Button) convertView.findViewById(R.id.btn_search_detail);
				// The detail button passes this row's map as the keyword extra on the host
				// activity's own intent and opens KeywordPriceDetailActivity with request code 1.
				btn_search_detail.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent=getActivity().getIntent();
						intent.putExtra("keyword",data.get(position));
						intent.setClass(context, KeywordPriceDetailActivity.class);
						startActivityForResult(intent, 1);
					}
				});
				return super.getView(position, convertView, parent);
			}
		};
		xlv_keyword_list.setAdapter(adapter);
		// Loading more starts disabled; the handlers enable it only when the response reports
		// further pages.
		xlv_keyword_list.setPullLoadEnable(false);
		xlv_keyword_list.setPullRefreshEnable(true);
		xlv_keyword_list.setVerticalScrollBarEnabled(false);
		xlv_keyword_list.setCacheColorHint(0);
		xlv_keyword_list.setXListViewListener(this);
	}
	
	@SuppressLint("NewApi")
	private class MyOnQueryTextListener implements SearchViewX.OnQueryTextListener {

		public void onQueryTextChange(String newText) {
			// Each text change restarts the search at page 0, so the handler replaces the shown
			// rows.
			page = 0;
			getSearchList(null, newText);
		}
	}
		
	@Override
	public void onResume() {
		super.onResume();
		// Reloads page 0 whenever the fragment resumes, which drops any search results.
		onRefresh();
	}
	
	/**
	 * 读取SharedPreferences表里面字段的方法
	 */
	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		// Values are read on every request, so changes saved under msd take effect on the next
		// call.
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		subject_id = FDSharedPreferencesUtil.get(context, "msd", "subject_id");
		province_id = FDSharedPreferencesUtil.get(context, "msd", "province_id");
	}

	/**
	 * 关键词列表获取
	 * @param view
	 */
	private void getKeywordList(String view) {
		String[] keys = {"client_key","device_id","token","doc_id","subject_id","province_id","page","count_per_page"};
		getData();
		String[] values = {client_key,device_id,token,doc_id,subject_id,province_id,page+"",count_per_page+""};
		// The response arrives later on keywordHandler; every caller here passes null for view.
		netManagement.getJson(context, keywordHandler, keys, values,Interfaces.KEYWORD_PRICE_LIST, view);
	}
	
	private final Handler keywordHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only message code 2002 is handled; the map must hold state and, on success,
			// total_page and the row list.
			case 2002: 
				@SuppressWarnings("unchecked")
				HashMap<String, Object> resultMap = (HashMap<String, Object>) msg.obj;
				String state = resultMap.get("state").toString();
				// Success means the state contains 10001 but not -10001, since -10001 contains
				// 10001 too. On any other state a page above 0 is stepped back, e.g. a failed load
				// of page 2 returns page to 1, so the next load-more retries it.
				if (!(state.contains("10001")&&!state.contains("-10001")) && page > 0) {
					page--;
				}
				if (state.contains("10001") && !state.contains("-10001")) {
					int total_page = Integer.parseInt(resultMap
							.get("total_page").toString());
					// Load-more stays on only while a later page exists: with total_page 3, page 1
					// gives 2 > 1 and enables it, and page 2 gives 2 > 2 and disables it.
					if (total_page - 1 > page) {
						xlv_keyword_list.setPullLoadEnable(true);
					}else{
						xlv_keyword_list.setPullLoadEnable(false);
					}
					try {
						ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) resultMap
								.get("keyword_price_list");
						// Each page's rows are appended to keywordList (page 0 starts it anew), and
						// data is rebuilt from it, so earlier pages stay visible.
						if (page == 0) {
							keywordList.clear();
						}
						keywordList.addAll(list);
						data.clear();
						data.addAll(keywordList);
						// Stores the month-day and time of this load; onRefresh shows it as the
						// list's last refresh time.
						Date date = new Date();
						SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
						String update = fm.format(date);
						FDSharedPreferencesUtil.save(context, "msd","historytrade_update", update);
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (state.contains("-10001")) {
					Log.d("ww", "\u53c2\u6570\u4e0d\u5b8c\u6574");
				} else if (state.contains("-10002")) {
					// State -10002 shows a toast and opens LoginActivity, while -10001 and -10003
					// are only logged.
					FDToastUtil
							.show(SystemKeywordPriceFragment.this.getActivity(), "\u4f60\u7684\u8d26\u53f7\u5df2\u8fc7\u671f\u6216\u5728\u5176\u4ed6\u5730\u65b9\u767b\u5f55\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
					Intent intent = new Intent();
					intent.setClass(SystemKeywordPriceFragment.this.getActivity(),
							LoginActivity.class);
					startActivity(intent);
					System.out.println("\u5b89\u5168\u9a8c\u8bc1\u5931\u8d25");
					Log.d("ww", "\u5b89\u5168\u9a8c\u8bc1\u5931\u8d25");
				} else if (state.contains("-10003")) {
					Log.d("ww", "\u7cfb\u7edf\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01");
				}
				break;
			default:
				break;
			}
			
		}
	};
	
	@Override
	public void onRefresh() {
		// Shows the time stored by the last successful load before requesting again.
		String client_update = FDSharedPreferencesUtil.get(context, "msd","historytrade_update");
		xlv_keyword_list.setRefreshTime(client_update);
		// Empties the shown rows and leaves search mode before requesting page 0 of the keyword
		// list.
		data.clear();
		searching = false;
		page = 0;
		getKeywordList(null);
		// Hides the refresh header right after sending the request, without waiting for the
		// response.
		xlv_keyword_list.stopRefresh();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoadMore() {
		// The handler rolls the incremented page back if the request fails.
		page++;
		if (searching) {
			getSearchList(null, keyname);
		} else {
			getKeywordList(null);
		}
	}
	
	/**
	 * 搜索列表
	 * @param view
	 */
	private void getSearchList(String view,String keyname) {
		String[] keys = {"client_key","device_id","token","doc_id","subject_id","province_id","keyname","page","count_per_page"};
		getData();
		// Saving the text and setting searching lets onLoadMore fetch the next search page with
		// the same text.
		this.keyname=keyname;
		searching = true;
		String[] values = {client_key,device_id,token,doc_id,subject_id,province_id,keyname,page+"",count_per_page+""};
		netManagement.getJson(context, searchHandler, keys, values,Interfaces.SEARCH_KEYWORD_DOCTOR, view);
	}
	
	private final Handler searchHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002: 
				@SuppressWarnings("unchecked")
				HashMap<String, Object> resultMap = (HashMap<String, Object>) msg.obj;
				// Uses the same state codes, page rollback and load-more rule as keywordHandler,
				// but reads search_keyword_doctor_list.
				String state = resultMap.get("state").toString();
				if (!(state.contains("10001")&&!state.contains("-10001")) && page > 0) {
					page--;
				}
				if (state.contains("10001") && !state.contains("-10001")) {
					int total_page = Integer.parseInt(resultMap
							.get("total_page").toString());
					if (total_page - 1 > page) {
						xlv_keyword_list.setPullLoadEnable(true);
					}else{
						xlv_keyword_list.setPullLoadEnable(false);
					}
					searchKeywordList = (ArrayList<HashMap<String, Object>>) resultMap
							.get("search_keyword_doctor_list");
					// Page 0 of search results replaces the shown rows and later pages are appended,
					// without touching keywordList.
					if (page == 0) {
						data.clear();
					}
					data.addAll(searchKeywordList);
					Date date = new Date();
					SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
					String update = fm.format(date);
					FDSharedPreferencesUtil.save(context, "msd","historytrade_update", update);
					adapter.notifyDataSetChanged();
				} else if (state.contains("-10001")) {
					Log.d("ww", "\u53c2\u6570\u4e0d\u5b8c\u6574");
				} else if (state.contains("-10002")) {
					FDToastUtil
							.show(SystemKeywordPriceFragment.this.getActivity(), "\u4f60\u7684\u8d26\u53f7\u5df2\u8fc7\u671f\u6216\u5728\u5176\u4ed6\u5730\u65b9\u767b\u5f55\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
					Intent home = new Intent();
					home.setClass(SystemKeywordPriceFragment.this.getActivity(),
							LoginActivity.class);
					startActivity(home);
					System.out.println("\u5b89\u5168\u9a8c\u8bc1\u5931\u8d25");
					Log.d("ww", "\u5b89\u5168\u9a8c\u8bc1\u5931\u8d25");
				} else if (state.contains("-10003")) {
					Log.d("ww", "\u7cfb\u7edf\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01");
				}
				break;
			default:
				break;
			}
			
		}
	};

	
}

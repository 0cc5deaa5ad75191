/*
 * Shows a pull-to-refresh, pageable list of keywords fetched from the server, and lets the user
 * filter it through a search box. onCreateView inflates the layout, and initView wires the adapter
 * and listeners and requests page 0 of the full list. Replies for the full list arrive on
 * keywordHandler and replies for searches on searchHandler. The shared page counter and keyname
 * decide what onLoadMore asks for next: a non-null keyname pages the current search, and null
 * pages the full list. Each row's button opens AddPriceActivity, and a result code of 1 from it
 * reloads the list.
 */
package com.norterix.net.microsearchdoctor.marketing.keyword;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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

public class SystemKeywordFragment extends BaseFragment implements XListView.IXListViewListener {

	SimpleAdapter adapter;
	XListView xlv_keyword_list;
	FDImageLoader imageLoader;
	ArrayList<HashMap<String, Object>> data;
	View contentView;
	Context context;
	NetManagement netManagement;
	/**
	 * page is the zero-based page index sent with every request; the handlers step it back when a
	 * request for a later page fails, so it stays on the last page that loaded.
	 */
	int page = 0, count_per_page = 10;
	/**
	 * keyname holds the current search text; onRefresh sets it back to null so later loads return
	 * to the full list.
	 */
	String client_key, device_id, token, doc_id, subject_id, province_id, keyname;
	ArrayList<HashMap<String, Object>> keywordList, searchKeywordList;
	SearchViewX sv_search_keyword;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_system_keyword, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(params);
		initView();
		return contentView;
	}

	@SuppressLint("NewApi")
	private void initView() {
		context = getActivity();
		sv_search_keyword = (SearchViewX) contentView.findViewById(R.id.sv_search_keyword);
		sv_search_keyword.setOnQueryTextListener(new MyOnQueryTextListener());
		xlv_keyword_list = (XListView) contentView.findViewById(R.id.xlv_keyword_list);
		netManagement = NetManagement.getNetManagement();
		imageLoader = FDImageLoader.getInstance(context);
		imageLoader.setBitmapShow(true);
		imageLoader.setImageSubDirInSDCard("msd");
		data = new ArrayList<HashMap<String,Object>>();
		// Rows alternate grey on even positions and white on odd ones; the colour is set on every
		// call, because a recycled convertView may come from a row of the other parity.
		adapter = new SimpleAdapter(context, data, R.layout.item_system_keyword, new String[] {
				"keyname", "keyname_price", "highest_price" }, new int[] {
				R.id.tv_keyword_name, R.id.tv_keyword_price,R.id.tv_highest_price}){
					public View getView(final int position,View convertView,ViewGroup parent){
					if (convertView==null) {
					convertView=super.getView(position, convertView, parent);
					if (position%2==0) {
						convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
					}else{
						convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
					}
				}else{
					if (position%2==0) {
						convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
					}else{
						convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
					}
				}
				Button btn_add_price = (Button) convertView.findViewById(R.id.btn_add_price);
				btn_add_price.setOnClickListener(new View.OnClickListener() {
					//按钮点击事件
					@Override
					public void onClick(View v) {
						// key_price is copied from keyname_price into the row's own map in data,
						// so the row stays changed after the click; the whole map then travels as
						// a Serializable extra.
						data.get(position).put("key_price", data.get(position).get("keyname_price").toString());
						Intent intent = new Intent();
						intent.putExtra("keyword", data.get(position));
						intent.setClass(context, AddPriceActivity.class);
						startActivityForResult(intent, 1);
					}
				});
				// super.getView binds this position's keyname, keyname_price and highest_price
				// into convertView and returns it.
				return super.getView(position, convertView, parent);
				}				
		};
		xlv_keyword_list.setAdapter(adapter);
		// Load-more stays off until a reply reports more pages than the one loaded.
		xlv_keyword_list.setPullLoadEnable(false);
		xlv_keyword_list.setPullRefreshEnable(true);
		xlv_keyword_list.setVerticalScrollBarEnabled(false);
		xlv_keyword_list.setCacheColorHint(0); // 防闪动
		xlv_keyword_list.setXListViewListener(this);
		getKeywordList(null);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on resultCode, not requestCode; a result of 1 reloads from page 0.
		switch (resultCode) {
		case 1:
			onRefresh();
			break;

		default:
			break;
		}
	}

	/**
	 * Credentials and scope are reread from the "msd" preferences before each request, so values
	 * saved after a new login are used.
	 */
	private void getData(){
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		subject_id = FDSharedPreferencesUtil.get(context, "msd", "subject_id");
		province_id = FDSharedPreferencesUtil.get(context, "msd", "province_id");
	}
	private void getKeywordList(String url){
		// keys and values are matched by position, so both arrays must keep the same order; the
		// two numbers are sent as strings.
		String[] keys = new String[] {"client_key","device_id","token","doc_id","subject_id","province_id","page","count_per_page"};
		getData();
		String []values = new String[] {client_key,device_id,token,doc_id,subject_id,province_id,page+"",count_per_page+""};
		netManagement.getJson(context, keywordHandler, keys, values, Interfaces.KEYWORD_LIST,url);
	}

	private final Handler keywordHandler= new Handler(){

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj; 
				String state = map.get("state").toString();
				// A state containing "10001" but not "-10001" counts as success. On any other
				// state page is decremented if above 0, undoing onLoadMore's increment: a failed
				// request for page 2 leaves page at 1, so the next pull asks for page 2 again.
				if (!(state.contains("10001")&&!state.contains("-10001")) && page > 0) {
					page--;
				}
				if (state.contains("10001")&&!state.contains("-10001")) {
					int total_page = Integer.parseInt(map.get("total_page").toString());
					// With total_page 3: at page 1, 3-1>1 keeps load-more on; at page 2, 2>2 is
					// false and it is turned off.
					if (total_page-1>page) {
						xlv_keyword_list.setPullLoadEnable(true);
					}else{
						xlv_keyword_list.setPullLoadEnable(false);
					}
					keywordList = (ArrayList<HashMap<String, Object>>) map.get("keyword_list");
					// Rows are appended after the existing ones; onRefresh clears data before its
					// request, so a refresh starts from an empty list.
					data.addAll(keywordList);
					Date date = new Date();
					SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
					String update = fm.format(date);
					// The time saved here is what onRefresh later shows as the last refresh time.
					FDSharedPreferencesUtil.save(context, "msd", "historytrade_update", update);
					adapter.notifyDataSetChanged();
				}else if(state.contains("-10001")){
					Log.d("ww", "参数不完整");
				}
				else if (state.contains("-10002")) {
					// A state containing "-10002" shows a toast and opens LoginActivity.
					FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
					System.out.println("安全验证失败");
					Log.d("ww", "安全验证失败");
				}
				else if(state.contains("-10003")){
					Log.d("ww", "系统错误，请稍后重试！");
				}
				break;
			}
		}
	};
	
	/**
	 * Handles search replies. Unlike keywordHandler, a reply for page 0 replaces data with the
	 * results instead of appending.
	 */
	private final Handler searchHandler= new Handler(){

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj; 
				String state = map.get("state").toString();
				if (!(state.contains("10001")&&!state.contains("-10001")) && page > 0) {
					page--;
				}
				if (state.contains("10001")&&!state.contains("-10001")) {
					int total_page = Integer.parseInt(map.get("total_page").toString());
					if (total_page-1>page) {
						xlv_keyword_list.setPullLoadEnable(true);
					}else{
						xlv_keyword_list.setPullLoadEnable(false);
					}
					// Search rows come from "search_keyword_list" rather than "keyword_list".
					searchKeywordList = (ArrayList<HashMap<String, Object>>) map.get("search_keyword_list");
					if (page == 0) {
						data.clear();
					}
					data.addAll(searchKeywordList);
					Date date = new Date();
					SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
					String update = fm.format(date);
					FDSharedPreferencesUtil.save(context, "msd", "historytrade_update", update);
					adapter.notifyDataSetChanged();
				}else if(state.contains("-10001")){
					Log.d("ww", "参数不完整");
				}
				else if (state.contains("-10002")) {
					FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
					System.out.println("安全验证失败");
					Log.d("ww", "安全验证失败");
				}
				else if(state.contains("-10003")){
					Log.d("ww", "系统错误，请稍后重试！");
				}
				break;
			}
		}
	};

	@Override
	public void onRefresh() {
		// The last successful load time is shown before the reload starts.
		String client_update = FDSharedPreferencesUtil.get(context, "msd", "historytrade_update");
		xlv_keyword_list.setRefreshTime(client_update);
		data.clear();
		page = 0;
		// Clearing keyname means a load-more after this refresh pages the full list, not the old
		// search.
		keyname = null;
		getKeywordList(null);
		// stopRefresh runs as soon as the request is sent, not when the reply arrives.
		xlv_keyword_list.stopRefresh();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoadMore() {
		// page is advanced before the request, and the handler of the current list appends the
		// returned rows after the existing ones.
		page++;
		if (keyname != null) {
			getSearchList(null, keyname);
		} else {
			getKeywordList(null);
		}
	}

	private void getSearchList(String url, String key){
		String[] keys = new String[] {"client_key","device_id","token","doc_id","subject_id","province_id","keyname","page","count_per_page"};
		getData();
		// The key is stored in keyname so onLoadMore keeps paging the same query.
		keyname = key;
		String []values = new String[] {client_key,device_id,token,doc_id,subject_id,province_id,keyname,page+"",count_per_page+""};
		netManagement.getJson(context, searchHandler, keys, values, Interfaces.SEARCH_KEYWORD,url);
	}

	private class MyOnQueryTextListener  implements SearchViewX.OnQueryTextListener{
		@Override
		public void onQueryTextChange(String key) {
			// Each text change resets page to 0, so searchHandler replaces data with the first
			// page of results instead of appending.
			page = 0;
			getSearchList(null, key);
		}

	}
}

/*
 * Shows a pull-to-refresh list of clients, fetched page by page from the LAST_CLIENT_LIST
 * endpoint. onCreate wires the list view and adapter to the shared list and fires the first
 * loadData. onRefresh and onLoadMore set page and tag before calling loadData, which reads
 * credentials from the "msd" preferences and sends them through NetManagement. Replies arrive on
 * dataHandler, which replaces or extends list depending on tag, toggles load-more from total_page,
 * and saves the refresh time shown on the next pull. Tapping a row opens ClientDetailsActivity
 * with that row's fields converted to strings.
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
import com.norterix.net.microsearchdoctor.adapter.ClientAdapter;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class NewClientFragment extends BaseFragment implements XListView.IXListViewListener{

	private View mainView;
	private XListView client_lv;
	
	/**
	 * Backing data shared by reference with the adapter, so every change to it is followed by
	 * adapter.notifyDataSetChanged().
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
	private ClientAdapter adapter;
	
	String client_key;
	String device_id;
	String token;
	String doc_id;
	String count_per_page = "20";
	String city_id;
	/**
	 * page is zero-based and sent as a string; total_page is overwritten by each successful reply.
	 */
	int page = 0;
	int total_page = 1;
	
	NetManagement mNetManagement;
	Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflating here, before onCreateView runs, gives findViewById below a view to search;
		// onCreateView then returns this same instance.
		if (mainView == null) {
			// 获取Fragment视图
			mainView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_new_client, null);
		}
		context = getActivity();
		mNetManagement = NetManagement.getNetManagement();
		client_lv = (XListView) mainView.findViewById(R.id.client_lv);
		client_lv.setPullRefreshEnable(true);
		// Load-more starts off and is switched on only by dataHandler once a reply reports further
		// pages.
		client_lv.setPullLoadEnable(false);
		client_lv.setXListViewListener(this);
		client_lv.setVerticalScrollBarEnabled(false);
		client_lv.setCacheColorHint(0);
		adapter = new ClientAdapter(getActivity(), list);
		client_lv.setAdapter(adapter);
		client_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is shifted down by one before indexing list, so row 1 reads
				// list.get(0).
				position = position - 1;
				Intent intent = new Intent(getActivity(), ClientDetailsActivity.class);
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = new HashMap<String, Object>(list.get(position));
				
				// Putting values for keys that already exist does not change the key set, so
				// iterating keySet here is allowed; an Integer 5, for example, becomes "5".
				for (String key : map.keySet()) {
				    map.put(key, "" + map.get(key));
				}
				intent.putExtra("map", map);
				startActivity(intent);
			}
		});
		
		loadData();
	}
	
	public void loadData(){
		
		String[] keys = new String[]{"client_key", "device_id", "token", "doc_id", "page", "count_per_page", "city_id"};
		// getData must run before values is built, because it fills the fields that this array
		// reads.
		getData();
		String[] values = new String[]{client_key, device_id, token, doc_id, page + "", count_per_page, city_id};
		mNetManagement.getJson(context, dataHandler,
				keys,
				values, Interfaces.LAST_CLIENT_LIST, null);
	}
	
	private Handler dataHandler = new Handler(){
		
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				client_lv.stopRefresh();
				client_lv.stopLoadMore();
				HashMap<String, Object> result_map = (HashMap<String, Object>) msg.obj;
				Log.e("ww","dddddddddddd");
				// Success is a state containing "10001" but not "-10001", since the error code
				// "-10001" also contains "10001".
				String state = result_map.get("state").toString().trim();
				if(state !=null && !"".equals(state))
					if(state.contains("10001") && !state.contains("-10001")){
						total_page = Integer.parseInt(result_map.get("total_page").toString().trim());
						ArrayList<HashMap<String, Object>> data_list = (ArrayList<HashMap<String, Object>>) result_map.get("list");
						// tag "0" (refresh) empties list before adding; tag "1" (load more)
						// appends to the rows already shown.
						if(tag.equals("0")){
							list.removeAll(list);
							adapter.notifyDataSetChanged();
						}
						list.addAll(data_list);
						adapter.notifyDataSetChanged();
						// More pages remain while the zero-based page is below the last index:
						// with total_page 3, page 1 gives 2 > 1 and enables load-more, and page 2
						// gives 2 > 2 and disables it.
						if(total_page - 1 > page){
							client_lv.setPullLoadEnable(true);
	        			}else{
	        				client_lv.setPullLoadEnable(false);
	        			}
						Date date=new Date();
						SimpleDateFormat fm=new SimpleDateFormat("MM-dd HH:mm:ss"); 
						String update = fm.format(date);
						// This time is read back by onRefresh as the refresh label on the next
						// pull.
						FDSharedPreferencesUtil.save(context, "msd", "client_update", update);
					}else{
						//参数不完整
						if(state.contains("-10001")){
							System.out.println("参数不完整");
						}
						//安全验证失败
						else if(state.contains("-10002")){
							// An expired or duplicate sign-in sends the user to LoginActivity.
							FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
							Intent intent = new Intent();
							intent.setClass(getActivity(), LoginActivity.class);
							startActivity(intent);
							System.out.println("安全验证失败");
						}
						//没有数据
						else if(state.contains("-10003")){
							System.out.println("没有数据");
							// A "no data" reply clears list so that stale rows do not stay on
							// screen.
							if(list != null)
								list.clear();
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
						//系统错误，请稍后重试！
						else if(state.contains("-10004")){
							System.out.println("系统错误，请稍后重试！");
						}
					}
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Chooses how dataHandler merges the next reply; onRefresh and onLoadMore set it just before
	 * they call loadData.
	 */
	String tag = "0";

	private void getData() {
		
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		count_per_page = "20";
		city_id = FDSharedPreferencesUtil.get(context, "msd", "city_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mainView == null) {
			// 获取Fragment视图
			mainView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_new_client, null);
		}
		return mainView;
	}
	@Override
	public void onResume() {
		super.onResume();
		mNetManagement = NetManagement.getNetManagement();
	}

	@Override
	public void onRefresh() {
		String client_update = FDSharedPreferencesUtil.get(context, "msd", "client_update");
		client_lv.setRefreshTime(client_update);
		// Restarting at page 0 with tag "0" makes the reply replace the whole list.
		page = 0;
		tag = "0";
		loadData();
	}

	@Override
	public void onLoadMore() {
		// page is advanced before the request, so it names the requested page when the reply is
		// checked against total_page.
		page = page + 1;
		tag = "1";
		loadData();
	}

}

/*
 * Shows a paged, pull-to-refresh list of per-user view records for the one keyword passed in the
 * "my_keyword" extra. onCreate builds the list and requests page 0. onRefresh clears the rows and
 * requests page 0 again, and onLoadMore advances page and requests the next page. Each request
 * reads credentials from the "msd" preferences and keyword fields from my_keyword. userSeeHandler
 * appends the returned rows, turns load-more on or off from total_page, and rolls page back when a
 * request does not succeed.
 */
package com.norterix.net.microsearchdoctor.marketing.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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

public class KeywordUserSeeDetailActivity extends FragmentActivity implements XListView.IXListViewListener,View.OnClickListener{
	XListView xlv_user_see_detail ;
	SimpleAdapter adapter;
	ArrayList<HashMap<String, Object>> data;
	/**
	 * Zero-based index of the most recently requested page. onLoadMore increments it before
	 * sending, and userSeeHandler decrements it again when that response is not a success.
	 */
	int page = 0;
	int count_per_page = 10;
	NetManagement netManagement;
	String client_key,device_id,token,doc_id,keyword_id,edit_time,last_time;
	Context context;
	TextView title_nohome_tv;
	HashMap<String, Object> my_keyword;
	ImageView back_nohome_iv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_see_detail);
		initView();
	}
	private void initView() {
		context = this;
		xlv_user_see_detail = (XListView) findViewById(R.id.xlv_user_see_detail);
		title_nohome_tv = (TextView) findViewById(R.id.title_nohome_tv);
		title_nohome_tv.setText("用户查看详情");
		back_nohome_iv = (ImageView) findViewById(R.id.back_nohome_iv);
		back_nohome_iv.setOnClickListener(this);
		netManagement = NetManagement.getNetManagement();
		// The extra must be present and must hold keyword_id, edit_time and last_time, because
		// getData calls toString on each of them for every request.
		my_keyword = (HashMap<String, Object>) getIntent().getExtras().get("my_keyword");
		data = new ArrayList<HashMap<String,Object>>();
		adapter = new SimpleAdapter(context, data, R.layout.item_user_see, 
					new String[]{ "account", "user_ip","see_time","charging" }, 
					new int[]{R.id.tv_account, R.id.tv_user_ip,R.id.tv_see_time,R.id.tv_charging })
							{
								// Even positions (0, 2, …) get a light grey background and odd
								// positions get white. The color is set on every call because a
								// recycled view still carries the color of the row it showed
								// before.
								public View getView(final int position, View convertView, ViewGroup parent){
									if (convertView == null) {
										convertView = super.getView(position, convertView, parent);
										if (position % 2 == 0){  
											convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));  
										}else {  
											convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));  
										} 
									}else{
										if (position % 2 == 0){  
											convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));  
										}else {  
											convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));  
										} 
									}
									return super.getView(position, convertView, parent);
								}
							};
		xlv_user_see_detail.setAdapter(adapter);
		// Load-more starts off and is only turned on by a successful response that reports a
		// further page.
		xlv_user_see_detail.setPullLoadEnable(false);
		xlv_user_see_detail.setPullRefreshEnable(true);
		xlv_user_see_detail.setVerticalScrollBarEnabled(false);  //不显示滚动条
		xlv_user_see_detail.setCacheColorHint(0);
		xlv_user_see_detail.setXListViewListener(this);
		// Initial request for page 0, made with the current value of page.
		getKeywordUserSee(null);
	}
	
	/**
	 * Reloads every request parameter just before each call, so a token saved to preferences after
	 * a re-login is picked up by the next request.
	 */
	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id =  FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		
		keyword_id = my_keyword.get("keyword_id").toString();
		edit_time = my_keyword.get("edit_time").toString();
		last_time = my_keyword.get("last_time").toString();
	}
	
	private void getKeywordUserSee(String url) {
		String[] keys = {"client_key", "device_id","token","doc_id","keyword_id","edit_time","last_time","page","count_per_page"};
		getData();
		// keys and values pair by index, and page and count_per_page are sent as decimal strings.
		String[] values = {client_key,device_id,token,doc_id,keyword_id,edit_time,last_time,page+"",count_per_page+""};
		netManagement.getJson(this, userSeeHandler, keys, values, Interfaces.KEYWORD_USER_SEE_DETAILS, url);
	}
	
	
	 private Handler userSeeHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 2002:
					@SuppressWarnings("unchecked")
					HashMap<String, Object> result = (HashMap<String, Object>) (msg.obj);
					String state = result.get("state").toString();
					// "-10001" also contains "10001", so the second test keeps the
					// incomplete-parameters code out of the success branch.
					if(state.contains("10001")&&!state.contains("-10001")){
//						成功
						
						int total_page = Integer.parseInt(result.get("total_page").toString());
						// Example: with total_page 3 and page 1, 2 > 1 turns load-more on. After
						// page 2 loads, 2 > 2 is false and it turns off.
						if(total_page-1>page){
							xlv_user_see_detail.setPullLoadEnable(true);
						}else{
							xlv_user_see_detail.setPullLoadEnable(false);
						}
						ArrayList<HashMap<String,Object>> user_see_details = (ArrayList<HashMap<String, Object>>) result.get("user_see_details");
						// Rows are appended, not replaced. onRefresh clears data first, so page 0
						// starts from an empty list.
						data.addAll(user_see_details);
						Date date = new Date();   
				        SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");  
				        String update = fm.format(date);
						// onRefresh reads this timestamp back as the refresh time text.
						// MyPriceKeywordFragment writes the same key.
						FDSharedPreferencesUtil.save(context, "msd", "historytrade_update", update);
						adapter.notifyDataSetChanged();
					}else if(state.contains("-10001")){
//						参数不完整
						Log.d("ww", "参数不完整");
					}else if(state.contains("-10002")){
//						安全验证失败
						FDToastUtil.show(context, "你的账号已过期或在其他地方登录，请重新登录");
						Intent intent = new Intent();
						intent.setClass(context, LoginActivity.class);
						startActivity(intent);
						System.out.println("安全验证失败");
						Log.d("ww", "安全验证失败");
					}else if(state.contains("-10003")){
//						系统错误
						Log.d("ww", "系统错误，请稍后重试！");
					}
					// Any state other than success undoes the increment made by onLoadMore, so the
					// next pull asks for the same page again. The page > 0 guard keeps page from
					// going below zero.
					if(!(state.contains("10001")&&!state.contains("-10001"))&&page>0){
						page--;
					}
				}
			};
		};
	
	
	@Override
	public void onRefresh() {
		String client_update = FDSharedPreferencesUtil.get(context, "msd", "historytrade_update");
		xlv_user_see_detail.setRefreshTime(client_update);
		data.clear();
		page = 0;
		getKeywordUserSee(null);
		xlv_user_see_detail.stopRefresh();
		adapter.notifyDataSetChanged();
		
	}

	@Override
	public void onLoadMore() {
		// Advances before sending the request. userSeeHandler steps back if the response is not a
		// success.
		page ++;
		getKeywordUserSee(null);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back_nohome_iv:
			finish();
			break;
		}
	}

}

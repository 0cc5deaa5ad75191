/*
 * Lists the doctor's priced keywords in a paged, pull-to-refresh list. Each row has two buttons,
 * one opening KeywordUserSeeDetailActivity and one opening KeywordPriceDetailActivity for that
 * keyword. onResume calls onRefresh, which clears data, resets page to 0 and calls getMyKeyword.
 * onLoadMore increments page and requests the next page. myKeywordHandler parses the string
 * response, swaps the empty-state layout for the list, rolls page back on failure and appends rows
 * on success. addKeyword sends a new keyword name and refreshes on success, and a result code of 1
 * from a launched activity also refreshes.
 */
package com.norterix.net.microsearchdoctor.marketing.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDJsonUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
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
 * 我的价格关键字列表
 */
public class MyPriceKeywordFragment extends Fragment implements XListView.IXListViewListener{
	
	/**
	 * 下拉刷新、自动加载的列表
	 */
	XListView xlv_my_keyword ;
	SimpleAdapter adapter;
	ArrayList<HashMap<String, Object>> data;
	/**
	 * Zero-based page index, shared by onRefresh, onLoadMore and myKeywordHandler.
	 */
	int page = 0;
	int count_per_page = 10;
	NetManagement netManagement;
	String client_key,device_id,token,doc_id,province_id,subject_id;
	Context context;
	Dialog dialogno;
	Button yes_btn;
	View contentView;
	FDImageLoader imageLoader;
	RelativeLayout nodataLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null root drops the root layout parameters from the XML, so
		// MATCH_PARENT in both directions is set explicitly below.
		contentView = inflater.inflate(R.layout.fragment_my_price_keyword,null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
								   		ViewGroup.LayoutParams.MATCH_PARENT,
								   		ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(params);
		initView();
		return contentView;
	}

	private void initView() {
		context = getActivity();
		nodataLayout = (RelativeLayout) contentView.findViewById(R.id.nodata);
		//无数据时显示
		nodataLayout.setVisibility(View.VISIBLE);
		xlv_my_keyword = (XListView) contentView.findViewById(R.id.xlv_my_keyword);
		//无数据时影藏
		xlv_my_keyword.setVisibility(View.GONE);
		
		netManagement = NetManagement.getNetManagement();
		imageLoader = FDImageLoader.getInstance(context);  
		imageLoader.setBitmapShow(true);
		imageLoader.setImageSubDirInSDCard("msd");
		data = new ArrayList<HashMap<String,Object>>();
		adapter = new SimpleAdapter(context, data, R.layout.item_my_price_keyword, 
					new String[]{ "keyword_name", "pay_click_num","total_click_num","price","is_use","total_pay","remian_money" ,"last_time"}, 
					new int[]{R.id.tv_keyword_name, R.id.tv_click_num,R.id.tv_total_click_num,R.id.tv_my_price,R.id.tv_keyword_state,R.id.tv_my_pay_money,R.id.tv_my_money,R.id.tv_last_time })
					{
						// The two buttons are rewired on every call because a recycled row view
						// keeps listeners bound to its earlier position. The captured final
						// position selects the matching map in data.
						public View getView(final int position, View convertView, ViewGroup parent){
							if (convertView == null) {
								convertView = super.getView(position, convertView, parent);
								if (position % 2 == 0){  
									convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));  
								}else {  
									convertView.setBackgroundColor(context.getResources().getColor(R.color.white));  
								} 
							}else{
								if (position % 2 == 0){  
									convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));  
								}else {  
									convertView.setBackgroundColor(context.getResources().getColor(R.color.white));  
								} 
							}
							
							Button btn_keyword_detail = (Button) convertView.findViewById(R.id.btn_keyword_detail);
							btn_keyword_detail.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									// Passes the whole row map as an extra.
									// KeywordUserSeeDetailActivity reads keyword_id, edit_time and
									// last_time from it.
									intent.putExtra("my_keyword", data.get(position));
									intent.setClass(context, KeywordUserSeeDetailActivity.class);
									startActivity(intent);
								}
							});
							
							
							Button btn_add_price = (Button) convertView.findViewById(R.id.btn_add_price);
							btn_add_price.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									HashMap<String, Object> keyword = data.get(position);

									// Stores the keyword_id value under "key_id" in the same map
									// that data holds, so the row in the list gains that entry
									// too.
									String key_id = DataUtils.getString(keyword, "keyword_id");
									keyword.put("key_id",key_id );
									intent.putExtra("keyword", keyword);
									intent.setClass(context, KeywordPriceDetailActivity.class);
									startActivity(intent);
								}
							});
							
							return super.getView(position, convertView, parent);
						}
					};
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean flag = false;
				if(view.getId() == R.id.tv_keyword_state){
					 /*将控件强制转换为TextView*/
					TextView imageView = (TextView) view;
					/*设置TextView的内容*/
					int keyword_state = Integer.parseInt(data.toString());
					switch(keyword_state) {
					case 0:
						imageView.setText("停用");
						break;
					case 1:
						imageView.setText("使用");
						break;
					}
					flag = true;
				} 
				return flag;
			}
		});
		xlv_my_keyword.setAdapter(adapter);
		// Load-more stays off until a successful response reports a further page.
		xlv_my_keyword.setPullLoadEnable(false);
		xlv_my_keyword.setPullRefreshEnable(true);
		xlv_my_keyword.setVerticalScrollBarEnabled(false);  //不显示滚动条
		xlv_my_keyword.setCacheColorHint(0);
		xlv_my_keyword.setXListViewListener(this);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each return to the fragment reloads from page 0, so changes made in the launched detail
		// activities show up.
		onRefresh();
	}

	/**
	 * Shows a centred AlertDialog built from market_dialog whose yes_btn dismisses it.
	 * setContentView comes after the first show because the dialog's window content is installed
	 * when it is first shown.
	 */
	public void martNoDataDialog() {
		try {
			/**
			 * 动态加载布局
			 */
			View v = LayoutInflater.from(getActivity()).inflate(R.layout.market_dialog, null);
			yes_btn= (Button) v.findViewById(R.id.yes_btn);
			dialogno = new AlertDialog.Builder(getActivity()).create();
			dialogno.getWindow().setGravity(Gravity.CENTER);
			dialogno.show();
			dialogno.setContentView(v);
		} catch (Exception e) {
			e.printStackTrace();
		}

		yes_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogno.dismiss();
			}
		});

		dialogno.show();
	}
	
	
	/**
	 * Reads all preference-backed parameters fresh before each request. subject_id is sent only by
	 * addKeyword.
	 */
	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id =  FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		subject_id =  FDSharedPreferencesUtil.get(context, "msd", "subject_id");
		province_id =  FDSharedPreferencesUtil.get(context, "msd", "province_id");
	}
	
	private void getMyKeyword(String url) {
		String[] keys = {"client_key", "device_id","token","doc_id","province_id","page","count_per_page"};
		getData();
		// Uses getString, not getJson, so myKeywordHandler receives raw text and parses it itself.
		String[] values = {client_key,device_id,token,doc_id,province_id,page+"",count_per_page+""};
		netManagement.getString(context, myKeywordHandler, keys, values, Interfaces.MY_PRICE_KEYWORD_LIST, url);
	}
	
	
	private void addKeyword(String url,String keyname) {
		String[] keys = {"client_key", "device_id","token","doc_id","province_id","subject_id","keyname"};
		getData();
		String[] values = {client_key,device_id,token,doc_id,province_id,subject_id,keyname};
		netManagement.getString(context, addKeywordHandler, keys, values, Interfaces.DOCTOR_ADD_KEYWORD, url);
	}
	
	
	 private final Handler myKeywordHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				HashMap<String, Object> result;
				switch (msg.what) {
				case 2002:
					FDJsonUtil fdJsonUtil=new FDJsonUtil();
					result=null;
					try {
				    	// If parsing throws, result stays null. The toast is shown and the rest of
				    	// the handler is skipped, including the page rollback.
				    	result=(HashMap<String, Object>) fdJsonUtil.parseJson(msg.obj.toString());
					} catch (Exception e) {
						e.printStackTrace();
						FDToastUtil.show(getActivity(), "数据加载失败，请稍后重试！");
					}
					
					if(result!=null){
						if(result!=null){
							//有数据，影藏无数据布局
							xlv_my_keyword.setVisibility(View.VISIBLE);
							nodataLayout.setVisibility(View.GONE);
						}
						String state = result.get("state").toString();
						// The rollback runs before the success branch reads page. Example: a
						// failed load-more of page 2 sets page back to 1, so the next pull asks
						// for page 2 again. A page 0 failure stays at 0.
						if (!(state.contains("10001")&&!state.contains("-10001")) && page > 0) {
							page--;
						}
						if(state.contains("10001")&&!state.contains("-10001")){
	//						成功
							int total_page = Integer.parseInt(result.get("total_page").toString());
							// Example: with total_page 4 and page 2, 3 > 2 keeps load-more on. At
							// page 3 it turns off.
							if(total_page-1>page){
								xlv_my_keyword.setPullLoadEnable(true);
							}else{
								xlv_my_keyword.setPullLoadEnable(false);
							}
							// Rows come from "my_keyword_list" and are appended, because onRefresh
							// has already cleared data.
							ArrayList<HashMap<String,Object>> keyword_price_list = (ArrayList<HashMap<String, Object>>) result.get("my_keyword_list");
							data.addAll(keyword_price_list);
							Date date = new Date();   
					        SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");  
					        String update = fm.format(date);
							// onRefresh shows this timestamp as the refresh time.
							// KeywordUserSeeDetailActivity writes the same key.
							FDSharedPreferencesUtil.save(context, "msd", "historytrade_update", update);
							adapter.notifyDataSetChanged();
						}else if(state.contains("-10001")){
	//						参数不完整
							Log.d("ww", "参数不完整");
						}else if(state.contains("-10002")){
	//						安全验证失败
							FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
							Intent intent = new Intent();
							intent.setClass(getActivity(), LoginActivity.class);
							startActivity(intent);
							System.out.println("安全验证失败");
							Log.d("ww", "安全验证失败");
						}else if(state.contains("-10003")){
	//						系统错误
							Log.d("ww", "系统错误，请稍后重试！");
						}
					}
				}
			};
		};
	
		private final Handler addKeywordHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 2002:
					
					// The raw response text is checked with the same contains tests, without JSON
					// parsing.
					String state = msg.obj.toString();
					if(state.contains("10001")&&!state.contains("-10001")){
						// Success reloads from page 0 so that the new keyword appears in the list.
						onRefresh();
					}else if(state.contains("-10001")){
//						参数不完整
						Log.d("ww", "参数不完整");
					}else if(state.contains("-10002")){
//						安全验证失败
						FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
						Intent intent = new Intent();
						intent.setClass(getActivity(), LoginActivity.class);
						startActivity(intent);
						System.out.println("安全验证失败");
						Log.d("ww", "安全验证失败");
					}else if(state.contains("-10003")){
//						系统错误
						Log.d("ww", "系统错误，请稍后重试！");
					}
				}
			};
		};	

		
		
	@Override
	public void onRefresh() {
		String client_update = FDSharedPreferencesUtil.get(context, "msd", "historytrade_update");
		xlv_my_keyword.setRefreshTime(client_update);
		data.clear();
		page = 0;
		getMyKeyword(null);
		xlv_my_keyword.stopRefresh();
		adapter.notifyDataSetChanged();
		
	}

	@Override
	public void onLoadMore() {
		// Advances before sending the request. myKeywordHandler steps back if the response is not
		// a success.
		page ++;
		getMyKeyword(null);
	}
	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode 1 triggers a refresh, and requestCode is not checked.
		switch(resultCode){
			case 1:
				onRefresh();
				break;
			default:
				break;
		}
    }  

}

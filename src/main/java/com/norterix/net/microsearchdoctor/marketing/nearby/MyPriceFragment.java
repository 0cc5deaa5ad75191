/*
 * Shows the signed-in user's price quotes as a paged, pull-to-refresh list. onResume calls
 * onRefresh, which clears the list, resets to page 0 and requests the first page through
 * NetManagement, while onLoadMore requests the next page. Replies come back to
 * defaultPriceHandler, which appends the rows to the shared data list, decides whether loading
 * more pages stays enabled, and saves the time of the last successful load. A SimpleAdapter with a
 * custom ViewBinder turns each row map into item_my_price views. Until a reply brings rows, the
 * no-data layout is shown in place of the list.
 */
package com.norterix.net.microsearchdoctor.marketing.nearby;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/***
 * 我的报价 fragment
 * 
 */
public class MyPriceFragment extends BaseFragment implements XListView.IXListViewListener{
	View contentView;// 当前页面VIEW
	Context context;
	RelativeLayout nodataLayout;
	NetManagement netManagement;
	FDImageLoader imageLoader;
	SimpleAdapter adapter;
	/**
	 * Shared by the adapter and defaultPriceHandler: the handler appends each page's maps and
	 * onRefresh clears it, and every map is read through the adapter's key array.
	 */
	ArrayList<HashMap<String, Object>> data; // listview 数据
	Button yes_btn;
	Dialog dialogno;
	XListView xlv_my_price;
	// 参数
	String client_key, device_id, token, doc_id;
	// 当前页数
	int page =0;
	// 每页显示数
	int count_per_page =10 ;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_my_price, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(params);
		initView();
		return contentView;
	}

	private void initView() {
		context = getActivity();
		nodataLayout = (RelativeLayout) contentView.findViewById(R.id.nodata);
		nodataLayout.setVisibility(View.VISIBLE);
		xlv_my_price=(XListView) contentView.findViewById(R.id.xlv_my_price);
		xlv_my_price.setVisibility(View.GONE);
		netManagement = NetManagement.getNetManagement();
		imageLoader = FDImageLoader.getInstance(context);
		imageLoader.setBitmapShow(true);
		imageLoader.setImageSubDirInSDCard("msd");
		data = new ArrayList<HashMap<String, Object>>();
		// The key array and the view-id array are paired by position, so the eight keys must stay
		// in the same order as the eight TextView ids.
		adapter = new SimpleAdapter(context, data,R.layout.item_my_price,new String[] { "price","remian_money","edit_time","last_time","pay_click_num","total_click_num","total_pay","is_use"}, new int[] { R.id.tv_price,
				R.id.tv_remian_money,
				R.id.tv_edit_time,
				R.id.tv_last_time,
				R.id.tv_pay_click_num,
				R.id.tv_total_click_num,
				R.id.tv_total_pay,
				R.id.tv_is_use }){
			@Override
			public View getView(final int position, View convertView,ViewGroup parent) {
				// 偶数行灰色背景
				if (convertView == null) { 
					convertView= super.getView(position, convertView, parent);			
					if(position%2==0)  {				
						convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
					}else{
						convertView.setBackgroundColor(context.getResources().getColor(R.color.white));		
					}					
				}else if(position%2==0)  {				
					convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
				}else{
					convertView.setBackgroundColor(context.getResources().getColor(R.color.white));		
				}			
				return super.getView(position, convertView, parent);
			}
			
		};
		adapter.setViewBinder(new SimpleAdapter.ViewBinder(){
			
			@Override
			public boolean setViewValue(View view, Object data,String textRepresentation) {
				// The is_use value is parsed as an int: 0 and 1 pick a label and other numbers
				// leave the text unchanged. A non-numeric value makes parseInt throw a
				// NumberFormatException. Returning true skips SimpleAdapter's default text binding
				// for this view.
				if(view.getId()==R.id.tv_is_use){
					TextView is_use = (TextView) view;
					int state = Integer.parseInt(data.toString());	
					switch (state) {
					case 0:
						is_use.setText("停用");
						break;
					case 1:
						is_use.setText("使用");
						break;
					default:break;
					}
					return true;
				}
				// Returning false lets SimpleAdapter bind every other view as plain text.
				return false;
			}
			
		});
		
		xlv_my_price.setAdapter(adapter);
		// Loading more stays off until a reply reports pages beyond the current one.
		xlv_my_price.setPullLoadEnable(false);
		xlv_my_price.setPullRefreshEnable(true);
		xlv_my_price.setVerticalScrollBarEnabled(false);
		xlv_my_price.setCacheColorHint(0x0000);
		xlv_my_price.setXListViewListener(this);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		onRefresh();
	}

	/***
	 * 没有数据dialog
	 */
	public void martNoDataDialog() {
		try {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			final View v = inflater.inflate(R.layout.market_dialog, null);
			yes_btn = (Button) v.findViewById(R.id.yes_btn);
			dialogno = new AlertDialog.Builder(getActivity()).create();
			dialogno.getWindow().setGravity(Gravity.CENTER);
			dialogno.show();
			dialogno.setContentView(v);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		yes_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogno.dismiss();
			}
		});
		dialogno.show();
	}

	/***
	 * 获取handler中需要的参数参数
	 */
	private void getData() {
		client_key ="YOUR_CLIENT_KEY";
		// Device id, token and doctor id are read again from the "msd" preferences before each
		// request, so values saved at the latest login are sent.
		device_id = FDSharedPreferencesUtil.get(context, "msd","device_id");
		token = FDSharedPreferencesUtil.get(context, "msd","token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd","doc_id");
	
		
	}

	// 获取我的报价（）
	private void getDefaultPrice(String json) {
		// Keys and values are matched by index in the two arrays NetManagement receives.
		String[] key = new String[] { "client_key", "device_id", "token",
				"doc_id", "page","count_per_page" };
		// Must run before the value array is built, or the credential fields would still be null
		// or out of date.
		getData();
		String[] value = new String[] { client_key, device_id, token,
				doc_id, page+"",count_per_page+"" };
		netManagement.getJson(context, defaultPriceHandler, key, value,
				Interfaces.ADD_REGION_PRICE_LIST, json);
	}

	// 获取我的报价（）handler
	private final Handler defaultPriceHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获取我的报价结果
			case 2002:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> data2 = (HashMap<String, Object>) msg.obj;
				String state = data2.get("state").toString();
				// A reply counts as a success only when state contains "10001" but not "-10001",
				// because "-10001" also contains "10001". On any other state, a page above 0 is
				// stepped back, which undoes onLoadMore's increment, so the next load asks for the
				// same page again.
				if (!(state.contains("10001")&&!state.contains("-10001")) && page > 0) {
					page--;
				}
				if (state.contains("10001")&& !state.contains("-10001")) {
					int total_page = Integer.parseInt(data2.get("total_page").toString());
					// With total_page 3, page 0 or 1 keeps loading more enabled (2 > 0, 2 > 1).
					// Page 2 disables it (2 > 2 is false).
					if (total_page - 1 > page) {
						xlv_my_price.setPullLoadEnable(true); //开启下拉加载
					}else{
						xlv_my_price.setPullLoadEnable(false);//禁用下拉加载
					}
					try {
						@SuppressWarnings("unchecked")
						ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) data2.get("add_region_price_list");
						MyPriceFragment.this.data.addAll(data);
						// The list is shown only when this batch has rows, so an empty first page
						// leaves the no-data layout visible.
						if (data.size() > 0) {
							nodataLayout.setVisibility(View.GONE);;
							xlv_my_price.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					Date date = new Date();
					SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
					String update=fm.format(date);
					// onRefresh reads this saved time back as the list's refresh label.
					FDSharedPreferencesUtil.save(context, "msd", "historytrade_update", update);
					adapter.notifyDataSetChanged();
				} 
				// 参数不完整
				else if (state.contains("-10001")) {
					Log.d("ww", "参数不完整");
				} else if (state.contains("-10002")) {
					// A -10002 state sends the user to LoginActivity to sign in again.
					FDToastUtil.show(getActivity(),"你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
					System.out.println("安全验证失败");
					Log.d("ww", "安全验证失败");
				} else if (state.contains("-10003")) {
					Log.d("ww", "系统错误，请稍后重试！");
				}
				break;
			default:
				break;
			}
		}
	};

	/***
	 * 刷新调用
	 */
	@Override
	public void onRefresh() {
		// 刷新更新时间
		String client_update = FDSharedPreferencesUtil.get(context,
				"msd", "historytrade_update");
		xlv_my_price.setRefreshTime(client_update);
		// The list is emptied and page is reset before the request, so the reply's rows are
		// appended to an empty list.
		data.clear();
		nodataLayout.setVisibility(View.VISIBLE);
		xlv_my_price.setVisibility(View.GONE);
		page=0;
		// 重置为首页
		getDefaultPrice(null);
		// The refresh indicator is stopped as soon as the request is sent, and the rows arrive
		// later through defaultPriceHandler.
		xlv_my_price.stopRefresh();
		adapter.notifyDataSetChanged();
		
	}

	/***
	 * 加载调用
	 */
	@Override
	public void onLoadMore() {
		// The next page is requested, and its rows are appended to the existing ones.
		page++;
		getDefaultPrice(null);
	}
}

/*
 * Shows a pageable, pull-to-refresh list of answer records for the doctor id stored in
 * preferences, with an empty-state layout shown until a reply brings rows. initView sets up the
 * list and requests page 0. mHandler appends each page, turns load-more on or off, and on a failed
 * state steps page back. onRefresh and onLoadMore move page and call getMyKeyword again. Tapping a
 * row opens AnswerUserClickActivity with that row's map, and martNoDataDialog shows a one-button
 * dialog that closes itself.
 */
package com.norterix.net.microsearchdoctor.marketing.keyword;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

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

public class VisitRecordFragment extends Fragment implements XListView.IXListViewListener{
	
	SimpleAdapter adapter;
	XListView xlv_visit_record;
	FDImageLoader imageLoader;
	ArrayList<HashMap<String, Object>> data;
	View contentView;
	Context context;
	NetManagement netManagement;
	Button yes_btn;
	Dialog dialogno;
	RelativeLayout nodata;
	int page = 0, count_per_page = 10;
	String client_key,device_id,token,doc_id;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_visit_record, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(params);
		initView();
		return contentView;
	}

	private void initView() {
		context = getActivity();
		nodata = (RelativeLayout) contentView.findViewById(R.id.nodata);
		// The empty-state view starts visible and the list hidden; the handler swaps them once a
		// page with at least one row arrives.
		nodata.setVisibility(View.VISIBLE);
		xlv_visit_record = (XListView) contentView.findViewById(R.id.xlv_visit_record);
		xlv_visit_record.setVisibility(View.GONE);
		netManagement = NetManagement.getNetManagement();
		imageLoader = FDImageLoader.getInstance(context);
		imageLoader.setBitmapShow(true);
		imageLoader.setImageSubDirInSDCard("msd");
		data = new ArrayList<HashMap<String,Object>>();
		adapter = new SimpleAdapter(context, data, R.layout.item_visit_record, new String[] {
			"user_account","question", "question_time", "content", "reply_time","pay_num","total_num"}, new int[] {
			R.id.tv_user_account, R.id.tv_question, R.id.tv_question_time, R.id.tv_reply_content, R.id.tv_reply_time, R.id.tv_pay_num, R.id.tv_total_num}){
				// Even positions get grey and odd ones white on every call, since a recycled view
				// may carry the other colour.
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					if (convertView == null) {
					convertView = super.getView(position, convertView, parent);
					if (position % 2 == 0) {
						convertView
								.setBackgroundColor(Color.parseColor("#f4f4f4"));
					} else {
						convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
					}
				} else {
					if (position % 2 == 0) {
						convertView
								.setBackgroundColor(Color.parseColor("#f4f4f4"));
					} else {
						convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
					}
				}
				return super.getView(position, convertView, parent);
			} 
		};
		xlv_visit_record.setAdapter(adapter);
		xlv_visit_record.setPullLoadEnable(false);
		xlv_visit_record.setPullRefreshEnable(true);
		xlv_visit_record.setVerticalScrollBarEnabled(false);
		xlv_visit_record.setCacheColorHint(0); // 防闪动
		xlv_visit_record.setXListViewListener(this);
		xlv_visit_record.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adpter, View view,
					int position, long id) {
				// 列表第0项是下拉刷新的头部，所以数据下标为position-1
				Intent intent = VisitRecordFragment.this.getActivity().getIntent();
				intent.putExtra("answer", data.get(position-1));
				intent.setClass(context, AnswerUserClickActivity.class);
				VisitRecordFragment.this.getActivity().startActivity(intent);
			}
		});
		getMyKeyword(null);
	}
	
	/**
	 * 显示提示Dialog
	 */
	public void martNoDataDialog() {
		try {
			// show() runs before setContentView so the inflated layout replaces the content
			// AlertDialog builds when it is first shown.
			View v = LayoutInflater.from(getActivity()).inflate(R.layout.market_dialog, null);
			yes_btn = (Button) v.findViewById(R.id.yes_btn);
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

	private void getData(){
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
	}
	
	private void getMyKeyword(String url){
		// Keys and values pair up by position, so both arrays must stay in the same order.
		String[] keys = new String[] {"client_key","device_id","token","doc_id","page","count_per_page"};
		getData();
		String []values = new String[] {client_key,device_id,token,doc_id,page+"",count_per_page+""};
		netManagement.getJson(context, mHandler, keys, values, Interfaces.MY_ANSWER_DETAILS,url);
	}
	
	private final Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;

				String state = map.get("state").toString();
				// Success is a state containing "10001" but not "-10001"; otherwise page drops by
				// one if above 0, so a failed load of page 3 leaves page at 2 and the next pull
				// retries page 3.
				if (!(state.contains("10001")&&!state.contains("-10001")) && page > 0) {
					page--;
				}
				if (state.contains("10001")&&!state.contains("-10001")) {
					int total_page = Integer.parseInt(map.get("total_page").toString());
					// With total_page 2: at page 0, 1>0 enables load-more; at page 1, 1>1 is false
					// and disables it.
					if (total_page - 1 > page) {
						xlv_visit_record.setPullLoadEnable(true);
					} else {
						xlv_visit_record.setPullLoadEnable(false);
					}

					// A missing "my_answer_details", or one that is not an ArrayList, throws here
					// and is caught, so the timestamp and notify below still run.
					try {
						ArrayList<HashMap<String, Object>> my_answer_details = (ArrayList<HashMap<String, Object>>) map.get("my_answer_details");
						data.addAll(my_answer_details);
						// An empty page leaves the empty-state view unchanged; once shown, the
						// list stays visible until onRefresh hides it again.
						if (my_answer_details.size() > 0) {
							xlv_visit_record.setVisibility(View.VISIBLE);
							nodata.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					Date date = new Date();
					SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
					String update = fm.format(date);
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
	
	@Override
	public void onRefresh() {
		String client_update = FDSharedPreferencesUtil.get(context, "msd", "historytrade_update");
		xlv_visit_record.setRefreshTime(client_update);
		// The refresh restores the empty state and page 0 before asking again, so the reply fills
		// a cleared list.
		data.clear();
		nodata.setVisibility(View.VISIBLE);
		xlv_visit_record.setVisibility(View.GONE);
		page = 0;
		getMyKeyword(null);
		// stopRefresh runs right after the request is sent, before any reply.
		xlv_visit_record.stopRefresh();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onLoadMore() {
		// page moves forward before the request; mHandler moves it back if the reply is not a
		// success.
		page++;
		getMyKeyword(null);
	}
}

/*
 * Shows the paged list of star doctors for the stored subject and leads to the purchase screen.
 * onResume, pull-to-refresh and load-more each send the current page with the stored credentials
 * to the star doctor list interface. starDocsHandler receives the parsed reply, replaces or
 * appends rows in starDocs, which backs the SimpleAdapter, and records the price that the buy
 * button forwards to StarBuyActivity. The request methods and the handler share page, and the
 * handler uses it to decide whether to clear the list and whether more pages remain.
 */
package com.norterix.net.microsearchdoctor.marketing.star;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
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

public class StarDoctorActivity extends Activity implements View.OnClickListener,
		XListView.IXListViewListener {
	private NetManagement netManagement;
	private Context context;
	private ImageView back_nohome_iv;
	private XListView xlv_star_doctor;
	private TextView title_nohome_tv;
	private ImageView iv_buy_star;
	private String client_key;
	private String device_id;
	private String token;
	private String subject_id;
	private String doc_id;
	private ArrayList<HashMap<String, Object>> starDocs;
	private SimpleAdapter adapter;
	private FDImageLoader fdImageLoader;
	/**
	 * Zero-based page index sent with each request. Refresh resets it, load-more increments it,
	 * and onResume sends whatever value it currently holds.
	 */
	private int page = 0;
	private int count_per_page = 10;
	/**
	 * Empty until the first reply arrives, then taken from the money field of every 2002 reply,
	 * whether or not the state is a success. It is passed unchanged to StarBuyActivity as
	 * starPrice.
	 */
	private String starPrice = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_star_doctor);
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the screen, so coming back from StarBuyActivity fetches the list
		// again.
		this.getStarDocs("");
	}

	private void initView() {
		this.context = this;
		netManagement = NetManagement.getNetManagement();
		fdImageLoader = FDImageLoader.getInstance(context);
		fdImageLoader.setBitmapShow(true);
		fdImageLoader.setImageSubDirInSDCard("msd");
		starDocs = new ArrayList<HashMap<String, Object>>();
		adapter = new SimpleAdapter(context, starDocs, R.layout.item_star_doctor,
				new String[] { "head_thumb","doctor_name", "start_time", "end_time" },
				new int[] { R.id.iv_doc_head,R.id.tv_doc_name, R.id.tv_start_time,
						R.id.tv_end_time }) {
			// Stripes rows by position: even positions (0, 2, 4) get light grey and odd ones
			// white. The colour is set on every call, recycled views included, because a recycled
			// row may still carry the colour from its previous position.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				if (view == null) {
					view = super.getView(position, view, parent);
					if (position % 2 == 0) {
						view.setBackgroundColor(Color.parseColor("#f4f4f4"));
					} else {
						view.setBackgroundColor(context.getResources().getColor(R.color.white));
					}
				} else {
					if (position % 2 == 0) {
						view.setBackgroundColor(Color.parseColor("#f4f4f4"));
					} else {
						view.setBackgroundColor(context.getResources().getColor(R.color.white));
					}
				}
				return view;
			}
		};
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				// Only ImageView targets are handled here. The head_thumb value goes to
				// fdImageLoader and true is returned, so SimpleAdapter skips its own binding. For
				// the text views it returns false, and SimpleAdapter sets the text itself.
				boolean flag = false;

				if (view instanceof ImageView) {
					String temp = data.toString();
					fdImageLoader.displayImage(temp, (ImageView) view);
					flag = true;
				}

				return flag;
			}
		});
		this.title_nohome_tv = (TextView) this
				.findViewById(R.id.title_nohome_tv);
		this.title_nohome_tv.setText("明星医生");
		this.back_nohome_iv = (ImageView) this
				.findViewById(R.id.back_nohome_iv);
		this.back_nohome_iv.setOnClickListener(this);
		this.iv_buy_star = (ImageView) this.findViewById(R.id.iv_buy_star);
		this.iv_buy_star.setOnClickListener(this);
		this.xlv_star_doctor = (XListView) this
				.findViewById(R.id.xlv_star_doctor);
		this.xlv_star_doctor.setAdapter(adapter);

		// Load-more starts disabled, and only the handler enables it, when a later page exists.
		this.xlv_star_doctor.setPullLoadEnable(false);
		this.xlv_star_doctor.setPullRefreshEnable(true);
		this.xlv_star_doctor.setVerticalScrollBarEnabled(false);
		this.xlv_star_doctor.setCacheColorHint(0);
		this.xlv_star_doctor.setXListViewListener(this);
	}

	private void getData() {
		this.client_key = "CLIENT_KEY_PLACEHOLDER";
		this.device_id = FDSharedPreferencesUtil.get(context, "msd",
				"device_id");
		this.token = FDSharedPreferencesUtil.get(context, "msd", "token");
		this.doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		this.subject_id = FDSharedPreferencesUtil.get(context, "msd",
				"subject_id");
	}

	/**
	 * getData runs first, so the request carries the credentials currently stored rather than
	 * those seen earlier. keys and values pair up by position.
	 */
	private void getStarDocs(String descString) {
		String[] keys = { "client_key", "device_id", "token", "doc_id",
				"subject_id", "page", "count_per_page" };
		this.getData();
		String[] values = { client_key, device_id, token, doc_id, subject_id,
				page + "", count_per_page + "" };
		netManagement.getJson(context, starDocsHandler, keys, values,
				Interfaces.STAR_DOCTOR_LIST, descString);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_nohome_iv:
			this.finish();
			break;
		case R.id.iv_buy_star:
			Intent intent = new Intent(context, StarBuyActivity.class);
			intent.putExtra("starPrice", starPrice);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// Before resetting to the first page, shows the time of the last successful load, which
		// the handler saved under historytrade_update.
		String client_update = FDSharedPreferencesUtil.get(
				getApplicationContext(), "msd", "historytrade_update");
		xlv_star_doctor.setRefreshTime(client_update);
		page = 0;
		this.getStarDocs(null);
	}

	@Override
	public void onLoadMore() {
		page++;
		this.getStarDocs(null);
	}

	private Handler starDocsHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				// Both indicators stop before the state is checked, so they end even when the
				// request fails.
				xlv_star_doctor.stopLoadMore();
				xlv_star_doctor.stopRefresh();
				HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
				String state = DataUtils.getString(hashMap, "state");
				starPrice = DataUtils.getString(hashMap, "money");
				if (state.contains("10001") && !state.contains("-10001")) {
					// total_page must be present and an integer string. Otherwise parsing throws,
					// and nothing here catches it.
					int total_page = Integer.parseInt(hashMap
							.get("total_page").toString());
					// page is zero-based, so more pages remain while page is below total_page - 1.
					// With total_page 3, page 1 enables load-more and page 2 disables it.
					if (total_page - 1 > page) {
						xlv_star_doctor.setPullLoadEnable(true);
					} else {
						xlv_star_doctor.setPullLoadEnable(false);
					}
					// On page 0 the rows are replaced, so a refresh does not duplicate them; later
					// pages append.
					if (page == 0) {
						starDocs.clear();
					}
					ArrayList<HashMap<String, Object>> doctor_star_list = (ArrayList<HashMap<String, Object>>) hashMap.get("doctor_star_list");
					starDocs.addAll(doctor_star_list);
					// An empty list on any page, a later one included, opens the no-data dialog.
					if(doctor_star_list.size()<=0){
						martNoDataDialog();
					}
					Date date = new Date();
					SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
					String update = fm.format(date);
					// onRefresh later shows this month-day and time string as the last refresh
					// time.
					FDSharedPreferencesUtil.save(context,
							"msd",
							"historytrade_update", update);
					adapter.notifyDataSetChanged();
				} else if (state.contains("-10001")) {
					Log.d("ww", "参数不完整");
				} else if (state.contains("-10002")) {
					FDToastUtil.show(context, "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(context, LoginActivity.class);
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
	Dialog dialogno;
	Button yes_btn;
	/**
	 * Builds a new dialog on each call from the market_dialog layout. The content view is set only
	 * after show, because AlertDialog installs its own layout when first shown and would replace a
	 * view set earlier. The yes button only dismisses the dialog.
	 */
	public void martNoDataDialog() {
		final View v = LayoutInflater.from(this).inflate(
				R.layout.market_dialog, null);
		yes_btn = (Button) v.findViewById(R.id.yes_btn);
		dialogno = new AlertDialog.Builder(this).create();
		dialogno.getWindow().setGravity(Gravity.CENTER);
		dialogno.show();
		dialogno.setContentView(v);
		// 确定
		yes_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogno.dismiss();
			}
		});
		dialogno.show();
}
}

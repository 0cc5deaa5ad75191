/*
 * Shows a paged list of settlement transactions with totals. onCreate builds the list and asks for
 * page 0. Pull-to-refresh resets page and tag to 0, and load-more increments page and sets tag to
 * 1. Both then call loadData2, which reads credentials from the "msd" preferences and sends a type
 * 2 request through NetManagement. trade2Handler gets the reply with what 2002. It replaces the
 * rows when tag is 0 and appends them when tag is 1, updates the totals, allows load-more while
 * pages remain and saves the refresh time that the next pull shows.
 */
package com.norterix.net.microsearchdoctor.person;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.TradeAdapter2;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TradeActivity extends Activity {

	Context context;
	LinearLayout layout_trade_count2;
	ArrayList<HashMap<String, Object>> trades, trades2;
	XListView lv_account_trade2;
	TradeAdapter2 tradeAdapter2;
	TextView tv_account_count2, tv_money_count2;
	private MyApplication myApplication;
	NetManagement mNetManagement;

	String client_key;
	String device_id;
	String doc_id;
	String token;
	String type;
	/**
	 * page is zero-based, and total_page is overwritten from each successful reply.
	 */
	int page = 0;
	int count_per_page = 20;
	int total_page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		context = this;
		mNetManagement = NetManagement.getNetManagement();
		initView();
		loadData2();
	}

	/**
	 * 读取请求所需的凭据
	 */
	void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
	}

	private void loadData2() {
		String[] keys = { "client_key", "device_id", "token", "doc_id", "type",
				"page", "count_per_page" };
		// getData must run before values is built, because the array captures the current field
		// values.
		getData();
		// keys and values pair up by index. Type is always "2", and the numbers go as decimal
		// strings, so page 1 with 20 per page sends "1" and "20".
		String[] values = { client_key, device_id, token, doc_id, "2",
				page + "", count_per_page + "" };
		mNetManagement.getJson(this, trade2Handler, keys, values,
				Interfaces.GET_TRANSACTIONS_LIST, null);

	}

	private void initView() {

		tv_account_count2 = (TextView) findViewById(R.id.tv_account_count2);

		tv_money_count2 = (TextView) findViewById(R.id.tv_money_count2);

		trades = new ArrayList<HashMap<String, Object>>();

		lv_account_trade2 = (XListView) findViewById(R.id.lv_account_trade2);
		// Load-more stays off until a reply shows that more pages exist.
		lv_account_trade2.setPullLoadEnable(false);
		lv_account_trade2.setPullRefreshEnable(true);
		trades2 = new ArrayList<HashMap<String, Object>>();
		tradeAdapter2 = new TradeAdapter2(this, trades2);
		lv_account_trade2.setAdapter(tradeAdapter2);

		lv_account_trade2.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				String client_update = FDSharedPreferencesUtil.get(context,
						"msd", "historytrade_update");
				lv_account_trade2.setRefreshTime(client_update);
				// Resetting page to 0 and tag to "0" makes the reply replace the list instead of
				// adding to it.
				page = 0;
				tag = "0";
				loadData2();

			}

			@Override
			public void onLoadMore() {
				page += 1;
				tag = "1";
				loadData2();
			}
		});

	}

	/**
	 * "0" means replace the rows and "1" means append them. The handler reads it when the reply
	 * arrives, so a later pull changes how an earlier reply is applied.
	 */
	String tag = "0";

	@Override
	protected void onResume() {
		super.onResume();
		myApplication = (MyApplication) getApplication();
		myApplication.setTitleNohome(this, "支付结算");
	}

	private Handler trade2Handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 2002:
				// Both indicators are stopped because the same handler serves refresh and
				// load-more.
				lv_account_trade2.stopRefresh();
				lv_account_trade2.stopLoadMore();
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String state = result.get("state").toString().trim();
				if (state == null || state.equals("")) {
					break;
				} else if (state.equals("10001")) {
					ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result
							.get("list");
					if (tag.equals("0")) {
						trades2.removeAll(trades2);
						tradeAdapter2.notifyDataSetChanged();
					}

					// The rows are appended in place in trades2, which the adapter wraps, so
					// notifyDataSetChanged is enough to redraw.
					trades2.addAll(list);
					tradeAdapter2.notifyDataSetChanged();

					tv_account_count2.setText(result.get("total_item")
							.toString().trim());
					tv_money_count2.setText(result.get("total_money").toString()
							.trim());
					total_page = Integer.parseInt(result.get("total_page")
							.toString().trim());
					// With total_page 3, page 0 gives 2 > 0 and load-more turns on, while page 2
					// gives 2 > 2 and it turns off.
					if (total_page - 1 > page) {
						lv_account_trade2.setPullLoadEnable(true);
					} else {
						lv_account_trade2.setPullLoadEnable(false);
					}

					Date date = new Date();
					// The time is stored without a year under historytrade_update, and onRefresh
					// reads it for the header.
					SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
					String update = fm.format(date);
					FDSharedPreferencesUtil.save(context, "msd",
							"historytrade_update", update);
				} else if (state.contains("-10001")) {
					System.out.println("参数不完整");
				} else if (state.contains("-10002")) {
					System.out.println("安全验证失败");
				} else if (state.contains("-10003")) {
					System.out.println("list2没有数据");
				} else if (state.contains("-10004")) {
					System.out.println("系统错误，请稍后重试");
				}
				break;
			}
		}
	};

}

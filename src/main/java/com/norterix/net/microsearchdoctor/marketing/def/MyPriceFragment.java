/*
 * Shows default-price records as a paged, pull-to-refresh list loaded from the server. onResume
 * calls onRefresh, which clears the shared data list, resets page to 0 and requests that page;
 * onLoadMore increments page and requests the next one. Each request goes through
 * NetManagement.getJson to defaultPriceHandler. The handler appends rows to data, switches between
 * the empty placeholder and the list, decides whether load-more stays on, and stores the refresh
 * time. It also rolls page back when a request fails.
 */
package com.norterix.net.microsearchdoctor.marketing.def;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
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

/**
 * 我的出价
 */

public class MyPriceFragment extends BaseFragment implements XListView.IXListViewListener {

	View contentView;
	SimpleAdapter adapter;
	ArrayList<HashMap<String, Object>> data;
	XListView xlv_my_price;

	/**
	 * Zero-based page index sent to the server; onLoadMore increments it, onRefresh resets it, and
	 * the handler decrements it on failure.
	 */
	int page = 0;
	int count_per_page = 10;
	String token, device_id, doc_id, client_key;
	FDImageLoader imageLoader;
	NetManagement netManagement;
	Context context;
	RelativeLayout nodataLayout;
	Dialog dialogno;
	Button yes_btn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_my_price, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		contentView.setLayoutParams(params);
		initView();
		return contentView;
	}

	private void initView() {
		context = getActivity();
		nodataLayout = (RelativeLayout) contentView.findViewById(R.id.nodata);
		// The placeholder shows and the list stays hidden until a response carries at least one
		// row.
		nodataLayout.setVisibility(View.VISIBLE);
		xlv_my_price = (XListView) contentView.findViewById(R.id.xlv_my_price);
		xlv_my_price.setVisibility(View.GONE);

		netManagement = NetManagement.getNetManagement();
		imageLoader = FDImageLoader.getInstance(context);
		imageLoader.setBitmapShow(true);
		imageLoader.setImageSubDirInSDCard("msd");
		data = new ArrayList<HashMap<String, Object>>();
		// Each key in the first array fills the view at the same position in the second array,
		// e.g. "price" goes to tv_price.
		adapter = new SimpleAdapter(context, data, R.layout.item_my_price, new String[] { "price", "remian_money",
				"edit_time", "last_time", "pay_click_num", "total_click_num", "total_pay", "is_use" }, new int[] {
				R.id.tv_price, R.id.tv_remian_money, R.id.tv_edit_time, R.id.tv_last_time, R.id.tv_pay_click_num,
				R.id.tv_total_click_num, R.id.tv_total_pay, R.id.tv_is_use }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Both branches color even rows #f4f4f4 and odd rows white, e.g. position 0 and
				// then 1. A null convertView is first inflated by super so there is a view to
				// color, and the final super.getView reuses that view and binds the row data into
				// it.
				if (convertView == null) {
					convertView = super.getView(position, convertView, parent);
					if (position % 2 == 0) {
						convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
					} else {
						convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
					}
				} else {
					if (position % 2 == 0) {
						convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
					} else {
						convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
					}
				}
				return super.getView(position, convertView, parent);
			}
		};
		ViewBinder viewBinder = new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean result = false;
				// Only tv_is_use is bound by hand, mapping 0 and 1 to its two status labels;
				// returning true skips the default text binding. Other numbers leave the text
				// unchanged, and a non-numeric value makes parseInt throw.
				if (view.getId() == R.id.tv_is_use) {
					TextView tv_is_use = (TextView) view;
					int is_use = Integer.parseInt(data.toString());
					switch (is_use) {
					case 0:
						tv_is_use.setText("停用");
						break;
					case 1:
						tv_is_use.setText("使用");
						break;
					default:
						break;
					}
					result = true;
				}
				return result;
			}
		};
		adapter.setViewBinder(viewBinder);
		xlv_my_price.setAdapter(adapter);
		// Load-more stays off until a response shows that more pages exist.
		xlv_my_price.setPullLoadEnable(false);
		xlv_my_price.setPullRefreshEnable(true);
		xlv_my_price.setVerticalScrollBarEnabled(false);
		xlv_my_price.setCacheColorHint(0);
		xlv_my_price.setXListViewListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume reloads the list from page 0.
		onRefresh();
	}

	public void martNoDataDialog() {
		View v;
		try {
			v = LayoutInflater.from(getActivity()).inflate(R.layout.market_dialog, null);
			yes_btn = (Button) v.findViewById(R.id.yes_btn);

			dialogno = new AlertDialog.Builder(getActivity()).create();
			dialogno.getWindow().setGravity(Gravity.CENTER);
			dialogno.show();
			dialogno.setContentView(v);
		} catch (Exception e) {
			e.printStackTrace();
		}

		yes_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogno.dismiss();
			}
		});
		dialogno.show();
	}

	/**
	 * Credentials are reread from the msd preferences before each request, so values saved after a
	 * new login are picked up.
	 */
	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
	}

	private void getDefaultPrice(String cookie) {
		// keys and values pair by position; page and count_per_page are sent as decimal strings.
		String[] keys = { "client_key", "device_id", "token", "doc_id", "page", "count_per_page" };
		getData();
		String[] values = { client_key, device_id, token, doc_id, page + "", count_per_page + "" };
		netManagement.getJson(context, defaultPriceHandler, keys, values, Interfaces.ADD_DEFAULT_PRICE_LIST, cookie);
	}

	private Handler defaultPriceHandler = new Handler() {
		@SuppressWarnings({ "null", "unchecked" })
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only message code 2002 is handled; other codes are ignored.
			case 2002:
				HashMap<String, Object> result;
				result = (HashMap<String, Object>) msg.obj;
				String state = result.get("state").toString();
				// Success means the state contains "10001" but not "-10001". Any other state
				// undoes the increment from onLoadMore, e.g. a failing page 3 goes back to 2; page
				// 0 is never decremented.
				if (!(state.contains("10001")&&!state.contains("-10001")) && page > 0) {
					page--;
				}
				if (state.contains("10001") && !state.contains("-10001")) {
					// 返回码
					int total_page = Integer.parseInt(result.get("total_page").toString());
					// Pages are zero-based, so more remain while page < total_page - 1; e.g.
					// total_page 5 keeps load-more on through page 3 and turns it off at page 4.
					if (total_page - 1 > page) {
						xlv_my_price.setPullLoadEnable(true);
					} else {
						xlv_my_price.setPullLoadEnable(false);
					}
					try {
						ArrayList<HashMap<String, Object>> add_default_price_list = (ArrayList<HashMap<String, Object>>) result
								.get("add_default_price_list");
						// Rows are appended, not replaced, so onRefresh must clear data first. A
						// missing list throws here and is caught; an empty one keeps the
						// placeholder.
						data.addAll(add_default_price_list);
						if (add_default_price_list.size() > 0) {
							nodataLayout.setVisibility(View.GONE);
							xlv_my_price.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The formatted time is saved and then shown as the last refresh time at the
					// next onRefresh.
					Date date = new Date();
					SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
					String update = fm.format(date);
					FDSharedPreferencesUtil.save(context, "msd", "historytrade_update", update);
					adapter.notifyDataSetChanged();
				} else if (state.contains("-10001")) {
					Log.d("ww", "参数不完整");
				} else if (state.contains("-10002")) {// 安全验证失败
					// On -10002 the user gets a toast and is sent to the login screen; this
					// fragment's activity stays open beneath it.
					FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
					System.out.println("安全验证失败");
					Log.d("ww", "安全验证失败");
				} else if (state.contains("-10003")) {
					Log.d("ww", "系统错误，请稍后重试！");
				}
				break;
			}
		}
	};

	@Override
	public void onRefresh() {
		// Clears the rows and shows the placeholder before requesting page 0, so old rows never
		// mix with new ones. stopRefresh runs right after the request is issued, not when the
		// answer arrives.
		String client_update = FDSharedPreferencesUtil.get(context, "msd", "historytrade_update");
		xlv_my_price.setRefreshTime(client_update);
		data.clear();
		nodataLayout.setVisibility(View.VISIBLE);
		xlv_my_price.setVisibility(View.GONE);
		page = 0;
		getDefaultPrice(null);
		xlv_my_price.stopRefresh();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoadMore() {
		// The handler takes page back down if this request fails.
		page++;
		getDefaultPrice(null);
	}
}

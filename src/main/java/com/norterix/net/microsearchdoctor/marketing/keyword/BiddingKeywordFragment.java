/*
 * Shows the doctor's bidding keyword list, page by page, with price and click figures, and lets
 * each row open AddPriceActivity to change its bid. initView starts with the nodata panel visible
 * and the list hidden, sets up a striped SimpleAdapter with a ViewBinder for the is_select column,
 * and requests page 0. onRefresh and onLoadMore set page and call getBiddingKeyword, which reads
 * credentials and province_id from the "msd" preferences. keywordHandler then appends the returned
 * "add_price_list" rows, swaps the empty panel for the list once rows arrive, and enables paging
 * from total_page. A result code of 1 coming back from AddPriceActivity reloads the whole list
 * through onRefresh.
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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.SearchViewX;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/** * 竞价排名 */
public class BiddingKeywordFragment extends Fragment implements XListView.IXListViewListener {
	XListView xlv_bidding_keyword;
	Context context;
	ArrayList<HashMap<String, Object>> data;
	SimpleAdapter adapter;
	String client_key;
	String device_id;
	String token;
	String doc_id;
	String province_id;
	int page = 0;
	int count_per_page = 10;
	FDImageLoader imageLoader;
	NetManagement netManagement;
	/**
	 * Root of the inflated layout; initView looks up every view inside it, so it must be set
	 * before initView runs.
	 */
	View contentView;
	/**
	 * Panel shown in place of the list until a reply brings at least one row.
	 */
	RelativeLayout nodata;
	Dialog dialogno;
	Button yes_btn;
	SearchViewX sv_search_keyword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent drops the root's layout params from the XML, so
		// MATCH_PARENT is set explicitly on the next lines.
		contentView = inflater.inflate(R.layout.fragment_bidding_keyword, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(params);
		initView();
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 错误提示
	 */
	@SuppressWarnings("deprecation")
	public void martNoDataDialog() {

		// 获取Dialog布局
		try {
			// The dialog is shown before setContentView so the custom layout replaces
			// AlertDialog's default content; any exception in this block is only printed.
			View v = LayoutInflater.from(getActivity()).inflate(R.layout.market_dialog, null);
			yes_btn = (Button) v.findViewById(R.id.yes_btn);
			dialogno = new AlertDialog.Builder(getActivity()).create();
			// 指定Dialog位置
			dialogno.getWindow().setGravity(Gravity.CENTER);
			// 显示
			dialogno.show();
			// 设置Dialog布局
			dialogno.setContentView(v);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The dialog's single button just dismisses it.
		yes_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {// 取消，移除Dialog
				dialogno.dismiss();

			}
		});

		// 显示
		dialogno.show();

	}

	/**
	 * 加载试图
	 */

	private void initView() {
		context = getActivity();
		nodata = (RelativeLayout) contentView.findViewById(R.id.nodata);
		// Start state: the empty panel is visible and the list is hidden, until keywordHandler
		// receives a non-empty page.
		nodata.setVisibility(View.VISIBLE);
		
		sv_search_keyword = (SearchViewX) contentView.findViewById(R.id.sv_search_keyword);
		xlv_bidding_keyword = (XListView) contentView.findViewById(R.id.xlv_bidding_keyword);
		xlv_bidding_keyword.setVisibility(View.GONE);

		netManagement = NetManagement.getNetManagement();
		imageLoader = FDImageLoader.getInstance(context);
		imageLoader.setBitmapShow(true);
		imageLoader.setImageSubDirInSDCard("msd");

		data = new ArrayList<HashMap<String, Object>>();
		adapter = new SimpleAdapter(context, data, R.layout.item_bidding_keyword, new String[] { "keyname", "pay_click_num", "total_click_num",
				"key_price", "highest_price", "my_price", "is_select", "pay_money" }, new int[] { R.id.tv_keyword_name, R.id.tv_click_num,
				R.id.tv_total_click_num, R.id.tv_keyword_price, R.id.tv_highest_price, R.id.tv_my_price, R.id.tv_is_select, R.id.tv_pay_money }) {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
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
				// The listener is attached on every getView call, so a recycled row always carries
				// the position it currently shows.
				Button btn_add_price = (Button) convertView.findViewById(R.id.btn_add_price);
				btn_add_price.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// The whole row map goes to AddPriceActivity as "keyword";
						// onActivityResult below handles the reply.
						intent.putExtra("keyword", data.get(position));
						intent.setClass(context, AddPriceActivity.class);
						startActivityForResult(intent, 1);
					}
				});
				return super.getView(position, convertView, parent);
			}
		};

		// Only tv_is_select is bound here, turning the code into a label: 0 gives 以往出价, 1 and 2
		// give 继续使用, and 3 gives 停用. Any other number leaves the text unchanged but still returns
		// true, and a non-numeric value makes parseInt throw. Every other view returns false, so
		// SimpleAdapter binds it as plain text.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean flag = false;
				int is_select;
				if (view.getId() == R.id.tv_is_select) {// 是否选中状态
					TextView tv_is_select = (TextView) view;
					is_select = Integer.parseInt(data.toString());
					switch (is_select) {
					case 0:
						tv_is_select.setText("以往出价");
						break;
					case 1:
						tv_is_select.setText("继续使用");
						break;
					case 2:
						tv_is_select.setText("继续使用");
						break;
					case 3:
						tv_is_select.setText("停用");
						break;
					}
					flag = true;
				}
				return flag;
			}
		});
		xlv_bidding_keyword.setAdapter(adapter);
		xlv_bidding_keyword.setPullLoadEnable(false);
		xlv_bidding_keyword.setPullRefreshEnable(true);
		// 去除滚动条
		xlv_bidding_keyword.setVerticalScrollBarEnabled(false);
		// 这样拉的时候就不会有白色背景了
		xlv_bidding_keyword.setCacheColorHint(0);
		xlv_bidding_keyword.setXListViewListener(this);
		// 获取数据
		getBiddingKeyword(null);
	}

	/**
	 * Same credential reads as the other list screens, plus province_id, which this request also
	 * sends.
	 */
	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		province_id = FDSharedPreferencesUtil.get(context, "msd", "province_id");
	}

	/**
	 * 获取竞价排名列表
	 */
	private void getBiddingKeyword(String url) {
		// keys and values are matched by index, so both arrays must keep the same order.
		String keys[] = { "client_key", "device_id", "token", "doc_id", "province_id", "page", "count_per_page" };
		getData();
		String values[] = { client_key, device_id, token, doc_id, province_id, page + "", count_per_page + "" };

		// The reply is delivered to keywordHandler with msg.what 2002.
		netManagement.getJson(context, keywordHandler, keys, values, Interfaces.ADD_PRICE_KEYWORD_LIST, url);
	}

	/**
	 * 刷新
	 */
	@Override
	public void onRefresh() {
		String client_update = FDSharedPreferencesUtil.get(context, "msd", "historytrade_update");
		xlv_bidding_keyword.setRefreshTime(client_update);
		data.clear();
		// Puts the screen back in its start state, so a reload that returns no rows leaves the
		// empty panel showing.
		nodata.setVisibility(View.VISIBLE);
		xlv_bidding_keyword.setVisibility(View.GONE);
		page = 0;
		getBiddingKeyword(null);
		// 结束刷新状态
		xlv_bidding_keyword.stopRefresh();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		page++;// 加载下一页
		getBiddingKeyword(null);
	}

	/**
	 * 消息处理
	 */
	private Handler keywordHandler = new Handler() {
		@SuppressWarnings("rawtypes")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:// 请求返回
				HashMap temps = (HashMap) msg.obj;// 获取到JSON
				String s = temps.get("state").toString();// state
				// A reply other than success undoes onLoadMore's increment, so the next pull
				// retries the same page; for example page 1 goes to 2 on load-more and back to 1
				// on failure.
				if (!(s.contains("10001")&&!s.contains("-10001")) && page > 0) {
					page--;
				}
				// "-10001" also contains "10001", so both tests are needed: "10001" is success,
				// while "-10001" goes to the parameter branch.
				if (s.contains("10001") && !s.contains("-10001")) {// 请求成功
					int total_page = Integer.parseInt(temps.get("total_page").toString());

					// Pages are zero-based: with total_page 2, page 0 enables load-more (1 > 0),
					// and page 1 disables it.
					if (total_page - 1 > page) {
						xlv_bidding_keyword.setPullLoadEnable(true);
					} else {
						xlv_bidding_keyword.setPullLoadEnable(false);
					}
					// A missing or mistyped "add_price_list" is only printed; the timestamp below
					// is still saved and the adapter still refreshed.
					try {
						ArrayList<HashMap<String, Object>> temp = (ArrayList<HashMap<String, Object>>) temps.get("add_price_list");
						data.addAll(temp);
						// An empty page leaves the visibility as it was, so the empty panel stays
						// up after a refresh that returns nothing.
						if (temp.size() > 0) {
							nodata.setVisibility(View.GONE);
							xlv_bidding_keyword.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					Date date = new Date();
					SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
					String update = fm.format(date);
					FDSharedPreferencesUtil.save(context, "msd", "historytrade_update", update);
					adapter.notifyDataSetChanged();
				} else if (s.contains("-10001")) {
					Log.d("ww", "参数不完整");

				} else if (s.contains("-10002")) {
					// This state opens LoginActivity without leaving the current screen.
					FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
					System.out.println("安全验证失败");
					Log.d("ww", "安全验证失败");
				} else if (s.contains("-10003")) {
					// 系统错误
					Log.d("ww", "系统错误，请稍后重试！");
				}
				break;
			}

		};
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch reads resultCode, not requestCode: any result code of 1 reloads the list from
		// page 0, and every other result is ignored.
		switch (resultCode) {
		case 1:
			onRefresh();
			break;

		default:
			break;
		}
	}

}

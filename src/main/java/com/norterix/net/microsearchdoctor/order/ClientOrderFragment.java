package com.norterix.net.microsearchdoctor.order;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.OrderAdapter;
import com.norterix.net.microsearchdoctor.adapter.SubjectAdapter;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.marketing.keyword.KeywordActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的订单
 */
public class ClientOrderFragment extends BaseFragment implements XListView.IXListViewListener, View.OnClickListener {

	private ViewGroup mainView;
	// 按钮
	private Button btn_answer, my_show_btn;
	private RelativeLayout rl_answer;
	// listview
	private XListView myOder_lv;
	// Adapter
	private OrderAdapter adapter;
	NetManagement mNetManagement;
	// 数据
	private final ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	private SubjectAdapter sAdapter;
	private final ArrayList<Map<String, Object>> sublist = new ArrayList<Map<String, Object>>();
	private final ArrayList<Button> btns = new ArrayList<Button>();

	// 科目
	LinearLayout sublinearLayout;
	// 当前页数
	int page = 0;
	// 总页数
	int total_page = 1;
	// 订单状态(0:未处理；1：已接受；2：已拒绝)
	public int state = 0;
	int j = 0;

	private final Handler subitemsHandler = new Handler() {
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String stat = result.get("state").toString().trim();
				if (stat != null && !"".equals(state)) {
					if (stat.contains("10001") && !stat.contains("-10001")) {
						ArrayList<HashMap<String, Object>> data_list = (ArrayList<HashMap<String, Object>>) result
								.get("list");
						sublist.addAll(data_list);
						if (sublist.size() >= 0) {
							// 创建三个订单状态切换按钮
							for (int i = 0; i < 3; i++) {
								Button btnB = new Button(getActivity());
								btnB.setTextSize(12);
								btnB.setTextColor(Color.parseColor("#05785c"));
								btns.add(btnB);
								btnB.setId(i);
								btnB.setTag(Integer.valueOf(i));
								// Each tab button takes a third of the screen width, for example
								// 360 px on a 1080 px display.
								int width = getActivity().getWindowManager().getDefaultDisplay().getWidth() / 3;
								btnB.setWidth(width);
								// Button 0 starts out selected, matching the initial state of 0.
								if (i == 0) {
									btnB.setBackgroundResource(R.drawable.sub_selecter);
									btnB.setText("未处理");
								} else if (i == 1) {
									btnB.setBackgroundResource(R.drawable.sub_selecter_back);
									btnB.setText("已接受");
								} else if (i == 2) {
									btnB.setBackgroundResource(R.drawable.sub_selecter_back);
									btnB.setText("已拒绝");
								}
						

								
								btnB.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Button button = (Button) v;
										button.setBackgroundColor(0xFF00FF00);   
										// The button tag 0, 1 or 2 becomes the order state sent to
										// the server (0 unprocessed, 1 accepted, 2 rejected).
										state=(Integer) button.getTag();
										
										for (Button bt : btns) {
											if(bt.getId()==button.getId()){
												bt.setBackgroundResource(R.drawable.sub_selecter);
											}else{
												bt.setBackgroundResource(R.drawable.sub_selecter_back);
											}
										
										
									   }
										
										loadData(state);
										
										
									}
									
								});
								sublinearLayout.addView(btnB);
									
							
								
								
							}
						}
					} else if (stat.equals("-10001")) {
						Log.d("ww", "参数不完整");
					} else if (stat.contains("-10002")) {
						// An expired or displaced login sends the user to LoginActivity.
						FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
						Intent intent = new Intent();
						intent.setClass(getActivity(), LoginActivity.class);
						startActivity(intent);
						Log.d("ww", "安全验证失败");
					} else if (stat.equals("-10003")) {
						Log.d("ww", "没有数据");
					} else if (stat.equals("-10004")) {
						System.out.println("系统错误，请稍后重试！");
						Log.d("ww", "系统错误，请稍后重试！");
					}
				}
				break;
			}
		}
	};

	private final Handler dataHandler = new Handler() {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				// Both loading indicators stop whatever state the server returns.
				myOder_lv.stopLoadMore();
				myOder_lv.stopRefresh();
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String state = result.get("state").toString().trim();
				if (state != null && !"".equals(state)) {
					// A plain contains("10001") also matches "-10001", so the negative code has to
					// be excluded for this to mean success.
					if (state.contains("10001") && !state.contains("-10001")) {
						// Hides the empty-list placeholder whenever data arrives.
						rl_no_data.setVisibility(View.GONE);
						total_page = Integer.parseInt(result.get("total_page").toString().trim());
						ArrayList<HashMap<String, Object>> data_list = (ArrayList<HashMap<String, Object>>) result
								.get("list");

						// Tag "0" marks a pull-to-refresh, so the old rows are dropped before page
						// 0 is added. Load-more ("1") appends instead.
						if(tag.equals("0")){
							list.removeAll(list);
							adapter.notifyDataSetChanged();
						}
						list.addAll(data_list);
						adapter.notifyDataSetChanged();
						// The page number is zero-based, so more pages remain while page is below
						// total_page - 1. With total_page 3, page 1 keeps load-more on and page 2
						// turns it off.
						if ((total_page - 1) > page) {
							myOder_lv.setPullLoadEnable(true);
						} else {
							myOder_lv.setPullLoadEnable(false);
						}
						Date date = new Date();
						SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
						String update = fm.format(date);
						// Records the time of the last successful load. onRefresh shows it as the
						// refresh time.
						FDSharedPreferencesUtil.save(getActivity(), "msd", "order_update", update);
					} else if (state.contains("-10001")) {
						Log.d("ww", "参数不完整");
					} else if (state.contains("-10002")) {
						try {
							FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
							Intent intent = new Intent();
							intent.setClass(getActivity(), LoginActivity.class);
							startActivity(intent);
							Log.d("ww", "安全验证失败");
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (state.contains("-10003")) {
						Log.d("ww", "没有数据");
						rl_no_data.setVisibility(View.VISIBLE);
						// An empty result clears the list only on refresh. On load-more the rows
						// already shown stay.
						if(tag.equals("0")){
							list.removeAll(list);
							adapter.notifyDataSetChanged();
						}
					} else if (state.contains("-10004")) {
						System.out.println("系统错误，请稍后重试！");
						Log.d("ww", "系统错误，请稍后重试！");
					}
				}
				break;
			}
			
			// This runs after every message, whatever its what value or state.
			HomeActivity.hideNewOrderTv();
		}
	};

	OrderReceiver orderReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		orderReceiver = new OrderReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norterix.net.microsearchdoctor.action.appoint");
		getActivity().registerReceiver(orderReceiver, filter);
		mNetManagement = NetManagement.getNetManagement();
		// On resume the list restarts from the first page of the current state.
		page = 0;
	     loadData(state);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(orderReceiver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ViewGroup mViewGroup = (ViewGroup) mainView.getParent();
		if (mViewGroup != null) {
			mViewGroup.removeView(mainView);
		}
	}

	/**
	 * 获取订单列表数据
	 */
	public void loadData(int state) {
		// keys and values are paired by position, so both arrays must keep the same order and
		// length.
		String[] keys = { "client_key", "device_id", "token", "doc_id", "state", "page", "count_per_page" };
		// Credentials are read from preferences again before every request, so a newly saved token
		// is used.
		getData();
		String[] values = { client_key, device_id, token, doc_id, state+"", page + "", count_per_page };
		System.out.println();
		mNetManagement.getJson(getActivity(), dataHandler, keys, values, Interfaces.DOC_RSV_LIST, null);
	}

	public void loadSub_Items() {
		String[] keys = { "client_key", "device_id", "token", "subject_id", "doc_id" };
		getData();
		String[] values = { client_key, device_id, token, subject_id, doc_id };
		mNetManagement.getJson(getActivity(), subitemsHandler, keys, values, Interfaces.SUB_ITEMS, null);
	}

	/**
	 * 获取传递的参数
	 */
	String client_key, device_id, token, doc_id;
	String subject_id;

	// 每页最多显示数
	String count_per_page = "20";

	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "device_id");
		token = FDSharedPreferencesUtil.get(getActivity(), "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id");
		subject_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "subject_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = (ViewGroup) inflater.inflate(R.layout.fragment_my_order, container, false);
		init();
		return mainView;
	}

	public void init() {

		mNetManagement = NetManagement.getNetManagement();
		// 营销推广
		btn_answer = (Button) mainView.findViewById(R.id.btn_answer);
		my_show_btn = (Button) mainView.findViewById(R.id.my_show_btn);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);
		my_show_btn.setLayoutParams(params);
		rl_answer = (RelativeLayout) mainView.findViewById(R.id.rl_answer);
		rl_answer.setVisibility(View.GONE);
		rl_show = (RelativeLayout) mainView.findViewById(R.id.rl_show);
		rl_show.setGravity(Gravity.CENTER);

		sublinearLayout = (LinearLayout) mainView.findViewById(R.id.linearlayout_tab);
		sublinearLayout.setVisibility(View.VISIBLE);
		btn_answer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { // 进入营销推广界面
				Intent intent = new Intent();
				intent.setClass(getActivity(), KeywordActivity.class);
				startActivity(intent);
			}
		});
		my_show_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				HomeActivity.homeActivity.onClick(HomeActivity.homeActivity.tab3);
				
			}
		});

		rl_no_data = (RelativeLayout) mainView.findViewById(R.id.rl_no_data);
		adapter = new OrderAdapter(getActivity(), list);
		sAdapter = new SubjectAdapter(getActivity(), sublist);
		myOder_lv = (XListView) mainView.findViewById(R.id.myOder_lv);
		myOder_lv.setPullLoadEnable(false);
		myOder_lv.setPullRefreshEnable(true);
		myOder_lv.setXListViewListener(this);
		myOder_lv.setAdapter(adapter);
		myOder_lv.setVerticalScrollBarEnabled(false);
		myOder_lv.setCacheColorHint(0);
		myOder_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long arg3) {
				// The first row of the list is not a data row, so the click position is shifted
				// back by one to index into list.
				int position = itemPosition - 1;
				TextView tv_unread_red = (TextView) view.findViewById(R.id.tv_unread_red);
				tv_unread_red.setVisibility(View.GONE);
				String rsv_sn = DataUtils.getString(list.get(position), "rsv_sn").toString().trim();
				String phone = FDSharedPreferencesUtil.get(getActivity(), "login", "phone");
				// Saving this rsv_sn with an empty value, under a per-phone preference file, marks
				// the order as read.
				FDSharedPreferencesUtil.save(getActivity(), phone + "_unread_appointemt", rsv_sn, "");
				String unread_count = FDSharedPreferencesUtil.get(getActivity(), phone + "_unread_appointemt",
						"unread_appointemt_count");
				int count = 0;
				// The unread counter drops by one and never goes below 0. "3" is saved as "2",
				// while "1", empty or missing are all saved as "0".
				if (!"".equals(unread_count) && unread_count != null) {
					count = Integer.parseInt(unread_count);
					count = count - 1;
				}
				if (count > 0) {
					FDSharedPreferencesUtil.save(getActivity(), phone + "_unread_appointemt",
							"unread_appointemt_count", count + "");
				} else {
					FDSharedPreferencesUtil.save(getActivity(), phone + "_unread_appointemt",
							"unread_appointemt_count", "0");
				}
				Intent intent = new Intent(getActivity(),ClientDetailsActivity.class);
				// rsv_age may be absent without stopping the click. is_accept_rsv below has no
				// such guard, so it must be present.
				try {
					intent.putExtra("age", list.get(position).get("rsv_age").toString().trim());
				} catch (Exception e) {
					e.printStackTrace();
				}
				String type = list.get(position).get("is_accept_rsv").toString().trim();
				intent.putExtra("type", type);
				HashMap<String, Object> map = new HashMap<String, Object>(list.get(position));
				Log.d("ww", map.toString());
				// This turns every value into a String in a copy of the row, so the map that list
				// holds keeps its values.
				for (String key : map.keySet()) {
					map.put(key, ""+map.get(key));
				}
				intent.putExtra("map", map);
				startActivity(intent);
			}
		});
		loadSub_Items();
	}

	private RelativeLayout rl_no_data, rl_show;

	/**
	 * 标识： 0：下拉刷新，1：上啦加载更多
	 * 
	 * @see #onRefresh()
	 * @see #onLoadMore()
	 */
	String tag = "0";

	@Override
	public void onRefresh() {
		String client_update = FDSharedPreferencesUtil.get(getActivity(), "msd", "order_update");
		myOder_lv.setRefreshTime(client_update);

		page = 0;
		tag = "0";
		loadData(state);
	}

	@Override
	public void onLoadMore() {
		// The page advances before the request, so the request asks for the next page.
		page = page + 1;
		tag = "1";
		loadData(state);
	}

	/**
	 * 新订单广播接受者
	 */
	private class OrderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A new-appointment broadcast reloads the list from the first page, the same as a
			// manual pull-down.
			onRefresh();
		}
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
}

/*
 * Shows a paged list of question replies in an XListView, fetched from the doc_reply_list endpoint
 * and refreshed by pulling down or by paging up. onResume and onRefresh reset to page 0 with tag
 * "0", and onLoadMore moves to the next page with tag "1". loadData then calls getData to read
 * credentials and compute the offset, and hands the request to NetManagement, which replies to
 * dataHandler. The handler replaces or appends rows in the shared list, enables load-more from
 * total_page, and undoes the page step when a load-more fails. Tapping a row opens
 * AskReferingActivity2 with that row's fields.
 */
package com.norterix.net.microsearchdoctor.ask;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class OldAskFragment extends BaseFragment implements
		XListView.IXListViewListener {
	private Button btn_answer;
	private LinearLayout rl_no_data;
	private TextView tv_answer_hint;
	private XListView remind_lv;
	/**
	 * Backs the adapter, so every change is followed by notifyDataSetChanged; it is mutated only
	 * inside dataHandler on the main thread.
	 */
	private final ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private OldAskAdapter adapter;
	private String client_key;
	private String device_id;
	private String token;
	private String doc_id;
	/**
	 * Zero-based page index, also used to compute limit_begin; total_page starts at 1 until a
	 * response replaces it.
	 */
	private int limit_begin;
	private String count_per_page;
	private int page = 0;
	private int total_page = 1;
	private ViewGroup mainView;
	NetManagement mNetManagement;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate runs before onCreateView, so the view is normally inflated here and the null
		// branch in onCreateView is skipped, leaving the first load to onResume.
		if (mainView == null) {
			mainView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
				R.layout.ask_new_fragment, null);
		}
		context = getActivity();
		mNetManagement = NetManagement.getNetManagement();
		btn_answer = (Button) mainView.findViewById(R.id.btn_answer);
		btn_answer.setVisibility(View.GONE);
		tv_answer_hint = (TextView) mainView.findViewById(R.id.tv_answer_hint);
		tv_answer_hint.setVisibility(View.GONE);
		rl_no_data = (LinearLayout) mainView.findViewById(R.id.rl_no_data);
		adapter = new OldAskAdapter(getActivity(), list);
		remind_lv = (XListView) mainView.findViewById(R.id.myOder_lv);
		// Load-more stays off until a successful response shows that more pages remain.
		remind_lv.setPullLoadEnable(false);
		remind_lv.setPullRefreshEnable(true);
		remind_lv.setXListViewListener(this);
		remind_lv.setAdapter(adapter);
		remind_lv.setVerticalScrollBarEnabled(false);
		remind_lv.setCacheColorHint(0);
		remind_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The list index is position minus one, so a tap on position 1 reads list entry 0.
				HashMap<String, Object> map = list.get(position - 1);
				// Null values are replaced with empty strings in the stored map itself, so the
				// toString() calls below work for every key the map holds.
				for (String key : map.keySet()) {
					if (map.get(key) == null) {
						map.put(key, "");
					}
				}

				Intent intent = new Intent(getActivity(),
						AskReferingActivity2.class);
				intent.putExtra("question_content", map.get("question_content")
						.toString().trim());
				intent.putExtra("question_id",
						(String) map.get("question_id") + "");
				intent.putExtra("reply_id", map.get("reply_id").toString()
						.trim());
				intent.putExtra("question_time", map.get("question_time")
						.toString().trim());
				intent.putExtra("reply_id", map.get("reply_id").toString()
						.trim());
				intent.putExtra("nickname", map.get("nickname").toString()
						.trim());
				intent.putExtra("head_thumb", map.get("head_thumb").toString()
						.trim());
				intent.putExtra("reply_time", map.get("reply_time").toString()
						.trim());
				intent.putExtra("user_id", map.get("user_id").toString()
						.trim());
				// The whole row map also travels as an extra; HashMap is Serializable.
				intent.putExtra("map", map);
				startActivity(intent);
			}
		});
	}

	private final Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2002://加载成功
					remind_lv.stopLoadMore();
					remind_lv.stopRefresh();
					@SuppressWarnings("unchecked")
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					String state = result.get("state").toString().trim();
					if(null == state || "".equals(state)){
						break;
					}
					// Success means the state contains 10001 but not -10001, because the error
					// code -10001 also contains that substring.
					if (state.contains("10001") && !state.contains("-10001")) {
						total_page = Integer.parseInt(result.get("total_page").toString().trim());
						// For example, with total_page 3, page 1 gives 2 > 1 and enables
						// load-more, while page 2 gives 2 > 2 and disables it.
						if (total_page - 1 > page) {
							//如果总页面-1>当前页数，设置为能加载更多
							remind_lv.setPullLoadEnable(true);
						} else {
							//否则非加载状态
							remind_lv.setPullLoadEnable(false);
						}

						@SuppressWarnings("unchecked")
						ArrayList<HashMap<String, Object>> data_list = (ArrayList<HashMap<String, Object>>) result.get("question");
						// An empty page only shows the no-data panel, and rows already in the list
						// are left in place.
						if (data_list.size() == 0) {
							rl_no_data.setVisibility(View.VISIBLE);

						} else {
							rl_no_data.setVisibility(View.GONE);
							// A refresh (tag "0") clears the old rows first, so page 0 replaces
							// the list rather than duplicating it.
							if (tag.equals("0")) {
								list.removeAll(list);
								adapter.notifyDataSetChanged();
							}
							list.addAll(data_list);
							adapter.notifyDataSetChanged();

							// 设置刷新时间
							Date date = new Date();
							SimpleDateFormat fm = new SimpleDateFormat(
									"MM-dd HH:mm:ss");
							String update = fm.format(date);
							FDSharedPreferencesUtil.save(context, "msd",
									"remind_update",
									update);
						}

					}else {
						if (state.contains("-10001")) {
							Log.d("ww", "参数不完整");
						} else if (state.contains("-10002") && isAdded()) {
							FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
							Intent intent = new Intent();
							intent.setClass(getActivity(), LoginActivity.class);
							startActivity(intent);
							System.out.println("安全验证失败");
							Log.d("ww", "安全验证失败");
						} else if (state.contains("-10003")) {
							Log.d("ww", "系统错误，请稍后重试！");
						}
					}

					break;
				case 2003://加载失败
					remind_lv.stopLoadMore();
					remind_lv.stopRefresh();
					// A failed load-more rolls back the page increment from onLoadMore, so the
					// next attempt requests the same page.
					if (tag.equals("1")) {
						page--;
					}
					Log.w("doc_reply_list", "加载数据失败！");
					FDToastUtil.show(context, "加载数据失败！");
					break;
			}
		}
	};

	/**
	 * status is passed through unchanged to getJson; keys and values pair by index.
	 */
	public void loadData(String status) {
		String[] keys = {
				"client_key",
				"device_id",
				"token",
				"doc_id",
				"page",
				"count_per_page",
				"limit_begin"
		};

		// getData must run before the values array is built, because it refreshes credentials and
		// derives limit_begin from the current page.
		getData();

		String[] values = {
				client_key,
				device_id,
				token,
				doc_id,
				page+"",
				count_per_page,
				limit_begin+""
		};

		mNetManagement.getJson(context, dataHandler, keys, values, Interfaces.doc_reply_list, status);
	}

	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		count_per_page = "12";
		// The offset is page times page size, so page 2 with 12 per page gives limit_begin 24.
		limit_begin = page * Integer.parseInt(count_per_page);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		if (mainView == null) {
			mainView = (ViewGroup) inflater.inflate(
					R.layout.ask_new_fragment, null);
			loadData(null);
		}

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mainView.setLayoutParams(params);

		return mainView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The cached view is detached from its old parent so it can be returned again from
		// onCreateView; adding a view that still has a parent throws IllegalStateException.
		ViewGroup mViewGroup = (ViewGroup) mainView.getParent();
		if (mViewGroup != null) {
			mViewGroup.removeView(mainView);
		}
	}

	public void initView() {

	}

	@Override
	public void onRefresh() {
		String client_update = FDSharedPreferencesUtil.get(context, "msd", "remind_update");
		remind_lv.setRefreshTime(client_update);
		// A pull-down always restarts at page 0 in replace mode.
		page = 0;
		tag = "0";
		loadData(null);
	}

	/**
	 * "0" means replace the list on success and "1" means append; the failure branch also reads it
	 * to undo the page step.
	 */
	String tag = "0";
	@Override
	public void onLoadMore() {
		// The page advances before the request, and the failure handler reverts it.
		page++;
		tag = "1";
		loadData(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		mNetManagement = NetManagement.getNetManagement();
		// Each resume reloads the first page and replaces the list, discarding pages loaded
		// earlier.
		page = 0;
		tag = "0";
		loadData(null);
	}

}

/*
 * Searches member cases by keyword and shows the matches in a paged pull-to-refresh list. findcase
 * and onRefresh start a new search at page 0, and onLoadMore asks for the next page. Each path
 * goes through findCase, which reads the keyword and stored credentials and calls
 * GET_CASE_HISTORY_LIST only for a non-empty keyword. Replies reach dataHandler as message 2002,
 * which fills list according to tag and writes the keyword and match count into mTvResult. Tapping
 * a result opens CaseDetailActivity with that case's fields and its whole row map.
 */
package com.norterix.net.microsearchdoctor.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DisplayMetricsUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.ClientInterviewAdapter;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.PublicUtils;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FindCaseActivity extends Activity implements XListView.IXListViewListener,
		View.OnClickListener {
	private EditText et_findcase;
	private ImageView bac_iv;
	private TextView mTvResult;
	private String device_id;
	private String client_key;
	private String token;
	private String doc_id;
	private String count_per_page;
	private NetManagement mNetManagement;
	private final ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private ClientInterviewAdapter adapter;
	private XListView mLvCase;
	private int page = 0;
	private int total_page = 1;
	private MyApplication application;
	/**
	 * The keyword last read from et_findcase by getData. The handler's messages use it, so they
	 * show the searched keyword even if the box has since been edited.
	 */
	private String search;
	private Context context;

	private final Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				// For a new search the old rows are removed before the state is checked, so an
				// error or empty reply leaves the list blank.
				if (tag.equals("0")) {
					list.clear();
					adapter.notifyDataSetChanged();
				}
				// The time is saved under "findcase_update" on every reply, successful or not, and
				// onRefresh shows it as the last refresh time.
				Date date = new Date();// 取时间
				SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
				String update_time = fm.format(date);
				FDSharedPreferencesUtil.save(context, "msd", "findcase_update",
						update_time);
				@SuppressWarnings("unchecked")
				final HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String state = result.get("state").toString().trim();
				state = PublicUtils.getValues(state);
				if (state != null && !"".equals(state)) {
					// As elsewhere, "-10001" is excluded because it also contains "10001".
					if (state.contains("10001") && (!state.contains("-10001"))) { // 接口返回正确
						final int item_count = Integer
								.valueOf(result.get("total_item").toString().trim());
						mTvResult.setVisibility(View.VISIBLE);
						// When there are no matches, for example total_item "0", pull-up loading
						// is switched off and the handler returns early, so total_page and the
						// rows are left unchanged.
						if (item_count <= 0) {
							mLvCase.setPullLoadEnable(false);
							mTvResult.setText("对不起，没有找到含有“" + search
									+ "”字样的会员病例，请检查是否输入有误。");
							return;
						}
						total_page = Integer.parseInt(result.get("total_page")
								.toString().trim());
						@SuppressWarnings("unchecked")
                        final ArrayList<HashMap<String, Object>> data_list = (ArrayList<HashMap<String, Object>>) result.get("list");
						if (tag.equals("0")) {
							list.clear();
							adapter.notifyDataSetChanged();
						}
						list.addAll(data_list);
						adapter.notifyDataSetChanged();
						// For example, total_page 2 at page 0 enables loading page 1, and page 1
						// then disables it.
						if ((total_page - 1) > page) {
							mLvCase.setPullLoadEnable(true);
						} else {
							mLvCase.setPullLoadEnable(false);
						}
						// For the keyword "abc" with total_item 35, this reads 搜索“abc”,共找到35个结果.
						mTvResult.setText("搜索“" + search + "”,共找到" + item_count
								+ "个结果");
					} else if (state.contains("-10001")) {
						Log.d("ww", "参数不完整");
					} else if (state.contains("-10002")) { // 非法请求
						FDToastUtil.show(FindCaseActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
				    	Intent intent = new Intent();
				    	intent.setClass(FindCaseActivity.this, LoginActivity.class);
				    	startActivity(intent);
					} else if (state.contains("-10003")) { // 没数据
						Log.d("ww", "没有数据！");
						mTvResult.setVisibility(View.VISIBLE);
						mTvResult.setText("对不起，没有找到含有“" + search
								+ "”字样的会员病例，请检查是否输入有误。");
					}
				}
				break;
			default:
				break;
			}
		};
	};
	/**
	 * "0" makes the next reply replace list and "1" makes it append. It is set just before each
	 * findCase call.
	 */
	String tag = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findcase);
		context = this;
		mNetManagement = NetManagement.getNetManagement();
		init();
	}

	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		// The keyword is trimmed, so input of spaces only counts as empty in findCase and sends no
		// request.
		search = et_findcase.getText().toString().trim();

		count_per_page = "20";
	}

	private void init() {
		et_findcase = (EditText) findViewById(R.id.et_findcase);
		mTvResult = (TextView) findViewById(R.id.tv_findcase_count);
		bac_iv = (ImageView) findViewById(R.id.back_iv);
		bac_iv.setOnClickListener(this);
		adapter = new ClientInterviewAdapter(this, list);
		mLvCase = (XListView) findViewById(R.id.lv_findcase);
		mLvCase.setPullLoadEnable(false);
		mLvCase.setPullRefreshEnable(true);
		mLvCase.setXListViewListener(this);
		mLvCase.setAdapter(adapter);
		mLvCase.setVerticalScrollBarEnabled(false);
		mLvCase.setCacheColorHint(0);
		mLvCase.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Shifts the clicked position down by one before indexing list, so the row at
				// position 1 maps to list index 0.
				position = position - 1;
				final Intent intent = new Intent(FindCaseActivity.this,
						CaseDetailActivity.class);
				// The record id comes from "case_history_id" and is read before nulls are blanked.
				// It is passed under "medical_record_id", the same extra key
				// ClientInterviewFragment uses.
				intent.putExtra("medical_record_id",
						list.get(position).get("case_history_id").toString()
								.trim());
				HashMap<String, Object> map = list.get(position);
				// Null values are replaced with "" in the row itself, so the toString calls below
				// cannot throw and the map passed as an extra has no nulls. This also changes the
				// row kept in list.
				for(String key : map.keySet()){
					if(map.get(key) == null){
						map.put(key, "");
					}
				}
				intent.putExtra("name", map.get("member_name").toString());
				intent.putExtra("sex", map.get("sex").toString());
				intent.putExtra("member_head_thumbnail", map.get("member_head_thumbnail").toString());
				intent.putExtra("map", map);
				startActivity(intent);

			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a touch-down, if DisplayMetricsUtil says the touch should hide the keyboard for the
		// focused view and hiding succeeds, the event is consumed and no view receives it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (DisplayMetricsUtil.isShouldHideInput(v, ev)) {
				if (DisplayMetricsUtil.hideInputMethod(this, v)) {
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Starts a fresh search from page 0 and shows a "请稍后" loading message.
	 */
	public void findcase(View v) {
		page = 0;
		tag = "0";
		findCase("请稍后");
	}

	private void findCase(String loadingMessage) {
		getData();
		if (search != null && !"".equals(search)) {
			final String[] KEYS = { "client_key", "device_id", "token",
					"doc_id", "search", "page", "count_per_page" };
			final String[] VALUES = { client_key, device_id, token, doc_id,
					search, page + "", count_per_page };
			mNetManagement.getJson(FindCaseActivity.this, dataHandler, KEYS,
					VALUES, Interfaces.GET_CASE_HISTORY_LIST, loadingMessage);
		} else {
			FDToastUtil.show(context, "请输入匹配关键字");
			mLvCase.stopRefresh();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		application = (MyApplication) getApplication();
		mNetManagement = NetManagement.getNetManagement();
	}

	@Override
	public void onRefresh() {
		final String findcase_update_time = FDSharedPreferencesUtil.get(
				context, "msd", "findcase_update");
		mLvCase.setRefreshTime(findcase_update_time);
		page = 0;
		tag = "0";
		findCase(null);
		// dataHandler never stops the refresh header, so it is stopped here right after the
		// request is issued.
		mLvCase.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		// page is advanced before the request, so the next page's rows are fetched and appended.
		page++;
		tag = "1";
		findCase(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			finish();
			break;

		default:
			break;
		}

	}

}

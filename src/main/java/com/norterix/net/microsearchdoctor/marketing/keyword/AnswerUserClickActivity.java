/*
 * Shows, for one answer passed in by the previous screen, the paged list of users who viewed it,
 * with each row's IP, account and click time. initView reads the answer from the intent extras,
 * builds a striped SimpleAdapter over the shared data list and requests page 0. onRefresh and
 * onLoadMore change page and call getMyKeyword again. Each request reads its credentials from the
 * "msd" shared preferences. The reply comes back through answerClickHandler, which appends rows,
 * turns paging on or off from total_page, saves a refresh timestamp or reacts to an error state.
 */
package com.norterix.net.microsearchdoctor.marketing.keyword;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * 用户点击流水
 * 
 */
public class AnswerUserClickActivity extends FragmentActivity implements XListView.IXListViewListener,View.OnClickListener {
	TextView tv_question_content;
	XListView xlv_answer_user_click;
	Context context;
	/**
	 * Rows shown by adapter; each successful reply appends one page to this list, and only
	 * onRefresh empties it.
	 */
	ArrayList<HashMap<String, Object>> data;
	SimpleAdapter adapter;
	String client_key;
	String device_id;
	String token;
	String doc_id;
	
	String reply_id;
	String question_id;
	
	/**
	 * Zero-based page to request: onLoadMore raises it, onRefresh resets it to 0, and the handler
	 * lowers it again when a request fails.
	 */
	int page = 0;
	int count_per_page = 10;
	FDImageLoader imageLoader;
	HashMap<String, Object> answer;
	NetManagement netManagement;
	TextView title_nohome_tv;
	ImageView back_nohome_iv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_user_click);
		
		initView();
	}
	/**
	 * 加载试图
	 */
	private void initView() {
		context = this;
		xlv_answer_user_click = (XListView) findViewById(R.id.xlv_answer_user_click);
		title_nohome_tv = (TextView) findViewById(R.id.title_nohome_tv);
		title_nohome_tv.setText("用户查看详情");
		
		back_nohome_iv = (ImageView) findViewById(R.id.back_nohome_iv);
		back_nohome_iv.setOnClickListener(this);
		
		tv_question_content = (TextView) findViewById(R.id.tv_question_content);
		
		netManagement = NetManagement.getNetManagement();
		imageLoader = FDImageLoader.getInstance(context);
		imageLoader.setBitmapShow(true);
		imageLoader.setImageSubDirInSDCard("msd");
		
		//获取上一个界面传过来的答语实体
		answer = (HashMap<String, Object>) getIntent().getExtras().get("answer");
		tv_question_content.setText(answer.get("question").toString());
		
		data = new ArrayList<HashMap<String, Object>>();
		adapter = new SimpleAdapter(context, data, R.layout.item_answer_user_click, new String[] { "ip", "account","click_time"},
				new int[] { R.id.tv_user_ip,R.id.tv_click_account,R.id.tv_click_time }){

					@Override
					public View getView(final int position, View convertView,
							ViewGroup parent) {
						// Rows alternate background by position, with even rows #f4f4f4 and odd
						// rows white; both branches set the same colors, and the super.getView
						// call below then binds the row's data into the view.
						if (convertView == null) {
							convertView = super.getView(position, convertView,
									parent);
							if (position%2==0) {
								convertView.setBackgroundColor(Color
										.parseColor("#f4f4f4"));
							} else {
								convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
							}

						} else {
							if (position%2==0) {
								convertView.setBackgroundColor(Color
										.parseColor("#f4f4f4"));
							} else {
								convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
							}
						}

						return super.getView(position, convertView, parent);
					 
				}
		};

		xlv_answer_user_click.setAdapter(adapter);
		// Load-more stays off until a successful reply reports that more pages exist.
		xlv_answer_user_click.setPullLoadEnable(false);
		xlv_answer_user_click.setPullRefreshEnable(true);
		// 去除滚动条
		xlv_answer_user_click.setVerticalScrollBarEnabled(false);
		// 这样拉的时候就不会有白色背景了
		xlv_answer_user_click.setCacheColorHint(0);
		xlv_answer_user_click.setXListViewListener(this);
		// 获取数据
		getMyKeyword(null);
	}

	/**
	 * Re-reads the stored credentials before every request, so a token saved after a new login is
	 * picked up.
	 */
	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context,
				"msd", "device_id");
		token = FDSharedPreferencesUtil.get(context,
				"msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context,
				"msd", "doc_id");
		reply_id = answer.get("reply_id").toString();
		question_id = answer.get("question_id").toString();
	}

	/**
	 * 获取用户查看列表
	 */
	private void getMyKeyword(String url) {
		// keys and values are matched by index, so both arrays must keep the same order.
		String keys[] = { "client_key", "device_id", "token", "doc_id","reply_id","question_id","page","count_per_page"};
		getData();
		String values[] = { client_key, device_id, token, doc_id,reply_id,question_id, page + "",count_per_page + "" };

		netManagement.getJson(this, answerClickHandler, keys, values,
				Interfaces.ANSWER_CLICK_USER_LIST, url);
	}

	/**
	 * 刷新
	 */
	@Override
	public void onRefresh() {
		String client_update = FDSharedPreferencesUtil.get(context,
				"msd",
				"historytrade_update");
		xlv_answer_user_click.setRefreshTime(client_update);
		// Clearing data and going back to page 0 makes the next reply replace the list instead of
		// being appended to old rows.
		data.clear();
		page = 0;
		getMyKeyword(null);
		// 结束刷新状态
		xlv_answer_user_click.stopRefresh();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		page++;// 加载下一页
		getMyKeyword(null);
	}

	/**
	 * 消息处理
	 */
	private final Handler answerClickHandler = new Handler() {
		@SuppressWarnings("rawtypes")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:// 请求返回
				HashMap temps = (HashMap) msg.obj;//获取到JSON
				String s = temps.get("state").toString();//state
				// Any reply other than success undoes the page step taken by onLoadMore, so the
				// next pull asks for the same page again; for example page 2 becomes 3 on
				// load-more and falls back to 2 on failure.
				if (!(s.contains("10001")&&!s.contains("-10001")) && page > 0) {
					page--;
				}
				// "-10001" contains "10001", so the second test is needed: state "10001" counts as
				// success, while "-10001" falls through to the parameter branch below.
				if (s.contains("10001") && !s.contains("-10001")) {// 请求成功
					
					//根据总页数设置是否可加载更多
					int total_page = Integer.parseInt(temps.get("total_page")
							.toString());
					// Pages are zero-based: with total_page 3, page 1 enables load-more (2 > 1),
					// and page 2 disables it (2 > 2 is false).
					if (total_page - 1 > page) {
						xlv_answer_user_click.setPullLoadEnable(true);
					} else {
						xlv_answer_user_click.setPullLoadEnable(false);
					}
				
						ArrayList<HashMap<String, Object>> temp = (ArrayList<HashMap<String, Object>>) temps
								.get("answer_click_user_list");
					// An empty page only shows a toast; the empty list is still appended and the
					// timestamp is still saved.
					if (temp.size() == 0) {
						Toast.makeText(AnswerUserClickActivity.this, "暂无用户查看", Toast.LENGTH_SHORT).show();
					}
						data.addAll(temp);
						//数据请求成功，设置请求成功时间
						Date date = new Date();
						SimpleDateFormat fm = new SimpleDateFormat(
								"MM-dd HH:mm:ss");
						// Saved as the time that onRefresh shows on the next pull-to-refresh.
						String update = fm.format(date);
						FDSharedPreferencesUtil.save(context,
								"msd",
								"historytrade_update",
								update);
						adapter.notifyDataSetChanged();
				} else if (s.contains("-10001")) {
					Log.d("ww", "参数不完整");
                 
				} else if (s.contains("-10002")) {
					// This state opens LoginActivity but does not finish this screen.
					FDToastUtil.show(
							context,
							"你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(context, LoginActivity.class);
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_nohome_iv:
			finish();
			break;

		default:
			break;
		}
	}
	
}

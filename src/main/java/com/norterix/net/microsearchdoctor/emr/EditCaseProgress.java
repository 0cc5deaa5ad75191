/*
 * Loads the progress entries of one case history from the server, shows them in an editable list,
 * and returns to the caller on save. onCreate reads case_history_id from the launch intent, binds
 * the widgets, then posts the credentials through NetManagement. caseHandler stores a successful
 * response in casemap, and showData turns its "process" list into projects, which the adapter
 * reads directly. The add button appends rows to projects in memory only. Each row's edit button
 * sends that row's fields to the edit endpoint, passing them through the shared treat_time,
 * proceeding, state and proceeding_id fields.
 */
package com.norterix.net.microsearchdoctor.emr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.util.ArrayList;
import java.util.HashMap;

public class EditCaseProgress extends Activity implements OnClickListener {
	ImageView back_iv;

	ListView progresslv;
	Button tata, add_progress_btn, save_btn;
	EditText zhiliaet;
	EditDetailActivity ea;
	EditDetailActivity edit;
	ProgressAdapter adapter;
	HashMap<String, Object> casemap;
	/**
	 * Comes from the launch intent and is sent unchanged, even when the extra is missing and the
	 * value is null.
	 */
	public String case_history_id;
	NetManagement mNetManagement;
	/**
	 * These four credential fields are refilled by getPostData before each request.
	 */
	public String client_key;
	public String device_id;
	public String token;
	public String doc_id;
	/**
	 * These four fields are written by a row's save click just before the edit request is sent.
	 */
	String proceeding_id;
	String proceeding;
	String state;
	String treat_time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editcaseprogress);
		mNetManagement = NetManagement.getNetManagement();
		casemap = new HashMap<>();
		case_history_id = getIntent().getStringExtra("case_history_id");
		initView();
		// This must run after initView, because a successful response calls showData, which needs
		// progresslv.
		loadData();
	}

	TextView time;

	public void initView() {
		edit = new EditDetailActivity();
		progresslv = (ListView) findViewById(R.id.progress_lv);
		tata = (Button) findViewById(R.id.tata);
		tata.setOnClickListener(this);
		add_progress_btn = (Button) findViewById(R.id.add_progress_btn);
		add_progress_btn.setOnClickListener(this);
		zhiliaet = (EditText) findViewById(R.id.zhiliaet);
		time = (TextView) findViewById(R.id.time);
		save_btn = (Button) findViewById(R.id.save_btn);
		save_btn.setOnClickListener(this);
		back_iv = (ImageView) findViewById(R.id.back_iv);
		back_iv.setOnClickListener(this);
	}

	public void loadData() {
		String[] keys = { "client_key", "device_id", "token", "case_history_id", "doc_id" };
		// This has to run before the values array is built, because the array copies the field
		// values at creation and would otherwise hold nulls.
		getPostData();
		String[] values = { client_key, device_id, token, case_history_id, doc_id };
		mNetManagement.getJson(this, caseHandler, keys, values, Interfaces.GET_CASE_HISTORY,
				"请稍后。。");
	}

	/**
	 * client_key is a constant; the other three values come from the "msd" preferences store.
	 */
	void getPostData() {
		client_key = "ji9o3d6q";
		device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
	}

	private Handler caseHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Only message code 2002 is handled; any other code is ignored.
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String state;
				if (result.get("state") != null)
					state = result.get("state").toString().trim();
				else
					break;
				// For example, "10001" counts as success, while "-10001" also contains "10001" and
				// is excluded by the second test.
				if (state.contains("10001") && !state.contains("-10001")) {
					casemap = result;
					showData();
					break;
				}
				if (state.contains("-10001")) {
					Log.d("ww", "参数不完整");
					break;
				}
				if (state.contains("-10002")) {
					FDToastUtil.show(EditCaseProgress.this, "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(EditCaseProgress.this, LoginActivity.class);
					startActivity(intent);
					Log.d("ww", "安全验证失败");
					break;
				}
				if (state.contains("-10003")) {
					Log.d("ww", "系统错误，请稍后重试！");
					break;
				}
				// Any other state is dropped without feedback.
				break;
			}
		}
	};

	public void showData() {
		// A new adapter is built on each successful load; it reads the projects field itself, so
		// later appends only need notifyDataSetChanged.
		projects = (ArrayList<HashMap<String, Object>>) DataUtils.getArrayList(casemap, "process");
		adapter = new ProgressAdapter();
		progresslv.setAdapter(adapter);
	}

	/**
	 * This stays null until the first successful load.
	 */
	private ArrayList<HashMap<String, Object>> projects;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			finish();
			break;
		case R.id.tata:
			// The button's own label holds the chosen state, and the add branch reads it back.
			if (tata.getText().toString().trim().equals("完成")) {
				tata.setText("未完成");
			} else {
				tata.setText("完成");
			}
			break;
		case R.id.add_progress_btn:
			String state = tata.getText().toString().trim();
			String time1 = time.getText().toString().trim();
			String pro = zhiliaet.getText().toString().trim();
			HashMap<String, Object> map = new HashMap<>();
			map.put("date", time1);
			map.put("treatment", pro);
			// the list items expect "1" for done and "0" for not done
			map.put("treatment_state", state.equals("完成") ? "1" : "0");
			// Before data has loaded, both projects and adapter are null, so the new row is
			// dropped rather than added.
			if (projects == null)
				break;
			projects.add(map);
			adapter.notifyDataSetChanged();
			System.out.println(map);
			break;
		case R.id.save_btn:
			// The caller gets RESULT_OK and the launch intent with an empty "data" extra.
			getIntent().putExtra("data", "");
			setResult(Activity.RESULT_OK, getIntent());
			finish();
			break;
		}
	}

	class ProgressAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return projects.size();
		}

		@Override
		public HashMap<String, Object> getItem(int position) {
			return projects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The holder is kept in the row view's tag; map points at the item currently bound to the
		 * row.
		 */
		public class HoldlerView {
			TextView project_time;
			EditText project_treat;
			Button project_state;
			Button xiugai_tv;
			HashMap<String, Object> map;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final HashMap<String, Object> map = getItem(position);
			final HoldlerView view;
			// Listeners are attached only when a row is inflated; they read view.map at click
			// time, so they follow whichever item the row is rebound to.
			if (convertView == null) {
				view = new HoldlerView();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.caseprogress_item, null);
				view.project_time = (TextView) convertView.findViewById(R.id.time);
				view.project_treat = (EditText) convertView.findViewById(R.id.zhiliao_tv);
				view.project_state = (Button) convertView.findViewById(R.id.state_tv);
				view.project_state.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// This changes only the label text, not its color or the item map; the
						// save branch reads the label later.
						if (view.project_state.getText().toString().trim().equals("未完成")) {
							view.project_state.setText("完成");
						} else {
							view.project_state.setText("未完成");
						}
					}
				});
				view.xiugai_tv = (Button) convertView.findViewById(R.id.xiugai_tv);
				view.xiugai_tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The button has two modes: the first click unlocks the row's fields, and
						// the second locks them again and sends the edit.
						if (view.xiugai_tv.getText().toString().trim().equals("修改")) {
							view.xiugai_tv.setText("保存修改");
							view.project_treat.setEnabled(true);
							view.project_treat.setTextColor(Color.BLACK);
							view.project_time.setEnabled(true);
							view.project_state.setEnabled(true);

						} else {
							view.xiugai_tv.setText("修改");
							view.project_treat.setEnabled(false);
							view.project_treat.setTextColor(Color.BLACK);
							view.project_time.setEnabled(false);
							view.project_state.setEnabled(false);
							// The keys pair with the values by index, so both arrays must keep the
							// same order.
							String[] keys = { "client_key", "device_id", "token", "doc_id", "proceeding_id", "treat_time",
									"proceeding", "state" };
							// These values are read from the displayed text. That text is set
							// from the raw map values in the binding below.
							treat_time = view.project_time.getText().toString().trim();
							proceeding = view.project_treat.getText().toString().trim();
							if (view.project_state.getText().toString().trim().equals("完成")) {
								state = "1";
							} else
								state = "0";
							// proceeding_id comes from the item bound to this row.
							proceeding_id = DataUtils.getString(view.map, "proceeding_id").trim();
							// The credentials are refreshed before each edit request.
							getPostData();
							String[] values = { client_key, device_id, token, doc_id, proceeding_id, treat_time, proceeding, state };
							mNetManagement.getJson(v.getContext(), editProceedingHandler, keys, values, Interfaces.EDIT_PROCEEDING,
									"请稍后。。");
						}

					}
				});
				convertView.setTag(view);
			} else {
				view = (HoldlerView) convertView.getTag();
			}
			// recycled rows must act on the item currently shown
			view.map = map;
			String treatment_state;
			// A missing treatment_state is treated as "0" (not done).
			if (map.get("treatment_state") != null)
				treatment_state = DataUtils.getString(map, "treatment_state").trim();
			else
				treatment_state = "0";
			// "1" shows a green 完成 and "0" a red 未完成; any other value leaves the text and color
			// from the row's previous use.
			if (treatment_state.equals("1")) {
				view.project_state.setTextColor(Color.rgb(0x00, 0x98, 0x7F));
				view.project_state.setText("完成");
			} else if (treatment_state.equals("0")) {
				view.project_state.setTextColor(Color.rgb(0xe8, 0x00, 0x00));
				view.project_state.setText("未完成");
			}
			view.project_time.setText(DataUtils.getString(map, "date").trim());
			view.project_treat.setText(DataUtils.getString(map, "treatment").trim());
			return convertView;
		}
	}

	/**
	 * This runs the same state checks as caseHandler, but a successful edit has no further effect
	 * here.
	 */
	private Handler editProceedingHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String state;
				if (result.get("state") != null)
					state = result.get("state").toString().trim();
				else
					break;
				if (state.contains("10001") && !state.contains("-10001")) {
					break;
				}
				if (state.contains("-10001")) {
					Log.d("ww", "参数不完整");
					break;
				}
				if (state.contains("-10002")) {
					FDToastUtil.show(EditCaseProgress.this, "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(EditCaseProgress.this, LoginActivity.class);
					startActivity(intent);
					Log.d("ww", "安全验证失败");
					break;
				}
				if (state.contains("-10003")) {
					Log.d("ww", "系统错误，请稍后重试！");
					break;
				}
				break;
			}
		}
	};
}

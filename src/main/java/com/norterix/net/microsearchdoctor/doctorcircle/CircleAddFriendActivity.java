/*
 * Lets a doctor find other doctors to add as friends. On open it lists results for the city id
 * from CityDBManager. A keyword searched from the button or from the keyboard's search action
 * replaces that with a keyword-only query. Every request goes through getAddFriendsData, which
 * reads the credentials again and sends the current message, region_id and page; addFriendsHandler
 * then replaces or extends list depending on tag. Typing hides the results and shows the cancel
 * button, and tapping a row opens RequestValidateActivity for that doctor.
 */
package com.norterix.net.microsearchdoctor.doctorcircle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.calreto.tools.DataUtils;
import com.calreto.tools.DateUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.CircleAddFriendsAdapter;
import com.norterix.net.microsearchdoctor.base.BaseFragmentActivity;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.CityDBManager;
import com.norterix.net.microsearchdoctor.util.KeyBoardUtils;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * @Description: 医圈添加好友
 * @ClassName: CircleAddFriendActivity
 **/
public class CircleAddFriendActivity extends BaseFragmentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		View.OnTouchListener, TextWatcher, XListView.IXListViewListener,
		TextView.OnEditorActionListener {
	private CircleAddFriendsAdapter adapter;
	/**
	 * The adapter is built over this same instance, so the code clears and fills it in place and
	 * then notifies the adapter.
	 */
	private final ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	@ViewInject(R.id.xlv)
	XListView xlv;
	@ViewInject(R.id.et_message)
	EditText et_message;
	@ViewInject(R.id.btn_cancel)
	Button btn_cancel;
	@ViewInject(R.id.btn_search)
	Button btn_search;

	private String client_key;
	private String device_id;
	private String token;
	private String doc_id;
	private int total_page;
	private CityDBManager dbManager = null;
	/**
	 * Tag "0" makes the next reply replace list and "1" makes it append; it is set alongside page
	 * before each request.
	 */
	private String tag = "0";

	private int page = 0;
	private final int count_per_page = 10;
	Intent intent;
	InputMethodManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		setContentView(R.layout.aty_add_friend_list);
		initView();
	};

	@Override
	public void onResume() {
		super.onResume();
		setTitleFromId(this, R.string.add_friend);
	}

	private void initView() {
		// Injection has to run first, because the listener calls below use the annotated views it
		// fills.
		ViewUtils.inject(this);
		et_message.setOnEditorActionListener(this);
		btn_cancel.setOnClickListener(this);
		btn_search.setOnClickListener(this);
		et_message.addTextChangedListener(this);
		adapter = new CircleAddFriendsAdapter(this, list);
		xlv.setPullLoadEnable(false);
		xlv.setPullRefreshEnable(true);
		xlv.setXListViewListener(this);
		xlv.setAdapter(adapter);
		xlv.setOnItemClickListener(this);
		dbManager = new CityDBManager(this);
		// The first load is filtered by the city id from CityDBManager, with an empty keyword.
		region_id = dbManager.getCityIdFromPosition(this);
		getAddFriendsData();
	}

	private String message = "";
	private String region_id = "";

	private void getAddFriendsData() {
		String[] keys = { "client_key", "device_id", "token", "doc_id", "msg",
				"region_id", "page", "count_per_page" };
		getData();
		// Values pair with keys index by index; count_per_page is sent as the literal "10" rather
		// than from the field, which also holds 10.
		String[] velues = { client_key, device_id, token, doc_id, message,
				region_id, page + "", "10" };
		NetManagement.getNetManagement().getJson(this, addFriendsHandler, keys,
				velues, Interfaces.searchDoctor, null);
	}

	public void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			// Cancel goes back to the city-filtered listing: it empties the rows at once, restores
			// region_id, clears the keyword and refreshes from page zero.
			page = 0;
			list.clear();
			adapter.notifyDataSetChanged();
			region_id = dbManager.getCityIdFromPosition(this);
			btn_cancel.setVisibility(View.GONE);
			KeyBoardUtils.closeKeybord(et_message, CircleAddFriendActivity.this);
			// Clearing the text fires onTextChanged with blank text, which hides the cancel button
			// and shows the list again before the refresh.
			et_message.setText("");
			message = "";
			onRefresh();
			break;
		case R.id.btn_search:
			// A keyword search drops the city filter; an empty keyword only shows a hint toast and
			// sends no request.
			region_id = "";
			message = et_message.getText().toString().trim();
			if ("".equals(message)) {
				FDToastUtil.show(CircleAddFriendActivity.this,
						R.string.hint_input_accoount_name);
			} else {
				xlv.setVisibility(View.VISIBLE);
				tag = "0";
				page = 0;
				region_id = "";
				getAddFriendsData();
			}
			KeyBoardUtils.closeKeybord(et_message, CircleAddFriendActivity.this);
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	Handler addFriendsHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2002:
				xlv.stopLoadMore();
				xlv.stopRefresh();
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				String state = DataUtils.getString(map, "state");
				// Only state 10001 changes the list; any other state leaves it untouched and shows
				// nothing. With total_page 4, load more stays enabled up to page 2 (3 > 2) and
				// turns off at page 3.
				if (state.equals("10001")) {
					total_page = Integer.parseInt(DataUtils.getString(map,
							"total_page"));
					if (total_page - 1 > page) {
						xlv.setPullLoadEnable(true);
					} else {
						xlv.setPullLoadEnable(false);
					}
					try {
						// If friend_list is absent, size() throws and the catch below keeps the
						// previous rows.
						ArrayList<HashMap<String, Object>> datares = (ArrayList<HashMap<String, Object>>) map
								.get("friend_list");
						if (tag.equals("0")) {
							list.clear();
							adapter.notifyDataSetChanged();
						}
						if (datares.size() == 0) {
							FDToastUtil.show(CircleAddFriendActivity.this,
									R.string.hint_no_date);
						}
						list.addAll(datares);
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Subtracts one from the list position, so pos 1 maps to list index 0; an out-of-range
		// index throws and is caught, so no screen opens.
		int position = pos - 1;
		try {
			Intent intent = new Intent();
			intent.setClass(CircleAddFriendActivity.this,
					RequestValidateActivity.class);
			intent.putExtra("to_doc_id", DataUtils
					.getString(list.get(position), "doctor_id").toString());
			intent.putExtra("has_add", String.valueOf(DataUtils
					.getString(list.get(position), "is_friend")));
			intent.putExtra("user_name", DataUtils
					.getString(list.get(position), "doctor_name").toString());
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Hides the soft keyboard on a touch-down only when a focused view with a window token
		// exists, then returns the activity's own touch-event result.
		if (event.getAction() == MotionEvent.ACTION_DOWN && null != getCurrentFocus() // 点击屏幕时，检查当前的焦点view是否为空，不为空说明键盘处于显示的状态
				&& null != getCurrentFocus().getWindowToken()) {
			manager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onRefresh() {
		xlv.setRefreshTime(DateUtil.getRefreshTime());
		page = 0;
		tag = "0";
		getAddFriendsData();
	}

	@Override
	public void onLoadMore() {
		page = page + 1;
		tag = "1";
		getAddFriendsData();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Non-blank text hides the results and shows cancel until a search runs. Blank text brings
		// the list back and clears the stored keyword, so later refreshes send no keyword.
		if (!"".equals(s.toString().trim())) {
			btn_cancel.setVisibility(View.VISIBLE);
			xlv.setVisibility(View.GONE);
		} else {
			btn_cancel.setVisibility(View.GONE);
			xlv.setVisibility(View.VISIBLE);
			message = "";
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {

		// Does the same as the search button: the same empty-keyword check and the same reset of
		// tag, page and region_id before requesting.
		case EditorInfo.IME_ACTION_SEARCH:
			region_id = "";
			message = et_message.getText().toString().trim();
			if ("".equals(message)) {
				FDToastUtil.show(CircleAddFriendActivity.this,
						R.string.hint_input_accoount_name);
			} else {
				xlv.setVisibility(View.VISIBLE);
				tag = "0";
				page = 0;
				region_id = "";
				getAddFriendsData();
			}
			KeyBoardUtils.closeKeybord(et_message, CircleAddFriendActivity.this);
			break;
		default:
			break;
		}
		// Returns true for every action, so the event counts as handled even when it is not a
		// search.
		return true;
	}
}

/*
 * Shows one client or appointment from the "map" extra and lets an unprocessed order be accepted,
 * refused or moved to another day. value() reads each field by trying several key names in turn,
 * because the different lists use different keys. Accept, refuse and reschedule all go through
 * send(), which posts rsv_sn plus one field, and answerHandler closes the screen when the server
 * reports success. A reschedule is started by the text watcher on the time view, which
 * DatePickDialog writes the chosen date into.
 */
package com.norterix.net.microsearchdoctor.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.datepicker.DatePickDialog;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.util.HashMap;

/**
 * 客户详情: shows the client or appointment row the lists pass as extra "map" (values are Strings).
 * Orders (ClientOrderFragment) also pass "type" (is_accept_rsv) and "age" (rsv_age); the person lists
 * pass "isFormPerson" = "yes" with type "1". An unprocessed order (type "0") may be accepted, refused or moved
 * to another day.
 */
public class ClientDetailsActivity extends Activity implements View.OnClickListener {
	private HashMap<String, Object> map;
	private TextView appointment_time_tv2;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clientdetails);
		// With no extra, an empty map is used, so every field shows only its label.
		map = (HashMap<String, Object>) getIntent().getSerializableExtra("map");
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		FDImageLoader imageLoader = FDImageLoader.getInstance(this);
		imageLoader.setImageSubDirInSDCard("msd");
		// The thumbnail key is tried first and the portrait key is the fallback.
		imageLoader.displayImage(value("member_head_thumbnail", "member_portrait"),
				(ImageView) findViewById(R.id.detail_head_iv2));
		show(R.id.details_name_tv2, "姓名：", value("member_name"));
		show(R.id.details_no_tv2, "编号：", value("appointment_number", "number", "rsv_sn"));
		show(R.id.details_sex_tv2, "性别：", value("appointment_sex", "sex"));
		String age = getIntent().getStringExtra("age");
		// The "age" extra wins over the map's rsv_age.
		show(R.id.details_age_tv2, "年龄：", age != null ? age : value("rsv_age"));
		show(R.id.details_city_tv2, "城市：", value("city"));
		show(R.id.details_project_tv2, "项目：", value("appointment_item", "project_name"));
		show(R.id.details_budget_tv1, "预算：", value("budget"));
		// 只有预约订单带 type 而不带 isFormPerson：0 未处理，1 已接受，2 已拒绝
		String type = getIntent().getStringExtra("type");
		String state = "";
		// The person lists send isFormPerson, so for them the state stays empty even though they
		// pass type "1"; an unknown order type is shown as it is.
		if (getIntent().getStringExtra("isFormPerson") == null && type != null) {
			state = "0".equals(type) ? "未处理" : "1".equals(type) ? "已接受" : "2".equals(type) ? "已拒绝" : type;
		}
		show(R.id.is_accept_reservation, "预约状态：", state);
		appointment_time_tv2 = (TextView) findViewById(R.id.appointment_time_tv2);
		appointment_time_tv2.setText(value("rsv_time"));
		// The three action buttons are shown only for an order with type "0"; in every other case
		// they are gone but keep their listeners.
		boolean unprocessed = getIntent().getStringExtra("isFormPerson") == null && "0".equals(type);
		for (int id : new int[] { R.id.btnbtntbtnjieshou, R.id.refusebtn, R.id.changeordertimebtn }) {
			findViewById(id).setVisibility(unprocessed ? View.VISIBLE : View.GONE);
			findViewById(id).setOnClickListener(this);
		}
		// 改期：日期选好后写入 appointment_time_tv2，随即提交
		appointment_time_tv2.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// A send happens only when the shown time differs from the original rsv_time, so
				// setting the same date again does not post a request.
				if (!s.toString().equals(value("rsv_time"))) {
					send(Interfaces.CHANGE_RSV_TIME, "rsv_time", s.toString());
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnbtntbtnjieshou:
			send(Interfaces.CONFIRMORDECLINEUSERAPPOINTMENT, "is_accept_rsv", "1");
			break;
		case R.id.refusebtn:
			send(Interfaces.CONFIRMORDECLINEUSERAPPOINTMENT, "is_accept_rsv", "2");
			break;
		case R.id.changeordertimebtn:
			new DatePickDialog(this, "更改预约时间", "确定", "取消", appointment_time_tv2).show();
			break;
		default:
			break;
		}
	}

	/** Sends the order's rsv_sn with one more field; on success the order is done with and the screen closes. */
	private void send(String url, String key, String value) {
		// keys and values are parallel arrays: the value at each index goes with the key at the
		// same index.
		String[] keys = { "client_key", "device_id", "token", "doc_id", "rsv_sn", key };
		String[] values = { "YOUR_CLIENT_KEY", FDSharedPreferencesUtil.get(this, "msd", "device_id"),
				FDSharedPreferencesUtil.get(this, "msd", "token"), FDSharedPreferencesUtil.get(this, "msd", "doc_id"),
				value("rsv_sn"), value };
		NetManagement.getNetManagement().getJson(this, answerHandler, keys, values, url, "请稍后。。");
	}

	private final Handler answerHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 2002) {
				return;
			}
			String state = ((HashMap<String, Object>) msg.obj).get("state").toString().trim();
			// "-10001" also contains "10001", so it is excluded here and ends up in the failure
			// branch.
			if (state.contains("10001") && !state.contains("-10001")) {
				FDToastUtil.show(ClientDetailsActivity.this, "操作成功");
				finish();
			} else if (state.contains("-10002")) {
				FDToastUtil.show(ClientDetailsActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
				// A state of -10002 sends the user to the login screen, and this screen stays
				// open.
				startActivity(new Intent(ClientDetailsActivity.this, LoginActivity.class));
			} else {
				FDToastUtil.show(ClientDetailsActivity.this, "操作失败");
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		((MyApplication) getApplication()).setTitleNohome(this, "客户详情");
	}

	/** The first of the keys with a value; the lists turn a missing value into "null". */
	private String value(String... keys) {
		for (String key : keys) {
			Object v = map.get(key);
			// Null, blank and the literal "null" all count as missing; for example, number "null"
			// with rsv_sn "A7" makes the second line show A7.
			if (v != null && !"".equals(v.toString().trim()) && !"null".equals(v.toString().trim())) {
				return v.toString().trim();
			}
		}
		return "";
	}

	private void show(int id, String label, String value) {
		TextView tv = (TextView) findViewById(id);
		tv.setText(label + value);
	}
}

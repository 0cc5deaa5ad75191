package com.norterix.net.microsearchdoctor.order;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.MyApplication;

import java.util.HashMap;

/**
 * 客户详情: shows the client or appointment row the lists pass as extra "map" (values are Strings).
 * Orders (ClientOrderFragment) also pass "type" (is_accept_rsv) and "age" (rsv_age); the person lists
 * pass "isFormPerson" = "yes" with type "1".
 */
public class ClientDetailsActivity extends Activity {
	private HashMap<String, Object> map;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clientdetails);
		map = (HashMap<String, Object>) getIntent().getSerializableExtra("map");
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		FDImageLoader imageLoader = FDImageLoader.getInstance(this);
		imageLoader.setImageSubDirInSDCard("msd");
		imageLoader.displayImage(value("member_head_thumbnail", "member_portrait"),
				(ImageView) findViewById(R.id.detail_head_iv2));
		show(R.id.details_name_tv2, "姓名：", value("member_name"));
		show(R.id.details_no_tv2, "编号：", value("appointment_number", "number", "rsv_sn"));
		show(R.id.details_sex_tv2, "性别：", value("appointment_sex", "sex"));
		String age = getIntent().getStringExtra("age");
		show(R.id.details_age_tv2, "年龄：", age != null ? age : value("rsv_age"));
		show(R.id.details_city_tv2, "城市：", value("city"));
		show(R.id.details_project_tv2, "项目：", value("appointment_item", "project_name"));
		show(R.id.details_budget_tv1, "预算：", value("budget"));
		// 只有预约订单带 type 而不带 isFormPerson：0 未处理，1 已接受，2 已拒绝
		String type = getIntent().getStringExtra("type");
		String state = "";
		if (getIntent().getStringExtra("isFormPerson") == null && type != null) {
			state = "0".equals(type) ? "未处理" : "1".equals(type) ? "已接受" : "2".equals(type) ? "已拒绝" : type;
		}
		show(R.id.is_accept_reservation, "预约状态：", state);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MyApplication) getApplication()).setTitleNohome(this, "客户详情");
	}

	/** The first of the keys with a value; the lists turn a missing value into "null". */
	private String value(String... keys) {
		for (String key : keys) {
			Object v = map.get(key);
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

/*
 * Lets the user pick search filters for strangers (city, sex and subject) and then launches
 * AddFriendsListActivity with them. The city comes from ActivitySelectCity through
 * onActivityResult, sex comes from an ActionSheet, and the subject comes from a grid filled by the
 * SUBJECT endpoint. Choices are written to the "msd" preferences (lngCityName, lngCityId,
 * lngCitySex, lngCitySubName, lngCitySubID) for the next visit and for the friend-search fragment.
 * The subject choice is also held in static fields. The label 不限 marks no filter and is turned
 * into an empty parameter before the list is launched.
 */
package com.norterix.net.microsearchdoctor.doctorcircle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.actionsheet.ActionSheet;
import com.norterix.net.microsearchdoctor.adapter.GridViewAdapter;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.doctorcircle.selectcity.ActivitySelectCity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.util.ArrayList;
import java.util.HashMap;

public class AddFriendsConditionActivity extends FragmentActivity implements View.OnClickListener,ActionSheet.MenuItemClickListener,AdapterView.OnItemClickListener {

	private String lngCityName;
	private String cityid = "";
	private TextView tv_address, tv_sex;
	private String sex ="";
	private RelativeLayout rl_address, rl_sex;
	private Intent intent;
	private TextView tv_find;
	private TextView tv_subject;
	private RelativeLayout rl_subject;
	private final ArrayList<HashMap<String, Object>> sublist = new ArrayList<HashMap<String,Object>>();
	/**
	 * Static, so the last subject is shared across instances; initView resets it to "" and 不限 on
	 * each creation.
	 */
	public static String subject_id;
	public static String sub_name;
	private GridView gv_subject_select;
	private GridViewAdapter adapter;
	private LinearLayout ll_subject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_friends_condition);
		initView();
	}

	/**
	 * Restores the saved city and sex, defaulting each to 不限, but clears the saved subject
	 * preferences, so a subject picked earlier is not restored.
	 */
	private void initView() {
		
		this.setTheme(R.style.ActionSheetStyleIOS7);
		gv_subject_select = (GridView) findViewById(R.id.gv_subject_select);
		ll_subject = (LinearLayout) findViewById(R.id.ll_subject);
		ll_subject.setOnClickListener(this);
		tv_subject = (TextView) this.findViewById(R.id.tv_subject);
		
		gv_subject_select.setOnItemClickListener(this);
		
		rl_address = (RelativeLayout) findViewById(R.id.rl_address);
		rl_sex = (RelativeLayout) findViewById(R.id.rl_sex);
		rl_subject = (RelativeLayout) findViewById(R.id.rl_subject);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		tv_find = (TextView) findViewById(R.id.tv_find);
		
		rl_address.setOnClickListener(this);
		rl_sex.setOnClickListener(this);
		rl_subject.setOnClickListener(this);
		tv_find.setOnClickListener(this);
		
		lngCityName = FDSharedPreferencesUtil.get(this, "msd", "lngCityName");
		sex = FDSharedPreferencesUtil.get(this, "msd", "lngCitySex");
		if (sex == null || "".equals(sex)) {
			sex = "不限";
		}
		tv_sex.setText(sex);
		
		if(lngCityName == null || "".equals(lngCityName)){
			lngCityName = "不限";
		}
		
		cityid = FDSharedPreferencesUtil.get(this, "msd", "lngCityId");
		if (cityid == null || "".equals(cityid)) {
			cityid = "";
		}
		
		tv_address.setText(lngCityName);
		FDSharedPreferencesUtil.save(this, "msd", "lngCitySubName", "");
		FDSharedPreferencesUtil.save(this, "msd", "lngCitySubID", "");
		
		subject_id = "";
		sub_name = "不限";
		tv_subject.setText(sub_name);

		subjectLoadData();
	}

	protected void onResume() {
		super.onResume();
		MyApplication cl = (MyApplication) getApplication();
		cl.setTitleNohome(this, "按条件查找陌生人");
	}

	/**
	 * The subject request carries no parameters; the reply arrives in subjectHandler.
	 */
	public void subjectLoadData() {
		String key[] = new String[0];
		String data[] = new String[0];

		NetManagement.getNetManagement().getJson(this, subjectHandler, key, data,
				Interfaces.SUBJECT, "");
	}
	private final Handler subjectHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2002:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				if (map.get("state") != null) {
					String state = map.get("state").toString().trim();// 获取当前接口状态
					// The "-10001" exclusion is needed because contains("10001") also matches
					// "-10001".
					if (state.contains("10001") && !state.contains("-10001")) {// 连接接口，并获取到数据
						@SuppressWarnings("unchecked")
						ArrayList<HashMap<String, Object>> data_list = (ArrayList<HashMap<String, Object>>) map.get("list");
						if (data_list != null) {
							HashMap<String, Object> map_sub = new HashMap<String, Object>();
							// Items are copied from last to first, so the grid shows the reply in
							// reverse order; for example, a reply of A, B, C shows C, B, A.
							for (int p = data_list.size()-1; p >= 0; p--) {
								
								map_sub = data_list.get(p);
								sublist.add(map_sub);
							}
							// The adapter is built once around sublist and reused, so later data
							// only needs notifyDataSetChanged.
							if(adapter==null){
								adapter = new GridViewAdapter(AddFriendsConditionActivity.this, sublist);
							}
							gv_subject_select.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
					} else if (state.contains("-10002")) {
						// Opens LoginActivity but does not finish this screen.
						FDToastUtil.show(AddFriendsConditionActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
						Intent intent = new Intent();
						intent.setClass(AddFriendsConditionActivity.this, LoginActivity.class);
						
						startActivity(intent);
						Log.d("ww", "安全验证失败");
					} else if (state.contains("-10003")) {
						
						// This state is only logged, and the grid stays as it is.
						Log.d("ww", "系统错误，请稍后重试！");
					}
				}
			}
		};
	};
	
	/**
	 * The item order here fixes the positions handled in onItemClick(int): 0 is 不限, 1 is 男 and 2
	 * is 女.
	 */
	public void showActionSheet() {
		ActionSheet menuView = new ActionSheet(this);

		menuView.setCancelButtonTitle("取消");// before add items
		menuView.addItems("不限", "男", "女");
		menuView.setItemClickListener(this);
		menuView.setCancelableOnTouchMenuOutside(true);
		menuView.showMenu();
	}

	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_address:
			Intent cityIntent = new Intent(this, ActivitySelectCity.class);
			// 99 is the request code, but onActivityResult branches on the result code, so a
			// choice is applied only when the picker returns 99 as its result code.
			startActivityForResult(cityIntent, 99);
			break;
		case R.id.rl_subject:
			ll_subject.setVisibility(View.VISIBLE);
			
			break;
		case R.id.ll_subject:
			ll_subject.setVisibility(View.GONE);
			
			break;
		case R.id.rl_sex:
			showActionSheet();
			break;
		case R.id.tv_find:
			// Each extra is first set from its field and then overwritten with "" when it means no
			// filter. For example, a null static subject_id becomes "null" through +"" and is then
			// replaced by "".
			intent=new Intent();
			intent.putExtra("cityid", cityid+"");
			intent.putExtra("sex", sex+"");
			intent.putExtra("subject_id", subject_id+"");
			if("不限".equals(sex)){
				intent.putExtra("sex", "");
			}
			
			if(cityid == null || "".equals(cityid)){
				intent.putExtra("cityid", "");
			}
			
			if(subject_id == null || "".equals(subject_id)){
				intent.putExtra("subject_id", "");
			}
			intent.setClass(AddFriendsConditionActivity.this, AddFriendsListActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 99:
			try {
				String city = data.getStringExtra("lngCityName");
				// Only the label turns an empty city into 不限; the raw empty name is saved, so the
				// fragment's non-empty check leaves its address label alone.
				if("".equals(city)){
					city = "不限";
				}
				tv_address.setText(city);
				cityid = data.getStringExtra("cityid");
				FDSharedPreferencesUtil.save(this, "msd", "lngCityName", data.getStringExtra("lngCityName"));
				
				// A missing cityid extra is normalised to "", the same value initView uses for no
				// city.
				if(cityid == null){
					cityid = "";
				}
				FDSharedPreferencesUtil.save(this, "msd", "lngCityId", cityid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onItemClick(int itemPosition) {

		switch (itemPosition) {
		case 0:
			// No limit is shown as 不限 but stored as "", which matches the empty sex parameter sent
			// for no filter.
			sex = "不限";
			tv_sex.setText(sex);
			if("不限".equals(sex)){
				sex ="";
			}
			FDSharedPreferencesUtil.save(this, "msd", "lngCitySex", sex);
			break;
		case 1:
			sex = "男";
			tv_sex.setText(sex);
			FDSharedPreferencesUtil.save(this, "msd", "lngCitySex", sex);
			break;
		case 2:
			sex = "女";
			tv_sex.setText(sex);
			FDSharedPreferencesUtil.save(this, "msd", "lngCitySex", sex);
			break;
		}
	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	
		// Grid positions index sublist directly. A blank sub_name falls back to 不限 for both the
		// label and the saved name, while subject_id is kept as returned.
		subject_id = DataUtils.getString(sublist.get(position), "sub_id");
		ll_subject.setVisibility(View.GONE);
		sub_name = DataUtils.getString(sublist.get(position), "sub_name");
		if (sub_name == null || "".equals(sub_name)) {
			sub_name = "不限";
		}
		tv_subject.setText(sub_name);
		FDSharedPreferencesUtil.save(this, "msd", "lngCitySubName",
				sub_name);
		FDSharedPreferencesUtil.save(this, "msd", "lngCitySubID",
				subject_id);
	
	}
}

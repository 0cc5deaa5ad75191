/*
 * Lets a doctor whose registration was rejected correct the details and resubmit them. The
 * activity reads the earlier registration as the HashMap extra "edit_info", fills the form from it
 * and shows the rejection reason. onClick toggles sex, opens a date picker for the birthday or the
 * province picker for the area. On submit it reads every field through getData, checks them in a
 * fixed order, and packs the values into the Intent extra "map". area_id starts as "429" and
 * changes only when the province picker returns result code 10010.
 */
package com.norterix.net.microsearchdoctor.login;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDMD5Util;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.BitmapUtil;
import com.calreto.tools.DataUtils;
import com.calreto.tools.ValidationUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.address.ProvinceActivity;
import com.norterix.net.microsearchdoctor.db.CityDBManager;
import com.norterix.net.microsearchdoctor.util.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 注册失败信息修改界面
 */
public class RegistFailActivity extends Activity implements View.OnClickListener {
	Button mBtnSubmit, mBtnBoy, mBtnGirl;// 提交，选择男女按钮
	/**
	 * sex defaults to "女", but initView overwrites it from edit_info and the boy/girl buttons
	 * overwrite it again on each click.
	 */
	String sex = "女", doc_name, doc_phone, pwd, re_pwd, position, education,
			hospital, be_good_at, bir_ym, work_experience;
	EditText doc_name_et, doc_phone_et, pwd_et, re_pwd_et, position_et,
			education_et, hospital_et, be_good_at_et, work_experience_et;
	Matcher doc_phoneM, pwdM;
	protected Calendar calendar;// 用来装日期的
	RelativeLayout mLyoutBirthday, layout_regist_adress;
	TextView mTvBirthday, fail_reason, tv_regist_adress_show;
	CityDBManager db;
	String area_id = "429";
	HashMap<String, Object> edit_info;
	/**
	 * Is 1 while the birthday picker is open and goes back to 0 on cancel, dismiss, back key or
	 * date set, so a second tap cannot stack another dialog.
	 */
	protected int dialogCount = 0;
	MyApplication myApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_fail);
		db = new CityDBManager(RegistFailActivity.this);
		calendar = Calendar.getInstance();
		initView();
	}

	private void initView() {
		// Every key read below with get(...).toString() must be present in edit_info, or toString
		// throws a NullPointerException; only fail_reason is read through DataUtils.getString
		// instead.
		edit_info = (HashMap<String, Object>) getIntent().getSerializableExtra(
				"edit_info");
		fail_reason = (TextView) findViewById(R.id.fail_reason);
		fail_reason.setText(DataUtils.getString(edit_info, "fail_reason")
				.toString().trim());
		doc_name_et = (EditText) findViewById(R.id.doc_name_et);
		doc_name_et.setText(edit_info.get("doc_name").toString());
		doc_phone_et = (EditText) findViewById(R.id.doc_phone_et);
		doc_phone_et.setText(edit_info.get("doc_phone").toString());
		// The phone number is shown but cannot take focus, so getData reads back the value loaded
		// from edit_info.
		doc_phone_et.setFocusable(false);
		pwd_et = (EditText) findViewById(R.id.pwd_et);
		re_pwd_et = (EditText) findViewById(R.id.re_pwd_et);
		position_et = (EditText) findViewById(R.id.position_et);
		position_et.setText(edit_info.get("position").toString());
		education_et = (EditText) findViewById(R.id.education_et);
		education_et.setText(edit_info.get("education").toString());
		hospital_et = (EditText) findViewById(R.id.hospital_et);
		hospital_et.setText(edit_info.get("hospital").toString());
		be_good_at_et = (EditText) findViewById(R.id.be_good_at_et);
		be_good_at_et.setText(edit_info.get("be_good_at").toString());
		work_experience_et = (EditText) findViewById(R.id.work_experience_et);
		work_experience_et.setText(edit_info.get("work_experience").toString());
		// Concatenating with "" turns a missing key into the string "null", which fails the "女"
		// test below and selects the boy button.
		sex = edit_info.get("sex") + "";
		mLyoutBirthday = (RelativeLayout) findViewById(R.id.layout_regist_birthday);
		mTvBirthday = (TextView) findViewById(R.id.tv_regist_birthday_show);
		mTvBirthday.setText(edit_info.get("bir_ym").toString());
		mBtnSubmit = (Button) findViewById(R.id.btn_regist_next);
		// The button's current background is passed to BitmapUtil.newSelector, and the returned
		// drawable replaces it.
		Drawable myDrawable = BitmapUtil.newSelector(RegistFailActivity.this,
				mBtnSubmit.getBackground());// 动态设置背景
		mBtnSubmit.setBackgroundDrawable(myDrawable);
		mBtnBoy = (Button) findViewById(R.id.btn_regist_boy);
		mBtnGirl = (Button) findViewById(R.id.btn_regist_girl);
		layout_regist_adress = (RelativeLayout) findViewById(R.id.layout_regist_adress);
		layout_regist_adress.setOnClickListener(this);
		tv_regist_adress_show = (TextView) findViewById(R.id.tv_regist_adress_show);
		mLyoutBirthday.setOnClickListener(this);
		mBtnBoy.setOnClickListener(this);
		mBtnGirl.setOnClickListener(this);
		mBtnSubmit.setOnClickListener(this);
		// Marks the button that matches the loaded sex; any value other than "女" selects the boy
		// button.
		if (sex.equals("女")) {
			mBtnGirl.setBackgroundResource(R.drawable.quan_select);
			mBtnBoy.setBackgroundResource(R.drawable.quan);
		} else {
			mBtnBoy.setBackgroundResource(R.drawable.quan_select);
			mBtnGirl.setBackgroundResource(R.drawable.quan);
		}
	}

	void getData() {
		doc_name = doc_name_et.getText().toString().trim();
		doc_phone = doc_phone_et.getText().toString().trim();
		// The pattern accepts an 11-digit number starting with 1 (e.g. "13800000000" matches the
		// first branch), or a number starting with 0 followed by digit groups, an optional hyphen
		// and an optional hyphenated suffix of 1 to 4 digits.
		Pattern p = Pattern
				.compile("((^(1)[0-9]{10}$)|(^0[1,2]{1}\\d{1}-?\\d{8}$)|(^0[3-9] {1}\\d{2}-?\\d{7,8}$)|(^0[1,2]{1}\\d{1}-?\\d{8}-(\\d{1,4})$)|"
						+ "(^0[3-9]{1}\\d{2}-? \\d{7,8}-(\\d{1,4})$))");
		doc_phoneM = p.matcher(doc_phone);
		pwd = pwd_et.getText().toString().trim();
		re_pwd = re_pwd_et.getText().toString().trim();
		position = position_et.getText().toString().trim();
		education = education_et.getText().toString().trim();
		hospital = hospital_et.getText().toString().trim();
		be_good_at = be_good_at_et.getText().toString().trim();
		// The birthday comes from the TextView, so it is either the value loaded from edit_info or
		// a date the picker wrote in yyyy-MM-dd form.
		bir_ym = mTvBirthday.getText().toString().trim();
		work_experience = work_experience_et.getText().toString().trim();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The application is fetched here, and the submit branch of onClick calls addActivity on
		// it, so submit relies on onResume having run first.
		myApplication = (MyApplication) getApplication();
		myApplication.setTitleNohome(RegistFailActivity.this, "医生注册");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_regist_boy:
			mBtnBoy.setBackgroundResource(R.drawable.quan_select);
			mBtnGirl.setBackgroundResource(R.drawable.quan);
			sex = "男";
			break;
		case R.id.btn_regist_girl:
			mBtnGirl.setBackgroundResource(R.drawable.quan_select);
			mBtnBoy.setBackgroundResource(R.drawable.quan);
			sex = "女";
			break;
		case R.id.layout_regist_birthday:
			if (dialogCount == 0) {
				showDateDialog();
			}
			break;
		case R.id.layout_regist_adress:
			Intent proIntent = new Intent(RegistFailActivity.this,
					ProvinceActivity.class);// 选择医院地址
			// Request code 10086 is matched in onActivityResult together with result code 10010.
			startActivityForResult(proIntent, 10086);
			break;
		case R.id.btn_regist_next:
			getData();
			// 判断信息
			if (doc_name == null || doc_name.equals("")) {
				FDToastUtil.show(RegistFailActivity.this, "请输入姓名");
				return;
			} else if (ValidationUtils.checkPasswordStrength(pwd) == 0) {
				FDToastUtil.show(RegistFailActivity.this, "请输入6位以上的密码");
				return;
			} else if (!pwd.equals(re_pwd)) {
				FDToastUtil.show(RegistFailActivity.this, "两次输入密码不一样");
				return;
			} else if (position == null || position.equals("")) {
				FDToastUtil.show(RegistFailActivity.this, "请输入您的职称");
				return;
			} else if (education == null || education.equals("")) {
				FDToastUtil.show(RegistFailActivity.this, "请输入您的学历");
				return;
			} else if (hospital == null || hospital.equals("")) {
				FDToastUtil.show(RegistFailActivity.this, "请输入医院地区");
				return;
			} else if (be_good_at == null || be_good_at.equals("")) {
				FDToastUtil.show(RegistFailActivity.this, "请输入您的擅长");
				return;
			} else if (bir_ym == null || bir_ym.equals("")) {
				FDToastUtil.show(RegistFailActivity.this, "请输入年龄");
				return;
			} else if (work_experience == null || work_experience.equals("")) {
				FDToastUtil.show(RegistFailActivity.this, "请输入您的工作经验");
				return;
			} else {
				// 组包
				Intent intent = new Intent();
				HashMap<String, String> map = new HashMap<String, String>();
				// Colons are stripped from the stored device_id before it goes into the map.
				String device_id = FDSharedPreferencesUtil.get(
						RegistFailActivity.this, "msd", "device_id").replace(
						":", "");
				map.put("client_key", "CLIENT_KEY_PLACEHOLDER");
				map.put("device_id", device_id);
				map.put("token", FDSharedPreferencesUtil.get(
						RegistFailActivity.this, "msd", "token"));
				// doc_id is copied unchanged from edit_info, which ties the edit to the existing
				// registration.
				map.put("doc_id", edit_info.get("doc_id").toString());
				map.put("doc_name", doc_name);
				map.put("sex", sex);
				map.put("position", position);
				map.put("hospital", hospital);
				map.put("be_good_at", be_good_at);
				map.put("bir_ym", bir_ym);
				map.put("work_experience", work_experience);
				map.put("area_id", area_id);
				map.put("pic_type", "3");
				map.put("education", education);
				// The password goes into the map only as its MD5 hash from FDMD5Util, not as
				// typed.
				map.put("pwd", FDMD5Util.getMD5(pwd));
				map.put("type", "1"); // type为1时提交的是修改信息
				intent.putExtra("from", "register_fail");
				intent.putExtra("map", map);
				myApplication.addActivity(RegistFailActivity.this);
			}
			break;
		}
	}

	private void showDateDialog() {
		// The picker opens on the date held in calendar, which starts as the current date and
		// keeps the last date the user set.
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				listener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d("hg", "取消按钮");
						dialogCount = 0;
					}
				});
		datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				dialogCount = 0;
			}
		});
		datePickerDialog.show();
		// Set after show(); the cancel, dismiss and back-key listeners each reset it to 0.
		dialogCount = 1;
		datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialogCount = 0;
				}
				// Returning false lets the dialog still handle the back key and close itself.
				return false;
			}
		});

	}

	DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Writing into the shared calendar makes the next showDateDialog open on this date.
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// monthOfYear from the picker is 0-based while MM prints 1 to 12, and calendar bridges
			// the two; e.g. year 1980, monthOfYear 4, day 9 shows as 1980-05-09.
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			mTvBirthday.setText(sDateFormat.format(calendar.getTime()));
			dialogCount = 0;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10086 && resultCode == 10010) {// 表示从选择省份返回的信息
			// The id returned by the picker replaces the area_id that submit puts in the map, and
			// CityDBManager turns it into the full address that is shown.
			String id = data.getStringExtra("id");// 得到最后的地区id
			area_id = id;
			System.out.println("ididididiid:" + id);
			String address = db.getAddressByAreaId(id);// 查找最后的地区全名
			tv_regist_adress_show.setText(address);
		}
	}

}

/*
 * Shows one medical case record fetched from the server, lets the doctor replace its text sections
 * and add pictures through child screens, and posts the record back. onCreate sets up the image
 * loader and grids, then initView binds views, reads name, sex and thumbnail from the launching
 * Intent and calls loadData, whose reply reaches caseHandler. A successful reply is stored in
 * casemap, and showData fills the views, the two picture grids and the process list and copies
 * reply fields into the public String fields. onActivityResult overwrites edited fields and
 * appends pictures, and saveCaseLoad, run by the edit button, posts whatever those fields hold at
 * that moment.
 */
package com.norterix.net.microsearchdoctor.emr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.kwapp.net.fastdevelop.utils.FDUnitUtil;
import com.calreto.tools.DataUtils;
import com.calreto.tools.DisplayMetricsUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.ShowWebImageActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the click listener itself, so every clickable section and button is routed through
 * onClick by view id.
 */
public class EditDetailActivity extends FragmentActivity implements
		View.OnClickListener {

	private FDImageLoader mFdImageLoader;
	/**
	 * Rows of the reply's "process" list, read directly by ProjectAdapter; null until showData
	 * assigns it, so the adapter must not be attached earlier.
	 */
	private ArrayList<HashMap<String, Object>> projects;
	private ProjectAdapter projectAdapter;
	/**
	 * Pictures whose pic_from is "2", shown in gridView1; showData adds at most 8, while
	 * AddPicToGridView appends without a limit.
	 */
	private ArrayList<HashMap<String, Object>> images_gv_1;
	/**
	 * Pictures with any other pic_from, shown in gridView2, under the same limits as images_gv_1.
	 */
	private ArrayList<HashMap<String, Object>> images_gv_2;
	public ImageView iv1;
	public ImageView iv2;
	public ImageView iv3;
	/**
	 * Screen width in pixels, set in initView; ImgAdapter sizes its cells from it when
	 * constructed, so it must be set before any ImgAdapter exists.
	 */
	int width;
	Button edit_iv;

	Button save_btn;
	EditCaseFragment editcasefragment;
	LinearLayout layoutTitle;
	RelativeLayout zhusu_rl;
	RelativeLayout jiwangshi_rl;
	RelativeLayout xianbingshi_rl;
	RelativeLayout chubuzhenduan_rl;
	RelativeLayout chuliyijian_rl;
	RelativeLayout yishengqianming_rl;
	RelativeLayout prograss_rl;
	TextView tgjc_ll;
	TextView fzjc_ll;
	/**
	 * The reply's "pics" list, padded in showData with one-entry placeholder maps up to 16 entries
	 * before being split into the two grids.
	 */
	ArrayList<HashMap<String, Object>> imgs;
	GridView gridView1;
	GridView gridView2;
	/**
	 * Filled by getPostData from the Intent's "medical_record_id" extra and sent as
	 * "case_history_id" when loading and as "medical_record_id" when saving.
	 */
	public String case_history_id;
	/**
	 * name and sex come from the launching Intent, not from the reply, and are posted back
	 * unchanged by saveCaseLoad.
	 */
	public String name;
	public String sex;
	/**
	 * From here to aux_check the fields are copied from casemap by showData, possibly overwritten
	 * by onActivityResult, and read by saveCaseLoad; they stay null if no successful reply
	 * arrived.
	 */
	public String record_num;
	public String address;
	public String sub_item;
	public String sub_itme_id;
	public String birdymd;
	public String phone;
	public String treatment_time;
	public String chief_complaint;
	public String past_medical_record;
	public String current_medical_record;
	public String diagnosis;
	public String treatment_plan;
	public String sign_name;
	public String department;
	public String phy_check;
	public String aux_check;
	public String medical_record_id;
	/**
	 * token, client_key, device_id and doc_id are refreshed by getPostData before each request.
	 */
	public String token;
	public String client_key;
	public String device_id;
	public String doc_id;
	public String member_head_thumbnail;
	public HashMap<String, Object> map;
	/**
	 * Holds the whole reply of the last successful load; an empty map until caseHandler replaces
	 * it.
	 */
	public HashMap<String, Object> casemap;
	public ImageView seek_iv;
	NetManagement mNetManagement;
	private ImageView iv_item_head;
	private TextView name_tv;
	private TextView project_tv;
	private TextView tv_casedown_num_show;
	private TextView tv_casedown_sex_show;
	private TextView tv_casedown_datetime;
	private TextView contact_tv;
	private TextView tv_casedown_adress_show;
	private TextView tv_casedown_suit;
	private TextView tv_casedown_before;
	private TextView tv_casedown_now;
	private TextView tv_casedown_diagnose;
	private TextView tv_casedown_scheme;
	private TextView tv_casedown_doctor;
	private TextView remindTime_tv;
	private TextView projectprogress_tv;
	private ListView mLvProject;
	private Context context;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_edit_detail);
		casemap = new HashMap<String, Object>();
		mFdImageLoader = FDImageLoader.getInstance(this);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		gridView1 = (GridView) findViewById(R.id.case_gv_1);
		gridView2 = (GridView) findViewById(R.id.case_gv_2);
		// A transparent selector, so tapping a grid cell shows no highlight.
		gridView1.setSelector(new ColorDrawable(0));
		gridView2.setSelector(new ColorDrawable(0));
		// context and mNetManagement must be set before initView, because initView ends in
		// loadData, which reads preferences through context and sends through mNetManagement.
		context = this;
		mNetManagement = NetManagement.getNetManagement();
		initView();
	}

	private void initView() {
		zhusu_rl = (RelativeLayout) findViewById(R.id.zhusu_rl);
		jiwangshi_rl = (RelativeLayout) findViewById(R.id.jiwangshi_rl);
		xianbingshi_rl = (RelativeLayout) findViewById(R.id.xianbingshi_rl);
		chubuzhenduan_rl = (RelativeLayout) findViewById(R.id.chubuzhenduan_rl);
		chuliyijian_rl = (RelativeLayout) findViewById(R.id.chuliyijian_rl);
		yishengqianming_rl = (RelativeLayout) findViewById(R.id.yishengqianming_rl);
		prograss_rl = (RelativeLayout) findViewById(R.id.prograss_rl);
		tgjc_ll = (TextView) findViewById(R.id.tgjc_ll);
		fzjc_ll = (TextView) findViewById(R.id.fzjc_ll);

		tgjc_ll.setOnClickListener(this);
		fzjc_ll.setOnClickListener(this);
		zhusu_rl.setOnClickListener(this);
		jiwangshi_rl.setOnClickListener(this);
		xianbingshi_rl.setOnClickListener(this);
		chubuzhenduan_rl.setOnClickListener(this);
		chuliyijian_rl.setOnClickListener(this);
		yishengqianming_rl.setOnClickListener(this);
		prograss_rl.setOnClickListener(this);
		edit_iv = (Button) findViewById(R.id.bainji);
		edit_iv.setOnClickListener(this);

		iv_item_head = (ImageView) findViewById(R.id.iv_item_head);// 头像
		name_tv = (TextView) findViewById(R.id.nickname_number_txt);// 姓名
		project_tv = (TextView) findViewById(R.id.project_tv);// 预约项目
		tv_casedown_num_show = (TextView) findViewById(R.id.tv_casedown_num_show);// 预约号
		tv_casedown_sex_show = (TextView) findViewById(R.id.tv_casedown_sex_show);// 性别
		tv_casedown_datetime = (TextView) findViewById(R.id.tv_casedown_datetime);// 就诊时间
		contact_tv = (TextView) findViewById(R.id.contact_tv);// 联系方式
		tv_casedown_adress_show = (TextView) findViewById(R.id.tv_casedown_adress_show);// 通讯地址

		tv_casedown_suit = (TextView) findViewById(R.id.tv_casedown_suit);// 主诉
		tv_casedown_before = (TextView) findViewById(R.id.tv_casedown_before);// 既往病史
		tv_casedown_now = (TextView) findViewById(R.id.tv_casedown_now);// 现在病史

		tv_casedown_diagnose = (TextView) findViewById(R.id.tv_casedown_diagnose);// 初步诊断
		tv_casedown_scheme = (TextView) findViewById(R.id.tv_casedown_scheme);// 处理意见
		tv_casedown_doctor = (TextView) findViewById(R.id.tv_casedown_doctor2);// 医生签名

		iv_item_head = (ImageView) findViewById(R.id.iv_item_head);

		remindTime_tv = (TextView) findViewById(R.id.remindTime_tv);// 上次提醒
		projectprogress_tv = (TextView) findViewById(R.id.projectprogress_tv);// 项目进度
		mLvProject = (ListView) findViewById(R.id.lv_case_project);// 项目

		// Created before loadData so that showData and onActivityResult can append to them.
		images_gv_1 = new ArrayList<HashMap<String, Object>>();
		images_gv_2 = new ArrayList<HashMap<String, Object>>();

		mFdImageLoader = FDImageLoader.getInstance(this);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");

		width = DisplayMetricsUtil.getWidth(this);

		// showData calls toString on name and sex, so the launching Intent must carry both extras.
		name = getIntent().getStringExtra("name");
		sex = getIntent().getStringExtra("sex");
		member_head_thumbnail = getIntent().getStringExtra(
				"member_head_thumbnail");

		iv1 = (ImageView) findViewById(R.id.iv1);
		iv2 = (ImageView) findViewById(R.id.iv2);
		iv3 = (ImageView) findViewById(R.id.iv3);

		seek_iv = (ImageView) findViewById(R.id.back_iv);// 返回操作
		seek_iv.setOnClickListener(this);

		// Called last, so every view is bound before the reply can reach showData.
		loadData();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The home tab switch runs only when the back key goes down. The event is always passed on to
		// super, so default key handling still runs. HomeActivity.homeActivity must already be
		// set.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			HomeActivity.homeActivity.selectTab("1", 2);
		}
		return super.dispatchKeyEvent(event);
	}

	// 病历数据
	private Handler caseHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Only what 2002 is handled; msg.obj is cast to a HashMap, and a reply without "state"
			// is ignored without feedback.
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				if (result.get("state") != null) {
					String state = result.get("state").toString().trim();
					// state is matched by substring, and "-10001" also contains "10001", so the
					// negative test keeps that code out of the success branch. For example,
					// "10001" shows the data, while "-10001" only logs.
					if (state.contains("10001") && !state.contains("-10001")) {
						// The whole reply becomes casemap before showData reads it.
						casemap = result;
						showData();
					} else if (state.contains("-10001")) {
						Log.d("ww", "参数不完整");
					} else if (state.contains("-10002")) {
						FDToastUtil
								.show(EditDetailActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
						// Opens the login screen without finishing this activity, so it stays on
						// the back stack.
						Intent intent = new Intent();
						intent.setClass(EditDetailActivity.this,
								LoginActivity.class);
						startActivity(intent);
						Log.d("ww", "安全验证失败");
					} else if (state.contains("-10003")) {
						Log.d("ww", "系统错误，请稍后重试！");
					}
				}

				break;
			}
		}
	};

	/**
	 * Parameter names in url pair with value by index; both arrays must keep the same order and
	 * length.
	 */
	public void loadData() {
		String[] url = new String[] { "client_key", "device_id", "token",
				"case_history_id", "doc_id" };
		// Must run before value is built, because the array captures the field values at creation;
		// on the first load they would otherwise all be null.
		getPostData();
		String[] value = new String[] { client_key, device_id, token,
				case_history_id, doc_id };
		// The reply is delivered to caseHandler.
		mNetManagement.getJson(this, caseHandler, url, value,
				Interfaces.GET_CASE_HISTORY, "请稍后。。");
	}

	/**
	 * Credentials come from the "msd" preferences file, and the case id comes from the Intent's
	 * "medical_record_id" extra.
	 */
	void getPostData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil
				.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		case_history_id = getIntent().getStringExtra("medical_record_id");
		doc_id = FDSharedPreferencesUtil
				.get(context, "msd", "doc_id");
	}

	@SuppressWarnings("unchecked")
	public void showData() {
		// A null or empty thumbnail falls back to the bundled drawable instead of a network load.
		if (member_head_thumbnail == null || member_head_thumbnail.equals("")) {
			iv_item_head.setImageResource(R.drawable.center_top_pic);
		} else {
			mFdImageLoader.displayImage(member_head_thumbnail.toString().trim(),
					iv_item_head);
		}
		name_tv.setText(name.toString().trim());
		project_tv.setText(DataUtils.getString(casemap, "therapy_department")
				.trim());
		tv_casedown_num_show.setText("预约号："
				+ DataUtils.getString(casemap, "medical_sn"));
		tv_casedown_sex_show.setText(sex.toString().trim());
		tv_casedown_datetime.setText(DataUtils.getString(casemap,
				"treatment_time").trim());
		contact_tv.setText(DataUtils.getString(casemap, "contact").trim());
		tv_casedown_adress_show.setText("住址："
				+ DataUtils.getString(casemap, "address").trim());

		SpannableStringBuilder ssb1 = new SpannableStringBuilder(
				DataUtils.getString(casemap, "complaints").trim());
		tv_casedown_suit.setText(ssb1);

		SpannableStringBuilder ssb2 = new SpannableStringBuilder(
				DataUtils.getString(casemap, "past_history").trim());
		tv_casedown_before.setText(ssb2);

		SpannableStringBuilder ssb3 = new SpannableStringBuilder(
				DataUtils.getString(casemap, "heavy_history").trim());
		tv_casedown_now.setText(ssb3);

		SpannableStringBuilder ssb4 = new SpannableStringBuilder(
				DataUtils.getString(casemap, "diagnosis").trim());
		tv_casedown_diagnose.setText(ssb4);

		SpannableStringBuilder ssb5 = new SpannableStringBuilder(
				DataUtils.getString(casemap, "treatment_programs").trim());
		tv_casedown_scheme.setText(ssb5);

		tv_casedown_doctor.setText(DataUtils
				.getString(casemap, "indications_doctor").trim());

		// projects is assigned before the adapter is created, because ProjectAdapter.getCount
		// reads the field directly.
		projects = (ArrayList<HashMap<String, Object>>) DataUtils.getArrayList(casemap,
				"process");

		projectAdapter = new ProjectAdapter();
		mLvProject.setAdapter(projectAdapter);
		mLvProject.setFocusable(false);

		imgs = (ArrayList<HashMap<String, Object>>) DataUtils.getArrayList(casemap, "pics");
		// count is how many placeholders reach 16 entries. With 5 pictures, count is 11. With
		// none, count is 16. With 20, count is -4 and the padding loop is skipped.
		int count = 0;
		if (imgs.size() == 0) {
			count = 16;
		} else {
			count = 16 - imgs.size();

		}

		// 补足 16 个占位项
		if (imgs.size() < 16 && imgs.size() != 16 && count > 0) {
			for (int i = 0; i < count; i++) {
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				// Each placeholder has exactly one entry, which is what the size() == 1 test below
				// uses to skip it. Any server map with a single key is skipped too.
				hashMap.put("", "");
				imgs.add(hashMap);
			}
		}

		// pic_from 为 "2" 的放入第一个网格，其余放入第二个，各最多 8 张
		for (HashMap<String, Object> hashMap : imgs) {
			if (hashMap.equals("=") || hashMap == null || hashMap.size() == 1) {
				continue;
			}
			// Every non-placeholder map needs a "pic_from" value, since toString is called on it
			// directly.
			if (hashMap.get("pic_from").toString().equals("2")) {
				// Extra items of a kind are dropped once 8 are held, keeping list order. For
				// example, 10 items with pic_from "2" leave the first 8 in gridView1.
				if (images_gv_1.size() >= 8 || images_gv_1.size() == 8) {
					continue;
				}
				images_gv_1.add(hashMap);
			} else {
				if (images_gv_2.size() >= 8 || images_gv_2.size() == 8) {
					continue;
				}
				images_gv_2.add(hashMap);
			}
		}

		// Fresh adapters over the lists built above; later additions are shown by setting a new
		// adapter again, as onActivityResult does.
		gridView1.setAdapter(new ImgAdapter(images_gv_1));
		gridView2.setAdapter(new ImgAdapter(images_gv_2));

		// These copies are what saveCaseLoad posts. sign_name is read from "archiater", while
		// tv_casedown_doctor shows "indications_doctor".
		record_num = DataUtils.getString(casemap, "medical_sn").toString()
				.trim();
		address = DataUtils.getString(casemap, "address").toString().trim();
		sub_item = DataUtils.getString(casemap, "answer_type_name").toString()
				.trim();
		sub_itme_id = DataUtils.getString(casemap, "answer_type_id").toString()
				.trim();
		birdymd = DataUtils.getString(casemap, "birthday").toString().trim();
		phone = DataUtils.getString(casemap, "contact").toString().trim();
		treatment_time = DataUtils.getString(casemap, "treatment_time")
				.toString().trim();
		chief_complaint = DataUtils.getString(casemap, "complaints").toString()
				.trim();
		past_medical_record = DataUtils.getString(casemap, "past_history")
				.toString().trim();
		current_medical_record = DataUtils.getString(casemap, "heavy_history")
				.toString().trim();
		diagnosis = DataUtils.getString(casemap, "diagnosis").toString().trim();
		treatment_plan = DataUtils.getString(casemap, "treatment_programs")
				.toString().trim();
		sign_name = DataUtils.getString(casemap, "archiater").toString().trim();
		department = DataUtils.getString(casemap, "therapy_department")
				.toString().trim();
		phy_check = DataUtils.getString(casemap, "phy_check").toString().trim();
		aux_check = DataUtils.getString(casemap, "aux_check").toString().trim();
	}

	/**
	 * The same URL serves as thumbnail and full image, with pic_id "0". "2" goes to the first grid
	 * and anything else to the second, with no limit of 8 here, and the caller must reset the grid
	 * adapter.
	 */
	public void AddPicToGridView(String imgUrl, String isPhy) {
		HashMap<String, Object> dataHashMap = new HashMap<String, Object>();
		dataHashMap.put("small_pic", imgUrl);
		dataHashMap.put("big_pic", imgUrl);
		dataHashMap.put("pic_from", isPhy);
		dataHashMap.put("pic_id", "0");
		if (isPhy.equals("2")) {
			images_gv_1.add(dataHashMap);
		} else {
			images_gv_2.add(dataHashMap);
		}
	}

	@Override
	public void onClick(View v) {
		// One Intent per click; the back and save cases never use it.
		Intent intentEditCase = new Intent();

		switch (v.getId()) {
		case R.id.back_iv:
			EditDetailActivity.this.finish();
			break;

		// The bainji button triggers saving, not editing.
		case R.id.bainji:
			saveCaseLoad();
			break;

		// Request codes 0 to 5 pick which text section onActivityResult updates; 7 and 8 pick the
		// picture grid.
		case R.id.zhusu_rl:// 主诉
			intentEditCase.setClass(getApplicationContext(), EditCase.class);
			startActivityForResult(intentEditCase, 0);
			break;

		case R.id.jiwangshi_rl:// 既往病史
			intentEditCase.setClass(getApplicationContext(), EditCase.class);
			startActivityForResult(intentEditCase, 1);
			break;

		case R.id.xianbingshi_rl:// 现病史
			intentEditCase.setClass(getApplicationContext(), EditCase.class);
			startActivityForResult(intentEditCase, 2);
			break;

		// Started without a result, so nothing from this screen comes back into the fields here.
		case R.id.prograss_rl:// 治疗进程
			intentEditCase.setClass(getApplicationContext(),
					EditCaseProgress.class);
			intentEditCase.putExtra("case_history_id", case_history_id);
			startActivity(intentEditCase);
			break;

		case R.id.tgjc_ll:// 图片
			intentEditCase.setClass(getApplicationContext(), EditImg.class);
			startActivityForResult(intentEditCase, 7);
			break;

		case R.id.fzjc_ll:// 图片
			intentEditCase.setClass(getApplicationContext(), EditImg.class);
			startActivityForResult(intentEditCase, 8);
			break;

		case R.id.chubuzhenduan_rl:// 初步诊断
			intentEditCase.setClass(getApplicationContext(), EditCase.class);
			startActivityForResult(intentEditCase, 3);
			break;

		case R.id.chuliyijian_rl:// 处理意见
			intentEditCase.setClass(getApplicationContext(), EditCase.class);
			startActivityForResult(intentEditCase, 4);
			break;

		case R.id.yishengqianming_rl:// 医生签名
			intentEditCase.setClass(getApplicationContext(), EditCase.class);
			startActivityForResult(intentEditCase, 5);
			break;

		}
	}

	/**
	 * Uses the same state rules as caseHandler, but success only shows a toast; casemap and the
	 * views are not reloaded.
	 */
	private Handler saveHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				if (result.get("state") != null) {
					String state = result.get("state").toString().trim();
					if (state.contains("10001") && !state.contains("-10001")) {
						FDToastUtil.show(EditDetailActivity.this, "保存成功");
					} else if (state.contains("-10001")) {
						Log.d("ww", "参数不完整");
					} else if (state.contains("-10002")) {
						FDToastUtil
								.show(EditDetailActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
						Intent intent = new Intent();
						intent.setClass(EditDetailActivity.this,
								LoginActivity.class);
						startActivity(intent);
						Log.d("ww", "安全验证失败");
					} else if (state.contains("-10003")) {
						Log.d("ww", "系统错误，请稍后重试！");
					}
				}

				break;
			}
		}
	};

	/**
	 * The 26 keys pair with the 26 values below by index; adding a key means adding its value at
	 * the same position.
	 */
	public void saveCaseLoad() {
		String[] url = new String[] { "client_key", "device_id", "token",
				"doc_id", "medical_record_id", "record_num", "address", "sex",
				"name", "sub_item", "sub_itme_id", "birdymd", "phone",
				"treatment_time", "chief_complaint", "past_medical_record",
				"current_medical_record", "diagnosis", "treatment_plan",
				"sign_name", "department", "phy_check", "aux_check",
				"pic_phy[]", "pic_aux[]", "treat_process" };
		// Re-reads credentials, so a token changed in preferences since loading is used.
		getPostData();
		String birdy = birdymd;
		// case_history_id is sent under the "medical_record_id" key. "pic_phy[]", "pic_aux[]" and
		// "treat_process" are sent as empty strings, and the grid lists are not read here.
		String[] value = new String[] { client_key, device_id, token, doc_id,
				case_history_id, record_num, address, sex, name, sub_item,
				sub_itme_id, birdy, phone, treatment_time, chief_complaint,
				past_medical_record, current_medical_record, diagnosis,
				treatment_plan, sign_name, department, phy_check, aux_check,
				"", "", "" };
		mNetManagement.getJson(this, saveHandler, url, value,
				Interfaces.EDIT_MEDICAL_RECORD, "请稍后。。");
	}

	// 接收值

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A null result Intent is ignored whatever the result code; only RESULT_OK results are
		// applied.
		if (data != null) {
			Bundle bundle = data.getExtras();

			if (resultCode == RESULT_OK) {

				switch (requestCode) {
				case 0:
					// Text results must carry a "data" String extra, because toString is called on
					// it to update the matching field.
					tv_casedown_suit.setText(bundle.getString("data"));
					chief_complaint = bundle.getString("data").toString()
							.trim();
					break;
				case 1:
					tv_casedown_before.setText(bundle.getString("data"));
					past_medical_record = bundle.getString("data").toString()
							.trim();
					break;
				case 2:
					tv_casedown_now.setText(bundle.getString("data"));
					current_medical_record = bundle.getString("data")
							.toString().trim();
					break;
				case 3:
					tv_casedown_diagnose.setText(bundle.getString("data"));
					diagnosis = bundle.getString("data").toString().trim();
					break;
				case 4:
					tv_casedown_scheme.setText(bundle.getString("data"));
					treatment_plan = bundle.getString("data").toString().trim();
					break;
				case 5:
					tv_casedown_doctor.setText(bundle.getString("data"));
					sign_name = bundle.getString("data").toString().trim();
					break;
				case 7:
					// Case 7 expects "data" to be a HashMap whose "imgpaths" is comma-separated.
					// "a.jpg,b.jpg" adds two pictures with pic_from "2", and an empty string still
					// yields one entry with an empty URL.
					String[] images_gv_1_secect = ((HashMap<String, Object>) bundle
							.get("data")).get("imgpaths").toString().trim()
							.split(",");
					for (String imgurl : images_gv_1_secect) {
						AddPicToGridView(imgurl, "2");
					}
					// A new adapter makes the grid reflect the grown list.
					gridView1.setAdapter(new ImgAdapter(images_gv_1));
					break;

				case 8:
					String[] images_gv_2_secect = ((HashMap<String, Object>) bundle
							.get("data")).get("imgpaths").toString().trim()
							.split(",");
					for (String imgurl : images_gv_2_secect) {
						// "1" routes these pictures to the second grid; any value other than "2"
						// would do the same.
						AddPicToGridView(imgurl, "1");
					}
					gridView2.setAdapter(new ImgAdapter(images_gv_2));
					break;
				}

			}
		}

	}

	/**
	 * Cell size is fixed when the adapter is constructed. For example, a width of 1080 at a
	 * density where 100dp is 300px gives w = 390 and h = 260, a 270:180 ratio.
	 */
	class ImgAdapter extends BaseAdapter {
		int w = (width - FDUnitUtil.dp2px(EditDetailActivity.this, 100)) / 2;
		int h = w * 180 / 270;
		int p15 = FDUnitUtil.dp2px(EditDetailActivity.this, 15);

		List<HashMap<String, Object>> imageList;

		public ImgAdapter(List<HashMap<String, Object>> hashMaps) {
			// Keeps the caller's list reference rather than a copy, so the grid reads the
			// activity's current list.
			imageList = hashMaps;
		}

		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class HoldView {
			ImageView imageView;
			TextView friend_info_education_txt;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			HoldView holdView;
			// Holder pattern: layout params and view lookups are done only when a cell is
			// inflated, and reused cells take them from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(EditDetailActivity.this)
						.inflate(R.layout.item_gv_img, null);
				holdView = new HoldView();
				holdView.imageView = (ImageView) convertView
						.findViewById(R.id.iv_gv_img);
				holdView.friend_info_education_txt = (TextView) convertView
						.findViewById(R.id.friend_info_education_txt);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w,
						h);
				holdView.imageView.setLayoutParams(lp);
				convertView.setTag(holdView);
			} else {
				holdView = (HoldView) convertView.getTag();
			}
			// A map without "small_pic" gets neither an image load nor a click listener.
			Object smallPic = imageList.get(position).get("small_pic");
			if (smallPic != null) {
				mFdImageLoader.displayImage(smallPic.toString().trim(),
						holdView.imageView);
				holdView.imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(EditDetailActivity.this,
								ShowWebImageActivity.class);
						ArrayList<String> list = new ArrayList<String>();
						// The viewer receives a one-element list holding this cell's "big_pic" URL
						// under the "image" extra.
						list.add(imageList.get(position).get("big_pic")
								.toString().trim());
						intent.putExtra("image", list);
						startActivity(intent);
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Reads the activity's projects field, which showData sets before attaching this adapter.
	 */
	class ProjectAdapter extends BaseAdapter {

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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, Object> map = getItem(position);
			HoldlerView mHoldlerView = null;
			if (convertView == null) {
				mHoldlerView = new HoldlerView();
				convertView = LayoutInflater.from(
						EditDetailActivity.this.getApplicationContext())
						.inflate(R.layout.item_lv_project, null);
				mHoldlerView.imgpoit_iv = (ImageView) convertView
						.findViewById(R.id.imgpoit_iv);
				mHoldlerView.tv_item_project_time = (TextView) convertView
						.findViewById(R.id.tv_item_project_time);// 日期
				mHoldlerView.tv_item_project_treat = (TextView) convertView
						.findViewById(R.id.tv_item_project_treat);// 治疗项目
				mHoldlerView.tv_item_project_state = (TextView) convertView
						.findViewById(R.id.tv_item_project_state);
				convertView.setTag(mHoldlerView);
			} else {
				mHoldlerView = (HoldlerView) convertView.getTag();
			}

			// A missing "treatment_state" counts as "0". "1" shows a green done state and "0"
			// shows a red not-done state; any other value leaves the icon and state text as the
			// row already had them.
			String treatment_state = "";
			if (map.get("treatment_state") != null) {
				treatment_state = DataUtils.getString(map, "treatment_state")
						.trim();
			} else {
				treatment_state = "0";
			}

			if (treatment_state.equals("1")) {
				mHoldlerView.imgpoit_iv.setBackgroundResource(R.drawable.time2);
				mHoldlerView.tv_item_project_state.setTextColor(Color.rgb(0,
						152, 127));
				mHoldlerView.tv_item_project_state.setText("完成");
			} else if (treatment_state.equals("0")) {
				mHoldlerView.imgpoit_iv.setBackgroundResource(R.drawable.time1);
				mHoldlerView.tv_item_project_state.setTextColor(Color.rgb(232,
						0, 0));
				mHoldlerView.tv_item_project_state.setText("未完成");
			}

			// Fills the lbl_time and lbl_heal format strings with the row's "date" and "treatment"
			// values.
			mHoldlerView.tv_item_project_time.setText(getString(R.string.lbl_time,
					DataUtils.getString(map, "date").trim()));// 日期
			mHoldlerView.tv_item_project_treat.setText(getString(R.string.lbl_heal,
					DataUtils.getString(map, "treatment").trim()));

			return convertView;
		}

		/**
		 * Holds a row's views, stored as the row's tag so reused rows skip the lookups.
		 */
		public class HoldlerView {

			ImageView imgpoit_iv;
			TextView tv_item_project_time;
			TextView tv_item_project_treat;
			TextView tv_item_project_state;

		}
	}
}

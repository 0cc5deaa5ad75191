/*
 * Shows one doctor's profile and lets the user send a friend request to them. onCreate reads the
 * friend_id, has_add, user_name and friends extras from the starting intent and binds the views.
 * It then calls getDetails, which sends a FRIEND_DETAILS request built from stored credentials and
 * the friend id. detailsHandler fills the profile views from the reply's friend_list on message
 * 2002. The add-friend text opens RequestValidateActivity carrying the friend id, has_add and
 * user_name.
 */
package com.norterix.net.microsearchdoctor.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.doctorcircle.RequestValidateActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 查找好友_
 */
public class Add_Friend_Info_Activity extends Activity {
	/**
	 * Id of the doctor being shown, taken from the friend_id extra. It is sent as
	 * details_doctor_id and forwarded to RequestValidateActivity as to_doc_id.
	 */
	private String details_doctor_id;
	private TextView friend_add_tv;
	private ArrayList<HashMap<String, Object>> friends;
	MyApplication mApplication;
	/** 控件的声明 */
	private ImageView user_head_iv;
	private TextView nickname_txt, phone_txt, sex_txt, hospital_name_txt,
			friend_info_age_txt, professional_title_txt,
			friend_info_education_txt, friend_info_shanchang_txt,
			region_name_txt;
	Button send_msg;
	/** 获取资源 */
	Context context;
	/** 添加好友时用的 */
	private String has_add;
	/**
	 * Taken from the user_name extra. AddFriendActivity's row click does not set this extra, so
	 * when opened from there the value forwarded is null.
	 */
	private String user_name;
	/** 管理网络请求 */
	private NetManagement netManagement;
	/** 管理图片缓存 */
	private FDImageLoader mFdImageLoader;
	/** 接口所必须的信息 */
	private String client_key;
	private String device_id;
	private String token;
	private String doc_id;
	/** 处理好友详情的返回数据 */
	private final Handler detailsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				// Reply to the details request. A reply without friend_list changes nothing. Every
				// entry overwrites the same views, so only the last one stays on screen.
				HashMap<String, Object> stringObjectHashMap_detail = (HashMap<String, Object>) msg.obj;
				// The friend_list value is cast without a type check. Each field read through
				// DataUtils.getString is trimmed, except skilled_illness, which is shown exactly
				// as returned.
				ArrayList<HashMap<String, Object>> friend_list = (ArrayList<HashMap<String, Object>>) stringObjectHashMap_detail
						.get("friend_list");

				if (friend_list != null)
				for (HashMap<String, Object> stringObjectHashMap : friend_list) {

					String url = DataUtils.getString(stringObjectHashMap,
							"head_portrait_thmb").trim();
					// The thumbnail URL goes to FDImageLoader, which onCreate configures to show
					// bitmaps and cache them under the msd SD-card subdirectory.
					mFdImageLoader.displayImage(url, user_head_iv);
					nickname_txt.setText(DataUtils.getString(
							stringObjectHashMap, "doctor_name").trim());
					sex_txt.setText(DataUtils.getString(stringObjectHashMap,
							"sex").trim());
					professional_title_txt.setText(DataUtils.getString(
							stringObjectHashMap, "professional_title").trim());
					// The age view shows the raw birthday string; no age is computed from it.
					friend_info_age_txt.setText(DataUtils.getString(
							stringObjectHashMap, "birthday").trim());
					friend_info_education_txt.setText(DataUtils.getString(
							stringObjectHashMap, "education").trim());
					hospital_name_txt.setText(DataUtils.getString(
							stringObjectHashMap, "hospital_name").trim());
					region_name_txt.setText(DataUtils.getString(
							stringObjectHashMap, "region_name").trim());
					phone_txt.setText(DataUtils.getString(stringObjectHashMap,
							"phone").trim());
					friend_info_shanchang_txt
							.setText(DataUtils.getString(stringObjectHashMap,
									"skilled_illness"));
				}

				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend__info_);
		// `context` must be set before FDImageLoader.getInstance and getData, both of which use
		// it.
		context = this;
		friend_add_tv = (TextView) findViewById(R.id.friend_add_tv);
		friend_add_tv.setText("添加好友");
		// The click works before the details reply arrives, because it only forwards values read
		// from the intent.
		friend_add_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Add_Friend_Info_Activity.this,
						RequestValidateActivity.class);
				/** to_doc_id 是好友id,user_name是好友姓名 */
				intent.putExtra("to_doc_id", details_doctor_id);
				intent.putExtra("has_add", has_add);
				intent.putExtra("user_name", user_name);
				
				Add_Friend_Info_Activity.this.startActivity(intent);
			}
		});
		/** 管理网络请求 */
		netManagement = NetManagement.getNetManagement();
		/** 管理图片缓存 */
		mFdImageLoader = FDImageLoader.getInstance(context);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");

		// This must be read before getDetails runs, because that call sends it as
		// details_doctor_id.
		details_doctor_id = getIntent().getStringExtra("friend_id");
		
		/** 添加好友时用的 */
		has_add=getIntent().getStringExtra("has_add");
		user_name=getIntent().getStringExtra("user_name");
		friends = (ArrayList<HashMap<String, Object>>) getIntent().getExtras().get("friends");
		
		// initView must run before getDetails so that the views are already bound when
		// detailsHandler writes to them.
		initView();
		getDetails("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The application object is fetched and the title set again on every resume.
		mApplication = ((MyApplication) getApplication());
		mApplication.setTitleNohome(Add_Friend_Info_Activity.this, "添加好友");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.friend__info_, menu);
		return true;
	}

	/** 控件的声明和初始化 */
	private void initView() {
		user_head_iv = (ImageView) findViewById(R.id.user_head_iv);
		nickname_txt = (TextView) findViewById(R.id.nickname_txt);
		sex_txt = (TextView) findViewById(R.id.sex_txt);
		hospital_name_txt = (TextView) findViewById(R.id.hospital_name_txt);
		friend_info_age_txt = (TextView) findViewById(R.id.friend_info_age_txt);
		friend_info_education_txt = (TextView) findViewById(R.id.friend_info_education_txt);
		friend_info_shanchang_txt = (TextView) findViewById(R.id.friend_info_shanchang_txt);
		phone_txt = (TextView) findViewById(R.id.phone_txt);
		professional_title_txt = (TextView) findViewById(R.id.professional_title_txt);
		region_name_txt = (TextView) findViewById(R.id.region_name_txt);
		send_msg = (Button) findViewById(R.id.send_msg);
		// The send-message button is hidden, so this screen offers only the add-friend action.
		send_msg.setVisibility(View.GONE);
	}

	/** 从SharedPreferences获取所需数据 */
	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		// Credentials are reread from the msd preferences on every call, so each request uses the
		// token currently stored.
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
	}

	/**
	 * 获取详情所需数据
	 */
	private void getDetails(String string) {

		String[] keys = { "client_key", "device_id", "token", "doc_id",
				"details_doctor_id" };

		// getData runs before `values` is built, so the array holds the current credentials rather
		// than nulls.
		getData();
		String[] values = { client_key, device_id, token, doc_id,
				details_doctor_id };
		// `string` is passed unchanged as getJson's last argument, and onCreate passes an empty
		// string. The reply reaches detailsHandler as message 2002.
		netManagement.getJson(Add_Friend_Info_Activity.this, detailsHandler,
				keys, values, Interfaces.FRIEND_DETAILS, string);
	}


}

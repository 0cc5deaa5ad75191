/*
 * Shows one patient's details and a pre-filled or blank notice, then sends the edited text to the
 * follow-up endpoint. onCreate calls initView first, because that method creates the image loader
 * and finds the text box that the rest of onCreate fills. onCreate then reads the patient fields
 * and a "style" code from the launching Intent. The ok button calls loadData, which gathers stored
 * credentials through getPostData and posts them through NetManagement. The reply comes back to
 * mHandler, which either closes the screen or sends the user to LoginActivity.
 */
package com.norterix.net.microsearchdoctor.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;

public class FollowUpActivity extends Activity implements View.OnClickListener{
	
	ImageView iv;
	TextView tv;
	String style,phone,sex,address,medical_sn,message;
	private String name,data,stream,itmes;
	NetManagement mNetManagement;
	EditText cotent;
	Button okbtn,nobtn;
	ImageView detail_head_iv2;
	TextView details_name_tv2,details_sex_tv2,details_age_tv2,details_city_tv2,details_no_tv2,
	details_project_tv2,details_phone_tv2,treadd_tv2;
	FDImageLoader mFdImageLoader;
	
	/**
	 * These request parameters are empty until getPostData fills them from the "msd" shared
	 * preferences, just before each send.
	 */
	private String token,doc_id,case_history_id,client_key,device_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_followup);
		// Must stay above the code below, which calls mFdImageLoader and cotent; both are still
		// null until initView assigns them.
		initView();
		style=getIntent().getStringExtra("style");
		name=getIntent().getStringExtra("name");
		data=getIntent().getStringExtra("data");
		stream=getIntent().getStringExtra("stream");
		phone=getIntent().getStringExtra("phone");
		sex=getIntent().getStringExtra("sex");
		address=getIntent().getStringExtra("address");
		itmes=getIntent().getStringExtra("itmes");
		medical_sn=getIntent().getStringExtra("medical_sn");
		
		details_name_tv2 = (TextView) findViewById(R.id.details_name_tv2);
		details_sex_tv2 = (TextView) findViewById(R.id.details_sex_tv2);
		details_age_tv2 = (TextView) findViewById(R.id.details_age_tv2);
		details_city_tv2 = (TextView) findViewById(R.id.details_city_tv2);
		details_no_tv2 = (TextView) findViewById(R.id.details_no_tv2);
		details_project_tv2 = (TextView) findViewById(R.id.details_project_tv2);
		details_phone_tv2 = (TextView) findViewById(R.id.details_phone_tv2);
		treadd_tv2 = (TextView) findViewById(R.id.treadd_tv2);
		detail_head_iv2 = (ImageView) findViewById(R.id.detail_head_iv2);
		
		//显示图片		
		String pic = getIntent().getStringExtra("head");
		// A missing head URL, or one containing the server's default avatar path, shows the
		// bundled center_top_pic drawable instead of a download.
		if (pic != null && ! pic.contains("http://"+ Constant.HOST +"/weixun/data/user/defalt.png")) {
			mFdImageLoader.displayImage(pic, detail_head_iv2);			
		}
		else {
			detail_head_iv2.setImageResource(R.drawable.center_top_pic);
		}
		
		details_name_tv2.setText(name);
		details_sex_tv2.setText(sex);
		details_age_tv2.setText("0");
		details_city_tv2.setText(address);
		details_phone_tv2.setText(phone);
		details_no_tv2.setText(medical_sn);
		details_project_tv2.setText(itmes);
		
		// "1" fills in a treatment reminder built from name, data (the date) and stream. "0" fills
		// in a birthday greeting. "2" leaves the box empty with a hint, so the doctor types a
		// free-form notice. Any other value leaves the text and the title unchanged.
		if(style.equals("1")){
			cotent.setText("亲爱的"+name+"，"+data+"是您进行" +stream+ "的日子，请您提前做好准备，与您的主治医生进行确认，准时来我院进行治疗，祝您身体健康！——微寻移动医疗");
			treadd_tv2.setText("治疗进程");
		}else if(style.equals("0")){
			cotent.setText("亲爱的"+name+","+data+"是您的生日，健康是人生最大的财富，乐观是健康最好的处方，在这个特别的日子，祝您生日快乐，身体健康！——微寻移动医疗");
			treadd_tv2.setText("生日祝福");
			cotent.setEnabled(true);
		}else if(style.equals("2")){
			cotent.setHint("在此输入通知内容，例如：移动医嘱、用药提醒及复诊复疗、医院优惠活动等通知。");
			treadd_tv2.setText("移动医嘱");
		}
	}
	public void initView(){
		mNetManagement = NetManagement.getNetManagement();
		mFdImageLoader = FDImageLoader.getInstance(this);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		
		cotent=(EditText) findViewById(R.id.cotentt);
		iv=(ImageView) findViewById(R.id.seek_iv);
		iv.setOnClickListener(this);
		okbtn=(Button) findViewById(R.id.ok);
		okbtn.setOnClickListener(this);
		nobtn=(Button) findViewById(R.id.no);
		nobtn.setOnClickListener(this);
		tv=(TextView) findViewById(R.id.content);
		details_name_tv2 = (TextView) findViewById(R.id.details_name_tv2);
		details_sex_tv2 = (TextView) findViewById(R.id.details_sex_tv2);
		details_age_tv2 = (TextView) findViewById(R.id.details_age_tv2);
		details_city_tv2 = (TextView) findViewById(R.id.details_city_tv2);
		details_no_tv2 = (TextView) findViewById(R.id.details_no_tv2);
		details_project_tv2 = (TextView) findViewById(R.id.details_project_tv2);
		details_phone_tv2 = (TextView) findViewById(R.id.details_phone_tv2);
		treadd_tv2 = (TextView) findViewById(R.id.treadd_tv2);
		
	}
	/**
	 * 发送通知内容
	 */
	private void loadData() {
		// This local variable hides the message field. A box holding only spaces trims to "" and
		// gets the "content cannot be empty" toast, so nothing is sent.
		String message=cotent.getText().toString().trim();
		if(!("".equals(message))&&message!=null){
			String[] keys = new String[] { "client_key","device_id","token","doc_id","phone","message" };
			// Must run before the values array is built, because the array copies whatever the
			// fields hold at that moment.
			getPostData();
			String[] values = new String[] { client_key,device_id,token,doc_id,phone,message};
			mNetManagement.getString(this, mHandler, keys, values,
					Interfaces.FOLLOW_UP_SEND, "请稍后。。");
		}else{
			FDToastUtil.show(this, "您发送输入的内容不能为空");
		}
	}
	void getPostData(){
		client_key="YOUR_CLIENT_KEY";
		device_id=FDSharedPreferencesUtil.get(this, "msd", "device_id");
		token=FDSharedPreferencesUtil.get(this, "msd", "token");
		// The phone number is read again from the Intent, so the recipient is always the patient
		// who opened this screen.
		phone=getIntent().getStringExtra("phone");
		doc_id=FDSharedPreferencesUtil.get(this, "msd", "doc_id");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.seek_iv:
			finish();
			break;
		case R.id.no:
			finish();
			break;
		case R.id.ok:
			loadData();
			break;

		default:
			break;
		}
	}
	/**
	 * Receives the FOLLOW_UP_SEND reply. NetManagement passes it as a String in msg.obj, and only
	 * what == 2002 is handled.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String state_code;
			switch (msg.what) {
			case 2002: // 判断返回参数信息
				state_code = (String) msg.obj;
				if (!"".equals(state_code)) {
					// Success means the reply contains 10001 or 10002 without the minus-sign form.
					// For example, "-10002" contains "10002" but fails the second test, so it
					// falls to the else branch: the user sees the re-login toast and LoginActivity
					// opens, while this screen stays open.
					if ((!state_code.contains("-10001") && state_code
							.contains("10001"))
							|| (!state_code.contains("-10002") && state_code
									.contains("10002"))) {
						FDToastUtil.show(FollowUpActivity.this,"发送成功");
						finish();
					} else {
						if (state_code.contains("-10001")) {
							Log.d("ww", "参数不完整");
						} else if (state_code.contains("-10002")) {
							FDToastUtil.show(FollowUpActivity.this,"你的账号已过期或在其他地方登录，请重新登录");
							Intent intent=new Intent();
							intent.setClass(FollowUpActivity.this, LoginActivity.class);
							startActivity(intent);
							Log.d("ww", "安全验证失败");
						} else if (state_code.contains("-10003")) {
						}
					}
				}
				break;
			default:
				break;
			}
		};
	};
}

package com.norterix.net.microsearchdoctor.ask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.consult.ChatWithUserActivity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.person.MoneyDetailActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({"HandlerLeak","InflateParams"}) public class AskReferingActivity2 extends Activity implements View.OnClickListener{
	
	private static final String TAG = AskReferingActivity2.class.getName();
	private NetManagement netManagement;
	ImageView back_iv,iv;
	TextView tv1,name_tv,rep_con,rep_time_tv,rep_tm,tv_question_content,time_tv;
	private FDImageLoader mFdImageLoader;//自定义图片加载类
	
	String doctor_id,doctor_type;
	String token,device_id;
	String question_id,user_id;	
	String question_time,question_content,nickname,reply_content,reply_time;	
	String nhead;
	
	//---------是否授权----------
	private String chat_is_authorized;
	private String money;
	private String click_show_msg,click_cost_money;	
	//--------------------------
	
	Dialog dialognoa;	
	String message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refer2);
		netManagement =  NetManagement.getNetManagement();
		mFdImageLoader = FDImageLoader.getInstance(this);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		mFdImageLoader.setImageUpperLimitPix(1000);	
		
		back_iv = (ImageView) findViewById(R.id.back_iv);		
		iv = (ImageView)findViewById(R.id.iv);
		iv.setOnClickListener(this);
		rep_tm = (TextView) findViewById(R.id.rep_time_tv);
		back_iv.setOnClickListener(this);
		tv1 = (TextView) findViewById(R.id.lookCaseHistory);
		name_tv = (TextView) findViewById(R.id.nickname_number_txt);
		rep_con = (TextView) findViewById(R.id.rep_con);
		tv_question_content = (TextView) findViewById(R.id.tv_question_content);
		time_tv = (TextView) findViewById(R.id.time_tv);
		rep_time_tv = (TextView) findViewById(R.id.rep_time_tv);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The caller must start this page with extras. question_id and user_id feed the request
		// and the chat intent.
		question_id = bundle.getString("question_id");
		question_content = bundle.getString("question_content");
		nickname = bundle.getString("nickname");
		question_time = bundle.getString("question_time");
		user_id = bundle.getString("user_id");
		nhead = bundle.getString("head_thumb");		

		loadData();
		
	}
	protected void onResume() {
		super.onResume();
	};
	protected void onStart() {
		super.onStart();
	}
	
	//--------------------------------------    
	
	/**
	 * 初始化相关参数	  
	 * 
	 */
	private void getData(){
		doctor_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
		doctor_type = FDSharedPreferencesUtil.get(this, "msd", "doc_type");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
	}
	
	/**
	 * 加载数据  
	 * 
	 */
	public void loadData() {
		// The key and value arrays are parallel, so the order of each key must match its value in
		// strValue.
		String[] str = {
				"client_key", "device_id", "token", "doctor_id",
				"question_id","user_id" 
		};
		// Read just before building strValue so the request uses the current login values.
		getData();
		String[] strValue = {
				"YOUR_CLIENT_KEY", device_id, token, doctor_id,
				question_id,user_id 
		};
		netManagement.getJson(
				this, mHandler, str, strValue, Interfaces.doc_check_one_reply, "请稍后。。");
	}	
    /**
	 * 放置接收到的主线程消息  
	 * 
	 */
	public Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			// 2002 carries the parsed response map in msg.obj. 2003 is the request-failure path.
			switch (msg.what) {
				case 2002:
					                                          
					HashMap<String, Object> mapHashMap = (HashMap<String, Object>) msg.obj;				
					String tempState = DataUtils.getString(mapHashMap, "state").toString().trim();
										
					// Success is a state containing "10001" but not "-10001"; the second check is
					// needed because contains() alone would also match the negative code.
					if(tempState.contains("10001") && !tempState.contains("-10001")){
						List<Map<String, Object>> dataList = (List<Map<String, Object>>) mapHashMap.get("user_check_reply_one");
						
						if( dataList!=null && ! dataList.isEmpty() ){
							Map<String, Object> dataMap = dataList.get(0);	
							
							question_content = DataUtils.getString(dataMap, "question_content");
							question_time = DataUtils.getString(dataMap, "question_time");
							nickname = DataUtils.getString(dataMap, "nickname");
							reply_time = DataUtils.getString(dataMap, "reply_time");
							reply_content = DataUtils.getString(dataMap, "reply_content");
							
							// These authorization and balance fields come from the top-level
							// response, not from the row. They stay null when the list is empty,
							// so a tap on iv then opens no dialog.
							chat_is_authorized = DataUtils.getString(mapHashMap, "chat_is_authorized").toString().trim();
						    money = DataUtils.getString(mapHashMap, "money").toString().trim();
						    click_show_msg = DataUtils.getString(mapHashMap, "click_show_msg").toString().trim();
						    click_cost_money = DataUtils.getString(mapHashMap, "click_cost_money").toString().trim();
							
							tv1.setText(question_time);
							tv_question_content.setText(question_content);
							name_tv.setText(nickname);
							rep_time_tv.setText(""+rep_time_tv);
							rep_con.setText("                  "+reply_content.trim().toString());
							rep_tm.setText(reply_time);
							
							// The avatar comes from the launching extras, not from the response.
							mFdImageLoader.displayImage(nhead, iv);
						}
						
					}else if(tempState.contains("-10002")){	
						startActivity(new Intent(AskReferingActivity2.this,LoginActivity.class));
						finish();
					}	
					
					break;
				case 2003:
					
					Log.w("doc_check_one_reply", "发送失败/网络异常");
					
					FDToastUtil.show(getApplicationContext(), "发送失败,网络异常!");
					break;
			}
		}
	};
	public Handler payHandler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 2002:
					try{
						HashMap<String, Object> map = (HashMap<String, Object>)msg.obj;
						String tempState = DataUtils.getString(map, "state").toString().trim();
						String client_message = DataUtils.getString(map, "client_message").toString().trim();
						// Same success rule as mHandler. On success the paid chat opens at once.
						if(tempState.contains("10001") && !tempState.contains("-10001")){	
							goToChat();
							
						}else if(tempState.contains("-10002")){
							startActivity(new Intent(getApplicationContext(),LoginActivity.class));
						}else{
							if(client_message != null && !"".equals(client_message)){
								Toast.makeText(getApplicationContext(), client_message, Toast.LENGTH_SHORT).show();
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}break;
				case 2003:
					FDToastUtil.show(getApplicationContext(), "网络请求失败，请稍后重试");
					break;
			}
		};
	};
	void getPayData(){
		String[] str = {
				"client_key", "device_id", "token",
				"doctor_id","question_id"
		};
		getData();
		String[] strValue = {
				"YOUR_CLIENT_KEY", device_id, token,
				doctor_id,question_id
		};
		netManagement.getJson(this, payHandler, str,strValue , Interfaces.addDoctorBillsChatIsAuthorized,null);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
			case R.id.back_iv:
				finish();
				break;
			case R.id.iv://去聊天
				// Only the exact string "1" opens chat directly. Any other value, including null
				// before the data loads, goes to the payment path.
				if("1".equals(chat_is_authorized)){//聊天授权 如果是1进入聊天 0则扣费
					goToChat();
					
				}else{
					// If the balance or the cost is missing, the tap is ignored and no dialog is
					// shown.
					if(money == null || "".equals(money) || click_cost_money == null || "".equals(click_cost_money)){
						break;
					}else{
						// parseFloat throws NumberFormatException on non-numeric text, and nothing
						// here catches it.
						float balance_money = Float.parseFloat(money);
						float cost_money = Float.parseFloat(click_cost_money);
						// An exact balance counts as enough. For example, money "3.00" and cost
						// "3" give 0, which is >= 0, so canPay is true.
						boolean canPay = balance_money - cost_money >=0 ? true:false;
						ispayDialog(canPay);
					}
						
				}
				
			break;
		}
	}
	/**
	 * 是否聊天授权 
	 * 
	 */
	void ispayDialog(final Boolean canPay){
		View viewhomelead = LayoutInflater.from(this).inflate(R.layout.activity_changeordertime, null);
		TextView tv_title = (TextView)viewhomelead.findViewById(R.id.textView1);
		tv_title.setText("温馨提示");
		Button nochangetimebtn = (Button) viewhomelead.findViewById(R.id.nochangetimebtn);
		nochangetimebtn.setOnClickListener(this);
		TextView accept_tv = (TextView) viewhomelead.findViewById(R.id.accept_tv);
		// With enough balance, the server's click_show_msg is shown and confirming sends the pay
		// request. Otherwise confirming opens the recharge page.
		if(canPay){
			accept_tv.setText(click_show_msg);
		}else{
			accept_tv.setText("您的账户余额不足，是否充值？");
		}		
		dialognoa = new AlertDialog.Builder(this).create();
		dialognoa.getWindow().setGravity(Gravity.CENTER);//居中显示 
		dialognoa.show();
		// The custom layout is set after show(), because AlertDialog installs its own content when
		// it is first shown and would replace a view set earlier.
		dialognoa.setContentView(viewhomelead);
		viewhomelead.findViewById(R.id.yeschangetimebtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(canPay){
					getPayData();	
				}else{
					Intent intent = new Intent(AskReferingActivity2.this, MoneyDetailActivity.class);
					startActivity(intent);
				}
				dialognoa.dismiss();
			}
		});
		viewhomelead.findViewById(R.id.nochangetimebtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialognoa.dismiss();
			}
		});
	}
	void goToChat(){
		Intent intent = new Intent(this, ChatWithUserActivity.class);
		intent.putExtra("member_id", user_id);
		intent.putExtra("member_name",nickname);
		String userID = user_id;
		// The avatar is looked up in the "user_head" preferences under this user's id.
		String head = FDSharedPreferencesUtil.get(this, "user_head", userID);
		intent.putExtra("user_head", head);
		startActivity(intent);
	}
}

/*
 * Lets the user bid on one keyword passed in the "keyword" intent extra. The screen shows the
 * keyword's name, current price and highest price, takes a new price and a last time chosen
 * through a date-time picker, and posts them to the add-price endpoint. keywordHandler receives
 * the reply as a string. An accepted state returns result code 1 to the caller and finishes, while
 * cancel and back return 0. Other states either log, show a toast, or open LoginActivity.
 */
package com.norterix.net.microsearchdoctor.marketing.keyword;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.DateTimePickerDialogUtil;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.util.HashMap;

public class AddPriceActivity extends FragmentActivity implements View.OnClickListener{
	TextView title_nohome_tv,tv_keyword_name,tv_highest_price,tv_keyword_price,tv_last_time;
	Button btn_add_price,btn_no_add;
	ImageView back_nohome_iv;
	EditText et_my_price;
	NetManagement netManagement;
	String client_key;
	String device_id;
	String token;
	String doc_id;
	String	subject_id,province_id;
	String	key_id;
	String last_time;
	String	key_price;
	Context context;
	HashMap<String,Object> keyword;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_add_price);
		initView();
	}

	private void initView() {
		context = this;
		// The extra must be a HashMap holding keyname, key_price, highest_price and key_id; a
		// missing entry makes toString throw here or in getData.
		keyword=(HashMap<String, Object>) getIntent().getExtras().get("keyword");
		btn_add_price = (Button) findViewById(R.id.btn_add_price);
		btn_add_price.setOnClickListener(this);
		btn_no_add = (Button) findViewById(R.id.btn_no_add);
		btn_no_add.setOnClickListener(this);
		tv_keyword_name = (TextView) findViewById(R.id.tv_keyword_name);
		tv_keyword_name.setText(keyword.get("keyname").toString());
		tv_keyword_price = (TextView) findViewById(R.id.tv_keyword_price);
		tv_keyword_price.setText(keyword.get("key_price").toString());
		tv_highest_price = (TextView) findViewById(R.id.tv_highest_price);
		tv_highest_price.setText(keyword.get("highest_price").toString());
		title_nohome_tv = (TextView) findViewById(R.id.title_nohome_tv);
		title_nohome_tv.setText("我要出价");
		back_nohome_iv = (ImageView) findViewById(R.id.back_nohome_iv);
		back_nohome_iv.setOnClickListener(this);
		et_my_price = (EditText) findViewById(R.id.et_my_price);
		tv_last_time = (TextView) findViewById(R.id.tv_last_time);
		tv_last_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker writes the chosen time into tv_last_time, and getData later reads
				// that text as last_time.
				DateTimePickerDialogUtil.createDialog(AddPriceActivity.this, tv_last_time);
			}
		});
		netManagement = NetManagement.getNetManagement();
	}


	/**
	 * Called on each submit, so credentials, subject and province come from the "msd" preferences
	 * as they stand at that moment. last_time is whatever text tv_last_time shows, including its
	 * initial layout text if nothing was picked.
	 */
	private void getData() {

		client_key="YOUR_CLIENT_KEY";
		device_id = (String) FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = (String) FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = (String) FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		subject_id = (String) FDSharedPreferencesUtil.get(context, "msd", "subject_id");
		province_id = (String) FDSharedPreferencesUtil.get(context, "msd", "province_id");
		key_id = keyword.get("key_id").toString();

		last_time = tv_last_time.getText().toString();
	}

	/**
	 * 加价
	 * @param message
	 */
	private void addKeywordPrice(String message) {
		// Input is trimmed first, so a price made only of spaces counts as empty and no request is
		// sent.
		if(et_my_price.getText().toString().trim().equals("")|| et_my_price.getText().toString().trim()==null){
			FDToastUtil.show(context, "请输入您的出价");
		}else {
			key_price = et_my_price.getText().toString().trim();

			String[] keys ={"client_key","device_id","token","doc_id","subject_id","province_id","key_id","key_price","last_time"};
			getData();

			if("".equals(key_price)){
				FDToastUtil.show(context, "请输入您的出价");
			}else{
				String[] values = {client_key,device_id,token,doc_id,subject_id,province_id,key_id,key_price,last_time};
				// keys and values are paired by position; the handler receives a plain response
				// string here rather than a parsed map.
				netManagement.getString(AddPriceActivity.this, keywordHandler, keys,values,Interfaces.ADD_PRICE,message);
			}
		}


	}

	/**
	 * 加价Handler
	 */
	private final Handler keywordHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case 2002:

					String state = msg.obj.toString().trim();
					// "-10001" is excluded explicitly because it also contains "10001".
					if (state.contains("10001")&&!state.contains("-10001")) {

						Intent intent = getIntent();
						// Result code 1 with the unchanged launching intent tells the caller the
						// bid was accepted; both cancel paths in onClick send 0.
						setResult(1, intent);
						Toast.makeText(AddPriceActivity.this,"加价成功",Toast.LENGTH_SHORT).show();
						finish();

					}else if(state.contains("-10001")){
						Log.d("ww","参数不完整");
					}else if(state.contains("-10002")){
						FDToastUtil.show(context, "你的账号已过期或在其他地方登录，请重新登录");
						Intent intent = new Intent();
						intent.setClass(context, LoginActivity.class);
						startActivity(intent);
						System.out.println("安全验证失败");
						Log.d("ww","安全验证失败");
					}else if(state.contains("-10003")){
						Log.d("ww","系统错误，请稍后重试！");
					}else if(state.contains("-10004")) {
						FDToastUtil.show(context, "加价不能低于初始价格");
					}else if(state.contains("-10005")) {
						FDToastUtil.show(context, "您的余额不足");
					}else if(state.contains("-10008")) {
						FDToastUtil.show(context,"加价的幅度必须为整数");
					}


					break;
				default:
					break;
			}
		}

	};


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Only the submit button sends a request; the activity stays open until keywordHandler
			// finishes it on an accepted state.
			case R.id.btn_add_price:

				addKeywordPrice(null);
				break;
			case R.id.btn_no_add:
				Intent intent = getIntent();
				setResult(0, intent);
				finish();
				break;

			case R.id.back_nohome_iv:
				Intent intent2 = getIntent();
				setResult(0, intent2);
				finish();
				break;
		}

	}



}

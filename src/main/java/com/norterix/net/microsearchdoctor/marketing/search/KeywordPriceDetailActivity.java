/*
 * Shows the highest and lowest current bids for one keyword and lets the user change their own
 * bid. initView reads the "keyword" map extra, keeps its key_id and requests the details, which
 * keywordDetailHandler writes into the two groups of text views. The adjust button opens a
 * date-time and price dialog whose choice goes to adjustPrice. adjustHandler reads the
 * plain-string reply and reloads the details after a success. label records whether any adjustment
 * succeeded and is returned as the result code when the back icon is pressed.
 */
package com.norterix.net.microsearchdoctor.marketing.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class KeywordPriceDetailActivity extends Activity implements 
View.OnClickListener {
	
	Context context;
	ImageView back_nohome_iv;
	TextView tv_highest_doctor,tv_highest_hospital,tv_highest_price,
	tv_highest_time,tv_highest_pay_click_num,tv_highest_total_click_num,
	tv_lowest_doctor,tv_lowest_hospital,tv_lowest_price,
	tv_lowest_time,tv_lowest_pay_click_num,tv_lowest_total_click_num;
	Button btn_adjust_price;
	NetManagement netManagement;
	/**
	 * getData refills the credentials and location ids from the "msd" preferences before every
	 * request; keyword_id instead comes once from the intent extra.
	 */
	String client_key, device_id, token,doc_id, subject_id, province_id, keyword_id;
	/**
	 * The keyword map passed in by the caller; onClick reads my_lasttime and myprice from it to
	 * prefill the dialog, so those values come from the intent and not from later detail replies.
	 */
	HashMap<String, Object> data ;
	
	TextView title_nohome_tv;

	LinearLayout ll_hint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keyword_price_detail);
		
		initView();
	}

	@SuppressWarnings("unchecked")
	private void initView() {
		context = this;
		tv_highest_doctor = (TextView) findViewById(R.id.tv_highest_doctor);
		tv_highest_price = (TextView) findViewById(R.id.tv_highest_price);
		tv_highest_hospital = (TextView) findViewById(R.id.tv_highest_hospital);
		tv_highest_time  = (TextView) findViewById(R.id.tv_highest_time);
		tv_highest_pay_click_num = (TextView) findViewById(R.id.tv_highest_pay_click_num);
		tv_highest_total_click_num = (TextView) findViewById(R.id.tv_highest_total_click_num);
		
		tv_lowest_doctor = (TextView) findViewById(R.id.tv_lowest_doctor);
		tv_lowest_price = (TextView) findViewById(R.id.tv_lowest_price);
		tv_lowest_hospital = (TextView) findViewById(R.id.tv_lowest_hospital);
		tv_lowest_time  = (TextView) findViewById(R.id.tv_lowest_time);
		tv_lowest_pay_click_num = (TextView) findViewById(R.id.tv_lowest_pay_click_num);
		tv_lowest_total_click_num = (TextView) findViewById(R.id.tv_lowest_total_click_num);
		
		ll_hint = (LinearLayout)findViewById(R.id.ll_hint);
		
		title_nohome_tv = (TextView) findViewById(R.id.title_nohome_tv);
		title_nohome_tv.setText("实时竞价");
		
		back_nohome_iv = (ImageView) findViewById(R.id.back_nohome_iv);
		back_nohome_iv.setOnClickListener(this);
		
		
		btn_adjust_price = (Button) findViewById(R.id.btn_adjust_price);
		btn_adjust_price.setOnClickListener(this);
		
		// The extras must hold a HashMap under "keyword" with a key_id entry, otherwise initView
		// fails here before any request is sent.
		data = (HashMap<String, Object>) getIntent().getExtras().get("keyword");
		
		keyword_id = data.get("key_id").toString();
		netManagement = NetManagement.getNetManagement();
		getKeywordDetail("");

	}

	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		subject_id = FDSharedPreferencesUtil.get(context, "msd", "subject_id");
		province_id = FDSharedPreferencesUtil.get(
				context, "msd", "province_id");
	}

	private void getKeywordDetail(String msg) {
		String[] keys = new String[] { "client_key", "device_id", "token",
				"doc_id", "keyword_id", "province_id" };
		getData();
		String[] values = new String[] { client_key, device_id, token,
				doc_id, keyword_id, province_id };
		netManagement.getJson(this, keywordDetailHandler, keys, values,
				Interfaces.KEYWORD_PRICE_DETAILS, msg);
	}

	@SuppressWarnings("unchecked")
	private final Handler keywordDetailHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				
				// The state is cast to Integer here, unlike adjustHandler, which receives the raw
				// string; state 1 fills only the two prices and shows the hint layout, and any
				// other value fills all twelve fields.
				Integer state = (Integer) result.get("state");
				
				if (state == 1) {
					ll_hint.setVisibility(View.VISIBLE);
					// Each field falls back to an empty string when its key is absent or null, so
					// a partial reply clears the old text instead of throwing.
					tv_highest_price.setText((result.get("highest_price") == null)?"":result.get("highest_price").toString());
					tv_lowest_price.setText((result.get("lowest_price") == null)?"":result.get("lowest_price").toString());
				} else {
					tv_highest_doctor.setText((result.get("highest_doctor_name") == null)?"":result.get("highest_doctor_name").toString());
					tv_highest_hospital.setText((result.get("highest_hospital_name") == null)?"":result.get("highest_hospital_name").toString());
					tv_highest_price.setText((result.get("highest_price") == null)?"":result.get("highest_price").toString());
					tv_highest_time.setText((result.get("highest_edit_time") == null)?"": 
						 result.get("highest_edit_time").toString());
					tv_highest_pay_click_num.setText((result.get("highest_pay_click_num") == null)?"":
						result.get("highest_pay_click_num").toString());
					tv_highest_total_click_num.setText((result.get("highest_total_click_num") == null)?"":
						result.get("highest_total_click_num").toString());
					
					tv_lowest_doctor.setText((result.get("lowest_doctor_name") == null)?"":result.get("lowest_doctor_name").toString());
					tv_lowest_hospital.setText((result.get("lowest_hospital_name") == null)?"":
						result.get("lowest_hospital_name").toString());
					tv_lowest_price.setText((result.get("lowest_price") == null)?"":result.get("lowest_price").toString());
					tv_lowest_time.setText((result.get("lowest_edit_time") == null)?"":
						result.get("lowest_edit_time").toString());
					tv_lowest_pay_click_num.setText((result.get("lowest_pay_click_num") == null)?"":
						result.get("lowest_pay_click_num").toString());
					tv_lowest_total_click_num.setText((result.get("lowest_total_click_num") == null)?"":
						result.get("lowest_total_click_num").toString());
				}
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Result code for the caller: 0 until an adjustment succeeds, then 1 for the rest of this
	 * screen's life, even if later adjustments fail.
	 */
	int label = 0;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_adjust_price:
			
			String last_time;
			// The dialog is prefilled from the keyword map, and an absent my_lasttime or myprice
			// becomes an empty string.
			if (data.get("my_lasttime")==null) {
				last_time = "";
			} else {
				last_time = data.get("my_lasttime").toString();
			}
			AlertDialog.Builder builder = DateTimePickerDialogUtil.createDialog(
					KeywordPriceDetailActivity.this,last_time,
					(data.get("myprice") == null)?"": data.get("myprice").toString());
			
			// Both buttons read the chosen price back through DateTimePickerDialogUtil's static
			// getters once the dialog is dismissed; the confirm button also sends the picked
			// date-time, while the long-term button sends "0" as last_time.
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							adjustPrice(null,DateTimePickerDialogUtil.getDateTime(),
									DateTimePickerDialogUtil.getPrice());
						}
					}).setNegativeButton("长期",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							adjustPrice(null,"0",
									DateTimePickerDialogUtil.getPrice());
						}
					});
			
			AlertDialog ad = builder.create();
			ad.show();
			
			break;
		case R.id.back_nohome_iv:
			// The result is set before finish so the caller can tell from the code, 1 or 0,
			// whether a price was changed.
			setResult(label);
			finish();
			break;

		default:
			break;
		}

	}
	/**
	 * Parameters go in matching positions of keys and values; unlike the detail request this one
	 * adds subject_id, price and last_time, and it uses getString so the handler gets the reply as
	 * text.
	 */
	private void adjustPrice(String msg, String last_time, String price) {
		String[] keys = new String[] { "client_key", "device_id", "token",
				"doc_id", "subject_id", "keyword_id", "province_id", "price", "last_time"};
		getData();
		String[] values = new String[] { client_key, device_id, token,
				doc_id, subject_id, keyword_id, province_id, price, last_time };
		netManagement.getString(this, adjustHandler, keys, values,
				Interfaces.CHANGE_KEYWORD_PRICE, msg);
	}

	private final Handler adjustHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				// 成功
				String state = (String) msg.obj;

				// "-10001" contains "10001", so the success test must exclude it; each error code
				// is then matched in turn by substring.
				if (state.contains(""+10001)&&!state.contains(""+(-10001))) {
					// Refetches the details so the highest and lowest bids reflect the new price,
					// then sets label so the caller sees the change.
					getKeywordDetail("");
					label = 1;
					Toast.makeText(KeywordPriceDetailActivity.this, "价格调整成功", 0).show();
				} else if(state.contains(""+(-10001))){
					Log.d("ww", "参数不完整");
				} else if(state.contains(""+(-10002))){

					// Sends the user to login without finishing this screen, so back returns here.
					FDToastUtil.show(context, "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(context, LoginActivity.class);
					startActivity(intent);
					System.out.println("安全验证失败");
					Log.d("ww", "安全验证失败");
				} else if(state.contains(""+(-10003))){
					Log.d("ww", "系统错误，请稍后重试！");
				} else if(state.contains(""+(-10004))){
					// The remaining codes show a toast explaining the rejection (balance, minimum
					// price, elapsed duration, non-integer increment); any reply that matches no
					// branch is ignored without feedback.
					FDToastUtil.show(context, "您的余额不足");
				}  else if(state.contains(""+(-10005))){
					FDToastUtil.show(context, "价格不能低于系统给的最低价");
				}  else if(state.contains(""+(-10006))){
					FDToastUtil.show(context, "您选择的持续时间低于当前时间，将自动退出竞价");
				}  else if(state.contains(""+(-10008))){
					FDToastUtil.show(context, "加价的幅度必须为整数");
				} 

				break;
			default:
				break;
			}
		}
	};

}

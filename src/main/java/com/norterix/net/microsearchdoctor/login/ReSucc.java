/*
 * Shows the screen after registration with the new phone and password from the intent. The back
 * and skip actions log in through the static LoginActivity instance. The certification action
 * opens Attestation for a result, and result code 1 logs in quietly and closes both screens. Two
 * links open ShowActivity with a title and a URL.
 */
package com.norterix.net.microsearchdoctor.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.person.ShowActivity;

/**
 * 注册成功
 */
public class ReSucc extends Activity implements View.OnClickListener{

	Button attestation_btn,suibian_btn;
	TextView rz_doc_tv ,guide_doc_tv;
	
	private String phone;
	private String pwd;
	ImageView back_iv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resucc);
		initView();
	}
	
	public void initView(){
		back_iv = (ImageView) findViewById(R.id.back_iv);
		attestation_btn = (Button) findViewById(R.id.attestation_btn);
		suibian_btn = (Button) findViewById(R.id.suibian_btn);
		rz_doc_tv = (TextView) findViewById(R.id.rz_doc_tv);
		guide_doc_tv = (TextView) findViewById(R.id.guide_doc_tv);
		
		back_iv.setOnClickListener(this);
		attestation_btn.setOnClickListener(this);
		suibian_btn.setOnClickListener(this);
		rz_doc_tv.setOnClickListener(this);
		guide_doc_tv.setOnClickListener(this);
		
		Intent intent = getIntent();
		// These extras are the credentials used by every login path on this screen.
		phone = intent.getStringExtra("phone");
		pwd = intent.getStringExtra("pwd");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			try {	
				// This relies on LoginActivity.loginActivity still pointing to an instance that
				// has been resumed.
				LoginActivity.loginActivity.login(phone,pwd);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.attestation_btn:
			Intent intent = new Intent();
			intent.putExtra("phone", phone);
			intent.putExtra("pwd", pwd);
			intent.setClass(this, Attestation.class);
			// Request code 0 is the only one that onActivityResult handles.
			startActivityForResult(intent, 0);
			break;
		case R.id.suibian_btn:
			try {
				LoginActivity.loginActivity.login(phone,pwd);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.rz_doc_tv:
			Intent intent2 = new Intent();
			intent2.setClass(this, ShowActivity.class);
			// ShowActivity gets a title and the URL of the page to show.
			intent2.putExtra("title", "认证医生");
			intent2.putExtra("url", Interfaces.DOC_RENZHENG);
			startActivity(intent2);
			break;
        case R.id.guide_doc_tv:
        	Intent intent3 = new Intent();
        	intent3.setClass(this, ShowActivity.class);
        	intent3.putExtra("title","医生指南");
			intent3.putExtra("url", Interfaces.DOC_USE_EXPLAIN);
			startActivity(intent3);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Only request code 0 with result code 1 does anything; every other result is ignored.
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case 1://登陆
				// Without data, the original extras are used.
				if(data!=null){
					phone = data.getStringExtra("phone");
					pwd = data.getStringExtra("pwd");
				}
				try {
					// Messages are off, and any exception is dropped; both activities finish
					// without waiting for the reply.
					LoginActivity.loginActivity.login(phone,pwd,ReSucc.this,false);
				} catch (Exception e) {}
				LoginActivity.loginActivity.finish();
				ReSucc.this.finish();
				break;
			}
			break;
		}
	}
	
	
}

/*
 * Shows the service agreement: onCreate loads a fixed remote page into the layout's WebView, and
 * onResume sets the screen title through the application object.
 */
package com.norterix.net.microsearchdoctor.login;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.MyApplication;

/**
 * 微寻医生服务协议
 */
public class AgreementActivity extends Activity{

	/**
	 * Looked up again on each onResume rather than kept from onCreate.
	 */
	private MyApplication myApplication;
	WebView agreement_wv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		agreement_wv = (WebView) findViewById(R.id.agreement_wv);
		agreement_wv.loadUrl("http://www.service-site.example:8088/data/system/service.html");
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the title is applied again whenever the screen returns to the
		// front.
		myApplication = ((MyApplication) getApplication());
		myApplication.setTitleNohome(this, "微寻医生服务协议");
	}
	
}

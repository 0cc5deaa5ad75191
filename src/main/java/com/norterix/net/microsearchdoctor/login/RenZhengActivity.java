/*
 * Shows the doctor-certification screen: a WebView told to load a URL and an image view whose tap
 * finishes the activity.
 */
package com.norterix.net.microsearchdoctor.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.norterix.net.microsearchdoctor.R;

/**
 * 
 * 医生认证
 *
 */
public class RenZhengActivity extends Activity implements View.OnClickListener {
	ImageView seek_iv;
	WebView renzheng_wv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renzhengdoc);
		seek_iv=(ImageView) findViewById(R.id.seek_iv);
		seek_iv.setOnClickListener(this);
		renzheng_wv=(WebView) findViewById(R.id.renzheng_wv);
		renzheng_wv.loadUrl("");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping seek_iv closes the screen; any other id falls to default and does nothing.
		case R.id.seek_iv:
			finish();
			break;
		default:
			break;
		}
		
	}

}

/*
 * Shows a web page inside the app, taking the URL and title from the "url" and "title" extras of
 * the launching intent, which PersonActivity fills in.
 */
package com.norterix.net.microsearchdoctor.person;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.MyApplication;

public class ShowActivity extends Activity{
	String url;
	WebView my_web;
	private String title="使用说明";
	private MyApplication myApplication;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show);
		getI();
		my_web = (WebView) this.findViewById(R.id.my_web);
		// A fully transparent colour (alpha 0), so the #f4f4f4 background of the ll container
		// shows through.
		my_web.setBackgroundColor(Color.parseColor("#00000000"));
		my_web.loadUrl(url);
		my_web.setFocusable(true);
		findViewById(R.id.ll).setBackgroundColor(Color.parseColor("#f4f4f4"));
	}
	
	private void getI() {
		Intent intent = getIntent();
		if(intent!=null){
			// If the intent is null, title keeps its default and url stays null.
			title=intent.getExtras().getString("title");
			url = intent.getStringExtra("url");
			
		}
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		myApplication=(MyApplication)this.getApplication();
 		// Set in onResume so the title bar is reapplied each time the page returns to the front.
 		myApplication.setTitleNohome(this, title);
	}
}

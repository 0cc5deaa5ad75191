/*
 * Shows a report page inside a WebView. On creation it inflates the layout, makes the back image
 * close the screen, and loads the address passed in the launching intent's "html_path" extra.
 */
package com.norterix.net.microsearchdoctor.report;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.R;

public class ReportWebActivity extends Activity {

	/**
	 * 返回按钮
	 */
	private ImageView iv_back;

	/**
	 * 标题
	 */
	private TextView tv_title;

	/**
	 * webView
	 */
	private WebView wv_reportWeb;

	private String html_path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_web);
		initView();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_report_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_title = (TextView) findViewById(R.id.tv_report_title);
		// The caller must put a "html_path" string extra on the intent, because the next line
		// dereferences it before the page is loaded.
		html_path = getIntent().getStringExtra("html_path");
		Log.i("---->html_path", html_path.toString());
		wv_reportWeb = (WebView) findViewById(R.id.wv_report);
		wv_reportWeb.loadUrl(html_path);

	}
}

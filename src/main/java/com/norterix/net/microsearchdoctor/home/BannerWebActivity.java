/*
 * Shows a web page named by the starting intent's "url" extra inside a WebView with JavaScript
 * enabled, under a title bar captioned from the "title" extra. The back icon closes the screen.
 * onCreate must set the layout before initView looks up views, and an empty URL shows a toast and
 * ends the activity early.
 */
package com.norterix.net.microsearchdoctor.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.report.CommonUtils;

public class BannerWebActivity extends Activity {

	private ImageView iv_back;
	private TextView tv_title;
	private WebView wv_medicaltool;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicinetool);
		intent = getIntent();
		initView();

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {

		View viewRoot = findViewById(R.id.medicintool_title);

		iv_back = (ImageView) viewRoot.findViewById(R.id.back_nohome_iv);
		tv_title = (TextView) viewRoot.findViewById(R.id.title_nohome_tv);
		String title = intent.getStringExtra("title");
		String url = intent.getStringExtra("url");
		// An absent or empty title extra falls back to a fixed caption.
		if (TextUtils.isEmpty(title)) {
			tv_title.setText("广告详情页");
		} else {
			tv_title.setText(title);
		}
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Returning here leaves wv_medicaltool unassigned, because its lookup comes after this
		// check.
		if (TextUtils.isEmpty(url)) {
			CommonUtils.showToast("网页加载失败");
			finish();
			return;
		}

		wv_medicaltool = (WebView) findViewById(R.id.wv_medicaltool);
		// 获得webview的设置对象
		WebSettings settings = wv_medicaltool.getSettings();
		// 开启javascript
		settings.setJavaScriptEnabled(true);
		wv_medicaltool.loadUrl(url);// 加载网页的内容
		// Links followed from the page load in this same WebView rather than an outside browser,
		// so each one adds to its back history.
		wv_medicaltool.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);// 在当前webview中加载url的内容
				return true;// 返回true表示由应用自行处理该url
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through that page history first, and only when nothing is left does the
		// default handling end the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && wv_medicaltool.canGoBack()) {
			wv_medicaltool.goBack();// 按下back键时，wv自动回到上一级
			return true;// 消耗事件
		}
		return super.onKeyDown(keyCode, event);
	}

}

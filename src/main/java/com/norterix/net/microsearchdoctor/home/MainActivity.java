package com.norterix.net.microsearchdoctor.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.util.MyApplication;

/**
 * 首页：八个功能入口和广告图
 */
public class MainActivity extends Activity implements View.OnClickListener {
	public static XXService mXxService;
	public static ImageView iv_01;

	private static final int[] TILES = { R.id.ll_01, R.id.ll_02, R.id.ll_03, R.id.ll_04, R.id.ll_05, R.id.ll_06,
			R.id.ll_07, R.id.ll_08 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		MyApplication.mInstance.setTittle(this, getString(R.string.app_name));
		iv_01 = (ImageView) findViewById(R.id.iv_01);
		if (MyApplication.red_Msg_consult_vsun) {
			iv_01.setImageResource(R.drawable.red_consult);
		}
		for (int id : TILES) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
}

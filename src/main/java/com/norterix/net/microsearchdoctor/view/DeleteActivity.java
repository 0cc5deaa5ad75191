/*
 * Shows one image, given as the imgpath extra and loaded through xUtils BitmapUtils, with back and
 * delete buttons. Back just finishes; delete returns result code 4 with the path set as the result
 * Intent's data Uri, so the caller learns which image was chosen.
 */
package com.norterix.net.microsearchdoctor.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.lidroid.xutils.BitmapUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.BitmapHelp;

public class DeleteActivity extends Activity implements View.OnClickListener {
	ImageView back_iv;
	ImageView delete_iv;
	ImageView del_iv;
	private BitmapUtils bitmapUtils;
	FDImageLoader fdimage;
	
	String imgpath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_img);
		bitmapUtils = BitmapHelp.getBitmapUtils(getApplicationContext());
		initView();
	}

	private void initView() {
		// The path is read once here and used both for display and as the value returned on
		// delete.
		imgpath = getIntent().getStringExtra("imgpath");
		back_iv = (ImageView)findViewById(R.id.back_iv);
		back_iv.setOnClickListener(this);
		
		delete_iv = (ImageView)findViewById(R.id.delete_iv);
		delete_iv.setOnClickListener(this);
		
		del_iv = (ImageView)findViewById(R.id.del_iv);
		bitmapUtils.display(del_iv, imgpath);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_iv:
			finish();
			break;
		case R.id.delete_iv:
			// With a null or empty path, pressing delete does nothing and the screen stays open.
			if (imgpath != null && !"".equals(imgpath)) {
				Intent in = new Intent();
				Uri uri = Uri.parse(imgpath);
				in.setData(uri);
				// The caller identifies the delete result by code 4 and gets the path from the
				// Intent's data.
				setResult(4, in);
				finish();
			}
			break;

		default:
			break;
		}
	}

}

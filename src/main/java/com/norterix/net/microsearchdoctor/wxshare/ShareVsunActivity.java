/*
 * Shows the app name with its version and offers three buttons: two send a webpage link card
 * through the WeChat SDK, either to a chat or to the timeline, and one saves a bundled drawable as
 * a JPEG on external storage and adds it to the gallery. The api field is created and registered
 * in initView during onCreate, and both share actions rely on it, so it must exist before any
 * click is handled.
 */
package com.norterix.net.microsearchdoctor.wxshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.OtherUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareVsunActivity extends Activity implements View.OnClickListener {
	private IWXAPI api;
	private Button btn_share_friend, btn_save_loading,btn_friend;
	private TextView tv_versions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_vsun);
		
		initView();
	}

	private void initView() {
		// 通过WXAPIFactory工厂获得IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		// Registers the same app id the api instance was created with, before any request is sent
		// through it.
		api.registerApp("YOUR_WX_APP_ID");
		btn_share_friend=(Button) findViewById(R.id.btn_share_friend);
		btn_save_loading=(Button) findViewById(R.id.btn_save_loading);
		btn_friend=(Button) findViewById(R.id.btn_friend);
		btn_share_friend.setOnClickListener(this);
		btn_save_loading.setOnClickListener(this);
		btn_friend.setOnClickListener(this);
		tv_versions=(TextView) findViewById(R.id.tv_versions);
		tv_versions.setText(getVersion());
	
	}
	/**
	 * Appends the version name directly to the app name with no separator, so a name "X" with
	 * version "1.2" becomes "X1.2"; if any exception occurs, only the app name is returned.
	 */
	public String getVersion() {

		String versonNum;
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			versonNum = pi.versionName;
			return this.getString(R.string.app_name) + versonNum;

		} catch (Exception e) {
			e.printStackTrace();
			return this.getString(R.string.app_name);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		MyApplication ma = (MyApplication) getApplication();
		// Runs on every resume, so the title is set again whenever the screen comes back to the
		// front.
		ma.setTitleNohome(this, "分享微寻医生管家");

	}

	@Override
	public void onClick(View v) {
		// The share button passes 1, which selects the timeline, while the friend button passes 0,
		// which selects a chat session.
		switch (v.getId()) {
		case R.id.btn_share_friend:
			shareToWeixin(1);
			break;
		case R.id.btn_friend:
			shareToWeixin(0);
			break;
		case R.id.btn_save_loading:
			downloadImage();
			break;

		default:
			break;
		}

	}

	@SuppressLint("SimpleDateFormat")
	private void downloadImage() {
	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
	
		saveImageToGallery(this, bitmap);
	}
	/**
	 * Static so that it needs only a Context, not this activity.
	 */
	public static void saveImageToGallery(Context context, Bitmap bmp) {
		// 首先保存图片 
		File appDir = new File(Environment.getExternalStorageDirectory(), "msd"); 
		if (!appDir.exists()) { 
			appDir.mkdir(); 
		} String fileName = System.currentTimeMillis() + ".jpg"; 
		File file = new File(appDir, fileName); 
		
		FileOutputStream fos = null;
		try { 
			// A false result from compress is turned into an IOException, so a failed encode goes
			// through the same close-and-return path as a write error.
			fos = new FileOutputStream(file); if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)) { throw new IOException(); } 
			fos.flush(); 
			fos.close(); 
		
		} catch (FileNotFoundException e) { 
			// Here the stream was never opened, so there is nothing to close, and the method
			// returns before any gallery insert or toast.
			e.printStackTrace(); 
			return;
		} catch (IOException e) { 
			e.printStackTrace(); 
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignored) {
				}
			}
			return;
		} 
		
		try { 
			// Copies the saved file into the MediaStore with fileName as its title; a failure here
			// is only logged, and the broadcast and toast below still run.
			MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null); 
		} catch (FileNotFoundException e) { 
			e.printStackTrace(); } 
		
		
		// The scan request names the msd directory, not the single file.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + appDir))); 
		
		// A duration of 0 equals Toast.LENGTH_SHORT.
		Toast.makeText(context, "图片保存到"+Environment.getExternalStorageDirectory()+ "/msd/"+fileName, 0).show(); 
		}
	
	private void shareToWeixin(int friend) {

		// If WeChat is not installed, a message is shown and no request is built.
		if (!api.isWXAppInstalled()) {
			FDToastUtil.show(this, R.string.no_install_wx);
		} else {

			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://www.share-site.example/otherPage/page20150522.html";

			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = "用微寻，更多患者找到您、更多患者黏着您，我是医生，我用微寻";
			msg.description = "";
			
			Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.share_iv);
			msg.thumbData = OtherUtil.bmpToByteArray(thumb, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// Prefixes the current milliseconds with "webpage", so each request carries its own
			// transaction string.
			req.transaction = String.valueOf("webpage" + System.currentTimeMillis());
			req.message = msg;
			 // A friend value of 0 maps to a chat session; any other value maps to the timeline.
			 if(friend==0){
				 req.scene = SendMessageToWX.Req.WXSceneSession;
			 }else{
				 req.scene = SendMessageToWX.Req.WXSceneTimeline;
			 }
			req.scene = (friend==0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline);

			api.sendReq(req);
		}
	}

}

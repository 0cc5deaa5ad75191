/*
 * A post of text and up to six images. The gallery (request 1) and the camera (request 2, then a
 * crop as request 3) each write to a file path that getUri stores in imagePath. onActivityResult
 * adds that path to imgLinkMap under the next counter key and rebuilds the thumbnails. Tapping a
 * thumbnail opens DeleteActivity (request 4), and its result code 4 removes that entry. The
 * publish button checks the text, then sendMessage uploads the text and image files on a
 * background thread and passes the parsed reply to mHandler.
 */
package com.norterix.net.microsearchdoctor.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.Debug;
import com.kwapp.net.fastdevelop.utils.FDJsonUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.kwapp.net.fastdevelop.utils.FDValidateUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.HttpFileUpTool;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.DeleteActivity;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SendPublishActivity extends Activity implements View.OnClickListener {
	Button publish_btn;
	EditText validate_content_et;
	MyApplication myApplication;
	NetManagement mNetManagement;
	FDImageLoader fdImageLoader;
	LinearLayout publish_images_gv;
	/**
	 * Insertion-ordered map from counter keys to absolute image paths, so thumbnails appear in the
	 * order they were added; its size is held to six.
	 */
	LinkedHashMap<String, String> imgLinkMap = null;
	HttpFileUpTool httpFileUpTool;
	String token;
	String doc_id;
	String device_id;
	String content;
	String client_key;
	int SCREEN_WIDTH;
	/**
	 * Path of the file most recently created by getUri; onActivityResult reads it, so it always
	 * refers to the latest capture, pick or crop target.
	 */
	String imagePath;
	/**
	 * Key of the thumbnail last tapped, removed from imgLinkMap when DeleteActivity returns result
	 * code 4.
	 */
	String kryID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send__publish);
		myApplication = (MyApplication) getApplication();
		mNetManagement = NetManagement.getNetManagement();
		fdImageLoader = FDImageLoader.getInstance(this);
		fdImageLoader.setImageSubDirInSDCard("msd");
		fdImageLoader.setImageUpperLimitPix(1000);// 设置上传图片像素
		initView();

	}

	/**
	 * 初始化视图
	 */
	public void initView() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		SCREEN_WIDTH = metrics.widthPixels;
		validate_content_et = (EditText) findViewById(R.id.validate_content_et1);
		publish_btn = (Button) findViewById(R.id.validate_btn);
		httpFileUpTool = new HttpFileUpTool();
		publish_images_gv = (LinearLayout) findViewById(R.id.publish_images_gv);
		publish_btn.setOnClickListener(this);
		imgLinkMap = new LinkedHashMap<String, String>();
		creatIv();
	}

	/**
	 * Appends the "add image" tile as a square one eighth of the screen width, for example 135 px
	 * on a 1080 px wide screen.
	 */
	public void creatIv() {
		ImageView imageView = new ImageView(this);
		DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
				SCREEN_WIDTH / 8, SCREEN_WIDTH / 8);
		imageView.setLayoutParams(params);
		imageView.setBackgroundResource(R.drawable.pic_add_iv);
		publish_images_gv.addView(imageView);
		// 添加图片
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Counts the images already chosen, so the seventh tap shows the limit toast
				// instead of opening the picker.
				if (imgLinkMap.size() >= 6) {
					FDToastUtil.show(SendPublishActivity.this,
							"您最多只能上传6张图片");
				} else {
					uploadimage();

				}

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		String tittle = "发布信息";
		myApplication.setTitleNohome(this, tittle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.send__publish, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.validate_btn:
			content = validate_content_et.getText().toString().trim();
			if (FDValidateUtil.isEmptyString(content)) {
				FDToastUtil.show(SendPublishActivity.this, "请输入内容");
			} else {
				// Joins all paths with a trailing comma, for example two images give
				// "a.jpg,b.jpg,".
				String imgPath = "";
				for (String key : imgLinkMap.keySet()) {
					imgPath += imgLinkMap.get(key) + ",";
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("content", content);
				map.put("imgpaths", imgPath);
				map.put("doc_id", doc_id);
				map.put("datetime", System.currentTimeMillis() + "");
				sendMessage(map);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * 创建ImageView显示图片
	 */
	private void createImageView() {
		// Removes every child, including the add tile, so callers re-append the tile with creatIv
		// afterwards when there is room.
		publish_images_gv.removeAllViews();
		for (String key : imgLinkMap.keySet()) {
			final String path = imgLinkMap.get(key);
			final ImageView img = new ImageView(this);

			fdImageLoader.displayImage(path, img);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(
					SCREEN_WIDTH / 8, SCREEN_WIDTH / 8);
			ivlp.setMargins(0, 0, 10, 0);
			img.setLayoutParams(ivlp);

			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Records which entry to delete; the actual removal happens later in
					// onActivityResult.
					kryID = key;
					Intent intent = new Intent(SendPublishActivity.this,
							DeleteActivity.class);
					intent.putExtra("imgpath", path);
					startActivityForResult(intent, 4);
					Debug.print("key:" + key + "  imgpath" + path);
				}
			});
			publish_images_gv.addView(img);
		}
	}

	/**
	 * Key counter that only increases, so keys are never reused: after adding three images and
	 * deleting "2", the next image gets "4".
	 */
	int i = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			System.out.println("imagePath1:" + imagePath);

			if (requestCode == 1) {
				i++;
				imgLinkMap.put(i + "", imagePath);
				createImageView();
			}
			// A camera shot is not stored directly; it is sent to the crop screen, and the return
			// skips re-adding the add tile until the crop result arrives as request 3.
			if (requestCode == 2) {
				File f = new File(imagePath);
				startPhotoZoom(Uri.fromFile(f));
				return;
			}
			if (requestCode == 3) {
				i++;
				imgLinkMap.put(i + "", imagePath);
				createImageView();
			}
			// Re-appends the add tile while fewer than six images exist, for example at size 5 but
			// not at 6.
			int size = imgLinkMap.size();
			if (size <= 5) {
				creatIv();
			}

		}
		// Checked outside the RESULT_OK block because DeleteActivity signals deletion with its own
		// result code 4.
		if (requestCode == 4 && resultCode == 4) {
			imgLinkMap.remove(kryID);
			int size = imgLinkMap.size();
			createImageView();

			if (size <= 5) {
				creatIv();
			}

		}

	}

	/**
	 * Credentials are read fresh from the "msd" preferences on every send; the text comes from the
	 * content field, and the files come from imgLinkMap.
	 */
	public void sendMessage(HashMap<String, Object> map) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_key", "YOUR_CLIENT_KEY");
		params.put("device_id", FDSharedPreferencesUtil.get(
				SendPublishActivity.this, "msd", "device_id"));
		params.put("token", FDSharedPreferencesUtil.get(
				SendPublishActivity.this, "msd", "token"));
		params.put("doc_id", FDSharedPreferencesUtil.get(
				SendPublishActivity.this, "msd", "doc_id"));
		params.put("content", content);
		Map<String, File> files = new HashMap<String, File>();
		for (String key : imgLinkMap.keySet()) {
			String imgPath = imgLinkMap.get(key);
			File file = new File(imgPath);
			// The substring starts at the last "/", so the key keeps the leading slash, for
			// example "/MSD/123.jpg" gives "/123.jpg". Two paths with the same file name share one
			// key, and only one of the files is kept.
			String filename = imgPath.substring(imgPath.lastIndexOf("/"),
					imgPath.length());
			files.put(filename, file);
		}
		// The upload runs off the main thread. A null result is shown as a failure toast through
		// runOnUiThread, an empty string becomes message 0, and any other reply is parsed as JSON
		// and sent as message 1.
		new Thread() {
			public void run() {
				String result = httpFileUpTool.postMulti(
						SendPublishActivity.this, Interfaces.PUBLISH_CONTENT,
						params, files,"pic[]","");
				if (result == null) {
					// Toast must be shown on the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SendPublishActivity.this, "发表失败", 0).show();
						}
					});
				} else if (result.equals("")) {
					mHandler.sendEmptyMessage(0);
				} else {
					Message msg = new Message();
					msg.what = 1;
					FDJsonUtil jsonUtil = new FDJsonUtil();
					Object object = jsonUtil.parseJson(result);
					msg.obj = object;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Created while the activity is built on the main thread, so the toasts and the navigation it
	 * performs run on that thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				FDToastUtil.show(SendPublishActivity.this, "没有数据");
				break;
			case 1:
				String state = ((HashMap<String, Object>) msg.obj).get("state")
						.toString().trim();
				// Excludes "-10001" for the same reason as the first screen: that code also
				// contains "10001".
				if (state.contains("10001") && !(state.contains("-10001"))) {
					FDToastUtil.show(SendPublishActivity.this, "发表成功");
					SendPublishActivity.this.finish();
				} else if (state.equals("-10001")) {
					FDToastUtil.show(SendPublishActivity.this, "参数不完整");
				} else if (state.contains("-10002")) {
					FDToastUtil.show(SendPublishActivity.this, "您的账号已过期或在其他地方登陆，请您重新登陆！");
					Intent intent = new Intent();
					intent.setClass(SendPublishActivity.this,
							LoginActivity.class);
					startActivity(intent);
					SendPublishActivity.this.finish();
				} else if (state.contains("-10003")) {
					FDToastUtil.show(SendPublishActivity.this, "手机号码已存在");
				} else if (state.contains("-10004")) {
					FDToastUtil.show(SendPublishActivity.this, "验证码错误");
				} else if (state.contains("-10005")) {
					FDToastUtil.show(SendPublishActivity.this, "验证码失效");
				}
				break;
			}
		}
	};

	/**
	 * Shows a dialog at the bottom of the screen offering the camera, the gallery or cancel; each
	 * choice dismisses it.
	 */
	public void uploadimage() {
		LayoutInflater inflater = LayoutInflater
				.from(SendPublishActivity.this);
		View imgsView = inflater.inflate(R.layout.activity_dialog, null);
		final AlertDialog myDialog = new AlertDialog.Builder(
				SendPublishActivity.this).create();
		myDialog.getWindow().setGravity(Gravity.BOTTOM);
		myDialog.show();
		myDialog.setContentView(imgsView);

		Button camera = (Button) imgsView.findViewById(R.id.camera);
		camera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// getUri creates a new empty target file and updates imagePath before the camera
				// starts, so request 2 can find the photo.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, 2);
				myDialog.dismiss();
			}

		});

		Button photo = (Button) imgsView.findViewById(R.id.photo);
		photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent;
				// On API 19 and above the intent's action ends up as ACTION_PICK over the shared
				// image store; older versions use ACTION_GET_CONTENT.
				if (Build.VERSION.SDK_INT >= 19) {
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.setAction(Intent.ACTION_PICK);
					intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				} else {
					intent = new Intent(Intent.ACTION_GET_CONTENT);
				}
				// Asks the picker to crop to a 1:1 square of 500 by 500 pixels and write it to a
				// new file from getUri.
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 500);
				intent.putExtra("outputY", 500);
				intent.setType("image/*");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, 1);
				myDialog.dismiss();
			}
		});

		Button cancel = (Button) imgsView.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});

	}

	/**
	 * Sends the camera photo to the system crop action. It writes to a new file, which moves
	 * imagePath so that request 3 stores the cropped copy rather than the original.
	 */
	public void startPhotoZoom(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("return-data", false);
		startActivityForResult(intent, 3);
	}

	// 创建一个以当前时间为名称的文件
	private Uri getUri() {
		File file = new File(Environment.getExternalStorageDirectory(), "MSD");

		if (!file.exists())
			file.mkdirs();

		String filename = System.currentTimeMillis() + ".jpg";
		File file1 = new File(file, filename);
		imagePath = file1.getAbsolutePath();

		Uri imageUri = Uri.fromFile(file1);

		return imageUri;

	}
}

/*
 * Builds a post from trimmed text plus up to six images and uploads it as one multipart request.
 * Picking an image goes through uploadimage, which launches the camera (request 2) or the gallery
 * (request 1); the camera result is then cropped (request 3). getUri sets imagePath before each
 * launch, and onActivityResult later reads it. Each result is added to imgLinkMap, the thumbnail
 * row is redrawn, and the add tile is appended again. Publishing is throttled, runs sendMessage on
 * a worker thread, and hands the parsed reply to mHandler on the main thread.
 */
package com.norterix.net.microsearchdoctor.doctorcircle;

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
import com.norterix.net.microsearchdoctor.util.KeyBoardUtils;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SendPublishActivity extends Activity implements View.OnClickListener{
	EditText validate_content_et;
	Button publish_btn;
	MyApplication myApplication;
	HttpFileUpTool httpFileUpTool;
	NetManagement mNetManagement;
	LinearLayout publish_images_gv;
	FDImageLoader fdImageLoader;
	int SCREEN_WIDTH;
	/**
	 * Image paths in pick order, keyed by the counter i as "1", "2", …; its size drives the
	 * six-image limit.
	 */
	LinkedHashMap<String,String> imgLinkMap=null;
	String content;
	/**
	 * Output file of the last getUri call, overwritten on every launch.
	 */
	String imagePath;//图片路径
	/**
	 * Key of the last tapped thumbnail; the request-4 branch of onActivityResult removes it.
	 */
	String  kryID; //图片键值
	String doc_id,token,device_id,client_key;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_publish);
		
		myApplication = (MyApplication) getApplication();
		mNetManagement = NetManagement.getNetManagement();
		fdImageLoader = FDImageLoader.getInstance(this);
		fdImageLoader.setImageSubDirInSDCard("msd");
		fdImageLoader.setImageUpperLimitPix(1000);
		
		initView();
	}

	public void initView() {
		SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
		validate_content_et = (EditText) findViewById(R.id.validate_content_et1);
		publish_btn = (Button) findViewById(R.id.validate_btn);
		httpFileUpTool = new HttpFileUpTool();
		publish_images_gv = (LinearLayout) findViewById(R.id.publish_images_gv);
		publish_btn.setOnClickListener(this);
		imgLinkMap = new LinkedHashMap<String,String>();
		creatIv();
	}

	public void creatIv() {
		ImageView imageView = new ImageView(this);
		// The add tile is a square one eighth of the screen width, e.g. 1080 px gives 135 px.
		DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
				SCREEN_WIDTH / 8, SCREEN_WIDTH / 8); 

		imageView.setLayoutParams(params);
		imageView.setBackgroundResource(R.drawable.pic_add_iv);

		publish_images_gv.addView(imageView);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The limit is checked only when the add tile is tapped, so six entries block
				// further picks.
				if (imgLinkMap.size() >= 6) {
					FDToastUtil.show(SendPublishActivity.this, "您最多只能上传6张图片");
				} else {	
					uploadimage();
				}
			}
		});
	}

	protected void onResume() {
		super.onResume();		
		String tittle="发表说说";
		myApplication.setTitleNohome(this, tittle);
	};

	long lastClick=0;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.validate_btn:
			// Taps within 2000 ms of the last accepted tap are ignored. lastClick is set before
			// validation, so a tap with empty text still starts the 2-second wait.
			if (System.currentTimeMillis() - lastClick > 2000) {
				lastClick = System.currentTimeMillis();

				content = validate_content_et.getText().toString().trim();
				if (FDValidateUtil.isEmptyString(content)) {
					Toast.makeText(SendPublishActivity.this, "请输入内容", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				String imgPath="";
				for (String key : imgLinkMap.keySet()) {
					imgPath =  imgPath + imgLinkMap.get(key)+ ",";
				}

				HashMap<String,Object> map=new HashMap<String, Object>();
				// The map passed in stays empty; sendMessage reads content and imgLinkMap from
				// fields instead.
				sendMessage(map);
			}

			break;
		default:
			break;
		}

	}
	private void createImageView() {
		// All views, the add tile included, are cleared, so callers must call creatIv afterwards
		// to restore the tile.
		publish_images_gv.removeAllViews();
		
		for (final String key : imgLinkMap.keySet()) {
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
					
					// Only records the key; removal happens when a result with request and result
					// code 4 arrives.
					kryID = key;
					Debug.print("key:" +  key  + "  imgpath" + path );

				}
			});
			publish_images_gv.addView(img);
		}
	}
	/**
	 * Counter for imgLinkMap keys; it only grows, so keys stay unique after deletions.
	 */
	int i=0;
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {//返回值
			System.out.println("imagePath1:"+imagePath);
			if (requestCode == 1) {//相册
				i++;
				imgLinkMap.put(i+"", imagePath);
				createImageView();
			}
			
			if (requestCode == 2) {//拍照
				// imagePath still holds the camera output here, because startPhotoZoom calls
				// getUri only after this Uri is built.
				File file = new File(imagePath);
				startPhotoZoom(Uri.fromFile(file));
			}

			if (requestCode == 3) {//裁剪
				i++;
				imgLinkMap.put(i+"", imagePath);
				createImageView();
			}
			int size = imgLinkMap.size();
			// The add tile is re-added only while fewer than six images exist. Request 2 is
			// skipped because the crop is still pending and the row was not cleared, so the old
			// tile is still there.
			if (size <= 5 && requestCode != 2) {
				creatIv();
			}
		}	
		// Removes the entry keyed by kryID, redraws the row, and restores the add tile if room
		// remains.
		if (requestCode == 4 &&  resultCode == 4) { // 删除返回值
			imgLinkMap.remove(kryID);
			int size = imgLinkMap.size();
			createImageView();
			if (size <= 5) {
				creatIv();
			}
			
		}
	}
	
	/**
	 * The four fields are sent as text parts and every picked image as a file part, through
	 * httpFileUpTool.postMulti, off the main thread.
	 */
	public void sendMessage(HashMap<String,Object> map) {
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
			// Each file is keyed by its name including the leading slash, e.g. "/msd/123.jpg"
			// gives "/123.jpg". Two paths with the same file name keep only the later file.
			files.put(imgPath.substring(imgPath.lastIndexOf("/"),imgPath.length()),new File(imgPath));
		}
		new Thread() {
			public void run() {
				String result = httpFileUpTool.postMulti(
						SendPublishActivity.this,
						Interfaces.doctorPublishDynamic, 
						params,
						files,
						"pic[]",
						"");
				// A null result means the request failed, and the failure toast is posted to the
				// UI thread. An empty string becomes message 0, and anything else is parsed as
				// JSON and sent as message 1.
				if (result == null) {
					// Toasts must be shown on the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SendPublishActivity.this, "发表失败",
									Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					if (result.equals("")) {
						mHandler.sendEmptyMessage(0);
					} else {
						Message msg = new Message();
						msg.what = 1;
						FDJsonUtil fdJsonUtil = new FDJsonUtil();
						Object object = fdJsonUtil.parseJson(result);
						msg.obj = object;
						mHandler.sendMessage(msg);
					}

				}
			};
		}.start();
	};
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views and finish the
	 * activity.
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
				HashMap<String, Object> maps = (HashMap<String, Object>) msg.obj;
				String code = maps.get("state").toString().trim();
				// Success is a state containing "10001" but not "-10001". So "10001" succeeds,
				// while "-10001" falls through to the incomplete-parameters toast.
				if (code.contains("10001") && !code.contains("-10001")) {
					KeyBoardUtils.closeKeybord(validate_content_et, SendPublishActivity.this);

					FDToastUtil.show(SendPublishActivity.this, "发表成功");
					// Result code 1 tells the caller the post was published.
					setResult(1);
					finish();
				} else {
					if (code.equals("-10001")) {
						FDToastUtil.show(SendPublishActivity.this, "参数不完整");
					} else if (code.contains("-10002")) {
						FDToastUtil.show(SendPublishActivity.this,
								"您的账号已过期或在其他地方登陆，请您重新登陆！");
						// An expired or elsewhere-used session sends the user to login and closes
						// this screen.
						Intent intent = new Intent();
						intent.setClass(SendPublishActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finish();
					} else if (code.contains("-10003")) {
						FDToastUtil.show(SendPublishActivity.this, "手机号码已存在");
					} else if (code.contains("-10004")) {
						FDToastUtil.show(SendPublishActivity.this, "验证码错误");
					} else if (code.contains("-10005")) {
						FDToastUtil.show(SendPublishActivity.this, "验证码失效");
					}
				}

				break;

			}
		}

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	public void uploadimage() {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_dialog,
				null);
		final AlertDialog myDialog = new AlertDialog.Builder(this).create();
		myDialog.getWindow().setGravity(Gravity.BOTTOM);
		myDialog.show();
		myDialog.setContentView(view);

		Button camera = (Button) view.findViewById(R.id.camera);
		camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent,
						2);
				myDialog.dismiss();

			}
		});
		Button photo = (Button) view.findViewById(R.id.photo);
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				Intent intent;
				// On API 19 and above, the intent's action is replaced with ACTION_PICK on the
				// external image store. Older versions use ACTION_GET_CONTENT.
				if (Build.VERSION.SDK_INT >= 19) {
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.setAction(Intent.ACTION_PICK);
					intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				} else {
					intent = new Intent(Intent.ACTION_GET_CONTENT);
				}

				// Requests a square 500×500 crop written to the file chosen by getUri.
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 500);
				intent.putExtra("outputY", 500);
				intent.setType("image/*");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent,
						1);
				myDialog.dismiss();
			}
		});

		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
	}
	/**
	 * Crops the captured photo into a new 500×500 file. getUri moves imagePath to that file, which
	 * request 3 then stores.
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
		
		startActivityForResult(intent,
				3);
	}
	
	/**
	 * Ensures the msd directory exists on external storage, names the file after the current
	 * millisecond, and stores its path in imagePath as a side effect.
	 */
	private Uri getUri() {
		String filePath = Environment.getExternalStorageDirectory() + File.separator + "msd";
        File fileDir = new File(filePath);// 目录
		if (!fileDir.exists()) {// 判断目录是否已经创建，如果没有创建调用mkDir方法创建该目录
			fileDir.mkdirs();
		}		
		String fileName = System.currentTimeMillis() + ".jpg";
		File avaterFile = new File(fileDir, fileName);//生成文件
		imagePath =  avaterFile.getAbsolutePath();
		Uri uri = Uri.fromFile(avaterFile);
		return uri;
	}
	
	
}

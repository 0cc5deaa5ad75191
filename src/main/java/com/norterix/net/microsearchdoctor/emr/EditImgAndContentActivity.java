/*
 * Collects a trimmed text and up to six square images and returns them to the starting activity as
 * result extras. The add tile opens a bottom dialog for the camera (request 2) or a picker
 * (request 1); a camera shot is cropped by the system crop activity (request 3) and each finished
 * path joins imgList. Every change to imgList rebuilds the thumbnail row in createImageView, and a
 * tapped thumbnail goes to DeleteActivity (request 4) for removal. getUri sets imagePath before
 * every external request and onActivityResult reads it, so the value is kept across recreation.
 */
package com.norterix.net.microsearchdoctor.emr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.Debug;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.HttpFileUpTool;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.DeleteActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditImgAndContentActivity extends Activity implements OnClickListener{

	
	ImageView back_iv;
	String content;
	HttpFileUpTool httpFileUpTool;
	
	NetManagement mNetManagement;
	FDImageLoader fdImageLoader;
	String device_id;
	String doc_id;
	String token;
	String client_key;
	EditText validate_content_et;
	Button publish_btn;
	String imagePath;
	LinearLayout publish_images_gv;
	
	/**
	 * Holds the one-based position of the last tapped thumbnail until DeleteActivity returns; 0
	 * means none was tapped.
	 */
	int imgIndex;
	
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the layout is built so the path of a camera or crop output pending from
		// before recreation is back in place for onActivityResult.
		if (savedInstanceState != null) {
			imagePath = savedInstanceState.getString("imagePath");
		}
		setContentView(R.layout.edit_img);
		mNetManagement = NetManagement.getNetManagement();
		// The loader instance renders thumbnails from file paths in createImageView.
		fdImageLoader=FDImageLoader.getInstance(this);
		fdImageLoader.setImageSubDirInSDCard("msd");
		fdImageLoader.setImageUpperLimitPix(1000);
		initView();
	}

	public void initView(){
		back_iv=(ImageView) findViewById(R.id.back_iv);
		back_iv.setOnClickListener(this);
		validate_content_et=(EditText) findViewById(R.id.validate_content_et1);
		publish_btn=(Button) findViewById(R.id.validate_btn);
		httpFileUpTool=new HttpFileUpTool();
		publish_images_gv = (LinearLayout) findViewById(R.id.publish_images_gv);
		publish_btn.setOnClickListener(this);
		creatIv();
		
	}
	
	
	
	/**
	 * Adds the 50x50 add tile at the end of the row; it must come after createImageView, whose
	 * clear would otherwise drop it.
	 */
	public void creatIv(){
		
		ImageView imageView = new ImageView(this);
		DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(50,50);		
		imageView.setLayoutParams(params);
		imageView.setBackgroundResource(R.drawable.pic_add_iv);
		publish_images_gv.addView(imageView);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Six images is the cap: at that size the tap only shows a notice.
				if(imgList.size()>=6){
					
					FDToastUtil.show(EditImgAndContentActivity.this, "您最多只能上传6张图片");
					
				}else{
					uploadimage();
				}
				
			}
		});
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// imagePath lives only in memory, and the activity may be destroyed while the camera or
		// crop app is on screen.
		outState.putString("imagePath", imagePath);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.validate_btn:
			content=validate_content_et.getText().toString().trim();												//获取发表的内容
			
			// The launching intent carries the result back: "content" is the trimmed text and
			// "imgMap" maps "imgList" to the list of single-entry "pic_path" maps.
			getIntent().putExtra("content",content);
			
			HashMap <String,Object> imgsHashMap = new HashMap();
			imgsHashMap.put("imgList", imgList);
			getIntent().putExtra("imgMap",imgsHashMap);
			
			// The caller reads these extras on RESULT_OK; leaving by the back arrow sets no
			// result, so the caller gets RESULT_CANCELED.
			setResult(RESULT_OK, getIntent());
			finish();
			
			break;
			
		case R.id.back_iv:
			finish();
			break;

		}
	}
	

	
	/**
	 * Picked images in display order, each a map with one "pic_path" entry; positions here match
	 * the one-based tile indices minus one.
	 */
	List<HashMap<String,Object>> imgList= new ArrayList<HashMap<String,Object>>();
	
	
	private void createImageView(){
		
		
		
		// The add tile goes as well, so callers append it again when there is room.
		publish_images_gv.removeAllViews();
		
		int index=0;
		

		
		
		
		for(HashMap<String,Object> map :imgList){

			// With "pic_path" as the only key, the first value is the path.
			final String path=map.values().iterator().next().toString();
			index++;
			ImageView img =new ImageView(this);
			
			img.setScaleType(ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams ivlp=new LinearLayout.LayoutParams(100,100);
			ivlp.setMargins(0, 0, 10, 0);
			// Fixed per tile at build time, e.g. the second tile keeps 2 and onActivityResult
			// removes list index 1.
			final int clickIndex=index;
			img.setLayoutParams(ivlp);
			img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					imgIndex=clickIndex;
					Intent intent =new  Intent(EditImgAndContentActivity.this,DeleteActivity.class);
					intent.putExtra("imgpath", path);
					startActivityForResult(intent, 4);
					Debug.print("key:"+imgIndex+"  "	+"imgpath"+path);
				}
			});
			
			publish_images_gv.addView(img);
			fdImageLoader.displayImage(path, img);
			
		}
		
		
		
	}
	
	int i=0;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed camera, picker or crop returns another code and leaves imgList as
		// it is.
		if (resultCode == RESULT_OK) {

			System.out.println("imagePath1:"+imagePath);
			
			if (requestCode == 1) {
				// A URI with no file written at imagePath means the picker did not crop, so the
				// image is cropped here and its path is added when request 3 returns; if the file
				// exists it is added now.
				if (data != null && data.getData() != null
						&& (imagePath == null || !new File(imagePath).exists())) {
					startPhotoZoom(data.getData());
					return;
				}
				i++;
				HashMap<String,Object> imgHashMap = new HashMap<String, Object>();
				imgHashMap.put("pic_path", imagePath);
				imgList.add(imgHashMap);
				createImageView();
			}
			if (requestCode == 2) {
				// Built from imagePath before startPhotoZoom, whose getUri then replaces imagePath
				// with the crop output path.
				File picture = new File(imagePath);
				startPhotoZoom(Uri.fromFile(picture));
			}

			if (requestCode == 3) {
				// imagePath still names the crop output chosen in startPhotoZoom.
				i++;
				HashMap<String,Object> imgHashMap = new HashMap<String, Object>();
				imgHashMap.put("pic_path", imagePath);
				imgList.add(imgHashMap);
				createImageView();
			}
			
			// The tile is left alone for request 2 because the row was not rebuilt; otherwise it
			// returns when 5 or fewer images exist, so after the sixth it stays gone.
			int len=imgList.size();
			// the add button is only re-added after the images were rebuilt
			if(requestCode != 2 && len<=5){
				creatIv();
			}
			
		}
		// DeleteActivity signals a delete with result code 4, not RESULT_OK, so this check sits
		// outside that branch.
		if(requestCode==4){
			if(resultCode==4){
				int key=imgIndex-1;
				// Guards the case where no thumbnail was tapped and imgIndex is still 0.
				if(key>=0){
					imgList.remove(key);
					int len=imgList.size();
					createImageView();
					if(len<=5){
						creatIv();
					}
				}
			}
		}
	}
	
	
	//选择上传方式
	public void uploadimage() {
		View contentView = LayoutInflater.from(this).inflate( R.layout.activity_dialog, null);

		// The dialog shows at the screen bottom, and its content view is replaced after show() has
		// built the window.
		final AlertDialog myDialog = new AlertDialog.Builder(this).create();
		Window window = myDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);

		myDialog.show();
		myDialog.setContentView(contentView);

		Button camera = (Button) contentView.findViewById(R.id.camera);
		camera.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				// The camera saves to the file getUri just named in imagePath, read back under
				// request 2.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, 2);
				myDialog.dismiss();
			}
		});

		Button photo = (Button) contentView.findViewById(R.id.photo);
		photo.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				// Extras ask the picker to crop to a 500x500 square into the getUri file; a picker
				// that ignores them returns a URI and request 1 crops it instead.
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1); // 裁剪框比例
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 500); // 输出图片大小
				intent.putExtra("outputY", 500);
				
				intent.setType("image/*");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, 1);			
				myDialog.dismiss();
			}
		});

		Button cancel = (Button) contentView.findViewById(R.id.cancel);
		cancel.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				myDialog.dismiss();
			}
		});

	}
	
	// 调用系统裁剪
	 public void startPhotoZoom(Uri uri) {
		 
		 // Sends uri to the system crop for a 500x500 square saved to a new getUri file, answered
		 // under request 3; return-data false makes the crop write that file rather than return
		 // image data in the intent.
		 Intent intent = new Intent("com.android.camera.action.CROP");
		 intent.setDataAndType(uri, "image/*");
		 intent.putExtra(MediaStore.EXTRA_OUTPUT,getUri());
		 intent.putExtra("crop", "true");
		 intent.putExtra("aspectX", 1);
		 intent.putExtra("aspectY", 1);
		 intent.putExtra("outputX", 500);
		 intent.putExtra("outputY", 500);
		 intent.putExtra("return-data", false);
		 startActivityForResult(intent, 3);
	}
	 
	 // 生成用于存放图片的URI
	 private Uri getUri() {
		 // Makes the MSD folder on external storage if needed and a new millisecond-named .jpg
		 // path inside it, stored in imagePath as well as returned.
		 File sdcard = new File(Environment.getExternalStorageDirectory(), "MSD");
		 if (!sdcard.exists()) {
			 sdcard.mkdirs();
		 }
		 String filename = System.currentTimeMillis() + ".jpg";
		 File file = new File(sdcard, filename);
		 imagePath = file.getAbsolutePath();
		 
		 Uri uri = Uri.fromFile(file);
		 return uri;
	 }

	 
	 
	 
	 
	 
	 
	 private final Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					FDToastUtil.show(EditImgAndContentActivity.this, "没有数据");

					break;
				case 1:
					HashMap<String, Object> resultMap = (HashMap<String, Object>) msg.obj;
					String result_state = resultMap.get("state").toString().trim();
					if (result_state.contains("10001") && !result_state.contains("-10001")) {
						FDToastUtil.show(EditImgAndContentActivity.this,"发表成功");
						
					} else if (result_state.equals("-10001")) {
						FDToastUtil.show(EditImgAndContentActivity.this, "参数不完整");
						
					} else if (result_state.contains("-10002")) {
						FDToastUtil.show(EditImgAndContentActivity.this, "您的账号已过期或在其他地方登陆，请您重新登陆！");
						
						Intent intent = new Intent();
						intent.setClass(EditImgAndContentActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
					} else if (result_state.contains("-10003")) {
						FDToastUtil.show(EditImgAndContentActivity.this, "手机号码已存在");

					} else if (result_state.contains("-10004")) {
						FDToastUtil.show(EditImgAndContentActivity.this, "验证码错误");
					} else if (result_state.contains("-10005")) {
						FDToastUtil.show(EditImgAndContentActivity.this, "验证码失效");
					}
					break;

				}
			}

		};
	
	
	

	
}

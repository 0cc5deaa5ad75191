/*
 * Collects a doctor's credential form: text fields, sex, birth date, an area chosen in
 * ProvinceActivity, a certificate image and a head image. The form is posted as one multipart
 * upload on a worker thread. certificate() and imgHead() open bottom dialogs that start camera
 * (request 2) or album (request 0) activities, and head images also pass through a crop step
 * (request 3). onActivityResult uses the img field, set just before each dialog opens, to decide
 * whether a result fills imagePath0 or imagePath1. Camera and crop output go to the file that
 * getUri2 last created, whose path is kept in photoImgUrl. submit() checks the fields in a fixed
 * order, uploads, and hands the reply to fileUpHandler on the main thread.
 */
package com.norterix.net.microsearchdoctor.login;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.BitmapUtil;
import com.calreto.tools.CustomDateDialog;
import com.calreto.tools.CustomDateDialog.CustomDateDialogListener;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.address.ProvinceActivity;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.datepicker.DatePickDialog;
import com.norterix.net.microsearchdoctor.db.CityDBManager;
import com.norterix.net.microsearchdoctor.person.ChangePwdActivity;
import com.norterix.net.microsearchdoctor.util.HttpFileUpTool;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.OtherUtil;
import com.norterix.net.microsearchdoctor.util.PublicUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 入驻认证页面
 */
public class Attestation extends Activity implements OnClickListener {

	/**
	 * mIvC and mIvHead act as image slots: after a pick, their text is cleared and fdImageLoader
	 * draws the picture into them.
	 */
	TextView mIvC, mIvHead, mTvBirthday;
	Button mBtnBoy, mBtnGirl, mBtnSubmit;
	RelativeLayout mLayoutBirthday,mTvCpwd;
	ImageView back_iv;

	protected int dialogCount;
	private View dialog_custom_date;
	/**
	 * Only showDateDialog writes to it; it starts at the current time from onCreate.
	 */
	protected Calendar calendar;

	/**
	 * Turns the area id returned by ProvinceActivity into the address text in onActivityResult.
	 */
	CityDBManager DB;
	TextView tv_change_adress_show;

	HttpFileUpTool mHttpFileUpTool;
	private Context context;
	private MyApplication myApplication;
	EditText position_et, education_et, hospital_et, be_good_at_et, work_experience_et, hospital_call_et;

	/**
	 * Filled from the launching intent's "phone" and "pwd" extras in initView; null if the caller
	 * left them out.
	 */
	private String phone, pwd;

	private FDImageLoader fdImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initView, because every findViewById there depends on this layout.
		setContentView(R.layout.attestation_dialts);
		
		context = this;
		calendar = Calendar.getInstance();
		DB = new CityDBManager(this);
		fdImageLoader = FDImageLoader.getInstance(this);
		fdImageLoader.setImageSubDirInSDCard("msd");
		initView();
		// The title home view gets an empty listener, so taps on it do nothing on this screen.
		View view = findViewById(R.id.tittle_home_tv);
		view.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
			}
		});
	}

	private void initView() {

		mBtnBoy = (Button) findViewById(R.id.btn_regist_boy);
		mBtnGirl = (Button) findViewById(R.id.btn_regist_girl);
		mBtnBoy.setOnClickListener(this);
		mBtnGirl.setOnClickListener(this);
		back_iv = (ImageView) findViewById(R.id.back_iv);
		back_iv.setOnClickListener(this);
		position_et = (EditText) findViewById(R.id.position_et);// 职称
		education_et = (EditText) findViewById(R.id.education_et);// 学历
		hospital_et = (EditText) findViewById(R.id.hospital_et);// 医院
		be_good_at_et = (EditText) findViewById(R.id.be_good_at_et);// 擅长
		mTvBirthday = (TextView) findViewById(R.id.tv_change_birthday_show);// 出生年月
		work_experience_et = (EditText) findViewById(R.id.work_experience_et);// 工作经验
		hospital_call_et = (EditText) findViewById(R.id.hospital_call_et);// 医院电话
		tv_change_adress_show = (TextView) findViewById(R.id.tv_change_adress_show);// 地区
		new CityDBManager(context);
		tv_change_adress_show.setOnClickListener(this);
		mIvC = (TextView) findViewById(R.id.iv_regist_certificate);// 上传资格证
		mIvHead = (TextView) findViewById(R.id.iv_change_head);// 上传头像
		mIvC.setOnClickListener(this);
		mIvHead.setOnClickListener(this);
		mBtnSubmit = (Button) findViewById(R.id.btn_change_submit);
		// Reads the button's current background and wraps it in a selector, so this has to follow
		// the findViewById above.
		mBtnSubmit.setBackgroundDrawable(BitmapUtil.newSelector(context, mBtnSubmit.getBackground()));
		mBtnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		mLayoutBirthday = (RelativeLayout) findViewById(R.id.layout_change_birthday);
		mLayoutBirthday.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog writes the chosen date into mTvBirthday, and getData reads bir_ym
				// back from that view's text, so the date reaches submit only through the
				// TextView.
				new DatePickDialog(Attestation.this, "日期选择", "确定", "取消", mTvBirthday).show();
			}
		});

		Intent intent = getIntent();
		phone = intent.getStringExtra("phone");
		pwd = intent.getStringExtra("pwd");
	}

	/**
	 * 信息提交
	 */
	void submit() {
		// getData has to run first, because every check below reads the fields it fills. The
		// checks stop at the first gap, in this order. For example, if both position and hospital
		// are empty, only 请填写职称 is shown. sex is not checked because it always has a default.
		getData();
		if (position == null || position.equals("")) {
			FDToastUtil.show(this, "请填写职称");
		} else if (education == null || education.equals("")) {
			FDToastUtil.show(this, "请填写学历");
		} else if (hospital == null || hospital.equals("")) {
			FDToastUtil.show(this, "请填写医院");
		} else if (be_good_at == null || be_good_at.equals("")) {
			FDToastUtil.show(this, "请填写您的擅长项");
		} else if (bir_ym == null || bir_ym.equals("")) {
			FDToastUtil.show(this, "请填写您的出生年月");
		} else if (work_experience == null || work_experience.equals("")) {
			FDToastUtil.show(this, "请填写您的工作经验");
		} else if (imagePath0 == null || imagePath0.equals("")) {
			FDToastUtil.show(this, "请选择上传您的职业医师资格证");
		} else if (imagePath1 == null || imagePath1.equals("")) {
			FDToastUtil.show(this, "请选择上传您的个人清晰头像");
		} else if (address == null || address.equals("")) {
			FDToastUtil.show(this, "请选择地区");
		} else if (hospital_call == null || hospital_call.equals("")) {
			FDToastUtil.show(this, "请填写医院电话");
		} else {
			// The upload runs off the main thread, and its reply goes back through fileUpHandler
			// because views and toasts are only touched on the main thread.
			new Thread() {
				public void run() {
					super.run();
					// 参数
					HashMap<String, String> stringStringHashMap = new HashMap<String, String>();
					stringStringHashMap.put("client_key", "YOUR_CLIENT_KEY");
					// device_id, token and doc_id come from the "msd" shared preferences, which
					// this class reads but never writes.
					stringStringHashMap.put("device_id", FDSharedPreferencesUtil.get(Attestation.this, "msd", "device_id"));
					stringStringHashMap.put("token", FDSharedPreferencesUtil.get(Attestation.this, "msd", "token"));
					stringStringHashMap.put("doc_id", FDSharedPreferencesUtil.get(Attestation.this, "msd", "doc_id"));
					stringStringHashMap.put("sex", sex);
					stringStringHashMap.put("position", position);
					stringStringHashMap.put("hospital", hospital);
					stringStringHashMap.put("be_good_at", be_good_at);
					// The server key is bir_ymd, but the value is the raw text of mTvBirthday.
					stringStringHashMap.put("bir_ymd", bir_ym);// 出生年月
					stringStringHashMap.put("work_experience", work_experience);
					stringStringHashMap.put("area_id", area_id);

					// Each file is keyed by the part of its path after the last "/", so
					// "/sdcard/MSD/a.jpg" becomes "a.jpg". The linked map keeps the certificate
					// ahead of the head image. If both files had the same name, the second would
					// replace the first.
					LinkedHashMap<String, File> fileKeyValue = new LinkedHashMap<String, File>();
					Log.e("ww", "3");
					fileKeyValue.put(imagePath0.substring(imagePath0.lastIndexOf("/") + 1, imagePath0.length()),
							new File(imagePath0));

					fileKeyValue.put(imagePath1.substring(imagePath1.lastIndexOf("/") + 1, imagePath1.length()),
							new File(imagePath1));

					stringStringHashMap.put("education", education);
					stringStringHashMap.put("hospital_call", hospital_call);

					mHttpFileUpTool = new HttpFileUpTool();
					// Both files are sent under the form field "pic[]", together with the text
					// parameters built above.
					String rerererererererere = mHttpFileUpTool.postMulti(Attestation.this, Interfaces.DOC_INFOR_MES, stringStringHashMap,
							fileKeyValue, "pic[]", "正在提交数据");
					System.out.println("rerererererererere:" + rerererererererere);
					Log.d("ww", "imagePath0:" + imagePath0);
					Log.d("ww", "imagePath1:" + imagePath1);
					Log.d("ww", "rerererererererere:" + rerererererererere);
					PublicUtils.getValues(rerererererererere);

					// An empty reply becomes message 0 ("没有数据"). Any other reply is trimmed and
					// sent as message 1 for the checks in fileUpHandler.
					if (rerererererererere.equals("")) {
						fileUpHandler.sendEmptyMessage(0);
					} else {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = rerererererererere.trim();
						fileUpHandler.sendMessage(msg);
					}
				};
			}.start();
		}
	}

	/**
	 * 获取输入框内容
	 */
	String position, education, hospital, be_good_at, bir_ym, work_experience, hospital_call;

	/**
	 * Trimming means input made only of spaces counts as empty in submit.
	 */
	void getData() {
		position = position_et.getText().toString().trim();
		education = education_et.getText().toString().trim();
		hospital = hospital_et.getText().toString().trim();
		be_good_at = be_good_at_et.getText().toString().trim();
		bir_ym = mTvBirthday.getText().toString().trim();
		work_experience = work_experience_et.getText().toString().trim();
		hospital_call = hospital_call_et.getText().toString().trim();

	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	/**
	 * 自定义日期
	 */
	@Deprecated
	private void showDateDialog() {
		dialog_custom_date = LayoutInflater.from(this).inflate(R.layout.dialog_custom_date, null);

		new CustomDateDialog(this, (DatePicker) dialog_custom_date.findViewById(R.id.datepicker), dialog_custom_date,
				new CustomDateDialogListener() {

					@Override
					public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
						// Calendar.MONTH counts from 0, so a monthOfYear of 4 with year 1980 and
						// day 9 formats as "1980-05-09".
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");

						mTvBirthday.setText(sDateFormat.format(calendar.getTime()));
					}
				});
	}

	/**
	 * 0 means the certificate slot and 1 means the head slot. The two slots share request codes 0
	 * and 2, so this value alone decides where a result goes.
	 */
	private int img;// 标识符（控制哪一处头像换成）

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_regist_boy:

			mBtnBoy.setBackgroundResource(R.drawable.quan_select);
			mBtnGirl.setBackgroundResource(R.drawable.quan);
			// Setting sex here replaces the default, and the two button backgrounds are swapped to
			// show which one is chosen.
			sex = "男";

			break;
		case R.id.back_iv:

			finish();
			break;
		case R.id.btn_regist_girl:
			mBtnGirl.setBackgroundResource(R.drawable.quan_select);
			mBtnBoy.setBackgroundResource(R.drawable.quan);
			sex = "女";

			break;
		case R.id.tv_change_adress_show:
			Intent intent = new Intent(this, ProvinceActivity.class);
			// onActivityResult handles request 101 only when ProvinceActivity answers with result
			// code 10010.
			startActivityForResult(intent, 101);
			break;

		case R.id.layout_person_manage:
			// 点击修改密码
			Intent intents = new Intent();
			intents.setClass(this, ChangePwdActivity.class);
			myApplication.addActivity(this);
			startActivity(intents);

			break;

		case R.id.iv_regist_certificate:
			// Set before the dialog opens so that the returning result is written to imagePath0.
			img = 0;
			certificate();

			break;
		case R.id.iv_change_head:
			img = 1;
			imgHead();
			break;

		default:
			break;
		}

	}

	/**
	 * Starts as "女", so the upload carries a sex value even if neither button was tapped.
	 */
	String sex = "女";// 默认选中女

	/**
	 * 上传资格证图片 拍照/相册
	 */
	public void certificate() {

		View view = LayoutInflater.from(this).inflate(R.layout.activity_dialog, null);

		Builder dialog = new AlertDialog.Builder(Attestation.this);

		final AlertDialog myDialog = dialog.create();// 创建对话框

		// show() is called before setContentView so that the custom layout replaces the content of
		// the dialog's window once that window exists.
		myDialog.getWindow().setGravity(Gravity.BOTTOM);// 设置生效的位置

		myDialog.show();

		myDialog.setContentView(view);

		Button camera = (Button) view.findViewById(R.id.camera);
		camera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// getUri2 makes a new file path and records it in photoImgUrl, and the camera
				// writes the full image there. The result comes back as request 2.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri2());
				startActivityForResult(intent, 2);
				myDialog.dismiss();
			}
		});

		Button photo = (Button) view.findViewById(R.id.photo);
		photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 打开手机里的相册
				getPic();
				myDialog.dismiss();
			}
		});
		// 取消按钮
		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				myDialog.dismiss();
			}
		});

	}

	/**
	 * 上传头像拍照/相册
	 */

	public void imgHead() {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_dialog, null);

		Builder dialog = new AlertDialog.Builder(Attestation.this);

		final AlertDialog myDialog = dialog.create();// 创建对话框

		myDialog.getWindow().setGravity(Gravity.BOTTOM);// 设置生效的位置

		myDialog.show();

		myDialog.setContentView(view);

		Button camera = (Button) view.findViewById(R.id.camera);
		camera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Uses the same request 2 as the certificate camera; img = 1 sends the result to
				// the crop step instead.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri2());
				startActivityForResult(intent, 2);
				myDialog.dismiss();
			}
		});

		Button photo = (Button) view.findViewById(R.id.photo);
		photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Uses the cropping picker, so the head image can arrive already cropped at
				// photoImgUrl.
				getCutPic();
				myDialog.dismiss();
			}
		});
		// 取消按钮
		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				myDialog.dismiss();
			}
		});
	}

	/**
	 * These start empty, so submit rejects the form until onActivityResult fills each of them.
	 */
	String imagePath0 = "";
	String imagePath1 = "";
	String address = "";

	/**
	 * 获取图片,需要裁剪
	 */
	@SuppressLint("InlinedApi")
	private void getCutPic() {
		Intent intent;
		// Below API 19 the picker is ACTION_GET_CONTENT. Otherwise the action is replaced by
		// ACTION_PICK on the external images URI, so ACTION_OPEN_DOCUMENT does not remain on the
		// intent.
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
		} else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setAction(Intent.ACTION_PICK);
			intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}

		// These extras ask the picker for a 1:1 crop of 500×500. Pickers may ignore them, which is
		// why onActivityResult checks whether the output file received any data.
		intent.putExtra("crop", "true");// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("aspectX", 1);// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputY", 500);
		intent.setType("image/*");

		// The cropped output, if any, goes to a new file whose path now sits in photoImgUrl.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri2());

		startActivityForResult(intent, 0);
	}

	/**
	 * 获取图片,不需要裁剪
	 */
	private void getPic() {

		Intent intent;
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
		} else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		}
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// No output file is set here, so the chosen image's URI is read from the returned Intent
		// under request 0.
		intent.putExtra("return-data", true);
		intent.setType("image/*");

		startActivityForResult(intent, 0);

	}

	/**
	 * 裁剪
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {

		// The crop result returns as request 3. With return-data false, the image is read from the
		// file at photoImgUrl, not from the Intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		// 设置数据uri和类型为图片类型
		intent.setDataAndType(uri, "image/*");
		// 显示View为可裁剪的
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri2());
		intent.putExtra("crop", "true");
		// 裁剪的宽高的比例为1:1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪后输出图片的尺寸大小
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);

		intent.putExtra("return-data", false);

		startActivityForResult(intent, 3);

	}

	String photoImgUrl;

	private Uri getUri2() {
		// The "MSD" folder at the external storage root is created when it is missing. Each file
		// is named by the current time in milliseconds plus ".jpg".
		File filePath = new File(Environment.getExternalStorageDirectory(), "MSD");
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		String photoName = String.valueOf(System.currentTimeMillis()) + ".jpg";
		File imagePath = new File(filePath, photoName);
		// Every call overwrites photoImgUrl, so only the path from the latest request is kept.
		photoImgUrl = imagePath.getAbsolutePath();

		return Uri.fromFile(imagePath);
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Image results are handled only on RESULT_OK; a cancelled pick leaves both slots as they
		// were.
		if (resultCode == RESULT_OK) {

			if (img == 0) {
				// The camera has already written the photo to photoImgUrl. Whatever
				// OtherUtil.decodeFile returns for that path is stored as imagePath0.
				if (requestCode == 2) {// 拍照上传
					fdImageLoader.displayImage(photoImgUrl, mIvC);

					mIvC.setText("");
					imagePath0 = OtherUtil.decodeFile(photoImgUrl);

				}
				// 相册选图最后方法
				if (requestCode == 0 && data != null) {
					Uri mImageCaptureUri = data.getData();

					// On API 19 and above, a media-documents URI holds "type:id", and the part
					// after the colon is matched against _ID. For example, "image:42" queries id
					// "42". Other URIs are queried directly for the DATA column.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 如果在4.4以上获取图片的路径的方法
						String uploadPhotPath = null;
						String[] column = { MediaStore.Images.Media.DATA };
						Cursor cursor;
						if ("com.android.providers.media.documents".equals(mImageCaptureUri.getAuthority())) {
							String wholeID = DocumentsContract.getDocumentId(mImageCaptureUri);
							// Split at colon, use second item in the array
							String id = wholeID.split(":")[1];
							// where id is equal to
							String sel = MediaStore.Images.Media._ID + "=?";
							cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									column, sel, new String[] { id }, null);
						} else {
							cursor = context.getContentResolver().query(mImageCaptureUri, column, null, null, null);
						}
						// columnIndex is -1 when there is no cursor or no DATA column, which
						// leaves uploadPhotPath null.
						int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(column[0]);
						if (columnIndex >= 0 && cursor.moveToFirst()) {
							uploadPhotPath = cursor.getString(columnIndex);
						}
						fdImageLoader.displayImage(uploadPhotPath, mIvC);

						mIvC.setText("");
						imagePath0 = OtherUtil.decodeFile(uploadPhotPath);
						if (cursor != null) {
							cursor.close();
						}
					} else {
						String[] proj = { MediaStore.Images.Media.DATA };
						// managedQuery leaves the cursor to the Activity, which is why this branch
						// does not close it.
						Cursor actualimagecursor = managedQuery(data.getData(), proj, null, null, null);
						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						String uploadPhotPath = actualimagecursor.getString(actual_image_column_index);

						fdImageLoader.displayImage(uploadPhotPath, mIvC);

						mIvC.setText("");

						imagePath0 = OtherUtil.decodeFile(uploadPhotPath);
					}

				}
			}

			if (img == 1) {

				// Request 0 here comes from the cropping picker, whose output goes to photoImgUrl.
				// If nothing was written there, the returned image is cropped under request 3.
				if (requestCode == 0) {// 裁剪相册图片
					// File.length() returns 0 for a file that does not exist, so a picker that
					// wrote nothing also falls through to the crop step.
					if (new File(photoImgUrl).length() == 0 && data != null && data.getData() != null) {
						startPhotoZoom(data.getData());
					} else {
						imagePath1 = photoImgUrl;
						mIvHead.setText("");
						fdImageLoader.displayImage(imagePath1, mIvHead);
					}
				}
				if (requestCode == 2) {// 拍照
					// The argument is built from the captured file before startPhotoZoom runs.
					// startPhotoZoom then calls getUri2, so photoImgUrl moves to a new crop
					// target, which request 3 reads.
					startPhotoZoom(Uri.fromFile(new File(photoImgUrl)));
				}
				if (requestCode == 3) {

					imagePath1 = photoImgUrl;
					mIvHead.setText("");
					fdImageLoader.displayImage(imagePath1, mIvHead);

				}
			}

		}
		// This check sits outside the RESULT_OK block. area_id is set before the lookup, so it
		// keeps the new id even if the lookup throws, while address keeps its earlier value.
		if (requestCode == 101 && resultCode == 10010) {
			String id = data.getStringExtra("id");
			area_id = id;
			try {
				address = DB.getAddressByAreaId(id);
				tv_change_adress_show.setText(address);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Of these fields, only area_id is assigned in this class; it comes from the area picker and
	 * is sent as "area_id".
	 */
	String doc_name, type, pic_type, doc_id, area_id, client_key, device_id, token;

	/**
	 * The Handler is created along with the Activity on the main thread, so handleMessage runs
	 * where the toasts and finish() can safely run.
	 */
	Handler fileUpHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				FDToastUtil.show(Attestation.this, "没有数据");
				break;
			case 1:
				String pay_word = msg.obj.toString().trim();
				// A reply that contains "10001" but not "-10001" counts as success. "-10001" is
				// matched only as the exact reply, the other codes by substring, and any reply
				// matching none of them shows nothing.
				if (pay_word.contains("10001") && !pay_word.contains("-10001")) {
					FDToastUtil.show(Attestation.this,"您的资料已经提交，微寻会在第一时间进行审核，并将审核结果以短信及站内通知方式发送至您的注册手机，请留意查收。");
					
					// Result code 1 goes back to the caller, and "is_authen" is saved as "2" in
					// the "msd" preferences before the screen closes.
					setResult(1);
					FDSharedPreferencesUtil.save(context, "msd", "is_authen", "2");
					finish();
				
				} else if (pay_word.equals("-10001")) {
					FDToastUtil.show(Attestation.this, "参数不完整");
				} else if (pay_word.contains("-10002")) {
					FDToastUtil.show(Attestation.this, "安全验证失败");
				} else if (pay_word.contains("-10003")) {
					FDToastUtil.show(Attestation.this, "系统错误");
				}

				break;
			}
		}
	};

}

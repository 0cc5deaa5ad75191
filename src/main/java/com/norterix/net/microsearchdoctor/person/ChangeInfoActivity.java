/*
 * Lets a signed-in doctor edit profile fields, area, department, certificate photo and avatar,
 * then sends them all in one multipart request. onCreate loads saved values from the "msd"
 * preferences into the views and requests the department list, whose handler fills the spinner and
 * preselects the saved department. Tapping a photo sets img and opens a camera/gallery sheet;
 * onActivityResult uses img with the request code (2 camera, 0 gallery, 3 crop, 101 area) to store
 * the chosen file in imagePath0 or imagePath1. submit reads and checks the inputs, posts them on a
 * background thread, and fileUpHandler turns the reply into a toast, saved preferences and finish.
 */
package com.norterix.net.microsearchdoctor.person;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.BitmapUtil;
import com.calreto.tools.CustomDateDialog;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.address.ProvinceActivity;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.datepicker.DatePickDialog;
import com.norterix.net.microsearchdoctor.db.CityDBManager;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.login.SubtAdapter;
import com.norterix.net.microsearchdoctor.util.HttpFileUpTool;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.OtherUtil;
import com.norterix.net.microsearchdoctor.util.PublicUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 修改资料页面
 */
public class ChangeInfoActivity extends Activity implements OnClickListener,
		OnItemSelectedListener {
	TextView mTvBirthday;
	RelativeLayout mLayoutBirthday;
	RelativeLayout mTvCpwd;
	private Context context;
	HttpFileUpTool mHttpFileUpTool;
	Button mBtnSubmit;
	ImageView back_nohome_iv;// 返回按钮
	private MyApplication myApplication;
	CityDBManager DB;
	private FDImageLoader fdImageLoader;
	TextView iv_change_certificate, mIvC;// 证件头像
	TextView tv_change_adress_show, mIvHead, tv_subject;// 地址展示 科室
	EditText position_et, education_et, hospital_et, be_good_at_et,
			work_experience_et;
	/**
	 * Starts as the saved city_id and is replaced by the id returned from the area picker; submit
	 * sends it as area_id, so an unchanged area is resent as loaded.
	 */
	String area_id;// 地址id
	/**
	 * Filled only by getData at submit time; the locals with the same names in initView do not
	 * touch these fields.
	 */
	String position, education, hospital, be_good_at, bir_ym, work_experience;
	/**
	 * 图片选择
	 */
	String imagePath, imagePath0 = "", imagePath1 = "";// 图片地址，0：证件，1：头像
	/**
	 * Set to 0 (certificate) or 1 (head) in onClick before the picker sheet opens;
	 * onActivityResult has only this value to tell which photo a returned image belongs to.
	 */
	private int img;// 区分证件和头像

	// 提交结果
	Handler fileUpHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				FDToastUtil.show(ChangeInfoActivity.this, "没有数据");
				break;
			case 1:
				String state = msg.obj.toString().trim();
				// Success needs "10001" without "-10001": a reply of "10001" passes, while
				// "-10001" also contains "10001" and is excluded here, reaching the exact match
				// below.
				if (state.contains("10001") && (!state.contains("-10001"))) {
					FDToastUtil.show(ChangeInfoActivity.this, "提交数据成功");
					// On success is_authen is saved as "2" and the department picked in the
					// spinner is written back, so getLoad reads it next time; then the page
					// closes.
					FDSharedPreferencesUtil.save(context, "msd",
							"is_authen", "2");
					
					FDSharedPreferencesUtil.save(ChangeInfoActivity.this, "msd",
							"subject_id", subject_id);
					FDSharedPreferencesUtil.save(ChangeInfoActivity.this, "msd",
							"subject_name", subject_name);
					finish();
				} else if (state.equals("-10001")) {
					FDToastUtil.show(ChangeInfoActivity.this, "参数不完整");
				} else if (state.contains("-10002")) {
					FDToastUtil.show(ChangeInfoActivity.this, "安全验证失败");
				} else if (state.contains("-10003")) {
					FDToastUtil.show(ChangeInfoActivity.this, "系统错误");
				}
				break;
			}
		};
	};
	protected Calendar calendar;
	protected int dialogCount;

	/**
	 * Writes the picked date as year and month only; monthOfYear is 0-based, so index 0 prints as
	 * 01. dialogCount is reset to 0 afterwards.
	 */
	DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, final int year,
				final int monthOfYear, final int dayOfMonth) {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DATE, dayOfMonth);
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM");
			mTvBirthday.setText(sDateFormat.format(calendar.getTime()));
			dialogCount = 0;
		}
	};
	private View dialog_custom_date;
	private String subject_id;
	private Spinner selecter_sub;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change);
		// context must be set before getLoad and initView, which read preferences through it.
		context = ChangeInfoActivity.this;
		
		// 获取系统时间
		calendar = Calendar.getInstance();
		// DB is reused by onActivityResult to turn an area id from the picker into display text.
		DB = new CityDBManager(this);
		// The image loader must exist before initView, which displays the saved certificate and
		// head images through it.
		fdImageLoader = FDImageLoader.getInstance(ChangeInfoActivity.this);
		fdImageLoader.setImageSubDirInSDCard("msd");
		// getLoad runs before subjectLoadData so subject_name is already set when the department
		// list arrives and is matched against it.
		getLoad();
		initView();
		subjectLoadData();//获取科室数据

	}

	/**
	 * The saved department id and name are what submit sends unless the spinner selection replaces
	 * them.
	 */
	private void getLoad() {
		subject_id = FDSharedPreferencesUtil.get(context, "msd",
				"subject_id");
		subject_name = FDSharedPreferencesUtil.get(ChangeInfoActivity.this,
				"msd", "subject_name");
	}

	// 初始化,个人信息
	private void initView() {

		selecter_sub = (Spinner) findViewById(R.id.selecter_sub);
		// Selection callbacks from this spinner overwrite subject_id and subject_name in
		// onItemSelected.
		selecter_sub.setOnItemSelectedListener(this);

		mTvCpwd = (RelativeLayout) findViewById(R.id.layout_person_manage);
		mTvCpwd.setOnClickListener(this);
		back_nohome_iv = (ImageView) findViewById(R.id.back_nohome_iv);
		back_nohome_iv.setOnClickListener(this);

		// 职称
		position_et = (EditText) findViewById(R.id.position_et);
		// This local shadows the field of the same name, as do the others below; the fields stay
		// unset until getData.
		String position = FDSharedPreferencesUtil.get(context,
				"msd", "position");
		position_et.setText(position);// 职称
		position_et.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// 学历
		education_et = (EditText) findViewById(R.id.education_et);
		String education = FDSharedPreferencesUtil.get(context,
				"msd", "education");
		education_et.setText(education);
		// Puts the cursor after the loaded text, e.g. a value of length 6 puts it at index 6.
		education_et.setSelection(education.length());

		// 医院
		hospital_et = (EditText) findViewById(R.id.hospital_et);
		String hospital = FDSharedPreferencesUtil.get(context,
				"msd", "hospital");
		hospital_et.setText(hospital);
		hospital_et.setSelection(hospital.length());

		be_good_at_et = (EditText) findViewById(R.id.be_good_at_et);
		String be_good_at = FDSharedPreferencesUtil.get(context,
				"msd", "be_good_at");
		be_good_at_et.setText(be_good_at);
		be_good_at_et.setSelection(be_good_at.length());

		// 出生年月
		mTvBirthday = (TextView) findViewById(R.id.tv_change_birthday_show);
		// Shown as stored; submit sends whatever text this view holds, including what
		// DatePickDialog writes into it.
		mTvBirthday.setText(FDSharedPreferencesUtil.get(context, "msd",
				"bir_ym"));

		// 工作经验
		work_experience_et = (EditText) findViewById(R.id.work_experience_et);
		String work_experience = FDSharedPreferencesUtil.get(context,
				"msd", "work_experience");
		work_experience_et.setText(work_experience);
		work_experience_et.setSelection(work_experience.length());

		// 区域地址
		tv_change_adress_show = (TextView) findViewById(R.id.tv_change_adress_show);
		String city_id = FDSharedPreferencesUtil.get(context, "msd",
				"city_id");
		this.area_id = city_id;

		String city_name = "";
		// A failed address lookup is only printed; the label then shows the empty string while
		// area_id keeps the saved id.
		try {
			CityDBManager db = new CityDBManager(context);
			city_name = db.getAddressByAreaId(city_id);

		} catch (Exception e) {
			e.printStackTrace();
		}
		tv_change_adress_show.setText(city_name);
		tv_change_adress_show.setOnClickListener(this);
		// 证件
		mIvC = (TextView) findViewById(R.id.iv_change_certificate);
		// The text is cleared before the saved image is loaded into the view.
		mIvC.setText("");
		fdImageLoader.displayImage(FDSharedPreferencesUtil.get(context,
				"msd", "certification_pic"), mIvC);

		// 头像
		mIvHead = (TextView) findViewById(R.id.iv_change_head);
		mIvHead.setText("");
		fdImageLoader.displayImage(FDSharedPreferencesUtil.get(context,
				"msd", "head_thumbnail"), mIvHead);

		mIvC.setOnClickListener(this);
		mIvHead.setOnClickListener(this);

		mBtnSubmit = (Button) findViewById(R.id.btn_change_submit);
		mBtnSubmit.setBackgroundDrawable(BitmapUtil.newSelector(
				ChangeInfoActivity.this, mBtnSubmit.getBackground()));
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

				// DatePickDialog is given mTvBirthday to write the picked date into; getData later
				// reads it from there.
				new DatePickDialog(ChangeInfoActivity.this, "日期选择", "确定", "取消",
						mTvBirthday).show();

			}
		});

	}

	// 提交修改
	void submit() {
		// getData must run first so the checks see current input; the first empty field in the
		// order position, education, hospital, be_good_at, bir_ym, work_experience gets a toast
		// and nothing is sent.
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
		} else {
			// The request runs off the main thread; results reach the UI only through
			// fileUpHandler.
			new Thread() {
				public void run() {
					super.run();
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("client_key", "YOUR_CLIENT_KEY");
					params.put("device_id",
							FDSharedPreferencesUtil.get(ChangeInfoActivity.this,"msd","device_id"));
					params.put("token", FDSharedPreferencesUtil.get(ChangeInfoActivity.this,
							"msd", "token"));
					params.put("doc_id", FDSharedPreferencesUtil.get(ChangeInfoActivity.this,
							"msd", "doc_id"));
					params.put("position", position);
					params.put("hospital", hospital);
					params.put("doc_name", FDSharedPreferencesUtil.get(ChangeInfoActivity.this,"msd", "doc_name"));
					params.put("be_good_at", be_good_at);
					params.put("sub_id", subject_id);
					params.put("bir_ym", bir_ym);
					params.put("work_experience", work_experience);
					params.put("area_id", area_id);
					params.put("sex", FDSharedPreferencesUtil.get(ChangeInfoActivity.this, "msd", "sex"));
					// pic_type：1 仅证件，2 仅头像，3 两者都有
					LinkedHashMap<String, File> files = new LinkedHashMap<String, File>();

					// Each file is keyed by its name after the last slash, e.g.
					// "/storage/MSD/123.jpg" becomes "123.jpg". With neither path set, pic_type is
					// not added and files stays empty.
					if (!imagePath0.equals("") && !imagePath1.equals("")) {
						params.put("pic_type", "3");
						Log.e("ww", "3");
						files.put(
								imagePath0.substring(
										imagePath0.lastIndexOf("/") + 1,
										imagePath0.length()), new File(
										imagePath0));
						files.put(
								imagePath1.substring(
										imagePath1.lastIndexOf("/") + 1,
										imagePath1.length()), new File(
										imagePath1));
					} else if (!imagePath0.equals("") && imagePath1.equals("")) {
						params.put("pic_type", "1");
						Log.e("ww", "1");
						files.put(
								imagePath0.substring(
										imagePath0.lastIndexOf("/") + 1,
										imagePath0.length()), new File(
										imagePath0));
					} else if (imagePath0.equals("") && !imagePath1.equals("")) {
						params.put("pic_type", "2");
						Log.e("ww", "2");
						files.put(
								imagePath1.substring(
										imagePath1.lastIndexOf("/") + 1,
										imagePath1.length()), new File(
										imagePath1));
					}
					params.put("education", education);
					params.put("type", "2");
					mHttpFileUpTool = new HttpFileUpTool();
					// postMulti returns the reply as a string on this thread; the files are passed
					// with "pic[]" and a progress message.
					String info = mHttpFileUpTool.postMulti(
							ChangeInfoActivity.this,
							Interfaces.CHANGE_DOC_INFO, params, files,
							"pic[]", "正在提交数据");
					System.out.println("rerererererererere:" + info);
					Log.d("ww", "imagePath0:" + imagePath0);
					Log.d("ww", "imagePath1:" + imagePath1);
					Log.d("ww", "rerererererererere:" + info);
					PublicUtils.getValues(info);
					// An empty reply maps to message 0; otherwise the trimmed text goes out as
					// message 1.
					if (info.equals("")) {
						fileUpHandler.sendEmptyMessage(0);
					} else {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = info.trim();
						fileUpHandler.sendMessage(msg);
					}

				};
			}.start();
		}
	}

	// 获取修改内容
	void getData() {
		// Values are trimmed so input made only of spaces counts as empty in submit's checks.
		position = position_et.getText().toString().trim();
		education = education_et.getText().toString().trim();
		hospital = hospital_et.getText().toString().trim();
		be_good_at = be_good_at_et.getText().toString().trim();
		bir_ym = mTvBirthday.getText().toString().trim();
		work_experience = work_experience_et.getText().toString().trim();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// myApplication is assigned here, so onClick's addActivity depends on onResume having run,
		// which Android does before the page receives taps.
		myApplication = (MyApplication) getApplication();
		myApplication.setTitleNohome(ChangeInfoActivity.this, "修改资料");
		
		
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	private void showDateDialog() {
		dialog_custom_date = LayoutInflater.from(this).inflate(
				R.layout.dialog_custom_date, null);
		@SuppressWarnings("unused")
		CustomDateDialog customDateDialog = new CustomDateDialog(
				ChangeInfoActivity.this,
				(DatePicker) dialog_custom_date.findViewById(R.id.datepicker),
				dialog_custom_date,
				new CustomDateDialog.CustomDateDialogListener() {

					@Override
					public void onDateSet(int year, int monthOfYear,
							int dayOfMonth) {
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DATE, dayOfMonth);
						SimpleDateFormat sDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						mTvBirthday
								.setText(sDateFormat.format(calendar.getTime()));
					}
				});
	}

	@Override
	public void onClick(View v) {

		// img is set before the sheet opens because the later result carries no other marker of
		// which photo was tapped.
		switch (v.getId()) {

		// 头像
		case R.id.iv_change_head:
			img = 1;
			imgHead();
			break;
		case R.id.iv_change_certificate:
			img = 0;
			certificate();
			break;
		// 地址
		case R.id.tv_change_adress_show:
			Intent intent = new Intent(ChangeInfoActivity.this,
					ProvinceActivity.class);
			// Answered under request 101 in onActivityResult, which updates area_id only when the
			// picker returns result code 10010.
			startActivityForResult(intent, 101);
			break;
		case R.id.layout_person_manage:
			intent = new Intent();
			intent.setClass(ChangeInfoActivity.this, ChangePwdActivity.class);
			// The activity is registered with the application object before the password page
			// opens.
			myApplication.addActivity(ChangeInfoActivity.this);
			ChangeInfoActivity.this.startActivity(intent);
			break;
		default:
			break;
		}

	}
	//修改证件照
	public void certificate() {
		// Bottom sheet with camera, gallery and cancel buttons: camera uses request 2 with output
		// to a fresh getUri file, and gallery calls getPic (request 0, no crop).
		View view = LayoutInflater.from(this).inflate(
				R.layout.activity_dialog, null);
		final AlertDialog myDialog = new AlertDialog.Builder(this).create();
		myDialog.getWindow().setGravity(Gravity.BOTTOM);
		myDialog.show();
		myDialog.setContentView(view);

		Button camera = (Button) view.findViewById(R.id.camera);
		camera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, 2);
				myDialog.dismiss();
			}
		});

		Button photo = (Button) view.findViewById(R.id.photo);
		photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getPic();
				myDialog.dismiss();
			}
		});
		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
	}
	//头像照片选择
	public void imgHead() {
		// Same sheet as certificate, but the gallery button calls getCutPic, which asks for a 1:1
		// crop written to a getUri file.
		View view = LayoutInflater.from(this).inflate(
				R.layout.activity_dialog, null);
		final AlertDialog myDialog = new AlertDialog.Builder(this).create();
		myDialog.getWindow().setGravity(Gravity.BOTTOM);
		myDialog.show();
		myDialog.setContentView(view);
		Button camera = (Button) view.findViewById(R.id.camera);
		camera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, 2);
				myDialog.dismiss();
			}
		});
		Button photo = (Button) view.findViewById(R.id.photo);
		photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getCutPic();
				myDialog.dismiss();
			}
		});
		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
	}

	private void getCutPic() {
		Intent intent;
		// From SDK 19 the intent's action is switched to ACTION_PICK over the external image
		// collection; older versions use ACTION_GET_CONTENT.
		if (Build.VERSION.SDK_INT >= 19) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setAction(Intent.ACTION_PICK);
			intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
		}
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);// 裁剪框比例
		intent.putExtra("outputX", 500);// 输出图片大小
		intent.putExtra("outputY", 500);
		intent.setType("image/*");
		// getUri points imagePath at the target file; onActivityResult checks that file's length
		// to see whether the picker wrote the crop.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
		startActivityForResult(intent, 0);
	}

	private void getPic() {
		Intent intent;
		if (Build.VERSION.SDK_INT >= 19) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
		}
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra("return-data", true);
		intent.setType("image/*");
		startActivityForResult(intent, 0);
	}

	// 相机照完图后进入此方法
	@SuppressWarnings("deprecation")
	public void startPhotoZoom(Uri uri) {
		// Uses the system crop action; the crop is written to a new getUri file and returned under
		// request 3 with return-data off, so the result is read from imagePath, not from the
		// intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);// 裁剪框比例
		intent.putExtra("outputX", 500);// 输出图片大小
		intent.putExtra("outputY", 500);
		intent.putExtra("return-data", false);
		startActivityForResult(intent, 3);

	}

	// 路径
	private Uri getUri() {
		// Files go in an MSD folder at the external storage root, created if missing, and are
		// named by the current millisecond count plus ".jpg".
		File sd = new File(Environment.getExternalStorageDirectory(), "MSD");
		if (!sd.exists()) {
			sd.mkdirs();
		}
		String fileName = System.currentTimeMillis() + ".jpg";
		File file = new File(sd, fileName);
		// Every call replaces imagePath, so the latest camera, crop or picker target is the one
		// onActivityResult reads.
		imagePath = file.getAbsolutePath();
		Uri uploadPhotUri = Uri.fromFile(file);
		return uploadPhotUri;
	}

	@Override
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK; a canceled pick leaves both image paths as they were, while
		// the area result further down is checked regardless.
		if (resultCode == -1) {
			if (img == 0) {
				if (requestCode == 2) {
					fdImageLoader.displayImage(imagePath, mIvC);
					mIvC.setText("");
					// The certificate camera photo is used without cropping; imagePath0 takes
					// whatever OtherUtil.decodeFile returns for the file.
					imagePath0 = OtherUtil.decodeFile(imagePath);
				}
				if (requestCode == 0 && data != null) {
					Uri uploadPhotoUri = data.getData();
					String uploadPhotPath = null;
					if (Build.VERSION.SDK_INT >= 19) {
						String[] column = { MediaStore.Images.Media.DATA };
						Cursor cursor;
						// For the media documents provider the document id looks like "image:42";
						// the part after ":" ("42") is the MediaStore _ID to query. Other URIs are
						// queried directly.
						if ("com.android.providers.media.documents".equals(uploadPhotoUri.getAuthority())) {
							String wholeID = DocumentsContract
									.getDocumentId(uploadPhotoUri);
							String id = wholeID.split(":")[1];
							String sel = MediaStore.Images.Media._ID + "=?";
							cursor = context.getContentResolver().query(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									column, sel, new String[] { id }, null);
						} else {
							cursor = context.getContentResolver().query(uploadPhotoUri, column, null, null, null);
						}
						// If the cursor is null, lacks the DATA column or has no row,
						// uploadPhotPath stays null.
						int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(column[0]);
						if (columnIndex >= 0 && cursor.moveToFirst()) {
							uploadPhotPath = cursor.getString(columnIndex);
						}
						fdImageLoader.displayImage(uploadPhotPath,mIvC);
						mIvC.setText("");
						imagePath0 = OtherUtil.decodeFile(uploadPhotPath);
						if (cursor != null) {
							cursor.close();
						}
					} else {
						// Before SDK 19 managedQuery is used; the Activity manages that cursor, so
						// it is not closed here.
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(data.getData(), proj,
								null, null, null);
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						uploadPhotPath = cursor.getString(column_index);
						fdImageLoader.displayImage(uploadPhotPath,mIvC);
						mIvC.setText("");
						imagePath0 = OtherUtil.decodeFile(uploadPhotPath);
					}
				}
			}
			if (img == 1) {
				
				// The head gallery request asked the picker to write its cropped result to the
				// getUri file. If nothing was written there, the returned image is cropped under request 3.
				if (requestCode == 0) {
					if (new File(imagePath).length() == 0 && data != null && data.getData() != null) {
						startPhotoZoom(data.getData());
					} else {
						// The picker wrote a non-empty file at imagePath, so that file becomes the
						// avatar.
						imagePath1 = imagePath;
						mIvHead.setText("");
						fdImageLoader.displayImage(imagePath1,mIvHead);
					}
				}

				if (requestCode == 2) {
					// The URI is built from imagePath before startPhotoZoom calls getUri, so the
					// crop reads the camera photo and writes to a new file, which imagePath then
					// names.
					startPhotoZoom(Uri.fromFile(new File(imagePath)));
				}
				if (requestCode == 3) {
					// imagePath here is the crop output file chosen in startPhotoZoom.
					imagePath1 = imagePath;
					mIvHead.setText("");
					fdImageLoader.displayImage(imagePath1,mIvHead);

				}
			}
		}
		// Checked outside the RESULT_OK block; only result code 10010 is acted on, taking the area
		// id from the "id" extra.
		if (requestCode == 101) {
			if (resultCode == 10010) {
				String id = data.getStringExtra("id");
				area_id = id;
				String address;
				try {
					// If the lookup throws, the old label stays although area_id already holds the
					// new id.
					address = DB.getAddressByAreaId(id);
					tv_change_adress_show.setText(address);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 科室所有数据
	 */
	public void subjectLoadData() {
		// No extra request parameters; subjectHandler acts only on message 2002.
		String[] keys = {};
		String[] values = {};
		NetManagement.getNetManagement().getJson(this, subjectHandler, keys,
				values, Interfaces.SUBJECT, "");
	}

	private SubtAdapter adapter;
	/**
	 * Backs the spinner adapter; onItemSelected reads rows from it by position.
	 */
	private final ArrayList<Map<String, Object>> sublist = new ArrayList<Map<String, Object>>();
	private String subject_name;

	/**
	 * 要筛选的科室
	 */
	@SuppressWarnings("unchecked")
	private final Handler subjectHandler = new Handler() {
		public void handleMessage(Message msg) {
			ArrayList<HashMap<String, Object>> data_list;
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> dataMap = (HashMap<String, Object>) msg.obj;// 取出数据源
				if (dataMap.get("state") != null) {
					String state = dataMap.get("state").toString().trim();
					if (state.contains("10001") && (!state.contains("-10001"))) {
						data_list = (ArrayList<HashMap<String, Object>>) dataMap
								.get("list");
						if (data_list != null) {
							// Rows are appended, then the saved subject_name is matched against
							// each sub_name and the first match's index is selected, 0 if none
							// match; e.g. a match on the fourth row gives index 3.
							sublist.addAll(data_list);
							int index=0;
							for (int i = 0; i < sublist.size(); i++) {
								String  sub_name=DataUtils.getString(sublist.get(i), "sub_name");
								if(subject_name.equals(sub_name)){
									index=i;
									break;
								}
							}
							// The adapter is created once and reused with the same list.
							if (adapter == null) {
								adapter = new SubtAdapter(
										ChangeInfoActivity.this, sublist);
							}
							selecter_sub.setAdapter(adapter);
							// The spinner reports this selection through onItemSelected, which
							// copies that row's sub_name and sub_id into subject_name and
							// subject_id.
							selecter_sub.setSelection(index);
							adapter.notifyDataSetChanged();

						}
					} else if (state.contains("-10002")) {
						// For -10002 the user is sent to LoginActivity, but this page is not
						// closed.
						FDToastUtil.show(ChangeInfoActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
						
						Intent intent=new Intent();
						intent.setClass(ChangeInfoActivity.this, LoginActivity.class);
						startActivity(intent);
						
						Log.d("ww", "安全验证失败");
					} else if (state.contains("-10003")) {
						// This state is only logged; no toast is shown.
						Log.d("ww", "系统错误，请稍后重试！");
					}

				}

				break;

			}
		}

	};

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	
		// Whichever row is selected becomes the department sent as sub_id and saved on success.
		subject_name = DataUtils.getString(sublist.get(position), "sub_name").toString().trim();
		subject_id = DataUtils.getString(sublist.get(position), "sub_id").toString().trim();
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}

/*
 * Runs a screen that either adds a question-and-answer entry or edits the duration of an existing
 * one, depending on the integer "state" extra. onCreate reads stored credentials, requests the
 * subject items for the spinner and binds the views. In state 2 it also fetches the entry named by
 * the "s_id" extra. An image grid backed by imageList is fed by the camera, the gallery, the
 * cropper and a delete screen, whose results all return to onActivityResult and share the imageUrl
 * path that getUri sets before each launch. The done button either uploads the text and image
 * files on a worker thread or sends only the new duration, and the reply Handlers finish the
 * screen with result 1 on success.
 */
package com.norterix.net.microsearchdoctor.marketing.question;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.CustomDateDialog;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.BPActivity;
import com.norterix.net.microsearchdoctor.util.HttpFileUpTool;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.DeleteActivity;
import com.norterix.net.microsearchdoctor.view.ShowWebImageActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddQuestionAnswerActivity extends BPActivity {

	/**
	 * Bound in initControl. In edit mode the question, answer and spinner are disabled, so only
	 * the duration can change.
	 */
	public TextView answer_tv;
	public TextView last_datetime_tv;
	public Spinner item_selecte_spinner;
	public TextView question_tv;

	private ImageView iv_last_time;
	public GridView answer_images_gv;

	/**
	 * Absolute path of the file most recently allocated by getUri. The camera, picker and crop
	 * results are all read back from this path.
	 */
	public String imageUrl = "";
	private FDImageLoader fdImageLoader;
	private SimpleAdapter adapter;
	/**
	 * Rows from the subject item reply, each holding "items_name" and "items_id". The spinner, the
	 * detail handler's name lookup and addQuestion's selected item all use this list.
	 */
	private final List<Map<String, Object>> subjectItemsList = new ArrayList<Map<String, Object>>();
	private String client_key;
	private String device_id;
	private String token;
	private String doc_id;

	/**
	 * In add mode the list starts with only the "add" tile, and new images are inserted before it.
	 * Once nine images are held the tile is dropped, so a size of 1 means no picture has been
	 * added yet.
	 */
	public List<Map<String, Object>> imageList;
	/**
	 * 1 means add and 2 means edit the entry named by "s_id". Defaults to 1 when the extra is
	 * absent.
	 */
	private int state;

	private MyApplication myApplication;
	private NetManagement netManagement;

	/**
	 * Receives addQuestion's outcome from the upload thread. what 1 means the reply held the
	 * success code; any other value is reported as a failure.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Result code 1 tells the launching screen that an entry was added.
				setResult(1);
				finish();
				FDToastUtil.show(AddQuestionAnswerActivity.this, "添加成功");
				break;
			default:
				FDToastUtil.show(AddQuestionAnswerActivity.this, "添加失败");
				break;
			}
		}
	};

	/**
	 * Fills the form from the getQuestionDetail reply. Only what 2002 is handled; any other
	 * message is ignored.
	 */
	private final Handler questionDetailHandler = new Handler() {
		@SuppressWarnings({ "unused", "unchecked" })
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 2002:

				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				// The reply state is matched by substring. "10001" without "-10001" counts as
				// success, and the negative codes choose the logging or login branches below.
				String state = DataUtils.getString(map, "state");

				try {
					question_tv.setText(DataUtils.getString(map, "question"));
					answer_tv.setText(DataUtils.getString(map, "content"));

					String item_name = DataUtils.getString(map, "item_name");

					// Selects the spinner row whose items_name matches, so the subject list reply
					// must already have filled subjectItemsList or no row gets selected. With
					// duplicate names, the last match wins.
					for (int i = 0; i < subjectItemsList.size(); i++) {
						Map<String, Object> map_temp = subjectItemsList.get(i);
						if (item_name.equals(DataUtils.getString(map_temp,
								"items_name"))) {
							item_selecte_spinner.setSelection(i);
						}
					}
					last_datetime_tv.setText(DataUtils
							.getString(map, "last_time"));

					// Each picture map gets a "path" copy of its "pic" value because the grid
					// binder reads "path". The clear also removes the "add" tile, so edit mode
					// shows no add button.
					ArrayList<Map<String, Object>> pic_map = (ArrayList<Map<String, Object>>) map
							.get("pic");
					imageList.clear();
					for (Map<String, Object> img_map : pic_map) {
						String path = DataUtils.getString(img_map, "pic");
						img_map.put("path", path);
						imageList.add(img_map);
					}

				} catch (final Exception e) {
					e.printStackTrace();
				}

				adapter.notifyDataSetChanged();

				if (state.contains("10001") && !state.contains("-10001")) {

				} else if (state.contains("-10001")) {
					Log.d("ww", "参数不完整");
				} else if (state.contains("-10002")) {
					// -10002 opens LoginActivity while this screen stays open underneath it.
					FDToastUtil.show(AddQuestionAnswerActivity.this,"你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(AddQuestionAnswerActivity.this,LoginActivity.class);
					startActivity(intent);
					System.out.println("安全验证失败");
					Log.d("ww", "安全验证失败");
				} else if (state.contains("-10003")) {
					Log.d("ww", "系统错误，请稍后重试！");
				}

				break;
			}
			;
		}

	};

	/**
	 * Handles the changeLastTime reply using the same state codes as the detail reply. Only
	 * success closes the screen, with result 1.
	 */
	private final Handler changeLastTimeHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 2002:

				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				String state = DataUtils.getString(map, "state");
 
				if (state.contains("10001") && !state.contains("-10001")) {
					setResult(1);
					finish();
					FDToastUtil.show(AddQuestionAnswerActivity.this,"修改持续时间成功");
				} else if (state.contains("-10001")) {
					Log.d("ww", "参数不完整");
				} else if (state.contains("-10002")) {
					FDToastUtil.show(AddQuestionAnswerActivity.this,"你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(AddQuestionAnswerActivity.this,
							LoginActivity.class);
					startActivity(intent);
					System.out.println("安全验证失败");
					Log.d("ww", "安全验证失败");
				} else if (state.contains("-10003")) {
					Log.d("ww", "系统错误，请稍后重试！");
				}

				break;
			}
			;
		}

	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_question_answer);

		state = getIntent().getIntExtra("state", 1);

		netManagement = NetManagement.getNetManagement();

		// Credentials must be loaded first, because LoadSubjectItems and initControl both build
		// their request parameters from these fields.
		getPostData();
		LoadSubjectItems();
		initControl();

		myApplication = new MyApplication();
		fdImageLoader = FDImageLoader.getInstance(this);
		fdImageLoader.setBitmapShow(true);
		fdImageLoader.setImageSubDirInSDCard("msd");

		// In edit mode, initControl has already sent the detail request before imageList and the
		// adapter exist. The detail handler therefore relies on its reply being delivered after
		// onCreate returns.
		imageList = new ArrayList<Map<String, Object>>();
		initImageGridView();

		// Any state other than 1 locks the question, answer and subject. This matches the done
		// button, which then sends only the duration.
		if (state == 1) {
			myApplication.setTitleNohome(this, "添加问答");

		} else {
			myApplication.setTitleNohome(this, "编辑问答");
			question_tv.setEnabled(false);
			question_tv.setFocusable(false);
			answer_tv.setEnabled(false);
			answer_tv.setFocusable(false);
			item_selecte_spinner.setEnabled(false);
		}
		initEventListen();

	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// 重写onSaveInstanceState方法
		super.onSaveInstanceState(outState);
		// imageUrl is saved because the activity may be recreated while the camera or cropper
		// runs, and onActivityResult needs the path back.
		outState.putString("imageUrl", imageUrl);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		imageUrl = savedInstanceState.getString("imageUrl");
	}

	// 2.初始化页面控件
	public void initControl() {
		answer_images_gv = (GridView) findViewById(R.id.answer_images_gv);

		answer_tv = (TextView) findViewById(R.id.answer_tv);
		item_selecte_spinner = (Spinner) findViewById(R.id.subject_select_spinner);
		last_datetime_tv = (TextView) findViewById(R.id.last_datetime_tv);
		iv_last_time = (ImageView) findViewById(R.id.iv_last_time);
		question_tv = (TextView) findViewById(R.id.qustion_tv);

		// Only state 2 loads details. Any other non-1 state shows a locked, empty form.
		if (state == 2) {
			String s_id = getIntent().getStringExtra("s_id");
			getQuestionDetail("", s_id);
		}
	}

	// 3.初始化图片gridview
	@SuppressWarnings("unchecked")
	public void initImageGridView() {
		// The adapter maps each row's "path" value onto the img_item ImageView.
		final GridView gridView = answer_images_gv;

		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("path", "add");
		imageList.add(map3);

		final SimpleAdapter adapter = new SimpleAdapter(this, imageList,
				R.layout.image_item, new String[] { "path" },
				new int[] { R.id.img_item });
		// Binds each tile by hand and returns true, so the default binding never runs. The tag
		// keeps the path so the click listener can tell the "add" tile from a picture.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(final View view, final Object data,
					final String textRepresentation) {
				if (data != null) {
					final ImageView iv = (ImageView) view;
					iv.setTag(data);
					iv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							Object tag = v.getTag();
							// In add mode, tapping a picture opens DeleteActivity with its path
							// under request code 4, and that reply removes it. In edit mode, it
							// opens the web image viewer with a one-item list.
							if ("add".equals(tag.toString())) {
								showWindowImageSelectedDialog();
							} else {
								Intent intent = new Intent();
								ArrayList<String> urlList = new ArrayList<String>();
								if (state == 1) {
									intent.setClass(getApplicationContext(),
											DeleteActivity.class);
									try {
										intent.putExtra("imgpath",
												tag.toString());
									} catch (Exception e) {
									}
									startActivityForResult(intent, 4);
								} else {
									intent.setClass(AddQuestionAnswerActivity.this, ShowWebImageActivity.class);
									urlList.add(tag.toString());
									intent.putExtra("image",
											(ArrayList<String>) urlList);
									startActivity(intent);
								}
							}
						}
					});
					if ("add".equals(data.toString())) {

						iv.setImageResource(R.drawable.pic_add_iv);
					} else {
						Uri uri = null;
						// Data is normally the "path" String, so its text form is parsed. The map
						// branch handles a whole row being passed instead.
						if (data instanceof String) {
							uri = Uri.parse(textRepresentation);
						} else {
							try {

								Map<String, Object> map = (Map<String, Object>) data;

								Object temp = map.get("path");
								if (temp != null) {
									uri = Uri.parse(temp.toString());
								}
							} catch (Exception e) {
							}
						}

						if (uri != null) {
							String url = uri.toString().replace("file:///", "");
							fdImageLoader.displayImage(url, iv);
						}
					}
					return true;
				} else {
					return false;
				}

			}

		});

		gridView.setAdapter(adapter);

		this.adapter = adapter;
	}

	public void showWindowImageSelectedDialog() {

		// A bottom-aligned dialog with camera, gallery and cancel buttons. Its content is set
		// after show so that the layout AlertDialog installs on first show does not replace it.
		View v = LayoutInflater.from(this).inflate(R.layout.activity_dialog,
				null);
		final android.app.AlertDialog myDialog = new android.app.AlertDialog.Builder(
				this).create();
		myDialog.getWindow().setGravity(Gravity.BOTTOM);
		myDialog.show();
		myDialog.setContentView(v);

		Button camera = (Button) v.findViewById(R.id.camera);
		/* 设置照相的事件监听 */
		camera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The camera writes to the file prepared by getUri, which also records that path
				// in imageUrl. The result arrives as request code 2.
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, 2);
				myDialog.dismiss();
			}
		});

		Button photo = (Button) v.findViewById(R.id.photo);
		photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				Intent intent;
				// 选择图片
				if (Build.VERSION.SDK_INT < 19) {
					intent = new Intent(Intent.ACTION_GET_CONTENT);
				} else {
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.setAction(Intent.ACTION_PICK);
					intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				}
				intent.putExtra("crop", "true");
				intent.setType("image/*");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, 1);
				myDialog.dismiss();
			}
		});

		Button cancel = (Button) v.findViewById(R.id.cancel);
		/* 设置取消的事件监听 */
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				myDialog.dismiss();
			}
		});

	}

	/**
	 * Creates the MSD folder on external storage if needed and names a new file after the current
	 * millisecond time; for example, 1234 ms gives "1234.jpg". Each call overwrites imageUrl, so
	 * onActivityResult reads the path from the latest launch.
	 */
	private Uri getUri() {
		// MSD文件夹用来存放返回的图片
		final File file = new File(Environment.getExternalStorageDirectory(),
				"MSD");
		if (!file.exists()) {
			file.mkdirs();// 创建文件夹
		}

		// jinfile指定一个文件来保存输出的文件，路径从sdCard开始
		final String name = System.currentTimeMillis() + ".jpg";

		final File jinfile = new File(file, name);
		imageUrl = jinfile.getAbsolutePath();
		Log.d("getUri", imageUrl);
		// 得到一个系统标识的Uri对象
		final Uri uri = Uri.fromFile(jinfile);
		return uri;

	}

	// 5.输入数据验证
	public boolean validateInput() {
		// Returns false only when the question text is empty.
		if ("".equals(question_tv.getText().toString())) {
			return false;
		} else {
			return true;
		}

	}

	public void initEventListen() {
		View question_done_btn = findViewById(R.id.question_done_btn);
		if (question_done_btn != null) {
			question_done_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					String question = question_tv.getText().toString();
					String answer = answer_tv.getText().toString();
					String last_time = last_datetime_tv.getText().toString();

					String s_id = getIntent().getStringExtra("s_id");

					// Add mode checks the fields in order and reports only the first problem:
					// question, answer, a duration still showing the "选择时间" placeholder, then a
					// grid holding only the "add" tile.
					if (state == 1) {

						if ("".equals(question)) {
							FDToastUtil.show(AddQuestionAnswerActivity.this,
									"请输入问题");
						} else if ("".equals(answer)) {
							FDToastUtil.show(AddQuestionAnswerActivity.this,
									"请输入答案");
						} else if ("选择时间".equals(last_time)) {
							FDToastUtil.show(AddQuestionAnswerActivity.this,
									"请选择持续时间");
						} else if (imageList.size() == 1) {
							FDToastUtil.show(AddQuestionAnswerActivity.this,
									"请添加图片");
						} else {

							addQuestion(question, answer, last_time);
						}
					} else {

						// Edit mode skips those checks and sends only the duration for the "s_id"
						// extra.
						changeLastTime("", s_id, last_time);

					}
				}
			});

		}

		// Both the duration text and its icon open the same picker, which targets
		// last_datetime_tv.
		last_datetime_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final TextView tv = (TextView) findViewById(R.id.last_datetime_tv);
				showDateTimePicker(tv, true);
			}
		});

		iv_last_time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final TextView tv = (TextView) findViewById(R.id.last_datetime_tv);
				showDateTimePicker(tv, true);
			}
		});

	}

	/**
	 * Writes the chosen year, month and day into last_datetime_tv as yyyy-MM-dd. monthOfYear goes
	 * straight into Calendar.MONTH, so it is zero-based.
	 */
	@Deprecated
	private void ShowDateDialog(final String date) {

		final View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_custom_date, null);
		DatePicker picker = (DatePicker) view.findViewById(R.id.datepicker);
		@SuppressWarnings("unused")
		final CustomDateDialog customDateDialog = new CustomDateDialog(this,
				picker, view, new CustomDateDialog.CustomDateDialogListener() {
					@Override
					public void onDateSet(final int year, final int monthOfYear,
							final int dayOfMonth) {

						final Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						final SimpleDateFormat sDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");

						TextView treatTimeTv = (TextView) findViewById(R.id.last_datetime_tv);
						treatTimeTv.setText(sDateFormat.format(calendar
								.getTime()));

					}
				});

	}

	// 6.Activity 跳转返回值处理
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		if (resultCode == RESULT_OK) {
			/** 从图片册出来的图片 */
			if (requestCode == 1 && data != null && data.getData() != null && !new File(imageUrl).exists()) {
				startPhotoZoom(data.getData());
			} else if (requestCode == 1) {
				Log.d("onActivityResult", imageUrl);
				addImageToGridView(imageUrl);

			}
			/** 相机出来的图片，需要剪裁 */
			if (requestCode == 2) {

				// Request 2 (camera): the photo is at imageUrl, so it is cropped next.
				// startPhotoZoom calls getUri again, which moves imageUrl to a fresh file for the
				// crop output.
				String actionUrl = imageUrl;
				final File file = new File(actionUrl);
				startPhotoZoom(Uri.fromFile(file));
			}

			/** 相机剪裁出来的图片 */
			if (requestCode == 3) {

				// Request 3 (crop): imageUrl now points at the crop output file.
				Log.d("onActivityResult", imageUrl);

				addImageToGridView(imageUrl);
			}

		}

		// DeleteActivity answers with result code 4 and the deleted path as its data string. Rows
		// whose "path" equals that string are removed.
		if ((requestCode == 4) && (resultCode == 4)) {

			String imageUri = data.getDataString();

			for (int i = 0; i < imageList.size(); i++) {
				Map<String, Object> img_map = imageList.get(i);
				Object temp = img_map.get("path");
				if (temp != null && !"".equals(temp.toString())) {
					if (imageUri.equals(temp.toString())) {
						imageList.remove(img_map);
						adapter.notifyDataSetChanged();
					}
				}
			}
			for (int i = 0; i < imageList.size(); i++) {
				Map<String, Object> img_map = imageList.get(i);
				Object temp = img_map.get("path");
				if (temp != null && !"".equals(temp.toString())) {
					if (imageUri.equals(temp.toString())) {
						imageList.remove(img_map);
						adapter.notifyDataSetChanged();
					}
				}
			}
			// A full grid of nine had lost its "add" tile, which comes back once one is deleted.
			if (!"add".equals(DataUtils.getString(imageList.get(imageList.size() - 1), "path"))) {
				Map<String, Object> map3 = new HashMap<String, Object>();
				map3.put("path", "add");
				imageList.add(map3);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Inserts the new image before the last row, which in add mode is the "add" tile. For example,
	 * eight pictures plus the tile make nine rows; the ninth insertion gives ten rows, size minus
	 * one is 9, so the tile is dropped and nine pictures remain.
	 */
	private void addImageToGridView(final String imagePath) {

		Log.d("addImageToGridView", imagePath);

		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("path", imagePath);
		imageList.add(imageList.size() - 1, map2);

		if ((imageList.size() - 1) >= 9) {
			imageList.remove(imageList.size() - 1);// 默认最多上传9张图片
		}

		adapter.notifyDataSetChanged();// 通知数据更新
	}

	/** 启动裁剪 */
	public void startPhotoZoom(final Uri uri) {

		// Asks a crop activity for a 1:1 crop scaled to 500 by 500. The output goes to a fresh
		// getUri file instead of coming back in the intent, and the result arrives as request code
		// 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("return-data", false);
		startActivityForResult(intent, 3);
	}

	// 1.服务器获取SpinList
	public void LoadSubjectItems() {
		// Requests the items for the subject_id stored in the "msd" preferences. The list request
		// names the doctor field "doc_id", whereas the other requests here use "doctor_id".
		String[] params_key = { "client_key", "device_id", "token", "doc_id",
				"subject_id" };
		String subjectID = FDSharedPreferencesUtil.get(this, "msd", "subject_id");
		String[] params_value = { client_key, device_id, token, doc_id,
				subjectID };

		final Handler callBackHandler = new Handler(new Handler.Callback() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean handleMessage(final Message msg) {
				switch (msg.what) {
				case 2002:
					List<Map<String, Object>> result = (List<Map<String, Object>>) ((HashMap<String, Object>) msg.obj)
							.get("list");
					// Reply rows are appended to subjectItemsList. The adapter has two "from" keys
					// but one target view, so only items_name is shown, forced to black text.
					subjectItemsList.addAll(result);
					SimpleAdapter simpleAdapter = new SimpleAdapter(
							getApplicationContext(), subjectItemsList,
							android.R.layout.simple_spinner_item, new String[] {
									"items_name", "items_id" },
							new int[] { android.R.id.text1 });
					simpleAdapter
							.setViewBinder(new SimpleAdapter.ViewBinder() {

								@Override
								public boolean setViewValue(final View view,
										final Object data,
										final String textRepresentation) {
									TextView view2 = (TextView) view
											.findViewById(android.R.id.text1);
									view2.setText(textRepresentation);
									view2.setTextColor(0xFF000000);
									return true;
								}

							});

					simpleAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					item_selecte_spinner.setAdapter(simpleAdapter);
					break;

				default:
					break;
				}
				return false;
			}
		});
		NetManagement mNetManagement = NetManagement.getNetManagement();
		mNetManagement.getJson(this, callBackHandler, params_key, params_value,
				Interfaces.SUB_ITEMS, null);
	}

	/**
	 * device_id, token and doc_id come from the "msd" shared preferences. Every request on this
	 * screen sends these values together with client_key.
	 */
	public void getPostData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
	}

	// 3.发布，提交问题
	public void addQuestion(final String question, final String answer,
			final String last_time) {

		final Map<String, String> params = new HashMap<String, String>();

		params.put("client_key", client_key);
		params.put("device_id", device_id);
		params.put("token", token);
		params.put("doctor_id", doc_id);

		@SuppressWarnings("unchecked")
		HashMap<String, Object> selsected_subject = (HashMap<String, Object>) item_selecte_spinner
				.getSelectedItem();
		String item_id = DataUtils.getString(selsected_subject, "items_id");

		params.put("item_id", item_id);
		params.put("question", question);
		params.put("answer", answer);
		params.put("last_time", last_time);

		final Map<String, Map<String, File>> fileMaps = new HashMap<String, Map<String, File>>();
		final HashMap<String, File> fileHashMap = new HashMap<String, File>();

		// Each file key is the counter plus the file's extension. i starts at 1 and is raised
		// before every row, so the first picture is keyed "2.jpg", the second "3.jpg", and so on.
		int i = 1;
		for (Map<String, Object> map : imageList) {
			i++;
			if (!"add".equals(DataUtils.getString(map, "path"))) {

				File file = new File(DataUtils.getString(map, "path"));

				String name = file.getName();
				String temp = name.substring(name.lastIndexOf("."));

				fileHashMap.put(i + temp, file);
			}
		}

		fileMaps.put("pic", fileHashMap);
		final HttpFileUpTool httpFileUpTool = new HttpFileUpTool();
		// The multipart upload runs off the main thread. Its outcome returns through handler so
		// the UI is only touched on the main thread.
		new Thread() {

			@Override
			public void run() {
				final String result = httpFileUpTool.postMultiImgArray(
						AddQuestionAnswerActivity.this,
						Interfaces.SUBJECTS_PUBLISH_CONTENT, params, fileMaps, "");
				if (result.contains("10001") && !result.contains("-10001")) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	// 4.根据s_id,获取答案和问题详情；并且显示在页面上（编辑）
	private void getQuestionDetail(final String text, final String s_id) {

		// The reply goes to questionDetailHandler, which fills the form.
		String[] params_name = { "client_key", "device_id", "token",
				"doctor_id", "s_id" };
		String[] params_value = { client_key, device_id, token, doc_id, s_id };
		netManagement.getJson(this, questionDetailHandler, params_name,
				params_value, Interfaces.SUBJECTS_QUESTION_ANSWER, text);
	}

	// 5.修改持续时间
	private void changeLastTime(final String text, final String s_id,
			final String change_time) {
		// Sends the picked duration as "change_time" for the given s_id. The reply goes to
		// changeLastTimeHandler.
		String[] params_name = { "client_key", "device_id", "token",
				"doctor_id", "s_id", "change_time" };
		String[] params_value = { client_key, device_id, token, doc_id, s_id,
				change_time };
		netManagement.getJson(this, changeLastTimeHandler, params_name,
				params_value, Interfaces.SUBJECTS_MODIFY, text);
	}

	@SuppressWarnings("hiding")
	static class CustomArrayAdapter<T> extends ArrayAdapter<T> {
		public CustomArrayAdapter(final Context ctx, final T[] objects) {
			super(ctx, android.R.layout.simple_spinner_item, objects);
		}

		@Override
		public View getDropDownView(final int position, final View convertView,
				final ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			tv.setTextColor(Color.RED);
			return view;
		}
	}

}

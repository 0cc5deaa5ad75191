/*
 * Lets a doctor write a message with a title, a body and up to three images, pick recipients from
 * one of three member lists, and upload it; sent messages are kept in a local database and paged
 * into a history list. Three panels take turns being visible: new_rl shows the history, rl1 the
 * recipient picker, and expandmsg_send_rl the compose form. The recipient lists go from
 * loadData1–3 through mHandler2 into a MemberAdapter on lv1. The send button passes the form to
 * sendMessage, which uploads on a background thread and hands the reply to parserResult on the UI
 * thread. Image picking runs through uploadimage, getUri, startPhotoZoom and onActivityResult,
 * which share imagePath and imgLinkMap.
 */
package com.norterix.net.microsearchdoctor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.Debug;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.kwapp.net.fastdevelop.utils.FDValidateUtil;
import com.calreto.tools.BitmapUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.ExpandMsgAdapter;
import com.norterix.net.microsearchdoctor.adapter.GalleryAdapter;
import com.norterix.net.microsearchdoctor.adapter.MemberAdapter;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.MSGDBUtil;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.HttpFileUpTool;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.DeleteActivity;
import com.norterix.net.microsearchdoctor.view.XListView;
import com.norterix.net.microsearchdoctor.view.XListView.IXListViewListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExpandFragment extends BaseFragment implements OnClickListener {
	Button btn1, btn2, btn3;
	EditText mEtTitle, mEtDetail;
	Button mBtnNew, mBtnSend;
	private ImageView iv_no_data;
	RelativeLayout rl1;
	XListView expandmsg_lv;
	LinearLayout image_ll, expandmsg_send_rl;
	ScrollView parent_sv;
	TextView uploadImg;

	Button finish, resend_btn, select;

	RelativeLayout new_rl;

	ListView lv1;
	ExpandMsgAdapter adapter;
	MemberAdapter adapter2;
	GalleryAdapter mGalleryAdapter;
	NetManagement mNetManagement;
	View expandView;
	MSGDBUtil db;
	String type, client_key, device_id, token, user_id = "", doc_id,
			imagePath, kryID;
	FDImageLoader fdimage;
	private HttpFileUpTool httpFileUpTool;
	private String doc_type;// 医生的类型
	// 存放图片链接
	LinkedHashMap<String, String> imgLinkMap = new LinkedHashMap<String, String>();
	CheckBox check_bg;
	/**
	 * Rows shown by ExpandMsgAdapter; pages after the first are appended to this same list in
	 * place.
	 */
	ArrayList<HashMap<String, Object>> data = null;
	/**
	 * Index of the next page that updateListView asks db.getMessageList for; setting it to 0 makes
	 * the next call rebuild the list from scratch.
	 */
	private int page = 0;// 当前页数
	/**
	 * Re-reads the credentials from the "msd" preferences on every request, so each request uses
	 * whatever token is stored at that moment.
	 */
	void getData() {
		client_key = "CLIENT_KEY_PLACEHOLDER";
		device_id = FDSharedPreferencesUtil.get(getActivity(), "msd",
				"device_id");
		token = FDSharedPreferencesUtil.get(getActivity(), "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id");
	}

	/**
	 * The three loaders differ only in endpoint; all reply to mHandler2, which fills lv1 with the
	 * returned members.
	 */
	private void loadData1() {
		String[] keys = { "client_key", "device_id", "token", "doc_id" };
		getData();
		String[] values = { client_key, device_id, token, doc_id };

		mNetManagement.getJson(getActivity(), mHandler2, keys, values,
				Interfaces.MEDICAL_RECORD_USER, null);
	}

	/**
	 * Same as loadData1, but for the second tab's endpoint.
	 */
	private void loadData2() {
		String[] keys = { "client_key", "device_id", "token", "doc_id" };
		getData();
		String[] values = { client_key, device_id, token, doc_id };

		mNetManagement.getJson(getActivity(), mHandler2, keys, values,
				Interfaces.RESERVATION_USER, null);
	}

	/**
	 * Same as loadData1, but for the third tab's endpoint.
	 */
	private void loadData3() {
		String[] keys = { "client_key", "device_id", "token", "doc_id" };
		getData();
		String[] values = { client_key, device_id, token, doc_id };

		mNetManagement.getJson(getActivity(), mHandler2, keys, values,
				Interfaces.CONSULT_USER, null);
	}

	/**
	 * Handles a 2002 reply the same way mHandler2 does, but without checking for a missing
	 * activity.
	 */
	private final Handler mHandler1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:

				HashMap<String, Object> list1 = (HashMap<String, Object>) msg.obj;

				// "10001" is matched exactly, while the negative codes are matched with contains,
				// so a "-10001" reply never takes the success branch.
				String state = list1.get("state").toString().trim();
				if (state != null && !state.equals("")) {

					if (state.equals("10001")) {
						ArrayList<HashMap<String, Object>> list2 = (ArrayList<HashMap<String, Object>>) list1
								.get("msg");
						// A new adapter on each reply drops any earlier checkbox choices, since
						// later steps read the selection from adapter2.
						adapter2 = new MemberAdapter(getActivity(), list2);
						lv1.setAdapter(adapter2);
						adapter2.notifyDataSetChanged();
					} else if (state.contains("-10001")) {

						System.out.println("参数不完整");

					} else if (state.contains("-10002")) {
						FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
						Intent intent = new Intent();
						intent.setClass(getActivity(), LoginActivity.class);
						startActivity(intent);

						System.out.println("安全验证失败");

					} else if (state.contains("-10003")) {

						System.out.println("list2没有数据");

					} else if (state.contains("-10004")) {

						System.out.println("系统错误，请稍后重试");

					}

				}

				break;
			default:
				break;
			}
		}
	};
	/**
	 * Receives the member-list replies from loadData1–3; a 2002 message carries a HashMap whose
	 * "state" holds the status and whose "msg" holds the rows.
	 */
	private final Handler mHandler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				// A reply that comes after the user has left the screen has no activity to show in.
				if (getActivity() == null) {
					break;
				}

				HashMap<String, Object> list1 = (HashMap<String, Object>) msg.obj;

				String state = list1.get("state").toString().trim();

				if (state != null && !state.equals("")) {

					if (state.equals("10001")) {
						ArrayList<HashMap<String, Object>> list2 = (ArrayList<HashMap<String, Object>>) list1
								.get("msg");

						adapter2 = new MemberAdapter(getActivity(), list2);
						lv1.setAdapter(adapter2);

						adapter2.notifyDataSetChanged();
					} else if (state.contains("-10001")) {

						System.out.println("参数不完整");

					} else if (state.contains("-10002")) {
						// This code toasts a re-login message and opens LoginActivity.
						FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
						Intent intent = new Intent();
						intent.setClass(getActivity(), LoginActivity.class);
						startActivity(intent);

						System.out.println("安全验证失败");

					} else if (state.contains("-10003")) {

						System.out.println("list2没有数据");

					} else if (state.contains("-10004")) {

						System.out.println("系统错误，请稍后重试");

					}
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Handles a 2002 reply the same way mHandler1 does.
	 */
	private final Handler mHandler3 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:

				HashMap<String, Object> list1 = (HashMap<String, Object>) msg.obj;

				String state = list1.get("state").toString().trim();
				if (state != null && !state.equals("")) {

					if (state.equals("10001")) {
						ArrayList<HashMap<String, Object>> list2 = (ArrayList<HashMap<String, Object>>) list1
								.get("msg");
						adapter2 = new MemberAdapter(getActivity(), list2);
						lv1.setAdapter(adapter2);
						adapter2.notifyDataSetChanged();
					} else if (state.contains("-10001")) {

						System.out.println("参数不完整");

					} else if (state.contains("-10002")) {
						FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
						Intent intent = new Intent();
						intent.setClass(getActivity(), LoginActivity.class);
						startActivity(intent);

						System.out.println("安全验证失败");

					} else if (state.contains("-10003")) {

						System.out.println("list2没有数据");

					} else if (state.contains("-10004")) {

						System.out.println("系统错误，请稍后重试");

					}

				}

				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Filled by loadErrorCode at the end of init; parserResult treats only the value "success" as
	 * a sent message.
	 */
	private final Map<String, String> erroeCodeMap = new HashMap<String, String>();

	/* 加载错误代码 */
	public void loadErrorCode() {
		erroeCodeMap.put("10001", "success");
		erroeCodeMap.put("-10001", "参数不完整");
		erroeCodeMap.put("-10002", "安全验证失败");
		erroeCodeMap.put("-10003", "没有可发送的对象");
	}

	@Override
	public void onResume() {
		// Each resume returns to the history panel and reloads from the first page.
		super.onResume();
		page = 0;
		updateListView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with no parent, and init must run after this, because every view
		// lookup goes through expandView.
		expandView = LayoutInflater.from(getActivity()).inflate(
				R.layout.activity_expand, null);
		init();
		return expandView;
	}

	/**
	 * Looks up and wires the views, the image loader, the database and the upload tool. The field
	 * reads here use the same "msd" preferences as getData.
	 */
	public void init() {
		page = 0;// 初始化为0
		fdimage = FDImageLoader.getInstance(getActivity());
		fdimage.setImageSubDirInSDCard("msd");
		fdimage.setBitmapShow(true);
		mNetManagement = NetManagement.getNetManagement();
		iv_no_data = (ImageView) expandView.findViewById(R.id.iv_no_data);
		rl1 = (RelativeLayout) expandView.findViewById(R.id.rl1);
		lv1 = (ListView) expandView.findViewById(R.id.lv1);
		btn1 = (Button) expandView.findViewById(R.id.bt1);
		btn2 = (Button) expandView.findViewById(R.id.bt2);
		btn3 = (Button) expandView.findViewById(R.id.bt3);

		resend_btn = (Button) expandView.findViewById(R.id.resend_btn);
		select = (Button) expandView.findViewById(R.id.select);
		finish = (Button) expandView.findViewById(R.id.finish);

		btn1.setOnClickListener(this);

		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		resend_btn.setOnClickListener(this);
		select.setOnClickListener(this);
		finish.setOnClickListener(this);
		db=MSGDBUtil.getInstance(getActivity());

		httpFileUpTool = new HttpFileUpTool();

		doc_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id");

		doc_type = FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_type");

		// 图片上传的
		uploadImg = (TextView) expandView.findViewById(R.id.uploadImg);
		uploadImg.setOnClickListener(this);
		image_ll = (LinearLayout) expandView.findViewById(R.id.image_ll);

		expandmsg_send_rl = (LinearLayout) expandView
				.findViewById(R.id.expandmsg_send_rl);
		new_rl = (RelativeLayout) expandView.findViewById(R.id.new_rl);
		expandmsg_lv = (XListView) expandView.findViewById(R.id.expandmsg_lv);
		// Pull-to-refresh is off; pulling up calls updateListView with page above 0, which appends
		// the next page.
		expandmsg_lv.setPullRefreshEnable(false);
		expandmsg_lv.setXListViewListener(new IXListViewListener() {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				updateListView();
			}
		});
		expandmsg_lv.setPullLoadEnable(true);// 开启上拉加载功能
		parent_sv = (ScrollView) expandView.findViewById(R.id.parent_sv);

		// EditText赋值
		mEtTitle = (EditText) expandView.findViewById(R.id.et_expand_title);
		mEtDetail = (EditText) expandView.findViewById(R.id.et_expand_edit);

		// 新建btn监听
		mBtnNew = (Button) expandView.findViewById(R.id.btn_expand_new);
		mBtnNew.setBackgroundDrawable(BitmapUtil.newSelector(getActivity(),
				mBtnNew.getBackground()));

		// Hides the history, selects the first tab, shows the recipient picker and raises
		// Constant.backflag before loading the first member list.
		mBtnNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new_rl.setVisibility(View.GONE);
				btn1.setSelected(true);
				btn2.setSelected(false);
				btn3.setSelected(false);
				rl1.setVisibility(View.VISIBLE);
				Constant.backflag = true;
				loadData1();
			}
		});

		mBtnSend = (Button) expandView.findViewById(R.id.btn_expand_send);
		mBtnSend.setBackgroundDrawable(BitmapUtil.newSelector(getActivity(),
				mBtnSend.getBackground()));

		mBtnSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// If either field is empty after trimming, a toast is shown and nothing is sent.
				String title = mEtTitle.getText().toString().trim();
				String content = mEtDetail.getText().toString().trim();

				if (FDValidateUtil.isEmptyString(title)) {
					FDToastUtil.show(getActivity(), "请输入标题");
				} else if (FDValidateUtil.isEmptyString(content)) {
					FDToastUtil.show(getActivity(), "请输入内容");
				} else {
					// Joins the image paths with a trailing comma, e.g. two images give
					// "/a.jpg,/b.jpg,". The result goes into the local record only; the upload
					// reads imgLinkMap itself.
					String imgPath = "";
					Iterator<String> it = imgLinkMap.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						imgPath += imgLinkMap.get(key) + ",";
					}
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("title", title);
					map.put("content", content);
					map.put("imgpaths", imgPath);
					map.put("doc_id", doc_id);
					map.put("doc_type", doc_type);
					// The send time in milliseconds, stored as a string in the database record.
					map.put("datetime", System.currentTimeMillis()+"");
					sendMessage(map);

				}
			}
		});
		loadErrorCode();
	}

	// 图片上传的的代码
	public void uploadimage() {
		// Shows a dialog at the bottom with camera, album and cancel choices. The first two call
		// getUri before launching, which sets the imagePath that onActivityResult reads later.
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.activity_dialog, null);
		// 弹出窗口，让用户选择获取图片的方式
		final AlertDialog myDialog = new AlertDialog.Builder(getActivity())
				.create();

		// Gravity is set before show, and the content view is set after it.
		myDialog.getWindow().setGravity(Gravity.BOTTOM);
		myDialog.show();
		myDialog.setContentView(view);

		Button camera = (Button) view.findViewById(R.id.camera);
		camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				// Request 2 is the camera; onActivityResult then sends the shot through
				// startPhotoZoom.
				startActivityForResult(intent, 2);
				myDialog.dismiss();

			}

		});

		Button photo = (Button) view.findViewById(R.id.photo);
		photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				// Asks the picker to crop to 1:1 at 500×500 and write to a fresh file; request 1.
				intent.putExtra("crop", "true");
				// aspectX aspectY 是宽高的比例
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				// outputX outputY 是裁剪图片宽高
				intent.putExtra("outputX", 500);
				intent.putExtra("outputY", 500);
				intent.setType("image/*");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, 1);
				myDialog.dismiss();

			}
		});
		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});

	}

	/**
	 * Starts a crop of uri with request 3. Because getUri is called here, imagePath moves to the
	 * new output file, and since "return-data" is false the result is read from that file rather
	 * than from the intent.
	 */
	public void startPhotoZoom(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 传递输出位置
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("return-data", false);
		startActivityForResult(intent, 3);

	}

	/**
	 * 得到Uri
	 */
	private Uri getUri() {
		// Makes the MSD folder on external storage if needed and names the file by the current
		// time in milliseconds. Each call overwrites imagePath, so only the latest pending capture
		// is tracked.
		File file = new File(Environment.getExternalStorageDirectory(), "MSD");
		if (!file.exists()) {
			file.mkdirs();
		}
		String imageName = System.currentTimeMillis() + ".jpg";
		file = new File(file, imageName);
		imagePath = file.getAbsolutePath();
		Uri uri = Uri.fromFile(file);
		return uri;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Checks every member in the list; nothing happens before a member list has loaded.
		case R.id.select:
			// lv1 holds a MemberAdapter only once a member list has loaded.
			MemberAdapter orader1 = (MemberAdapter) lv1.getAdapter();
			if (orader1 == null) {
				break;
			}

			orader1.selectCheckedAll(true);// 传入true全选
			orader1.notifyDataSetChanged();
			break;
		case R.id.finish:
			// Moves on to the compose form only if at least one recipient is checked in adapter2.
			if (adapter2 == null || adapter2.getIds().size() <= 0) {
				FDToastUtil.show(getActivity(), "请选择发送对象");
			} else {
				new_rl.setVisibility(View.GONE);
				expandmsg_send_rl.setVisibility(View.VISIBLE);
				rl1.setVisibility(View.GONE);
			}

			break;
		case R.id.bt1:
			btn1.setSelected(true);
			btn2.setSelected(false);
			btn3.setSelected(false);
			loadData1();
			// adapter is the history list's adapter; lv1 only refreshes later, when mHandler2
			// receives the reply.
			adapter.notifyDataSetChanged();
			break;
		case R.id.bt2:
			loadData2();
			adapter.notifyDataSetChanged();
			btn1.setSelected(false);
			btn2.setSelected(true);
			btn3.setSelected(false);
			break;
		case R.id.bt3:
			btn1.setSelected(false);
			btn2.setSelected(false);
			btn3.setSelected(true);
			loadData3();
			adapter.notifyDataSetChanged();
			break;
		case R.id.resend_btn:
			// Returns to the recipient picker without reloading it, so earlier checkbox choices
			// remain.
			new_rl.setVisibility(View.GONE);
			rl1.setVisibility(View.VISIBLE);
			Constant.backflag = true;
			break;
		case R.id.uploadImg:
			// The limit is the number of entries in imgLinkMap: a fourth pick is refused with a
			// toast.
			if (imgLinkMap.size() >= 3) {
				FDToastUtil.show(getActivity(), "您最多只能上传3张图片");
			} else {
				uploadimage();
			}
			break;
		}
	}

	/**
	 * Only ever incremented, so keys stay unique after deletions; e.g. add two images (keys 1 and
	 * 2), delete key 1, and the next image gets key 3.
	 */
	int imageIndex = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// -1 is Activity.RESULT_OK; the delete result at the end is checked separately.
		if (resultCode == -1) {
			System.out.println("imagePath1:" + imagePath);
			// If the picker returned a URI but left no file at imagePath, that URI is cropped;
			// otherwise the picker already wrote imagePath and the image is added directly.
			if (requestCode == 1 && data != null && data.getData() != null
					&& (imagePath == null || !new File(imagePath).exists())) {
				startPhotoZoom(data.getData());
			} else if (requestCode == 1) {// 相册
				imageIndex++;
				imgLinkMap.put(imageIndex + "", imagePath);
				createImageView();
			}
			if (requestCode == 2) {// 相机
				// The camera wrote the full image to imagePath; cropping it moves imagePath to the
				// cropped file, which request 3 then records.
				File file = new File(imagePath);
				startPhotoZoom(Uri.fromFile(file));
			}
			if (requestCode == 3) {// 结果
				imageIndex++;
				imgLinkMap.put(imageIndex + "", imagePath);
				createImageView();
			}
		}

		// DeleteActivity answers with result code 4 to remove the image; kryID was set by the
		// thumbnail click that opened it.
		if (requestCode == 4 && resultCode == 4) {
			imgLinkMap.remove(kryID);
			createImageView();
		}
	}

	/**
	 * 发送消息
	 */
	public void sendMessage(final HashMap<String, Object> map) {
		// The compose form with the send button is only shown after the finish case confirms
		// adapter2 has a checked id. The recipients are taken from adapter2 at the moment of
		// sending.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("client_key", "CLIENT_KEY_PLACEHOLDER");
		params.put("device_id",
				FDSharedPreferencesUtil.get(getActivity(), "msd", "device_id"));
		params.put("token",
				FDSharedPreferencesUtil.get(getActivity(), "msd", "token"));
		params.put("doc_id",
				FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id"));
		Map<String, Boolean> map2 = adapter2.getIds();
		Iterator<String> it = map2.keySet().iterator();
		String idsStr = "";
		while (it.hasNext()) {
			String str = it.next();
			idsStr += str + ",";

		}
		// Removes the trailing comma, e.g. ids 3 and 7 give "3,7," and then "3,7"; at least one id
		// is needed.
		idsStr = idsStr.substring(0, idsStr.length() - 1);
		params.put("user_id", "" + idsStr);
		params.put("title", DataUtils.getString(map, "title"));
		params.put("message", DataUtils.getString(map, "content"));

		Map<String, File> files = new HashMap<String, File>();
		final Map<String, Map<String, File>> fileMaps = new HashMap<String, Map<String, File>>();
		it = imgLinkMap.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String imgPath = imgLinkMap.get(key);
			// The file key is the name from the last slash on, e.g. "/storage/MSD/123.jpg" gives
			// "/123.jpg".
			files.put(imgPath.substring(imgPath.lastIndexOf("/"),
					imgPath.length()), new File(imgPath));
		}
		// All images go under the single multipart field "pic".
		fileMaps.put("pic", files);
		// The upload runs off the UI thread. The result is posted back with runOnUiThread because
		// parserResult changes views. The activity is taken now: once the user has left the
		// screen the fragment has none.
		final Activity activity = getActivity();
		new Thread() {
			@Override
			public void run() {
				final String result = httpFileUpTool.postMultiImgArray(
						activity, Interfaces.DOCTORSENDMESSAGETOUSERS,
						params, fileMaps, "");
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						parserResult(result,map);

					}
				});
			}
		}.start();
	}

	/**
	 * On success, clears the title, body, thumbnails and imgLinkMap, stores map in the local
	 * database and reloads from page 0, which also brings back the history panel.
	 */
	private void parserResult(String result,HashMap<String, Object> map) {
		String s = result;
		// Any response that contains "10001" but not "-10001" is reduced to that code. Any other
		// response is looked up whole in erroeCodeMap, and everything except "success" shows the
		// failure toast.
		if (result.contains("10001") && !result.contains("-10001")) {
			s = "10001";
		}
		if (DataUtils.getString(erroeCodeMap, s).equals("success")) {
			
			mEtTitle.setText("");
			mEtDetail.setText("");
			image_ll.removeAllViews();
			imgLinkMap.clear();
			//将消息插入到数据库
			db.addMessage(map);
			page=0;
			updateListView();
		} else {
			FDToastUtil.show(expandView.getContext(), "发送失败");
		}

	}

	@SuppressWarnings("deprecation")
	private void createImageView() {
		image_ll.removeAllViews();
		Iterator<String> it = imgLinkMap.keySet().iterator();
		while (it.hasNext()) {
			final String key = it.next();
			final String path = imgLinkMap.get(key);
			LinearLayout ll = new LinearLayout(getActivity());
			LinearLayout.LayoutParams llpr = new LinearLayout.LayoutParams(110,
					100);
			ll.setLayoutParams(llpr);
			ImageView img = new ImageView(getActivity());
			fdimage.displayImage(path, img);
			img.setScaleType(ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(100,
					100);
			img.setLayoutParams(ivlp);
			img.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					kryID = key;
					Intent intent = new Intent(getActivity(),
							DeleteActivity.class);
					intent.putExtra("imgpath", path);
					startActivityForResult(intent, 4);
					Debug.print("key:" + key + "  imgpath" + path);

				}

			});
			ImageView iv1 = new ImageView(getActivity());
			iv1.setScaleType(ScaleType.CENTER);
			LinearLayout.LayoutParams iv1lp = new LinearLayout.LayoutParams(10,
					100);
			iv1.setLayoutParams(iv1lp);
			ll.addView(img);
			ll.addView(iv1);
			image_ll.addView(ll);

		}
	}

	/**
	 * 更新数据
	 */
	public void updateListView() {
		// Always shows the history panel first. Page 0 replaces data and the adapter, and turns
		// off load-more if fewer than 20 rows came back.
		new_rl.setVisibility(View.VISIBLE);
		rl1.setVisibility(View.GONE);
		expandmsg_send_rl.setVisibility(View.GONE);	
		if(page==0){
			data=db.getMessageList(page,doc_id);
			if (data.size() == 0) {
				iv_no_data.setVisibility(View.VISIBLE);
			} else {
				iv_no_data.setVisibility(View.GONE);
			}
			adapter = new ExpandMsgAdapter(getActivity(), data);
			expandmsg_lv.setAdapter(adapter);
			if(data.size()<20){
				expandmsg_lv.setPullLoadEnable(false);
			}
		}else{
			// Appends the next page. A total that isn't a multiple of 20 means the last page was
			// short, e.g. 20 + 5 = 25 and 25 % 20 = 5, so load-more is turned off.
			data.addAll(db.getMessageList(page,doc_id));
			adapter.notifyDataSetChanged();
			expandmsg_lv.stopLoadMore(); 
			// 最后一页不满20条时关闭上拉加载
			if(data.size()%20!=0){
				expandmsg_lv.setPullLoadEnable(false);
			}

		}				
		// Advances in both branches, so the next load-more asks for the following page.
		page++;
		
	}

	/**
	 * Does nothing until onCreateView has run, since new_rl is null until then. Otherwise it shows
	 * the history panel and clears Constant.backflag on a background thread after one second.
	 */
	public void initView() {
		if (new_rl != null) {
			new_rl.setVisibility(View.VISIBLE);
			rl1.setVisibility(View.GONE);
			expandmsg_send_rl.setVisibility(View.GONE);			
			new Thread() {
				public void run() {

					try {
						sleep(1000);
						Constant.backflag = false;
					} catch (InterruptedException e) {

						e.printStackTrace();
					}

				}

			}.start();

		}
	}
}

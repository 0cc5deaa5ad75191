/*
 * Runs a group chat screen that reads the group name, room id, thumbnail and friend user from the
 * launching intent, binds the chat views, and registers four broadcast receivers in onCreate that
 * onDestroy unregisters. The user switches between typing and a hold-to-talk button that drives
 * the shared VoiceUtil recorder. The user can also take a photo or pick one from the gallery, and
 * the result is compressed in onActivityResult. The field imagePath links the photo steps: getUri
 * sets it before the camera starts, onSaveInstanceState keeps it across recreation, and
 * onActivityResult replaces it with the compressed file's path.
 */
package com.norterix.net.microsearchdoctor.work.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.DbUtils;
import com.calreto.tools.DisplayMetricsUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.ExceptionUtil;
import com.norterix.net.microsearchdoctor.util.OtherUtil;
import com.norterix.net.microsearchdoctor.util.Tools;
import com.norterix.net.microsearchdoctor.util.VoiceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class GroupChatActivity extends Activity implements View.OnClickListener{
	/**
	 * Points at the most recently created chat screen, because onCreate assigns it on each
	 * creation.
	 */
	public static GroupChatActivity instance = null;
	static DbUtils db;
	static GroupChatAdapter groupChatAdapter;
	
	private ImageView btnback;
	private TextView tv_roomName;
	private ImageView group_user;
	private Button send_btn;
	private Button btn_press_voice;
    private Button btn_voice_chat;
    private Button addPic;
    private EditText chat_et;
	private static ListView listView;
	
	/**
	 * Handles two actions on one filter: the group being dissolved and the group being renamed.
	 */
	private DeleteGroupRoomCloseCurrentGroupChatActivityReceiver closeCurrentGroupChatActivityReceiver;
	
	private SendGroupVoiceMessageReceiver sendGroupVoiceMessageReceiver;
	private SendGroupPICMessageReceiver sendGroupPicMessageReceiver;
	private GrMessReceiver receiver2;

	private long send_time;
	private final boolean isGroupChat = true;
	private String roomName = "";
	private String groupId;
	private String groupName;
	String group_head_thumbnail = "";
	private Dialog dialog;
	/**
	 * Holds either the camera output URI built by getUri or the content URI returned by the
	 * gallery picker.
	 */
	private Uri uri;// 原图路径
	private String str;// 消息
	private String room_id = "";

	private Dialog volumeDialog;
	private ImageView iv_volume1;
	private ImageView iv_volume2;
	private ImageView iv_volume3;
	private String friendUser = null;
	private OtherUtil otherUtil;
	VoiceUtil voiceUtil;
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera output path if the activity was recreated while the camera app was
		// open. Without this, request 2 would compress the default empty path instead of the
		// photo.
		if (savedInstanceState != null && savedInstanceState.getString("imagePath") != null) {
			imagePath = savedInstanceState.getString("imagePath");
		}
		instance = this;
		setContentView(R.layout.activity_group_chat);

		groupName = getIntent().getStringExtra("groupName");
		// The room name comes from the "roomid" extra. The close/rename receiver compares it with
		// each broadcast's group_jid.
		roomName = getIntent().getStringExtra("roomid");
		group_head_thumbnail = getIntent().getStringExtra("head_portrait_thumb");
		friendUser = getIntent().getStringExtra("friendUser");

		// initVolumeView is the only place voiceUtil is assigned, and onPause calls voiceUtil, so
		// this call must stay in onCreate.
		setViews();
		setDatas(roomName);
		
		initVolumeView();

		sendGroupVoiceMessageReceiver = new SendGroupVoiceMessageReceiver();
		IntentFilter voicefilter = new IntentFilter("action_send_group_voice_message");
		registerReceiver(sendGroupVoiceMessageReceiver, voicefilter);

		sendGroupPicMessageReceiver = new SendGroupPICMessageReceiver();
		IntentFilter picfilter = new IntentFilter("action_send_group_pic_message");
		registerReceiver(sendGroupPicMessageReceiver, picfilter);

		closeCurrentGroupChatActivityReceiver = new DeleteGroupRoomCloseCurrentGroupChatActivityReceiver();
		IntentFilter closeCurrentfilter = new IntentFilter("DeleteGroupRoomCloseCurrentGroupChatActivity");
		// One filter carries both actions, and the receiver chooses its branch by the intent's
		// action.
		closeCurrentfilter.addAction("updateGroupName");
		registerReceiver(closeCurrentGroupChatActivityReceiver, closeCurrentfilter);

		IntentFilter newfilter = new IntentFilter();
		newfilter.addAction("action_new_group_answer");
		// This receiver is a field initializer, so it already exists when onCreate runs.
		registerReceiver(receiver, newfilter); 	
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			receiver2 = new GrMessReceiver();
			IntentFilter filter = new IntentFilter();
		} catch (Exception e) {	e.printStackTrace();}		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each receiver registered in onCreate is unregistered here, and the two lists must stay
		// paired. Unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		unregisterReceiver(closeCurrentGroupChatActivityReceiver);
		unregisterReceiver(receiver);
		unregisterReceiver(sendGroupVoiceMessageReceiver);
		unregisterReceiver(sendGroupPicMessageReceiver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imagePath", imagePath);
	}

	private void setDatas(String roomName) {}
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {}
	};
	public static void updatas(String roomName){}
	int connection = 0;

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the volume dialog and stops any voice playback when the screen leaves the
		// foreground.
		voiceUtil.dismissVolumeDialog();
		voiceUtil.stopPlaying();
	}

	class DeleteGroupRoomCloseCurrentGroupChatActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("DeleteGroupRoomCloseCurrentGroupChatActivity".equals(intent.getAction())) {
				String group_jid = intent.getStringExtra("group_jid");
				// Only closes this screen when the dissolved group's jid matches this room, so
				// broadcasts for other groups are ignored.
				if (roomName.equals(group_jid)) {
					Tools.showInfo(context, "群主已经解散群");
					finish();
				}
			} else if ("updateGroupName".equals(intent.getAction())) {// 更改群名称
				groupName = intent.getStringExtra("groupName");
				String group_jid = intent.getStringExtra("group_jid");
				// The title is updated only when the renamed group is this room.
				if (roomName.equals(group_jid)) {
					Tools.showInfo(context, "群主更改群名称");
					tv_roomName.setText(groupName);
				}
			}
		}
	}

	public void initVolumeView(){
		// VoiceUtil is obtained with the application context, so the recorder it returns does not
		// depend on this activity's context.
		voiceUtil = VoiceUtil.getInstance(getApplicationContext());

		View view = getLayoutInflater().inflate(R.layout.dialog_volume, null);
		// If inflation returns null, the three volume image views stay null.
		if(view != null){
			iv_volume1 = (ImageView) view.findViewById(R.id.iv_volume1);
			iv_volume2 = (ImageView) view.findViewById(R.id.iv_volume2);
			iv_volume3 = (ImageView) view.findViewById(R.id.iv_volume3);	
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		volumeDialog = builder.create();
	}

	private void setViews() {
		groupId = getIntent().getStringExtra("groupId");

		btnback = (ImageView) findViewById(R.id.btnback);
		group_user = (ImageView) findViewById(R.id.group_user);
		btnback.setOnClickListener(this);
		group_user.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listView);
		btn_voice_chat = (Button) findViewById(R.id.btn_voice_chat);
		btn_voice_chat.setOnClickListener(this);
		addPic = (Button) findViewById(R.id.addPic);
		addPic.setOnClickListener(this);
		btn_press_voice = (Button) findViewById(R.id.btn_press_voice);
		tv_roomName = (TextView) findViewById(R.id.tv_roomName);
		send_btn = (Button) findViewById(R.id.send_btn);
		send_btn.setOnClickListener(this);
		chat_et = (EditText) findViewById(R.id.chat_et);
		
		// The adapter is a static field shared by every instance of this screen.
		listView.setAdapter(groupChatAdapter);

		// Scrolls to the last message so the newest entry is visible on open.
		listView.setSelection(groupChatAdapter.getCount() - 1);

		// 获取焦点时 触摸listView 键盘收起
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(chat_et.getWindowToken(), 0);
				return false;
			}
		});
		otherUtil = OtherUtil.getInstance();
		// Hold-to-talk button: pressing starts a recording, lifting stops it, and a cancelled
		// gesture stops it without the length check.
		btn_press_voice.setOnTouchListener(new View.OnTouchListener() {
					private MediaRecorder mediaRecorder;
					String path = "";
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						try {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN: {

								try {
									// Stops playback before recording.
									if(voiceUtil.isPlaying()) voiceUtil.stopPlaying();
									voiceUtil.startRecord(GroupChatActivity.this);
									// Keeps the path of the new recording in this listener's own
									// field.
									path = voiceUtil.getVoicePath();
								} catch (Exception e) {
									ExceptionUtil.handleException(e);
								}
								break;

							}
							case MotionEvent.ACTION_UP: {

								try {
									// The return value of dismissVolumeDialog decides whether the
									// recording was long enough. When it is false, the recording
									// is stopped and a "too short" toast is shown.
									boolean isSend = voiceUtil.dismissVolumeDialog();
									if(!isSend){
										voiceUtil.stopRecord();
										FDToastUtil.show(GroupChatActivity.this, "录制时间太短");
										return false;
									}
									voiceUtil.stopRecord();
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							}
							case MotionEvent.ACTION_CANCEL: {
								// A cancel, such as the system taking over the gesture, closes the
								// dialog and stops recording without showing a message.
								try {
									voiceUtil.dismissVolumeDialog();
									voiceUtil.stopRecord();
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return false;
					}
				});

		chat_et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Any non-empty text, even only spaces, shows the send button and hides the voice
				// toggle. Empty text does the opposite.
				if (!"".equals(s.toString())) {
					btn_voice_chat.setVisibility(View.GONE);
					send_btn.setVisibility(View.VISIBLE);
				} else {
					btn_voice_chat.setVisibility(View.VISIBLE);
					send_btn.setVisibility(View.GONE);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_voice_chat:
			// Swaps the text box for the press-to-talk button and back. The text box gets focus
			// when it reappears.
			if (chat_et.getVisibility() == View.VISIBLE) {
				chat_et.setVisibility(View.GONE);
				btn_press_voice.setVisibility(View.VISIBLE);
			} else {
				chat_et.setVisibility(View.VISIBLE);
				chat_et.requestFocus();
				btn_press_voice.setVisibility(View.GONE);
			}
			break;
		case R.id.btnback:
			finish();
			break;
		case R.id.group_user:
			// Opens the group details screen with this chat's group id and name.
			Intent intent = new Intent(GroupChatActivity.this, ChatRoomDetailsActivity.class);
			intent.putExtra("group_id", groupId);
			intent.putExtra("groupName", groupName);
			startActivity(intent);
			break;
		case R.id.addPic:
			createUploadDialogNotCrop();
			break;
		case R.id.send_btn:
			// The text is trimmed before sending, so leading and trailing spaces are dropped.
			str = chat_et.getText().toString().trim();
			sendText(str);
			break;
		}
	}
	public class SendGroupVoiceMessageReceiver extends
			BroadcastReceiver {

		private String internetvoicePath;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	class GrMessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
		}
	};
	
	public class SendGroupPICMessageReceiver extends BroadcastReceiver {

		private String internetPicPath;
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * 选择照片界面dialog
	 */
	private void createUploadDialogNotCrop() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_pic, null);
		dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);

		// Offers three choices: camera (request code 2), gallery (request code 1), and cancel.
		TextView tv1 = (TextView) view.findViewById(R.id.tv1);
		tv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// getUri sets imagePath before the camera starts, and request 2 in
				// onActivityResult reads that path.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, 2);
				dialog.dismiss();
			}
		});

		TextView tv2 = (TextView) view.findViewById(R.id.tv2);
		tv2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				// On API 19 and above, setAction replaces ACTION_OPEN_DOCUMENT with ACTION_PICK on
				// the media store images. That URI can then be queried for its DATA column.
				if (Build.VERSION.SDK_INT >= 19) {// 如果是4.4及以上版本
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.setAction(Intent.ACTION_PICK);
					intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				} else {
					intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
				}
				intent.putExtra("return-data", true);
				intent.setType("image/*");
				startActivityForResult(intent, 1);
				dialog.dismiss();
			}
		});

		TextView tv3 = (TextView) view.findViewById(R.id.tv3);
		tv3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Window win = dialog.getWindow();
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.alpha = 0.9f;
		params.dimAmount = 0.8f;
		params.width = DisplayMetricsUtil.getWidth(this);
		// The height is a fixed fraction of the screen width. For example, a 1080-pixel-wide
		// screen gives 1080 × 0.5453125 = 588.9375, which the int cast truncates to 588.
		params.height = (int) (DisplayMetricsUtil.getWidth(this) * 0.5453125f);
		params.gravity = Gravity.BOTTOM;
		win.setAttributes(params);
		// FLAG_DIM_BEHIND is what makes the dimAmount set above take effect.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	public Uri getUri() {
		// Creates the folder under the external storage root on first use.
		File file = new File(Environment.getExternalStorageDirectory(), "CalreToDoctor");
		if (!file.exists()) {
			file.mkdirs();
		}
		// The file name is the current time in milliseconds, for example "1700000000000.jpg".
		String name = System.currentTimeMillis() + ".jpg";
		File imgfile = new File(file, name);
		imagePath = imgfile.getAbsolutePath();
		uri = Uri.fromFile(imgfile);
		return uri;
	}
	String imagePath = "";
	int status = -1;
	public void sendText(final String message) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Cancelled results are ignored, and imagePath keeps whatever getUri last set.
			if (resultCode == Activity.RESULT_OK) {
				System.out.println("state:" + requestCode+" imagePath1:"+imagePath);
				if (requestCode == 1) {
					if (data != null && data.getData() != null) {
						uri = data.getData();
					} else {
						// When the picker returns no URI, nothing is queried.
						uri = null;
					}
					if (uri != null) {
						// Queries the DATA column to turn the picked content URI into a file path
						// that compressImage can read.
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(uri, proj, null, null, null);
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();			
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						String pic_path = cursor.getString(column_index);
						// The compressed file's path replaces imagePath. The second argument is
						// passed as 100.
						imagePath = otherUtil
								.compressImage(
										pic_path, 100);
						// managedQuery cursors are managed by the activity, so the cursor is
						// closed by hand only below API 14.
						if (Build.VERSION.SDK_INT < 14)
							cursor.close();
					}
				} else if (requestCode == 2) {			
					// Compresses the photo the camera wrote to the path chosen in getUri.
					imagePath = otherUtil
							.compressImage(
									imagePath, 100);
				}
			}
		} catch (Exception e) {
			// Any exception in either branch, such as a null cursor, is logged and reported with a
			// "image processing failed" toast.
			e.printStackTrace();
			FDToastUtil.show(GroupChatActivity.this, "图片处理失败");	}
	}
}

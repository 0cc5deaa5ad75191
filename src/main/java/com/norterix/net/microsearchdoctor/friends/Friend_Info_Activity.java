/*
 * Shows one friend's profile and lets the user message or delete that friend. onCreate reads the
 * friend's id from the "to_doctor_id" intent extra, binds the views and requests the profile.
 * detailsHandler later fills the text views, the head image and friend_name. The send button
 * passes the id and friend_name to Chat; the delete text asks for confirmation before deleteFriend
 * posts the request, and deleteHandler reads its reply. Both requests reload their credentials
 * from the "msd" preferences through getData right before sending.
 */
package com.norterix.net.microsearchdoctor.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.ChatDBUtil;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.util.ArrayList;
import java.util.HashMap;

//好友个人资料
public class Friend_Info_Activity extends Activity implements View.OnClickListener{
	private ImageView user_head_iv;
	//下载图片的类
	private FDImageLoader mFdImageLoader;
	private TextView nickname_txt,sex_txt,hospital_name_txt, 
	friend_info_age_txt,friend_info_education_txt,friend_info_shanchang_txt,
	phone_txt,professional_title_txt;
	private TextView region_name_txt;
	Button sendButton;
	private ArrayList<HashMap<String, Object>> friends;
	private int position;
	private String token;
	private NetManagement netManagement;
	private String client_key;
	private String device_id;
	private String doc_id;
	/**
	 * Id of the friend shown: sent as details_doctor_id in the details request and as to_doctor_id
	 * in the delete request, and passed to Chat as friend_id.
	 */
	private String details_doctor_id;
	/**
	 * Set only by detailsHandler, so it is null until the profile reply arrives, and a Chat opened
	 * before then gets a null name.
	 */
	private String friend_name;
	private ChatDBUtil chatDBUtil;
	private TextView friend_add_tv;
	Context context;
	MyApplication mApplication;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend__info_);
		
		context=this;
		friend_add_tv=(TextView)findViewById(R.id.friend_add_tv);
		// The header text is set to the delete label in code and gets its own listener, separate
		// from the activity's onClick below.
		friend_add_tv.setText("删除好友");
		friend_add_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deletion runs only after the user confirms; the negative button does nothing
				// beyond the dialog closing.
				new AlertDialog.Builder(context).setTitle("确认删除此好友？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// finish() only schedules the screen's teardown, so deleteFriend still
						// runs in this same call, with a null tag.
						finish();
						deleteFriend(null);
						
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();
			
				
			}
		});
		
		
		
		netManagement = NetManagement.getNetManagement();
		mFdImageLoader = FDImageLoader.getInstance(context);
		chatDBUtil = ChatDBUtil.getInstance(context);
		// Sets the loader to show bitmaps and to cache under the "msd" sub directory, the same
		// settings the adapters apply.
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		// Must be read before getDetails, which sends this id; a missing extra gives null.
		details_doctor_id = getIntent().getStringExtra("to_doctor_id");
		position = getIntent().getExtras().getInt("position");
		friends =  (ArrayList<HashMap<String, Object>>) getIntent().getExtras().get("friends");
		initView();
		getDetails("");
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the title is applied again each time the screen comes back to
		// the front.
		mApplication=(MyApplication)getApplication();
		mApplication.setTitleNohome(this, "个人资料");
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.friend__info_, menu);
		return true;
	}
	
	
	private void initView(){
		sendButton=(Button)findViewById(R.id.send_msg);
		sendButton.setOnClickListener(this);
		
		user_head_iv=(ImageView)findViewById(R.id.user_head_iv);
		nickname_txt = (TextView)findViewById(R.id.nickname_txt);
		sex_txt = (TextView)findViewById(R.id.sex_txt);
		hospital_name_txt = (TextView)findViewById(R.id.hospital_name_txt);
		friend_info_age_txt = (TextView)findViewById(R.id.friend_info_age_txt);
		friend_info_education_txt = (TextView)findViewById(R.id.friend_info_education_txt);
		friend_info_shanchang_txt = (TextView)findViewById(R.id.friend_info_shanchang_txt);
		phone_txt = (TextView)findViewById(R.id.phone_txt);
		professional_title_txt = (TextView)findViewById(R.id.professional_title_txt);
		region_name_txt = (TextView)findViewById(R.id.region_name_txt);
	}
	/**
	 * Reloads the stored device id, token and own doctor id on each call, so a request picks up
	 * credentials stored since the screen opened.
	 */
	private void getData(){
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id =FDSharedPreferencesUtil.get(context, "msd", "doc_id");
	}
	/**
	 * The name and value arrays are paired by index, so getData must run before values is built,
	 * or the credentials would still be null on the first call.
	 */
	private void getDetails(String tag){
		String[] name = { "client_key", "device_id", "token", "doc_id","details_doctor_id" };
		getData();
		String[] values = { client_key, device_id, token, doc_id,details_doctor_id };
		netManagement.getJson(this, detailsHandler, name, values, Interfaces.FRIEND_DETAILS, tag);
	}
	/**
	 * Sends the same credentials as getDetails, but the friend id goes under to_doctor_id, and the
	 * reply goes to deleteHandler.
	 */
	private void deleteFriend(String tag){
		String[] name = { "client_key", "device_id", "token", "doc_id",
				"to_doctor_id" };
		getData();
		String[] values = { client_key, device_id, token, doc_id,
				details_doctor_id };
		netManagement.getJson(this, deleteHandler, name, values,Interfaces.DELETE_FRIEND,tag);
	}
	private final Handler detailsHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Only what code 2002 is handled; any other code leaves the screen as it was.
			switch (msg.what) {
			case 2002:
				// 这里面处理你的返回值
				HashMap<String, Object> map2=(HashMap<String, Object>) msg.obj;
				// A missing friend_list leaves the views unfilled. Every entry in the list is
				// applied in turn, so with several entries the last one's values stay on screen.
				ArrayList<HashMap<String, Object>> friend_list=(ArrayList<HashMap<String, Object>>) map2.get("friend_list");
				if(friend_list!=null)
				for(HashMap<String, Object> map:friend_list){
					String head_portrait_thmb = DataUtils.getString(map, "head_portrait_thmb").trim();
					mFdImageLoader.displayImage(head_portrait_thmb, user_head_iv);
					nickname_txt.setText(DataUtils.getString(map, "doctor_name").trim());
					friend_name = DataUtils.getString(map, "doctor_name").trim();
					sex_txt.setText(DataUtils.getString(map, "sex").trim());
					professional_title_txt.setText(DataUtils.getString(map, "professional_title").trim());
					friend_info_age_txt.setText(DataUtils.getString(map, "birthday").trim());
					friend_info_education_txt.setText(DataUtils.getString(map, "education").trim());
					hospital_name_txt.setText(DataUtils.getString(map, "hospital_name").trim());
					region_name_txt.setText(DataUtils.getString(map, "region_name").trim());
					phone_txt.setText(DataUtils.getString(map, "phone").trim());
					friend_info_shanchang_txt.setText(DataUtils.getString(map, "skilled_illness"));
				}
				break;
			default:
				break;
			}
		}
	};
	
	private final Handler deleteHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				// 这里面处理你的返回值
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				// The state is matched by substring below, not compared as a whole value.
				String state = map.get("state").toString().trim();
				if(state!=null&&!"".equals(state)){
					// The negative check is needed because "-10001" also contains "10001"; without
					// it a state of "-10001" would count as success. On success,
					// chatDBUtil.deleteRecord is called with the user's own id and the friend's
					// id.
					if (state.contains("10001")&&!state.contains("-10001")) {
						FDToastUtil.show(context, "删除成功");
						chatDBUtil.deleteRecord(doc_id, details_doctor_id);
					}else if(state.contains("-10001")){
						Log.d("searchHandler", "参数不完整");
					}else if(state.contains("-10002")){
						FDToastUtil.show(Friend_Info_Activity.this, "你的账号已过期或在其他地方登录，请重新登录");
						// The user is sent to LoginActivity; the confirm dialog has already
						// finished this screen.
						Intent intent=new Intent();
						intent.setClass(Friend_Info_Activity.this, LoginActivity.class);
						startActivity(intent);
						System.out.println("安全验证失败");
						Log.d("searchHandler", "安全验证失败");
					}else if(state.contains("-10003")){
						// For -10001, -10003 and any unmatched state the code only logs, so the
						// user sees no message.
						Log.d("searchHandler", "系统错误，请稍后重试！");
					}
				}
				
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onClick(View v) {
		Intent intent ;
		switch (v.getId()) {
		case R.id.send_msg:
			intent=new Intent();
			intent.setClass(this, Chat.class);
			intent.putExtra("friend_id", details_doctor_id);
			intent.putExtra("friend_name", friend_name);
			startActivity(intent);
			break;
		}
	}
}

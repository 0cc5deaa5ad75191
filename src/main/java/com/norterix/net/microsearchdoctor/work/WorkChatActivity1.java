/*
 * Runs a doctor's work chat screen, either one-to-one (group_id "0") or for a group, chosen by the
 * "data" map in the launching intent. History is read from WorkDBUtil into record, the list that
 * WorkChattingAdapter displays. Outgoing text, image and voice messages are first stored locally
 * with state 4 and appended to record, then posted over HTTP; the callback rewrites the state to 1
 * or 3 in both record and the database. Incoming messages arrive by broadcast, are appended when
 * they belong to the open conversation, and are acknowledged to the server. to_doc_ids holds the
 * recipients and is rebuilt whenever the member list changes.
 */
package com.norterix.net.microsearchdoctor.work;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.WorkChattingAdapter;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.WorkDBUtil;
import com.norterix.net.microsearchdoctor.smack.SmackImpl;
import com.norterix.net.microsearchdoctor.util.BActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.Tools;
import com.norterix.net.microsearchdoctor.util.VoiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listens for clicks, for touches on the press-to-talk button and for resend requests from the
 * adapter.
 */
public class WorkChatActivity1 extends BActivity implements View.OnClickListener, View.OnTouchListener, WorkChattingAdapter.WorkChatAdapterListener {
 
	 ImageView back_iv;
	 TextView tittle_tv;
	 Button btn_pic;
	 String name;
	 Button btn_voice_chat;
	 Button btn_press_voice;
	private VoiceUtil voiceUtil;
	 LinearLayout ll_see_member;
	 ImageView iv_volume1;
	 ImageView iv_volume2;
	 ImageView iv_volume3;
     NetManagement mNetManagement;
	/**消息发送栏等控件**/
	Button msg_btn;//发送文本信息
	EditText msg_et;//输入框
	/**消息列表**/
	ListView lv_msg;
	/**聊天记录**/
	private final ArrayList<HashMap<String, Object>> record = new ArrayList<HashMap<String, Object>>();

	private WorkChattingAdapter adapter;
	String  message;//消息内容
	MyApplication myApplication;
	 String client_key;
	 String device_id;
	 String token;
	 String doc_id;
	/**
	 * Recipient doctor ids. In group mode each id is followed by a comma, e.g. "12,15,"; in
	 * one-to-one mode it is the single doctor_id.
	 */
	private String to_doc_ids;
	private NewChatReceiver receiver;
	/**
	 * Conversation description taken from the intent's "data" extra; group_id, doctor_id and the
	 * name keys are read from it throughout.
	 */
	private HashMap<String, Object> data;
	private WorkDBUtil workDBUtil;
	private HttpUtils httpUtils;
	private ArrayList<HashMap<String, Object>> groupMember;
	AlertDialog volumeDialog;
	/**
	 * Result code from the member page (request 4), handed back by setResult when the back icon is
	 * tapped.
	 */
	private int result = 0;
    /**
     * Refreshes the adapter and scrolls to the last row; the ternary clamps the position to 0 when
     * record is empty.
     */
    private Handler handler = new Handler(){
    	public void handleMessage(Message msg) {
    		adapter.refreshData();
    		lv_msg.setSelection(record.size()-1 < 0 ? 0 : record.size()-1);
    	};
    };
    private Handler volumeHandler = new Handler(){
    	public void handleMessage(Message msg) {
    		Log.d("haha", msg.obj.toString());
    		// msg.obj must be a Double. The rounded value picks one of three icons in the volume
    		// dialog: up to 2800 shows the first, 2801–3000 the second, anything higher the third.
    		// For example, 2950.4 rounds to 2950 and shows iv_volume2.
    		long volume = Math.round((Double)msg.obj);
    		if(volume <= 2800){
    			iv_volume1.setVisibility(View.VISIBLE);
    			iv_volume2.setVisibility(View.GONE);
    			iv_volume3.setVisibility(View.GONE);
    		}
    		else if (volume > 2800 && volume <=3000)
    		{
    			iv_volume1.setVisibility(View.GONE);
    			iv_volume2.setVisibility(View.VISIBLE);
    			iv_volume3.setVisibility(View.GONE);
    		}
    		else if (volume > 3000) {
    			iv_volume1.setVisibility(View.GONE);
    			iv_volume2.setVisibility(View.GONE);
    			iv_volume3.setVisibility(View.VISIBLE);
			}
    	};
    };
	/**
	 * Receives the replies to MATE_CALLBACK acknowledgement requests and only prints a marker.
	 */
	private final Handler callbackHandler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			System.out.print(1);
		};
	};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatting);
		// getData must run before initView, because initView → initRecord → getGroupMember sends
		// the credentials it loads.
		getData();
		initView();    	
    }
    
	/**
	 * client_key is fixed; the other three values come from the "msd" preferences, and callers
	 * re-run this before each request to pick up the stored values.
	 */
	void getData() {
    	client_key ="ji9o3d6q";
	    device_id = FDSharedPreferencesUtil.get(this,"msd", "device_id");
	    token = FDSharedPreferencesUtil.get(this,"msd", "token");
	    doc_id = FDSharedPreferencesUtil.get(this,"msd", "doc_id");
	    
	}
	/**
	 * Time of the last accepted send tap, used for the 2-second debounce in onClick.
	 */
	long lastClick = 0L;
    @Override
    protected void onResume() {
    	super.onResume();
    	tittle_tv.setText(name);
		// The receiver is created and registered only once, on the first resume, and stays
		// registered until onDestroy.
		if(receiver == null){
			receiver = new NewChatReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.norterix.net.microsearchdoctor.action.new_work_chat");
			registerReceiver(receiver, filter);
		}
    	workDBUtil.setRead(doc_id, data.get("group_id").toString());
    	ArrayList<HashMap<String, Object>> unreadMessages = workDBUtil.getUnreadMessage(doc_id, data.get("group_id").toString());
    	if(unreadMessages.size() > 0){
    		// Each id is prefixed with a comma, so unread ids 7 and 9 give ",7,9", which is sent
    		// as msg_id in a single acknowledgement request.
    		StringBuilder msg_id = new StringBuilder();
    		msg_id.toString();
    		for (HashMap<String, Object> temp : unreadMessages) {
    			msg_id.append(","+temp.get("msg_id").toString());
			}
    		String[]keynames={"client_key","device_id","token","doc_id","msg_id"};
    		getData();
    		String[] v={client_key,device_id,token,doc_id,msg_id.toString()};
    		mNetManagement.getJson(this,callbackHandler,keynames,v,Interfaces.MATE_CALLBACK,null);
    	}
	}
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Reuses this instance for a new conversation: initRecord clears record and reloads
    	// everything from the new intent.
    	initRecord(intent);
    }
    @Override
    protected void onPause() {
    	super.onPause();
    	voiceUtil.stopPlaying();
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(receiver);
    	voiceUtil.stopPlaying();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // -1 is Activity.RESULT_OK. Request 1 is a gallery pick and request 3 a finished crop;
        // both send imagePath as a type-2 message. Request 2 is a camera capture, which is passed
        // on to cropping first.
        if(resultCode == -1)
        {
			System.out.println("state:"+requestCode+" imagePath1:"+imagePath);
            if(requestCode == 1)
        	{
				adapter.notifyDataSetChanged();
				String group_id = data.get("group_id").toString();
				String _id = addMessage(2,imagePath,group_id,to_doc_ids);
				sendMessage(_id, 2, imagePath,group_id,to_doc_ids );
			}
            else
            if(requestCode == 2)
            {
            	File file=new File(imagePath);
                startPhotoZoom(Uri.fromFile(file)); 
            }
            else
            if(requestCode == 3)
            {
            	String group_id = data.get("group_id").toString();
            	String _id = addMessage(2,imagePath,group_id,to_doc_ids);
                sendMessage(_id, 2, imagePath,group_id,to_doc_ids );
            }
            
        }
        // Handled whatever the result code is. The member page returns the full "groupMember"
        // list; to_doc_ids is rebuilt from it, leaving out the current doctor, and the code is
        // kept so it can be returned on back.
        if(requestCode == 4)
        {
          //成员列表页返回后更新成员及接收者
		ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>)intent.getExtras().get("groupMember");
		groupMember.clear();
		groupMember.addAll(list);
		to_doc_ids = "";
		for (HashMap<String, Object> map:groupMember) {
			if(!map.get("doctor_id").toString().equals(doc_id))
				to_doc_ids += map.get("doctor_id")+",";
		}
    	  result=resultCode;
        }
    }

    /**
     * Sets up shared helpers, the volume dialog, the input bar and the list, then loads the
     * conversation.
     */
    private void initView(){
		mNetManagement=NetManagement.getNetManagement();
    	voiceUtil = VoiceUtil.getInstance(this);
    	httpUtils = new HttpUtils();
    	groupMember = new ArrayList<HashMap<String,Object>>();

		// The volume icons belong to the dialog's own layout, not to the activity layout, so
		// volumeHandler changes the dialog's icons.
		View view = getLayoutInflater().inflate(R.layout.dialog_volume, null);
		if(view!=null){
			iv_volume1 =(ImageView) view.findViewById(R.id.iv_volume1); 
	    	iv_volume2 =(ImageView) view.findViewById(R.id.iv_volume2); 
	    	iv_volume3 =(ImageView) view.findViewById(R.id.iv_volume3); 
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);
		volumeDialog = builder.create();
		msg_btn=(Button)this.findViewById(R.id.btn_refering_send);
		msg_btn.setOnClickListener(this);
		msg_et=(EditText)this.findViewById(R.id.et_refering_mes);
		msg_et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//文本框内有内容的时候显示发送按钮隐藏语音按钮
				if(!"".equals(s.toString())){
					btn_voice_chat.setVisibility(View.GONE);
	            	msg_btn.setVisibility(View.VISIBLE);
				}
				else {
					btn_voice_chat.setVisibility(View.VISIBLE);
	            	msg_btn.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		lv_msg=(ListView)this.findViewById(R.id.lv_refering);
		tittle_tv = (TextView) findViewById(R.id.title_nohome_tv);
		back_iv= (ImageView) findViewById(R.id.back_nohome_iv);
		back_iv.setOnClickListener(this);
		btn_pic = (Button) findViewById(R.id.btn_pic);
		btn_pic.setOnClickListener(this);
		btn_voice_chat = (Button) findViewById(R.id.btn_voice_chat);
		btn_voice_chat.setOnClickListener(this);
		btn_press_voice = (Button) findViewById(R.id.btn_press_voice);
		btn_press_voice.setOnTouchListener(this);
		to_doc_ids="";
		ll_see_member = (LinearLayout) findViewById(R.id.ll_see_member);
		workDBUtil = WorkDBUtil.getInstance(this);
		// The adapter holds the same record list, so changes to record appear after
		// notifyDataSetChanged.
		adapter = new WorkChattingAdapter(this,record);
		adapter.setWorkChatAdapterListener(this);
		lv_msg.setAdapter(adapter);
		// Runs last because it needs the adapter, workDBUtil and ll_see_member to be set up.
		initRecord(getIntent());
    }
    
    /**
     * Requires a "data" extra containing group_id. Group mode fetches the members and loads the
     * whole group history; one-to-one mode needs doc_name and loads history filtered by doctor_id.
     */
    private void initRecord(Intent intent) {
    	record.clear();
    	data = (HashMap<String, Object>) intent.getExtras().get("data");
    	
    	String group_id = data.get("group_id").toString();
    	// Stores "0" in the "msd" preferences under the peer's doctor_id, or under the group_id
    	// for a group, keyed per conversation.
    	if("0".equals(group_id)){
    		FDSharedPreferencesUtil.save(this, "msd", DataUtils.getString(data, "doctor_id").toString().trim(), "0");
  		}
    	else{
    		FDSharedPreferencesUtil.save(this, "msd", DataUtils.getString(data, "group_id").toString().trim(), "0");
    	}
    	adapter.setGroupId(group_id);
    	if(!group_id.equals("0")){
    		if(data.containsKey("group_name"))
    			name = data.get("group_name").toString();
    	// Starts the member request; to_doc_ids stays empty until memberHandler receives the list.
    	getGroupMember(group_id);
    	ArrayList<HashMap<String, Object>> list = workDBUtil.getChatList(FDSharedPreferencesUtil.get(WorkChatActivity1.this,"msd", "doc_id"), data.get("group_id").toString(),"");
    	record.addAll(list);
    	ll_see_member.setVisibility(View.VISIBLE);
    	ll_see_member.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("member", groupMember);
				intent.putExtra("group", data);
				intent.setClass(WorkChatActivity1.this, GroupMemberActivity.class);
				startActivityForResult(intent, 4);
			}
		});
    	}
    	else if(data.containsKey("doc_name")){
        		name = data.get("doc_name").toString();
    	ArrayList<HashMap<String, Object>> list = workDBUtil.getChatList(FDSharedPreferencesUtil.get(WorkChatActivity1.this,"msd", "doc_id"), data.get("group_id").toString(), data.get("doctor_id").toString());
    			record.addAll(list);
        // In one-to-one mode the only recipient is the peer.
        to_doc_ids = data.get("doctor_id").toString();
    	}
    	adapter.notifyDataSetChanged();
		lv_msg.setSelection(record.size()-1 < 0 ? 0 : record.size()-1);
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_nohome_iv:
			// Returns the launching intent together with any result code kept from the member
			// page.
			setResult(result, getIntent());
			this.finish();
			break;
		case R.id.btn_refering_send: // 发送
			// Taps within 2000 ms of the last accepted tap are ignored. Taps at t=0 and t=1500
			// send once; a third tap at t=2100 sends again.
			if(System.currentTimeMillis() - lastClick > 2000){
				lastClick = System.currentTimeMillis();
				message = msg_et.getText().toString().trim();
				if("".equals(message)){
					msg_et.setText("");
					FDToastUtil.show(WorkChatActivity1.this, "发送的内容不能为空！");
					return;
				}
				else{
					String groupID = DataUtils.getString(data, "group_id");
					// The message is stored and shown as pending before the network call, so it
					// gets an _id that the HTTP callback can match.
					String _id = addMessage(1, message,groupID,to_doc_ids);
					sendMessage(_id, 1, message, groupID,to_doc_ids);
					// Runs before the input is cleared, so it reads the same text again; it only
					// shows notices and does not send anything itself.
					sendText();
					msg_et.setText("");
				}
			}
			break;
		case R.id.btn_pic:
			createUploadDialogNotCrop();
			break;
		case R.id.btn_voice_chat:
			// Swaps between the text field and the press-to-talk button.
			if(btn_press_voice.getVisibility() == View.GONE){
				msg_et.setVisibility(View.GONE);
				btn_press_voice.setVisibility(View.VISIBLE);
			}
			else
			{
				msg_et.setVisibility(View.VISIBLE);
				btn_press_voice.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}

	}
	// 检查在线状态与输入内容
	private void sendText() {
		try {
			// An absent XMPP connection or a network type of 0 is treated as offline.
			if(SmackImpl.mXMPPConnection == null || MyApplication.networkType  == 0)
			{
				Tools.showInfo(WorkChatActivity1.this, "亲，您已离线");
				return ;
			}
			if (SmackImpl.mXMPPConnection.isAuthenticated()) {
				message = msg_et.getText().toString().trim();
				if("".equals(message)){
					FDToastUtil.show(WorkChatActivity1.this, "发送的内容不能为空！");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Writes to the database only; record and the list are left unchanged.
	 */
	private void addMessage(HashMap<String,Object> message){
		workDBUtil.addMessage(message);
	}
	/**
	 * Bottom-anchored chooser. Camera starts request 2 and gallery starts request 1, both writing
	 * to getUri(); the dialog closes once either activity is launched.
	 */
	public void uploadImage(){
		View view = LayoutInflater.from(this).inflate(R.layout.activity_dialog, null);
		final AlertDialog myDialog = new AlertDialog.Builder(this).create();
		myDialog.getWindow().setGravity(Gravity.BOTTOM);
		myDialog.show();
		myDialog.setContentView(view);
		Button camera = (Button) view.findViewById(R.id.camera);
		camera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,getUri());
				startActivityForResult(intent, 2);
				myDialog.dismiss();
			}
		});
		Button photo = (Button) view.findViewById(R.id.photo);
		photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.putExtra("crop", "true");
				intent.setType("image/*");
				intent.putExtra(MediaStore.EXTRA_OUTPUT,getUri());
				startActivityForResult(intent, 1);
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
	 * 裁剪图片
	 */
	@Override
	public void startPhotoZoom(Uri uri) {
		// Asks for a square 500×500 crop written to getUri(). return-data false means the image is
		// read back from imagePath under request 3, not from the result intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT,getUri());
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		startActivityForResult(intent, 3);
	}

	/**
	 * State 4 marks a message as in flight until sendMessage's callback sets 1 or 3. group_id and
	 * to_id come from data and the to_doc_ids field, not from the parameters, and type 2 stores
	 * imagePath in place of the message argument. Returns the database row id as a String.
	 */
	public String addMessage(int msg_type, String message, String group_id,String to_doc_ids) {
		int result = 4;
		HashMap<String, Object> msg = new HashMap<String, Object>();
		msg.put("from_id", FDSharedPreferencesUtil.get(WorkChatActivity1.this,"msd", "doc_id"));
		msg.put("group_id", data.get("group_id").toString());
		if(msg_type == 2)
			msg.put("message", imagePath);
		else
			msg.put("message", message);
		msg.put("state",result);
		msg.put("add_time",System.currentTimeMillis());
		msg.put("message_type", msg_type+"");
		msg.put("to_id",this.to_doc_ids);
		String _id = workDBUtil.addMessage(msg)+"";
		msg.put("_id", _id);
		record.add(msg);
		adapter.notifyDataSetChanged();
		return _id;
	}
	
	/**
	 * Scans the whole record list and updates every entry whose _id matches. The state is stored
	 * as a String here, while addMessage stores an int.
	 */
	public void setMessageState(String _id,String state){
		for (HashMap<String, Object> temp : record) {
			String id = DataUtils.getString(temp, "_id");
			if(_id.equals(id)){
				temp.put("state", state);
			}
		}
	}
	/**
	 * Type 1 sends the text; any other type uploads the file at the path in message as "pic", and
	 * nothing is attached when the path is empty.
	 */
	public void sendMessage(final String _id, int msg_type,String message,String group_id,String to_doc_ids) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("client_key",client_key);
		params.addBodyParameter("device_id",device_id);
		params.addBodyParameter("token",token);
		params.addBodyParameter("doc_id",doc_id);
		params.addBodyParameter("message_type",msg_type+"");
		params.addBodyParameter("to_doc_ids",to_doc_ids);
		params.addBodyParameter("group_id", group_id);
		if(msg_type == 1)
		params.addBodyParameter("message",message);
		else if(!message.equals("")){
			File mFile = new File(message);
			params.addBodyParameter("pic", mFile);
		}
		httpUtils.send(HttpRequest.HttpMethod.POST, Interfaces.DOCTORGROUPCHAT, params, new RequestCallBack<String>(){


			@Override
			public void onFailure(HttpException error, String msg) {
				String state ="3"; // 失败
				setMessageState(_id, state);
				workDBUtil.updateState(_id,state);
				FDToastUtil.show(WorkChatActivity1.this, "发送失败");
				refreshMessage();
			}

			@Override
			public void onSuccess(ResponseInfo<String> res) {
				String re = res.result.toString().trim();
				System.out.println(re+"jj");
				// A success body containing "10001" and "state", but not "-10001", marks the
				// message delivered (1). A body that is exactly "-10008" marks it failed (3). Any
				// other body leaves it at 4.
				if(re.contains("10001")&&re.contains("state")&&!re.contains("-10001")){
					String state = "1"; //送达
					setMessageState(_id, state);
					workDBUtil.updateState(_id,state);
					refreshMessage();
				}
				if(re.equals("-10008")){
					String state = "3";// 失败
					setMessageState(_id, state);
					workDBUtil.updateState(_id,state);
					FDToastUtil.show(WorkChatActivity1.this, "发送失败");
					refreshMessage();
				}
			}
		});
	}
	/**
	 * Clears the recipients first because memberHandler appends to them. One-to-one chats skip the
	 * request.
	 */
	private void getGroupMember(String group_id){
		this.to_doc_ids = "";
		if(!group_id.equals("0")){
			String[]keynames={"client_key","device_id","token","doc_id","group_id"};
			String[] v={client_key,device_id,token,doc_id,group_id};
			mNetManagement.getJson(this,memberHandler,keynames,v,Interfaces.GROUP_MEMBER_LIST,null);
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.btn_press_voice:
			voiceTouch(event);
			break;

		default:
			break;
		}
		// Returning false leaves the event unconsumed.
		return false;
	}
	private void  voiceTouch(MotionEvent event){
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
				// 按下
			System.currentTimeMillis();
			if(voiceUtil.isPlaying())
				voiceUtil.stopPlaying();
			// Any voice playback is stopped before recording starts.
			voiceUtil.startRecord(this);
			break;

		case MotionEvent.ACTION_UP:
			// A false return means the recording was too short; it is stopped and discarded with a
			// notice. Otherwise the recorded path is sent as a type-3 message.
			boolean isSend = voiceUtil.dismissVolumeDialog();
			if(!isSend){
				voiceUtil.stopRecord();
				FDToastUtil.show(WorkChatActivity1.this, "录制时间太短");
				return ;
				}
			String path = voiceUtil.stopRecord();
			String id = addMessage(3, path,data.get("group_id").toString(),to_doc_ids);
			sendMessage(id, 3, path,data.get("group_id").toString(),to_doc_ids);
			break;
		case MotionEvent.ACTION_MOVE:
			//移动的时候调用
			break;
		// A cancelled gesture closes the dialog and stops recording without sending.
		case MotionEvent.ACTION_CANCEL:
			voiceUtil.dismissVolumeDialog();
			voiceUtil.stopRecord();
			break;
			
		}
	}
	@Override
	public void reSend(int position) {
		// position indexes record. The entry goes back to state 4 in memory and in the database
		// and is resent under the same _id, so the callback updates the same row. The current
		// to_doc_ids is used.
		int msg_type = DataUtils.getInt(record.get(position), "message_type");
		String message = DataUtils.getString(record.get(position), "message");
		String group_id = DataUtils.getString(data, "group_id");
		String _id = DataUtils.getString(record.get(position), "_id");
		setMessageState(_id, "4");
		workDBUtil.updateState(_id, "4");
		sendMessage(_id, msg_type, message,group_id,to_doc_ids);
		adapter.notifyDataSetChanged();
	}
	/**
	 * Redraws the list and scrolls to the newest row, clamped to 0 when record is empty.
	 */
	public void refreshMessage(){
		adapter.notifyDataSetChanged();
		lv_msg.setSelection(record.size()-1 < 0 ? 0 : record.size()-1);
	}
	
	private final Handler memberHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 2002 carries a map whose "group_member_list" replaces groupMember. Every member
			// except the current doctor is appended to to_doc_ids, which getGroupMember emptied
			// beforehand.
			case 2002:
				// 群成员列表返回，重建接收者列表
				HashMap<String, Object> temp = (HashMap<String, Object>)msg.obj;
				ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>)temp.get("group_member_list");
				groupMember.clear();
				groupMember.addAll(list);
				for (HashMap<String, Object> map:groupMember) {
					if(!map.get("doctor_id").toString().equals(doc_id))
						to_doc_ids += map.get("doctor_id")+",";
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Reads the "work" map from the broadcast. A one-to-one message is accepted only when from_id
	 * equals the open peer's doctor_id, and a group message only when its group_id matches.
	 * Accepted messages are appended and acknowledged by msg_id.
	 */
	private class NewChatReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			HashMap<String, Object> temp = (HashMap<String, Object>)intent.getExtras().get("work");
			if("0".equals(DataUtils.getString(temp, "group_id"))){
				if(DataUtils.getString(temp, "from_id").equals(data.get("doctor_id"))){
					record.add(temp);
					String[]keynames={"client_key","device_id","token","doc_id","msg_id"};
					getData();
					String[] v={client_key,device_id,token,doc_id,DataUtils.getString(temp, "msg_id")};
					mNetManagement.getJson(context,callbackHandler,keynames,v,Interfaces.MATE_CALLBACK,null);
				}
			}
			else{
				if(DataUtils.getString(temp, "group_id").equals(data.get("group_id"))){
					record.add(temp);
					String[]keynames={"client_key","device_id","token","doc_id","msg_id"};
					getData();
					String[] v={client_key,device_id,token,doc_id,DataUtils.getString(temp, "msg_id")};
					mNetManagement.getJson(context,callbackHandler,keynames,v,Interfaces.MATE_CALLBACK,null);
				}
			}
			// Refreshes and scrolls on every broadcast, including ones that were not accepted.
			adapter.notifyDataSetChanged();
			lv_msg.setSelection(record.size()-1 < 0 ? 0 : record.size()-1);
		}
	}
}

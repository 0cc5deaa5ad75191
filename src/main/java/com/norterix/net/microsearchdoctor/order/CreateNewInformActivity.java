/*
 * Lets a doctor write a titled message with up to three images, pick recipients, and post it to
 * the server as a multipart upload. onCreate reads the session values from shared preferences and
 * then builds the screen, which at once requests three recipient groups (members, appointments,
 * consultations); each reply reaches its own Handler, which refills the shared list. Group
 * checkboxes, single rows and a keyword search feed four adapters, and closing the picker joins
 * their checked ids into idsStr. Camera or gallery images go through a crop step into imgLinkMap,
 * and the send path posts on a background thread, then stores the message locally and closes on
 * success.
 */
package com.norterix.net.microsearchdoctor.order;

import android.annotation.SuppressLint;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.Debug;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.kwapp.net.fastdevelop.utils.FDValidateUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.MemberAdapter;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.MSGDBUtil;
import com.norterix.net.microsearchdoctor.friends.adapter.AppointmentAdapter;
import com.norterix.net.microsearchdoctor.friends.adapter.ConsultAdapter;
import com.norterix.net.microsearchdoctor.friends.adapter.SearchAdapter;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.HttpFileUpTool;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.DeleteActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One instance is the click listener for every button and group header and the checked-change
 * listener for cb1 to cb3; both callbacks dispatch on the view id.
 */
@SuppressLint("HandlerLeak")
public class CreateNewInformActivity extends Activity implements OnClickListener, OnCheckedChangeListener {

	HttpFileUpTool httpFileUpTool;
	private NetManagement mNetManagement;
	/**
	 * Session values read once by getData and sent with each list request; sendMessage reads its
	 * own copies from preferences again.
	 */
	private String client_key;
	private String device_id;
	private String token;
	private String doc_id;
	String doc_type;
	private TextView iv_back;
	/**
	 * ll_select is the row that opens the recipient picker and selecter_object is the picker
	 * panel; onClick keeps exactly one of the two visible.
	 */
	private LinearLayout ll_select;
	private LinearLayout selecter_object;
	private RelativeLayout rl_member;
	private RelativeLayout rl_appointment;
	private RelativeLayout rl_consult;
	private ListView lv_member;
	private ListView lv_appointment;
	private ListView lv_consult;

	private TextView tv_finish;
	private TextView tv_object;

	private MemberAdapter memberAdapter;
	private AppointmentAdapter appointmentAdapter;
	private ConsultAdapter consultAdapter;
	private SearchAdapter searchAdapter;

	/**
	 * The adapters hold these same list instances, so the handlers clear and refill them in place
	 * instead of replacing them.
	 */
	private final ArrayList<HashMap<String, Object>> memberList = new ArrayList<HashMap<String, Object>>();
	private final ArrayList<HashMap<String, Object>> appointmentList = new ArrayList<HashMap<String, Object>>();
	private final ArrayList<HashMap<String, Object>> consultList = new ArrayList<HashMap<String, Object>>();
	private final ArrayList<HashMap<String, Object>> searchList = new ArrayList<HashMap<String,Object>>();
	/**
	 * Filled by loadErrorCode, mapping reply state codes to text.
	 */
	private final Map<String, String> erroeCodeMap = new HashMap<String, String>();

	/**
	 * cb1 selects every member row, cb2 every appointment row and cb3 every consult row;
	 * onCheckedChanged keeps at most one of them checked.
	 */
	private CheckBox cb1;
	private CheckBox cb2;
	private CheckBox cb3;

	ImageView iv_member;
	ImageView iv_appointment;
	ImageView iv_consult;
	/**
	 * lv_search and ll swap visibility: a search shows lv_search and hides ll, and cancel reverses
	 * it.
	 */
	ListView lv_search;
	Button btn_search;
	Button btn_cancel;
	LinearLayout ll;
	private TextView btn_send_inform;
	private EditText et_title;
	private EditText et_expand_edit;


	FDImageLoader fdImageLoader;


	/**
	 * Holds one thumbnail per chosen image, followed by the add tile that creatIv appends.
	 */
	LinearLayout publish_images_gv;
	/**
	 * Maps a counter key to a local image path; being a LinkedHashMap, thumbnails and uploads
	 * follow the order the images were added.
	 */
	LinkedHashMap<String, String> imgLinkMap = null;
	/**
	 * Local message store; it gets a record of a message only after the server accepts it.
	 */
	MSGDBUtil db;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getData has to run before initView, because initView sends the three list requests
        // straight away using the session fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createnewinform);

        getData();
		fdImageLoader = FDImageLoader.getInstance(this);
		fdImageLoader.setImageSubDirInSDCard("msd");
		fdImageLoader.setImageUpperLimitPix(1000);
        initView();
    }


    /**
     * Binds the views and listeners, attaches empty adapters, starts the three group requests and
     * shows the first add tile.
     */
    private void initView() {
    	ll_select = (LinearLayout)  findViewById(R.id.ll_select);
    	selecter_object = (LinearLayout)  findViewById(R.id.selecter_object);
    	rl_member = (RelativeLayout)  findViewById(R.id.rl_member);
    	rl_appointment = (RelativeLayout)  findViewById(R.id.rl_appointment);
    	rl_consult = (RelativeLayout)  findViewById(R.id.rl_consult);
    	lv_member = (ListView)  findViewById(R.id.lv_member);
    	lv_appointment = (ListView)  findViewById(R.id.lv_appointment);
    	lv_consult = (ListView)  findViewById(R.id.lv_consult);
    	tv_finish = (TextView) findViewById(R.id.tv_finish);

    	tv_object = (TextView) findViewById(R.id.tv_object);
    	iv_back = (TextView) findViewById(R.id.iv_back);
    	iv_member = (ImageView) findViewById(R.id.iv_member);
    	iv_appointment = (ImageView) findViewById(R.id.iv_appointment);
    	iv_consult = (ImageView) findViewById(R.id.iv_consult);
    	lv_search = (ListView) findViewById(R.id.lv_search);

    	// The search adapter is created once and stays attached; searchHandler refreshes it in
    	// place, unlike the group handlers, which attach new adapters.
    	searchAdapter = new SearchAdapter(this, searchList);
    	lv_search.setAdapter(searchAdapter);

    	ll = (LinearLayout) findViewById(R.id.ll);

    	btn_search = (Button) findViewById(R.id.btn_search);
    	btn_cancel = (Button) findViewById(R.id.btn_cancel);
    	et_message = (EditText) findViewById(R.id.et_message);
    	// The clear button is shown whenever the field has any text, whitespace included, and
    	// hidden once it is empty.
    	et_message.addTextChangedListener(new TextWatcher() {

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before,
    				int count) {
    			if (!"".equals(s.toString())) {
    				btn_cancel.setVisibility(View.VISIBLE);
    			} else {
    				btn_cancel.setVisibility(View.GONE);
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

    	cb1 = (CheckBox) findViewById(R.id.cb1);
    	cb2 = (CheckBox) findViewById(R.id.cb2);
    	cb3 = (CheckBox) findViewById(R.id.cb3);


    	ll_select.setOnClickListener(this);
    	selecter_object.setOnClickListener(this);
    	rl_member.setOnClickListener(this);
    	rl_appointment.setOnClickListener(this);
    	rl_consult.setOnClickListener(this);

    	cb1.setOnCheckedChangeListener(this);
    	cb2.setOnCheckedChangeListener(this);
    	cb3.setOnCheckedChangeListener(this);
    	tv_finish.setOnClickListener(this);
    	iv_back.setOnClickListener(this);
    	btn_search.setOnClickListener(this);
    	btn_cancel.setOnClickListener(this);

		// The screen opens on the form, with the picker hidden.
		ll_select.setVisibility(View.VISIBLE);
		selecter_object.setVisibility(View.GONE);

		et_title = (EditText) findViewById(R.id.et_title);
		et_expand_edit = (EditText) findViewById(R.id.et_expand_edit);
		btn_send_inform = (TextView) findViewById(R.id.btn_send_inform);
		btn_send_inform.setOnClickListener(this);

    	// Each list starts with an empty adapter; a successful reply fills its list and builds a
    	// new adapter.
    	memberAdapter = new MemberAdapter(this, memberList);
    	lv_member.setAdapter(memberAdapter);
    	appointmentAdapter = new AppointmentAdapter(this, appointmentList);
    	lv_appointment.setAdapter(appointmentAdapter);
    	consultAdapter = new ConsultAdapter(this, consultList);
    	lv_consult.setAdapter(consultAdapter);
    	// All three requests are asynchronous, and the replies may come back in any order, each to
    	// its own Handler.
    	getMemberLoadData();
    	getAppointmentLoadData();
    	getConsultLoadData();

    	db =MSGDBUtil.getInstance(this);
    	httpFileUpTool = new HttpFileUpTool();
    	publish_images_gv = (LinearLayout) findViewById(R.id.publish_images_gv);
    	// Created before creatIv, because the add tile's click reads its size.
    	imgLinkMap = new LinkedHashMap<String, String>();

    	creatIv();
    }



    /**
     * Reads the session values from the "msd" preferences file; they are captured once, so
     * requests sent from this screen use the values present at creation.
     */
    private void getData() {
    	client_key ="YOUR_CLIENT_KEY";
    	device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
		doc_type = FDSharedPreferencesUtil.get(this, "msd", "doc_type");


    }
	EditText et_message;


	/**
	 * Each loader fetches the shared NetManagement and sends the same four session parameters;
	 * only the endpoint and the receiving Handler differ.
	 */
	private void getMemberLoadData() {
	    mNetManagement = NetManagement.getNetManagement();
	    String[] key = { "client_key", "device_id", "token", "doc_id"};
	    String[] value = { client_key , device_id, token, doc_id};
	    mNetManagement.getJson(this, memberHandler, key, value, Interfaces.MEDICAL_RECORD_USER, null);

	}

	private void getAppointmentLoadData() {
	    mNetManagement = NetManagement.getNetManagement();
	    String[] key = { "client_key", "device_id", "token", "doc_id"};
	    String[] value = { client_key , device_id, token, doc_id};
	    mNetManagement.getJson(this, appointmentHandler, key, value, Interfaces.RESERVATION_USER, null);

	}


	private void getConsultLoadData() {
	    mNetManagement = NetManagement.getNetManagement();
	    String[] key = { "client_key", "device_id", "token", "doc_id"};
	    String[] value = { client_key , device_id, token, doc_id};
	    mNetManagement.getJson(this, consultHandler, key, value, Interfaces.CONSULT_USER, null);
	}


	/**
	 * Uses the key "doctor_id" instead of "doc_id" and adds keywords, which btn_search sets before
	 * calling this.
	 */
	private void getSearchLoadData() {
	    mNetManagement = NetManagement.getNetManagement();
	    String[] key = { "client_key", "device_id", "token", "doctor_id", "keywords"};
	    String[] value = { client_key , device_id, token, doc_id, keywords};
	    mNetManagement.getJson(this, searchHandler, key, value, Interfaces.searchUserListByDoctorId, null);
	}

	@SuppressLint("HandlerLeak")
	private final Handler memberHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override public void handleMessage(Message msg) {

			switch (msg.what) {
			case 2002:
				HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
				String state = hashMap.get("state").toString().trim();
				if (state == null || state.equals("")) {
					break;
				}
				// Rows from "msg" replace memberList, and a new adapter replaces the previous one.
				if (state.equals("10001")) {
					ArrayList<HashMap<String, Object>> list1 = (ArrayList<HashMap<String, Object>>) hashMap
							.get("msg");
					memberList.clear();
					// An empty "msg" list leaves memberList cleared, so an empty reply empties the
					// shown group.
					if (list1.size() > 0) {
						memberList.addAll(list1);
					}
					memberAdapter = new MemberAdapter(CreateNewInformActivity.this, memberList);
					lv_member.setAdapter(memberAdapter);
					memberAdapter.notifyDataSetChanged();

				} else if (state.contains("-10001")) {
					System.out.println("参数不完整");
				} else if (state.contains("-10002")) {
					Toast.makeText(CreateNewInformActivity.this, "你的账号已过期或在其他地方登录，请重新登录", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(CreateNewInformActivity.this,LoginActivity.class));
					System.out.println("安全验证失败");
				} else if (state.contains("-10003")) {
					System.out.println("list2没有数据");
				} else if (state.contains("-10004")) {
					System.out.println("系统错误，请稍后重试");
				}
				break;
			}
		}

	};




	/**
	 * Works like memberHandler, but fills appointmentList from the reservation endpoint's "msg"
	 * rows.
	 */
	private final Handler appointmentHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override public void handleMessage(Message msg) {

			switch (msg.what) {
			case 2002:
				HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
				String state = hashMap.get("state").toString().trim();
				if (state == null || state.equals("")) {
					break;
				}
				if (state.equals("10001")) {
					ArrayList<HashMap<String, Object>> list1 = (ArrayList<HashMap<String, Object>>)hashMap.get("msg");
					appointmentList.clear();
					if (list1.size() > 0) {
						appointmentList.addAll(list1);
					}
					appointmentAdapter = new AppointmentAdapter(CreateNewInformActivity.this, appointmentList);
					lv_appointment.setAdapter(appointmentAdapter);
					appointmentAdapter.notifyDataSetChanged();

				}else if (state.contains("-10001")) {
					System.out.println("参数不完整");
				} else if (state.contains("-10002")) {
					Toast.makeText(CreateNewInformActivity.this, "你的账号已过期或在其他地方登录，请重新登录", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(CreateNewInformActivity.this,LoginActivity.class));
					System.out.println("安全验证失败");
				} else if (state.contains("-10003")) {
					System.out.println("list2没有数据");
				} else if (state.contains("-10004")) {
					System.out.println("系统错误，请稍后重试");
				}
				break;
			}
		}

	};


	/**
	 * Works like memberHandler, but fills consultList from the consult endpoint's "msg" rows.
	 */
	private final Handler consultHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override public void handleMessage(Message msg) {

			switch (msg.what) {
			case 2002:
				HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
				String state = hashMap.get("state").toString().trim();
				if (state == null || state.equals("")) {
					break;
				}
				if (state.equals("10001")) {
					ArrayList<HashMap<String, Object>> list1 = (ArrayList<HashMap<String, Object>>)hashMap.get("msg");
					consultList.clear();
					if (list1.size() > 0) {
						consultList.addAll(list1);
					}
					consultAdapter = new ConsultAdapter(CreateNewInformActivity.this, consultList);
					lv_consult.setAdapter(consultAdapter);
					consultAdapter.notifyDataSetChanged();

				}else if (state.contains("-10001")) {
					System.out.println("参数不完整");
				} else if (state.contains("-10002")) {
					Toast.makeText(CreateNewInformActivity.this, "你的账号已过期或在其他地方登录，请重新登录", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(CreateNewInformActivity.this,LoginActivity.class));
					System.out.println("安全验证失败");
				} else if (state.contains("-10003")) {
					System.out.println("list2没有数据");
				} else if (state.contains("-10004")) {
					System.out.println("系统错误，请稍后重试");
				}
				break;
			}
		}
	};


	private final Handler searchHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override public void handleMessage(Message msg) {

			switch (msg.what) {
			case 2002:
				HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
				String state = hashMap.get("state").toString().trim();
				if (state == null || state.equals("")) {
					break;
				}
				if (state.equals("10001")) {
					// Search replies carry their rows under "list" rather than "msg".
					ArrayList<HashMap<String, Object>> list1 = (ArrayList<HashMap<String, Object>>)hashMap.get("list");
					searchList.clear();
					if (list1.size() > 0) {
						searchList.addAll(list1);
					}
					searchAdapter.notifyDataSetChanged();
				}else if (state.contains("-10001")) {
					System.out.println("参数不完整");
				} else if (state.contains("-10002")) {
					Toast.makeText(CreateNewInformActivity.this, "你的账号已过期或在其他地方登录，请重新登录", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(CreateNewInformActivity.this,LoginActivity.class));
					System.out.println("安全验证失败");
				} else if (state.contains("-10003")) {
					System.out.println("list2没有数据");
				} else if (state.contains("-10004")) {
					System.out.println("系统错误，请稍后重试");
				}
				break;
			}
		}
	};
	/**
	 * Time in milliseconds of the last send tap that passed the rate check.
	 */
	long lastClick=0;
	/**
	 * Comma-joined recipient ids, set when the picker is closed and sent as user_id; while it is
	 * empty, sending is refused.
	 */
	String idsStr="";
    public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_send_inform:
			try {
				// ignore repeated taps within one second
				if(System.currentTimeMillis()-lastClick<=1000){

					Toast.makeText(this, "不要点那么快呀!!!", Toast.LENGTH_SHORT).show();
					return;
				}
				// The time is stamped before validation, so a rejected tap still starts the
				// window: a tap at 0 ms with an empty title shows the title toast, and another at
				// 800 ms shows the repeat-tap toast.
				lastClick=System.currentTimeMillis();
				String title = et_title.getText().toString().trim();
				String content = et_expand_edit.getText().toString().trim();

				// Checks run in the order title, content, recipients; the first one that fails
				// shows its toast and stops the send.
				if (FDValidateUtil.isEmptyString(title)) {
					FDToastUtil.show(this, "请输入标题");
					return;
				}
				if (FDValidateUtil.isEmptyString(content)) {
					FDToastUtil.show(this, "请输入内容");
					return;
				}
				if (FDValidateUtil.isEmptyString(idsStr)) {
					FDToastUtil.show(this, "请选择接收客户");
					return;
				}


				String imgPath = "";

				// Each path is followed by a comma, so two images give "/a.jpg,/b.jpg," and none
				// give an empty string; this string goes only into the local record.
				for (String key : imgLinkMap.keySet()) {
					imgPath += imgLinkMap.get(key) + ",";
				}



				HashMap<String ,Object> map=new HashMap<String, Object>();
				map.put("title", title);
				map.put("content", content);
				map.put("imgpaths", imgPath);
				map.put("doc_id", doc_id);
				map.put("doc_type", doc_type);
				map.put("datetime", System.currentTimeMillis()+"");

				// The map becomes the local database record after a successful send; sendMessage
				// builds the server request separately.
				sendMessage(map);

			} catch (Exception e) {
				// Any exception is printed and the send is abandoned with no message to the user.
				e.printStackTrace();
			}
			break;
    	case R.id.ll_select:
    		ll_select.setVisibility(View.GONE);
    		selecter_object.setVisibility(View.VISIBLE);
    		// Unchecking a box that was checked fires onCheckedChanged, which clears that group's
    		// rows; a box that is already unchecked fires nothing, so rows picked one by one in
    		// that group stay selected.
    		cb1.setChecked(false);
    		cb2.setChecked(false);
    		cb3.setChecked(false);

    		searchAdapter = (SearchAdapter) lv_search.getAdapter();

    		if (searchAdapter!=null) {
    			searchAdapter.selectCheckedAll(false);
			}
    		break;

    	case R.id.tv_finish:
    		ll_select.setVisibility(View.VISIBLE);
    		selecter_object.setVisibility(View.GONE);
    		// The reloads are asynchronous and their handlers run only after this method returns,
    		// so getIds and getNames below read the selections of the adapters attached now.
    		getMemberLoadData();
    		getAppointmentLoadData();
    		getConsultLoadData();
    		// idsStr follows the selection, so closing with nothing selected clears the recipients
    		// with the label.
    		if (getIds().length()>0) {
    			idsStr=getIds();
			}else{
				idsStr="";
			}
    		// The label shows the comma-joined names of every selected row from all four adapters.
    		if (getNames().length()>0) {
    			tv_object.setText(getNames());
			}else{
				tv_object.setText("");
			}

    		break;
    	case R.id.btn_cancel:
    		// Clears the search selection, shows the groups again and empties the field, which
    		// also hides this button through the text watcher, then reloads the groups.
    		searchAdapter = (SearchAdapter) lv_search.getAdapter();
    		if (searchAdapter!=null) {
    			searchAdapter.selectCheckedAll(false);
			}

    		lv_search.setVisibility(View.GONE);
    		ll.setVisibility(View.VISIBLE);
    		btn_cancel.setVisibility(View.GONE);
    		et_message.setText("");
    		getMemberLoadData();
    		getAppointmentLoadData();
    		getConsultLoadData();
    		break;
    	case R.id.btn_search:
    		// The text is trimmed, so a field holding only spaces counts as empty.
    		keywords =et_message.getText().toString().trim();
    		if ("".equals(keywords)) {
				Toast.makeText(CreateNewInformActivity.this, "请输入内容", Toast.LENGTH_SHORT).show();
			}else{
				// Unchecks the group boxes before the results are shown.
				cb1.setChecked(false);
	    		cb2.setChecked(false);
	    		cb3.setChecked(false);

				lv_search.setVisibility(View.VISIBLE);
				ll.setVisibility(View.GONE);
				getSearchLoadData();
			}
    		break;
    	case R.id.rl_member:
    		// Tapping a group header toggles its list and swaps the arrow icon to match.
    		if (lv_member.getVisibility()==View.VISIBLE) {
    			lv_member.setVisibility(View.GONE);
    			iv_member.setImageResource(R.drawable.iv_inform_normal);
			}else{
				lv_member.setVisibility(View.VISIBLE);
    			iv_member.setImageResource(R.drawable.iv_inform_normal_down);
			}
    		break;
    	case R.id.rl_appointment:
    		if (lv_appointment.getVisibility()==View.VISIBLE) {
    			lv_appointment.setVisibility(View.GONE);
    			iv_appointment.setImageResource(R.drawable.iv_inform_normal);
			}else{
				lv_appointment.setVisibility(View.VISIBLE);
				iv_appointment.setImageResource(R.drawable.iv_inform_normal_down);
			}
    		break;
    	case R.id.rl_consult:
    		if (lv_consult.getVisibility()==View.VISIBLE) {
    			lv_consult.setVisibility(View.GONE);
    			iv_consult.setImageResource(R.drawable.iv_inform_normal);
			}else{
				lv_consult.setVisibility(View.VISIBLE);
				iv_consult.setImageResource(R.drawable.iv_inform_normal_down);
			}
    		break;
		default:
			break;
		}
    }

	/**
	 * Builds the form fields and a "pic" file group, then uploads on a new thread, because network
	 * calls can't run on the UI thread. Each file is keyed by its name from the last "/" onward,
	 * so ".../MSD/123.jpg" gives "/123.jpg". The reply goes back to the UI thread for
	 * parserResult, together with the original map.
	 */
	public void sendMessage(final HashMap<String,Object> map) {



		final Map<String, String> params = new HashMap<String,String>();
		params.put("client_key", "YOUR_CLIENT_KEY");
		params.put("device_id",FDSharedPreferencesUtil.get(this, "msd", "device_id"));
		params.put("token",  FDSharedPreferencesUtil.get(this, "msd", "token"));
		params.put("doc_id", FDSharedPreferencesUtil.get(this, "msd", "doc_id"));

		// The server receives the comma-joined ids built when the picker was closed.
		params.put("user_id", idsStr);
		params.put("title", DataUtils.getString(map, "title"));
		params.put("message", DataUtils.getString(map, "content"));

		final Map<String, File> files = new HashMap<String, File>();
		final Map<String, Map<String, File>> fileMaps = new HashMap<String, Map<String, File>>();
		for (String key : imgLinkMap.keySet()) {
			String imgPath=imgLinkMap.get(key);
			files.put(imgPath.substring(imgPath.lastIndexOf("/"),imgPath.length()), new File(imgPath));
		}
		fileMaps.put("pic", files);


		new Thread(){
			public void run() {
				final String result = httpFileUpTool.postMultiImgArray(CreateNewInformActivity.this,
						Interfaces.DOCTORSENDMESSAGETOUSERS,params,
						fileMaps, null);

				// parserResult changes views, so it has to run on the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						parserResult(result,map);

					}
				});

			};
		}.start();

	}


	/**
	 * A reply counts as success only if it contains "10001" and not "-10001"; any other text,
	 * "-10001" included, shows the failure toast and keeps the draft. On success it clears the
	 * content field and the images, stores the record, and closes the screen.
	 */
	private void parserResult(String result, HashMap<String,Object> hashMaps) {

		if (result.contains("10001") && !result.contains("-10001")) {

			et_expand_edit.setText("");
			et_expand_edit.setText("");
			publish_images_gv.removeAllViews();
			imgLinkMap.clear();

			db.addMessage(hashMaps);

			page=0;

			Toast.makeText(CreateNewInformActivity.this, "发送成功", Toast.LENGTH_SHORT)
					.show();
			finish();

		} else {

			FDToastUtil.show(CreateNewInformActivity.this, "发送失败");
		}

	}

	/**
	 * Maps the reply state codes to messages in erroeCodeMap.
	 */
	public void loadErrorCode() {

		erroeCodeMap.put("10001", "success");
		erroeCodeMap.put("-10001", "参数不完整");
		erroeCodeMap.put("-10002", "安全验证失败");
		erroeCodeMap.put("-10003", "没有可发送的对象");

	}

	@SuppressWarnings("unchecked")
	private String getNames(){
		Map<String, Boolean> names1;
		names1 = (Map) (memberAdapter.getNames() == null ? "":memberAdapter.getNames());
		Map<String, Boolean> names2 = (Map) (appointmentAdapter.getNames() == null ? "":appointmentAdapter.getNames());
		Map<String, Boolean> names3 = (Map) (consultAdapter.getNames() == null ? "":consultAdapter.getNames());
		Map<String, Boolean> names4 = (Map) (searchAdapter.getNames() == null ? "":searchAdapter.getNames());

		String strNames1 = "";
		for (String name : names1.keySet()) {

			strNames1 += name + ",";
		}

		String strNames2 = "";
		for (String name : names2.keySet()) {

			strNames2 += name + ",";
		}

		String strNames3 = "";
		for (String name : names3.keySet()) {

			strNames3 += name + ",";
		}

		String strNames4 = "";
		for (String name : names4.keySet()) {

			strNames4 += name + ",";
		}
		String result=strNames1+strNames2+strNames3+strNames4;

		if(result.length()>0){
			result=result.substring(0, result.length()-1);
		}

		return result;

	}

	@SuppressWarnings("unchecked")
	private String getIds(){
		Map<String, Boolean> ids1;
		ids1 = (Map) (memberAdapter.getIds() == null ? "":memberAdapter.getIds());
		Map<String, Boolean> ids2 = (Map) (appointmentAdapter.getIds() == null ? "":appointmentAdapter.getIds());
		Map<String, Boolean> ids3 = (Map) (consultAdapter.getIds() == null ? "":consultAdapter.getIds());
		Map<String, Boolean> ids4 = (Map) (searchAdapter.getIds() == null ? "":searchAdapter.getIds());

		String strIds1 = "";
		for (String name : ids1.keySet()) {

			strIds1 += name + ",";
		}

		String strIds2 = "";
		for (String name : ids2.keySet()) {

			strIds2 += name + ",";
		}

		String strIds3 = "";
		for (String name : ids3.keySet()) {

			strIds3 += name + ",";
		}

		String strIds4 = "";
		for (String name : ids4.keySet()) {

			strIds4 += name + ",";
		}
		String result=strIds1+strIds2+strIds3+strIds4;
		if(result.length()>0){
			result=result.substring(0, result.length()-1);
		}
		return  result;

	}

	/**
	 * Search text set by btn_search and sent by getSearchLoadData.
	 */
	String keywords;
	int page = 0;
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Takes the adapters that are attached now, since the handlers may have swapped them after
		// a reload.
		memberAdapter = (MemberAdapter) lv_member.getAdapter();
		appointmentAdapter = (AppointmentAdapter) lv_appointment.getAdapter();
		consultAdapter = (ConsultAdapter) lv_consult.getAdapter();


		switch (buttonView.getId()) {

		case R.id.cb1:
			if (cb1.isChecked())

			{


				memberAdapter.selectCheckedAll(true);
				appointmentAdapter.selectCheckedAll(false);
				consultAdapter.selectCheckedAll(false);

			    memberAdapter.notifyDataSetChanged();
			    appointmentAdapter.notifyDataSetChanged();
			    consultAdapter.notifyDataSetChanged();

				cb1.setChecked(true);
				cb2.setChecked(false);
				cb3.setChecked(false);

			} else {

				memberAdapter.selectCheckedAll(false);
				memberAdapter.notifyDataSetChanged();

			}
			break;

		case R.id.cb2:
			if (cb2.isChecked())

			{


		        memberAdapter.selectCheckedAll(false);
		        appointmentAdapter.selectCheckedAll(true);
		        consultAdapter.selectCheckedAll(false);

		        memberAdapter.notifyDataSetChanged();
			    appointmentAdapter.notifyDataSetChanged();
			    consultAdapter.notifyDataSetChanged();

				cb1.setChecked(false);
				cb2.setChecked(true);
				cb3.setChecked(false);

			} else {

				appointmentAdapter.selectCheckedAll(false);
				appointmentAdapter.notifyDataSetChanged();

			}
			break;

		case R.id.cb3:
			if (cb3.isChecked())

			{


		        memberAdapter.selectCheckedAll(false);
		        appointmentAdapter.selectCheckedAll(false);
		        consultAdapter.selectCheckedAll(true);

		        memberAdapter.notifyDataSetChanged();
			    appointmentAdapter.notifyDataSetChanged();
			    consultAdapter.notifyDataSetChanged();

				cb1.setChecked(false);
				cb2.setChecked(false);
				cb3.setChecked(true);

			} else {

				consultAdapter.selectCheckedAll(false);
				consultAdapter.notifyDataSetChanged();


			}
			break;

		default:
			break;
		}


	}

	/**
	 * Appends a 100 by 100 pixel add tile to the end of the image row; tapping it opens the source
	 * dialog unless three images are already held.
	 */
	public void creatIv() {
		ImageView iv = new ImageView(this);
		DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(100,100);
		iv.setLayoutParams(lp);
		iv.setBackgroundResource(R.drawable.pic_add_iv);
		publish_images_gv.addView(iv);
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (imgLinkMap.size() >= 3) {
					FDToastUtil.show(CreateNewInformActivity.this, "您最多只能上传3张图片");
				} else {
					uploadimage();
				}
			}
		});

	}

	/**
	 * Shows a bottom dialog offering camera (request 2), gallery (request 1) or cancel. Both
	 * sources call getUri, so imagePath always names the newest target file.
	 */
	public void uploadimage() {

		final View view = LayoutInflater.from(this).inflate(
				R.layout.activity_dialog, null);
		final AlertDialog myDialog = new AlertDialog.Builder(this).create();
		myDialog.getWindow().setGravity(Gravity.BOTTOM);
		// show() comes before setContentView because an AlertDialog installs its own layout when
		// it is first shown, which would replace a view set earlier.
		myDialog.show();
		myDialog.setContentView(view);
		Button camera = (Button) view.findViewById(R.id.camera);
		camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						getUri());
				startActivityForResult(intent, 2);
				myDialog.dismiss();
			}
		});
		Button photo = (Button) view.findViewById(R.id.photo);
		photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent;
				// Below API 19 it uses ACTION_GET_CONTENT; from 19 onward the intent is switched
				// to ACTION_PICK on the external images collection.
				if (Build.VERSION.SDK_INT < 19) {
					intent = new Intent(Intent.ACTION_GET_CONTENT);
				} else {
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.setAction(Intent.ACTION_PICK);
					intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				}
				// Extras that ask the picker for a 500 by 500 square crop written to the getUri
				// file.
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 500);
				intent.putExtra("outputY", 500);
				intent.setType("image/*");
				intent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						getUri());
				startActivityForResult(intent, 1);
				myDialog.dismiss();
			}
		});
		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				myDialog.dismiss();
			}
		});
	}


	/**
	 * Path of the last file created by getUri, read when a result returns.
	 */
	String imagePath;

	/**
	 * Creates an "MSD" folder in external storage if it is missing and names a new file after the
	 * current milliseconds plus ".jpg". It sets imagePath as a side effect, and each call gives a
	 * new name, so a crop output never overwrites its source.
	 */
	private Uri getUri() {
		File file = new File(Environment.getExternalStorageDirectory(), "MSD");
		if (!file.exists()) {
			file.mkdirs();
		}
		String filename = System.currentTimeMillis() + ".jpg";
		File file2 = new File(file, filename);

		imagePath = file2.getAbsolutePath();
		Uri fileUri = Uri.fromFile(file2);
		return fileUri;
	}

	/**
	 * Key counter for imgLinkMap that only ever goes up: three images get "1", "2", "3", and after
	 * "2" is removed the next image gets "4".
	 */
	int i = 0;
	/**
	 * Key of the thumbnail last tapped; it is removed when the preview returns result code 4.
	 */
	String kryID;

	// request codes: 1 gallery pick, 2 camera capture, 3 crop result, 4 image removed in preview
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			System.out.println("imagePath1:" + imagePath);
			// A gallery reply with a URI but no file at imagePath means the picker did not write
			// the output file, so the picked image is cropped; otherwise the file already exists
			// and is recorded directly.
			if (requestCode == 1 && data != null && data.getData() != null
					&& (imagePath == null || !new File(imagePath).exists())) {
				startPhotoZoom(data.getData());
			} else if (requestCode == 1) {
				i++;
				imgLinkMap.put(i + "", imagePath);
				createImageView();
			}
			// A camera shot is not recorded yet; its file goes through the crop step, which comes
			// back as request 3.
			if (requestCode == 2) {
				File file = new File(imagePath);
				startPhotoZoom(Uri.fromFile(file));
			}

			// startPhotoZoom's call to getUri already set imagePath to the crop output, so that
			// path is the one recorded.
			if (requestCode == 3) {
				i++;
				imgLinkMap.put(i + "", imagePath);
				createImageView();
			}
			// Runs after every successful result but a camera capture, which only starts the crop.
			int num = imgLinkMap.size();
			// Re-adds the add tile after a branch that rebuilt the image row, since
			// createImageView clears the container.
			if (requestCode != 2 && num <= 5) {
				creatIv();
			}
		}

		// Checked outside RESULT_OK because DeleteActivity signals a removal with result code 4;
		// the row is then rebuilt without that image.
		if (requestCode == 4 && resultCode == 4) {
			imgLinkMap.remove(kryID);
			int num = imgLinkMap.size();
			createImageView();
			if (num <= 5) {
				creatIv();
			}
		}
	}

	/**
	 * Clears the image row, add tile included, and adds one 100 by 100 pixel center-cropped
	 * thumbnail per entry in insertion order, each with a 10 pixel right margin. Tapping a
	 * thumbnail remembers its key and opens DeleteActivity with the path as request 4.
	 */
	private void createImageView() {
		publish_images_gv.removeAllViews();

		for (final String key : imgLinkMap.keySet()) {

			final String path = imgLinkMap.get(key);
			ImageView img = new ImageView(this);

			fdImageLoader.displayImage(path, img);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);

			LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(
					100, 100);
			ivlp.setMargins(0, 0, 10, 0);
			img.setLayoutParams(ivlp);
			img.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					kryID = key;

					Intent intent = new Intent(CreateNewInformActivity.this,DeleteActivity.class);
					intent.putExtra("imgpath", path);
					startActivityForResult(intent, 4);
					Debug.print("key:"+key+"  imgpath"+path);
				}
			});

			publish_images_gv.addView(img);
		}
	}

	/**
	 * Sends the image to the crop action for a 500 by 500 square written to a new getUri file;
	 * with return-data false the result is the file rather than a bitmap in the Intent, and it
	 * comes back as request 3.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				getUri());
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("return-data", false);
		startActivityForResult(intent, 3);
	}
}

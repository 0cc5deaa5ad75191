/*
 * Drives a doctor sign-up screen. On creation it asks the server for the department list and fills
 * a spinner with it. The user can then request an SMS verification code and submit name, phone,
 * code, password and the chosen department. Each of the three network calls goes through
 * NetManagement with its own Handler, which gets the reply as what 2002, so results are handled on
 * the main thread. getdata must run before any check, since it refreshes the field strings and the
 * phone matcher. A countdown thread locks the code button after a successful request, and
 * onDestroy stops it.
 */
package com.norterix.net.microsearchdoctor.login;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.kwapp.net.fastdevelop.utils.FDMD5Util;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.BitmapUtil;
import com.calreto.tools.ValidationUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.CityDBManager;
import com.norterix.net.microsearchdoctor.sms.MessageItem;
import com.norterix.net.microsearchdoctor.sms.SMS;
import com.norterix.net.microsearchdoctor.sms.SMSObserver;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.pinyin.ChineseToEnglish;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends Activity implements View.OnClickListener,AdapterView.OnItemSelectedListener {
    CityDBManager db ;
	Button btn_regist_getcode,mBtnSubmit1;
	protected Calendar calendar;
	NetManagement mNetManagement;
	EditText doc_name_et,doc_phone_et,psw_et,re_psw_et,auth_code_et;
	MyApplication myApplication;
	/**
	 * Snapshot of the form inputs, refreshed by getdata on each button press; client_key is also
	 * sent by loadData.
	 */
	String doc_name,doc_phone,pwd,re_psw,auth_code,client_key;
	Matcher pwdM,doc_phoneM;
	TextView tv2;
	/**
	 * Seconds left in the resend countdown, written by codeThread and read inside the Runnables it
	 * posts to the main thread.
	 */
	int time;
	LinearLayout mLayout1;
	/**
	 * Department chosen in the spinner, set by onItemSelected and sent with the registration; null
	 * until a selection event has fired.
	 */
	String subject_name,subject_id; 
	   /**
     *         *科室下拉列表
     *                
     */
    SubtAdapter adapter;
    Spinner selecter_sub; 
    /**
     * Backing list for the spinner adapter; each row is a map read by key sub_name and sub_id,
     * appended by subjectHandler.
     */
    private final ArrayList<Map<String,Object>> sublist=new ArrayList<Map<String,Object>>();
    /**
     * 1 while the birthday date dialog is open, 0 otherwise; onClick only opens a dialog when it
     * is 0, so dialogs do not stack.
     */
    protected int dialogCount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		db=new CityDBManager(this);
	
		calendar=Calendar.getInstance();
		mNetManagement=NetManagement.getNetManagement();
		// Built before initView because initView attaches it to the spinner.
		adapter=new SubtAdapter(this,sublist);
		initView();
		// Starts the department fetch; the spinner stays empty until subjectHandler appends the
		// rows.
		subjectLoadData();
	}

	private void initView(){
		tv2=(TextView)findViewById(R.id.tvv2);
		/**
		 * 设置科室下拉列表
		 */
		selecter_sub=(Spinner)findViewById(R.id.selecter_sub);
		selecter_sub.setAdapter(adapter);
		selecter_sub.setOnItemSelectedListener(this);
        doc_name_et=(EditText)findViewById(R.id.doc_name_et); 
        doc_phone_et=(EditText)findViewById(R.id.doc_phone_et);
        auth_code_et=(EditText)findViewById(R.id.auth_code_et);
        psw_et=(EditText)findViewById(R.id.psw_et);
        psw_et=(EditText)findViewById(R.id.psw_et);
        re_psw_et=(EditText)findViewById(R.id.re_psw_et);
        mLayout1=(LinearLayout)findViewById(R.id.linearl1);
        mBtnSubmit1=(Button)findViewById(R.id.btn_regist_next1);
        btn_regist_getcode=(Button)findViewById(R.id.btn_regist_getcode);
        // Wraps the button's current background in a selector from BitmapUtil so it shows a
        // pressed state; the same is done again when the countdown ends.
        btn_regist_getcode.setBackgroundDrawable(	BitmapUtil.newSelector(this, btn_regist_getcode.getBackground()));
        btn_regist_getcode.setOnClickListener(this);
        mBtnSubmit1.setOnClickListener(this);
    }
	/*获取控件的值*/
    void getdata() {
    	doc_name=doc_name_et.getText().toString().trim();
    	doc_phone=doc_phone_et.getText().toString().trim();
    	// Accepts 11 digits starting with 1, or a landline: a 3-digit area code with 8 digits, or
    	// a 4-digit area code starting 03 to 09 with 7 or 8 digits, each with an optional dash and
    	// an optional dash-and-extension of 1 to 4 digits. For example 13800000000 matches,
    	// 1380000000 (10 digits) does not.
    	Pattern p = Pattern.compile("((^(1)[0-9]{10}$)|(^0[1,2]{1}\\d{1}-?\\d{8}$)|(^0[3-9]{1}\\d{2}-?\\d{7,8}$)|(^0[1,2]{1}\\d{1}-?\\d{8}-(\\d{1,4})$)|(^0[3-9]{1}\\d{2}-?\\d{7,8}-(\\d{1,4})$))"); 
         // Kept as a field so onClick can call matches() after getdata returns.
         doc_phoneM=p.matcher(doc_phone);  
    	auth_code=auth_code_et.getText().toString().trim();
    	pwd=psw_et.getText().toString().trim();
    	re_psw=re_psw_et.getText().toString().trim();	
    	client_key="YOUR_CLIENT_KEY";
	}
	@Override
	protected void onResume() {
		super.onResume();
		myApplication=(MyApplication)getApplication();
		myApplication.setTitleNohome(this, "医生注册");
		mNetManagement=NetManagement.getNetManagement();
	}
	/*销毁SMS监听器*/
	 private ContentResolver resolver;
	    private ContentObserver mObserver;  
	    @Override
	    protected void onDestroy() {
	    	super.onDestroy();
	    	// Both fields are set only by addSMSObserver, so nothing is unregistered if it never
	    	// ran.
	    	if (resolver != null && mObserver != null) {
	    		resolver.unregisterContentObserver(mObserver);
	    	}
	    	// The interrupt hits the countdown's sleep, whose catch returns; removing queued
	    	// callbacks keeps pending Runnables from touching the button afterwards.
	    	if (codeThread != null) {
	    		codeThread.interrupt();
	    	}
	    	getcodeHandler.removeCallbacksAndMessages(null);
	    }
	    /*按钮点击事件*/
   @Override
	public void onClick(View v) {
	switch (v.getId()) {
	case R.id.btn_regist_getcode:
		getdata();
		if(!doc_phoneM.matches()){
			FDToastUtil.show(this, "请正确输入您的手机号码");
		}
		else{
			String[] keys={"client_key","phone"};
			String[] values={"YOUR_CLIENT_KEY",doc_phone};
			// The reply reaches getcodeHandler; the countdown starts only once the server reports
			// success.
			mNetManagement.getString(this, getcodeHandler, keys, values,Interfaces.docRegAuthcode,"正在提交数据");
			}
			break;
	case R.id.btn_regist_next1:
		getdata();
		/*跳转是时候判断输入是否为空*/
		if(doc_name==null || "".equals(doc_name)){
			FDToastUtil.show(this, "请输入姓名");
		}else if(!doc_phoneM.matches()){
			FDToastUtil.show(this, "请正确输入您的手机号码");
		}
		else if(auth_code==null || "".equals(auth_code)){
			FDToastUtil.show(this, "请输入验证码");
		}
		else if(ValidationUtils.checkPasswordStrength(pwd)==0){
			FDToastUtil.show(this, "请输入6位以上的密码");
		}
		else if(re_psw==null || "".equals(re_psw)){
			FDToastUtil.show(this, "请输入重复密码");
		}
		else if(!re_psw.equals(pwd)){
			FDToastUtil.show(this, "两次输入密码不一致");
		}
		else{
			loadData();
		}
		break;
	case R.id.layout_regist_birthday:
		if (dialogCount == 0) {
			showDateDialog();
		}
		break;
	default:
			break;
		}

	}
	private final Handler subjectHandler=new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
			    HashMap<String, Object> result=(HashMap<String, Object>)msg.obj;
				// A reply without state is ignored without any message.
				if(result.get("state")!=null){
					String state=result.get("state").toString().trim();
					// contains("10001") would also match -10001, so that code is excluded
					// explicitly.
					if(state.contains("10001") && !state.contains("-10001")){
					    //对数据进行判断，确定有可用数据
					    ArrayList<HashMap<String, Object>> data_list=(ArrayList<HashMap<String, Object>>) result.get("list");
					   	// Rows are appended to whatever sublist already holds.
					   	sublist.addAll(data_list);
					   	adapter.notifyDataSetChanged();
					}
					else if (state.contains("-10002")) {
					    FDToastUtil.show(RegistActivity.this, "你的账号已过期或在其他地方登录，请重新登录");		
					    Intent intent1 = new Intent();
                        intent1.setClass(RegistActivity.this, LoginActivity.class);
                        // Opens the login screen without finishing this one.
                        RegistActivity.this.startActivity(intent1);
                        Log.d("ww", "安全验证失败");
					}else if (state.contains("-10003")) {
					    Log.d("ww", "系统错误，请稍后重试！");
					}
					
				}					
			break;
			}			
					
		}

	};
	Handler getcodeHandler=new Handler(){
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2002:
				try {
					String result1=msg.obj.toString().trim();
					// A parse failure or a missing state throws and lands in the catch, which
					// shows the generic error toast.
					com.alibaba.fastjson.JSONObject jObject =JSON.parseObject(result1);
					String result = jObject.get("state").toString().trim();
					if(result!=null && !result.equals("")){
						System.out.println("::::::::::::::"+result);
						// Success is an exact match here, while the error codes below are tested
						// with contains.
						if("10001".equals(result)){
							System.out.println(":::+++++++:::::::::::"+result);
							FDToastUtil.show(RegistActivity.this, "验证码发送成功,请留意您的短信收件箱");							  //短信获取按钮进行验证计时器计时开始
                                // Disables the button and starts the 60-second countdown.
                                getCodeButton(); 
						}else if (result.equals("-10001")) {
						    FDToastUtil.show(RegistActivity.this, "参数不完整");
                        }else if (result.contains("-10002")) {
                            FDToastUtil.show(RegistActivity.this, "安全验证失败");
                        }else if (result.contains("-10003")) {
                            FDToastUtil.show(RegistActivity.this, "手机号已存在");
                        }else if (result.contains("-10004")) {
                            FDToastUtil.show(RegistActivity.this, "系统错误，请稍后重试！");
                        }
					}
				} catch (Exception e) {
					e.printStackTrace();
					FDToastUtil.show(RegistActivity.this, "系统错误，请稍后重试！");
				}
				break;
			}
			
		};
	};
	/* 科室的相关数据
	 * subjectLoadData */
	

	public void subjectLoadData(){
	           
	            // The department request sends no parameters.
	            String[] keys={};
	            String[] values={};
	            mNetManagement.getJson(this, subjectHandler, keys,values,Interfaces.SUBJECT, "正在提交数据");
	        }
	private final Handler registHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2003:
			    Toast.makeText(RegistActivity.this, "服务器通信失败,请稍后再试", Toast.LENGTH_SHORT).show();
				break;
            case 2002:
                String result =msg.obj.toString().trim();
                // Filters on the raw text before parsing; a JSONException is only printed, so the
                // screen stays as it is.
                if(result.contains("10001") && result.contains("state")&& result.contains("id")){
                    try {
                        JSONObject jObject=new JSONObject(result);
                        String state = jObject.getString("state").toString().trim();
                        if (state != null) {
                            
                            String doc_id=jObject.getString("id").toString().trim();
                            FDSharedPreferencesUtil.save(RegistActivity.this, "msd", "doc_id", doc_id);
                            FDToastUtil.show(RegistActivity.this,"注册成功");
                            Intent intent=new Intent();
                            // Passes the plain phone and password to ReSucc, then finishes so Back
                            // does not return to the form.
                            intent.putExtra("phone", doc_phone);
                            intent.putExtra("pwd", pwd);
                            intent.setClass(RegistActivity.this,ReSucc.class);
                            RegistActivity.this.startActivity(intent);
                            RegistActivity.this.finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }   
                }else if(result.contains("-10003")&& !result.contains("state")&& !result.contains("id")){
                      FDToastUtil.show(RegistActivity.this, "手机号码已存在");
                }else if (result.contains("-10004")&& !result.contains("state") && !result.contains("id")) {
                    Toast.makeText(RegistActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                }else {
                    FDToastUtil.show(RegistActivity.this, "请求服务器失败");
                }
                break;
			}			
		};
	};

	public void loadData(){
		// Keys and values are paired by index, so both arrays must keep the same order and length.
		String[] keys={"client_key","doc_phone","auth_code","pwd","doc_name","subject_id","subject_name","py_name"};
		// The password is sent as its hash from FDMD5Util.getMD5, and py_name is the name's pinyin
		// from ChineseToEnglish in upper case.
		String[] values={client_key,doc_phone,auth_code,FDMD5Util.getMD5(pwd),doc_name,subject_id,subject_name,ChineseToEnglish.getPingYin(doc_name).toUpperCase()};
		mNetManagement.getString(this, registHandler, keys, values,Interfaces.doctorReg,"请稍后。。");
	}

	//短信获取按钮进行验证计时器计时开始
	private Thread codeThread;
	private void getCodeButton() {
		btn_regist_getcode.setBackgroundResource(R.drawable.getcoding);
    	// Blocks further taps until the countdown's last Runnable re-enables the button.
    	btn_regist_getcode.setClickable(false);
		codeThread = new Thread(){
			public void run() {
				// Runs 61 ticks from 60 down to 0 with a one-second sleep before each, so the
				// label first reads 60 after one second and reads 0 after 61 seconds.
				for(int temp=60;temp>=0;temp--){
					time=temp;
					try {
						sleep(1000);
						// UI updates go through the main-thread Handler because views must not be
						// touched from this thread.
						getcodeHandler.post(new Runnable() {
							
							@Override
							public void run() {
								String str=time+"秒重试";
								btn_regist_getcode.setText(str);
							}
						});
						// On the last tick the button gets back its normal drawable, the pressed
						// selector, the original label and its clickability.
						if(temp==0){
							getcodeHandler.post(new Runnable() {
								
								@Override
								public void run() {
									btn_regist_getcode.setBackgroundResource(R.drawable.getcode);
									btn_regist_getcode.setBackgroundDrawable(   BitmapUtil.newSelector(RegistActivity.this, btn_regist_getcode.getBackground()));
									btn_regist_getcode.setText("获取验证码");
									btn_regist_getcode.setClickable(true);
								}
							});
						}
					} catch (InterruptedException e) {
						// When onDestroy interrupts the thread, it ends here and the button is not
						// restored.
						e.printStackTrace();
						return;
					}
				}
				};
			
		};
		codeThread.start();
		
	}
	@SuppressWarnings("deprecation")
	private void showDateDialog() {
		// Opens on the date held in calendar, which starts as the current date and is updated by
		// listener.
		DatePickerDialog dialog = new DatePickerDialog(this, listener,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));	
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						Log.d("hg", "取消按钮");
						dialogCount = 0;
					}
				});
		dialog.show();
		// Set after show; it is reset by the cancel button, by Back, or by listener when a date is
		// chosen.
		dialogCount = 1;
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent key) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialogCount = 0;
				}
				// Returning false lets the dialog handle Back as usual, so it still closes.
				return false;
			}
		});
	}

	/**
	 * 生日设置
	 */
	DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Stores the picked date; monthOfYear is zero-based like Calendar.MONTH, so it is set
			// without adjustment.
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			new SimpleDateFormat("yyyy-MM");
			dialogCount = 0;
		}
	};
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 10086 with result code 10010 is handled; it looks up the address for
		// the returned area id and logs it.
		if(requestCode==10086 && resultCode==10010){
			String id=data.getStringExtra("id");
			String address=db.getAddressByAreaId(id);
			Log.d("ww", address);
		}
		
	}
	/**
     *             *科室的下拉列表*
     *                  
     */
	   @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
		   // Copies the chosen row's sub_name and sub_id, which loadData later sends.
		   subject_name = sublist.get(position).get("sub_name").toString()
               .trim();
		   subject_id=sublist.get(position).get("sub_id").toString()
		           .trim();
	        switch (position) {
	        default:
	        	break;

	        }
	    } 
	      
	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {

	    }

	

	    /**
	     *                   sms
	     *                        
	     */
	    
	    public void addSMSObserver(){  
	        // Watches the SMS content URI and its descendants, so changes reach smsHandler through
	        // SMSObserver; onDestroy unregisters it.
	        resolver=getContentResolver();  
	        mObserver= new SMSObserver(resolver,smsHandler);  
	        resolver.registerContentObserver(SMS.CONTENT_URI, true, mObserver);  
	    }  
	 
	    /**
	     *                  验证码的提取
	     *                  
	     */
	    private final Handler smsHandler=new Handler(){
    		
    		@Override
			public void handleMessage(Message msg) {
    		   MessageItem smsItem = (MessageItem)msg.obj;
    		    String c=smsItem.getBody();
    		    // Takes the six characters right after the first colon as the code. For example,
    		    // the body "code:123456 ..." gives 123456. With no colon, indexOf returns -1 and
    		    // the first six characters are taken.
    		    int firsP=c.indexOf(":");
    		    String code =c.substring(firsP+1, firsP+7);
    		    auth_code_et.setText(code);
			}
    	};	
}

/*
 * An Android screen that keeps an editable list of treatment steps for one medical record. Rows
 * come from the previous screen as the "process" extra and are shown through a SimpleAdapter bound
 * to the shared data list. New rows are appended from the date field, the description field and
 * the state spinner. Long-pressing a row sends a delete request through NetManagement, and a
 * Handler removes the row on a success reply. The finish button puts data back into the intent as
 * "process" and returns result code 10001.
 */
package com.norterix.net.microsearchdoctor.emr;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.utils.Debug;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.BitmapUtil;
import com.calreto.tools.CustomDateDialog;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.datepicker.DatePickDialog;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.BPActivity;
import com.norterix.net.microsearchdoctor.util.DateTimeUtil;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//治疗过程
public class TreatProcess extends BPActivity  implements AdapterView.OnItemSelectedListener{

	ListView treatProcess_lv = null;
	MyApplication myApplication = null;
	/**
	 * Shared by the adapter, the add handler, the delete handler and the finish handler. The
	 * adapter holds this same list, so any change followed by notifyDataSetChanged shows up in the
	 * ListView.
	 */
	ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter adapter  = null;
	private Spinner spinner;
	
	//新增治疗过程
	public void addTreatProcess_btn_Event(View v){
		TextView timeTextView = (TextView) findViewById(R.id.treatTime_tv);
		EditText descEditText = (EditText) findViewById(R.id.treatDesc_et);
		Spinner spinner = (Spinner)findViewById(R.id.treatState_spinner);

		String dateContent = timeTextView.getText().toString().trim();
		if (dateContent.length() == 0){
			Toast.makeText(this, "请选择治疗时间", Toast.LENGTH_SHORT).show();
			timeTextView.requestFocus();
			return ;
		}
		
		// Only an empty description is rejected; the length named in the message is not checked.
		if("".equals( descEditText.getText().toString().trim())){
			Toast.makeText(this, "请填写四字以内治疗内容", Toast.LENGTH_SHORT).show();
			descEditText.requestFocus();
			return ;
		}
		HashMap<String,Object> treatProcessMap = new HashMap<>();
		treatProcessMap.put("date",  timeTextView.getText().toString());
		treatProcessMap.put("treatment",  descEditText.getText().toString());
		// The state is stored as 0 when the spinner shows "未完成" and as 1 otherwise. The view
		// binder in loadTreatProcess turns "0" back into that text. The date and treatment are
		// stored untrimmed, although the checks above use trimmed text.
		treatProcessMap.put("treatment_state", spinner.getSelectedItem().toString().equals("未完成")? 0:1);
		data.add(treatProcessMap);
		// adapter stays null if loadTreatProcess failed before creating it, so the row is added
		// but not redrawn.
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	
	//得到上一个Activity传过来的对象值，取不到时返回 null
	@SuppressWarnings("unchecked")
	public <T> T getExtrasByKey(String key){
		
		// Stays null when the key is absent, or when the intent has no extras and bundle.get
		// throws, which is caught here. Because the cast is unchecked, a wrong type only fails at
		// the caller's assignment.
		T tValue = null;
		try {
			//接收intent 价值的对象
			Intent thisIntent = getIntent();
			//接收 bundle 价值的对象
			Bundle bundle = thisIntent.getExtras();
			//系统自动转类型
			tValue = (T) bundle.get(key.toString());
		} catch (Exception e) {
			Debug.print(e);
		}
		
		return tValue;
	}
	
	//提交参数
	private String client_key, device_id, token, case_history_id, doc_id;

	/**
	 * Runs on every long press, so the device id, token and doc id are re-read from the "msd"
	 * preferences for each delete request.
	 */
	private void getPostData() {
        client_key = "YOUR_CLIENT_KEY";
        device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
        token = FDSharedPreferencesUtil.get(this, "msd", "token");
        case_history_id = getIntent().getStringExtra("medical_record_id");
        doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
    }

    public void initStyleAndView(){
		
		//治疗完成
		View finish_btn = findViewById(R.id.finish_btn);
		//添加这次治疗
		View addProcess_btn = findViewById(R.id.addProcess_btn);
		//去选择治疗的时间
		View treatTime_tv = findViewById(R.id.treatTime_tv);
		
		treatTime_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TextView  treatTimeTv = (TextView) findViewById(R.id.treatTime_tv);

 				Calendar c = Calendar.getInstance();
 				c.setTime(new Date());
 				DatePickDialog dialog = new DatePickDialog(TreatProcess.this, "日期选择", "确定", "取消",treatTimeTv);
				dialog.show();
			}
		});
		
		//加载按钮背景
		finish_btn.setBackgroundDrawable(BitmapUtil.newSelector(this, finish_btn.getBackground()));
		addProcess_btn.setBackgroundDrawable(BitmapUtil.newSelector(this, addProcess_btn.getBackground()));
		
		//查看病历时隐藏完成按钮
		try {
			// If the extra is missing, unboxing null in the if throws, the catch swallows it, and
			// the finish button stays visible.
			Boolean isLookTreatProcess = (Boolean) getExtrasByKey("isLookTreatProcess");
			if(isLookTreatProcess){
				finish_btn.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
		
	}
	
	
	public void initTitle(){
		
		//接收要显示的标题
		try {
			
			// A missing title makes toString throw on null, so the catch sets the fallback title.
			myApplication.setTitleNohome(this, getExtrasByKey("title").toString());
			
		} catch (Exception e) {
			Debug.print(e);
			
			//以防不传的异常
			myApplication.setTitleNohome(this, "治疗进程");
		}
		
		
	}
	
	//初始化 治疗状态
	public void initTreatSate(){
		Spinner spinner = (Spinner) findViewById(R.id.treatState_spinner);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
		        R.array.treatStateArray, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);
		
		
	}

	
	public void loadTreatProcess(){
		//绑定的数据的名字
		String[] from = {
					"date",
					"treatment",
					"treatment_state",
					"proceeding_id"
							
				};
		
		//呈现的具体方式的 集合。
		int[] to = {
				R.id.treatProcessDate,//治疗时间
				R.id.treatProcessDesc,//治疗内容
				R.id.treatProcessState //治疗状态
		};
		//列表 item 布局
		int layout_res = R.layout.treat_process_item;
		
		//需要自定义 回调 BindView 的方法。
		
		//data 应该由上个页面传过来.
		try {
			@SuppressWarnings("unchecked")
			List<HashMap<String, Object>> list  = getExtrasByKey("process");
			// If "process" is missing, list is null, addAll throws, and data starts empty.
			data. addAll(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
			try {
				// SimpleAdapter binds by walking the to array, so only the first three keys are
				// shown; proceeding_id stays in each row for the delete request.
				adapter = new SimpleAdapter(this, data, layout_res, from, to);
				
				adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
					
					@Override
					public boolean setViewValue(View view, Object data, String textRepresentation) {
						
						boolean binded = false;
						
						// Only the state view is handled here. Returning false for the other views
						// lets SimpleAdapter set their text itself. For example, a stored Integer
						// 0 arrives as "0" and shows "未完成"; 1 or any other value shows "已完成".
						if(view.getId() == R.id.treatProcessState){
							
							TextView treatState = (TextView) view;
							
							treatState.setText(textRepresentation.equals("0")?"未完成" : "已完成");
							
							binded = true;
						}
						
						return binded;
					}
				});
				
				treatProcess_lv.setAdapter(adapter);
				
				treatProcess_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						
					}
				});
				
			} catch (Exception e) {
			}
			
			
	}
	
	//点击完成，把治疗进程返回给上一个Activity
	public void onClick_Finish_btn_Event(View view){
		try {
			getIntent().putExtra("process", data);
			// Result 10001 carries the same intent with the current list. finish runs even if this
			// step throws.
			setResult(10001, getIntent());
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}
	
	//显示日期的调用弹框地方
	@Deprecated
	private void onClick_ShowDateDialog(){
		
		View ConstellationDialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_custom_date, null);
		
		CustomDateDialog dialog = new CustomDateDialog(this,(DatePicker) ConstellationDialogView
				.findViewById(R.id.datepicker), ConstellationDialogView,new CustomDateDialog.CustomDateDialogListener() {
					@Override
					public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
						// monthOfYear is used as given; Calendar months count from zero. The
						// result is written to the date field as yyyy-MM-dd.
						Calendar prevCalendar = Calendar.getInstance();
						prevCalendar.set(Calendar.YEAR, year);
						prevCalendar.set(Calendar.MONTH, monthOfYear);
						prevCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						//设置当前时间到 TextView中
						SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						
						TextView  treatTimeTv = (TextView) findViewById(R.id.treatTime_tv);
						treatTimeTv.setText(sDateFormat.format(prevCalendar.getTime()));
					}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DateTimeUtil.resetStartYear();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		//先画布！！
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_treat_process);
		
		treatProcess_lv = (ListView) findViewById(R.id.treatProcess_lv);
		
		myApplication = (MyApplication) getApplication();
		
		//绑定这个事件
		spinner = (Spinner) findViewById(R.id.treatState_spinner);
		// Set before initTreatSate gives the spinner its adapter; onItemSelected restyles each
		// selected view.
		spinner.setOnItemSelectedListener(this);
		
		// The list must be loaded before the long-press listener runs, because that listener calls
		// adapter.notifyDataSetChanged without a null check.
		initTitle();
		
		//填写内容
		loadTreatProcess();
		
		initTreatSate();
		
		initStyleAndView();
		
		//长按删除治疗进程
		treatProcess_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
										   int index, long arg3) {
				// keys and values are parallel arrays and must stay in the same order. A row with
				// no proceeding_id sends an empty string.
				final String[] keys = {"client_key","device_id", "token","doc_id","proceeding_id"};

				getPostData();

				Object proceeding_id = null;
				// Keeps the map object itself, so the Handler removes the same row even if indices
				// shift before the reply arrives. With an empty list there is no row, and nothing
				// is removed.
				final HashMap<String, Object> row = (data.size()>0)? data.get(index) : null;
				if (data.size()>0){
					proceeding_id = data.get(index).get("proceeding_id");
				}
				final String[] values = {client_key, device_id, token, doc_id, (proceeding_id != null)?proceeding_id.toString():""};

				NetManagement mNetManagement =
						NetManagement.getNetManagement();
				Handler handler = new Handler() {
					@SuppressWarnings("unchecked")
					@Override
					public void handleMessage(Message msg) {
						// Only messages with what 2002 are handled; any other message is ignored.
						switch (msg.what) {
							case 2002:
								Map<String,Object> map = (Map<String,Object>)msg.obj;
								String keey = map.get("state").toString();
								if (keey != null){
									// "10001" counts as success, while "-10001" also contains
									// "10001" and is excluded so that it reaches the
									// missing-parameter branch.
									if(keey.contains("10001") && !keey.contains("-10001")){
										//删除成功
										FDToastUtil.show(getApplicationContext(), "删除治疗进程成功");
										data.remove(row);
										adapter.notifyDataSetChanged();
										// Result 10002 marks a deletion, but pressing finish later
										// replaces it with 10001.
										setResult(10002,getIntent());
									}else if(keey.equals("-10001")){
										Log.d("ww", "参数不完整");
									}else if(keey.contains("-10002")){
										FDToastUtil.show(getApplicationContext(), "你的账号已过期或在其他地方登录，请重新登录");
										Intent intent = new Intent();
										//跳转到登录界面
										intent.setClass(getApplicationContext(),LoginActivity.class);
										startActivity(intent);
										Log.d("ww", "安全验证失败");
									}else if(keey.contains("-10003")){
										Log.d("ww", "系统错误，请稍后重试！");
									}
								}
								break;
							default:
								break;
						}
					}
				};
				// The request runs asynchronously, and the reply comes back through handler.
				mNetManagement.getJson(getApplicationContext(),
						handler, keys, values,Interfaces.DELETE_PROCEEDING, null);
				// A row saved on the server is removed only when the handler above gets a success
				// reply; a row added on this screen has no server copy and goes at once.
				if (proceeding_id == null && row != null) {
					data.remove(row);
					adapter.notifyDataSetChanged();
				}
				// Returning false does not consume the long press, so the normal click may also
				// fire; the item click listener does nothing.
				return false;
			}
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View view, int arg2,
			long arg3) {
		try {
			 // view can be null for a spinner with no selection view; the cast or setter then
			 // throws and the catch ignores it. setTextSize(14) uses scaled pixels.
			 TextView tv1=(TextView)view;  
			 tv1.setTextColor(getResources().getColor(R.color.light_grey_top_text));  
			 tv1.setTextSize(14);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	        
		
	}
}

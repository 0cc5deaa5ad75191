/*
 * Lists questions for one subject loaded page by page from a server endpoint, each row with
 * buttons to edit the question or see who viewed it. onCreate builds the views and requests page
 * 0; pull-down resets page to 0, pull-up advances it, and both call getQuestions, which reads
 * credentials and subject_id from the "msd" preferences and sends questionHandler to
 * NetManagement. The handler replaces the list on a successful page 0, appends on later pages, and
 * toggles the empty-state layout. Adding or editing opens AddQuestionAnswerActivity with request
 * code 10001, and a result code of 1 reloads from page 0.
 */
package com.norterix.net.microsearchdoctor.marketing.question;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 专题问答首页
 *
 */
public class QuestionAnswerActivity extends Activity implements View.OnClickListener,XListView.IXListViewListener{
	private Context context;
	
	private XListView questionAnswer_xlv;
	private SimpleAdapter adapter;
	/**
	 * Backs the adapter directly; the handler fills it, and getView reads a row's s_id from it
	 * when a button is tapped.
	 */
	private ArrayList<HashMap<String, Object>> questions;
	
	private MyApplication myApplication;
	private NetManagement netManagement;
	
	private String client_key;
	private String device_id;
	private String token;
	private String doc_id;
	/**
	 * Read from preferences with the other request values on each call to getData, so it follows
	 * whatever subject was stored last.
	 */
	private String subject_id;
	
	//请求参数
	private int page=0;
	/**
	 * Page size sent with each request; page above is zero-based.
	 */
	private int count_per_page=10;
	
	private Button btn_add_question;

	private FDImageLoader fdImageLoader;
	
	//没有数据时显示的布局
	RelativeLayout nodataLayout;

	Dialog dialogno;
	Button yes_btn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_answer);
		setTitle();
		initView();
		
		getQuestions("");
	}
	//没有数据时弹出对话框
    public void martNoDataDialog() {

    	try {
    		View v = LayoutInflater.from(
    				QuestionAnswerActivity.this).inflate(
    				R.layout.market_dialog, null);
    		yes_btn = (Button) v.findViewById(R.id.yes_btn);
    		dialogno = new AlertDialog.Builder(QuestionAnswerActivity.this)
    				.create();
    		dialogno.getWindow().setGravity(Gravity.CENTER);
    		dialogno.show();// must here
    		dialogno.setContentView(v);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	yes_btn.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			dialogno.dismiss();
    		}
    	});
    	dialogno.show();

    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both the add and the edit screens are started with request code 10001; only a result
		// code of 1 triggers a reload, and the rows are replaced by the handler once page 0
		// succeeds.
		if (requestCode==10001) {
			switch (resultCode) {
			case 1:
				page=0;
				getQuestions(null);
				break;

			default:
				break;
			}
		}
	}
	public void initView() {
		context=this;
		nodataLayout=(RelativeLayout) findViewById(R.id.nodata);
		nodataLayout.setVisibility(View.VISIBLE);
		netManagement=NetManagement.getNetManagement();
		fdImageLoader=FDImageLoader.getInstance(context);
		fdImageLoader.setBitmapShow(true);
		fdImageLoader.setImageSubDirInSDCard("msd");
		questions=new ArrayList<HashMap<String,Object>>();
		btn_add_question=(Button) findViewById(R.id.add_question);
		btn_add_question.setOnClickListener(this);
		questionAnswer_xlv=(XListView) findViewById(R.id.questionAnswer_xlv);
		questionAnswer_xlv.setXListViewListener(this);
		questionAnswer_xlv.setVisibility(View.GONE);
		// The three keys fill the TextViews at the same index of the id array in
		// item_question_answer.
		adapter=new SimpleAdapter(context, questions, R.layout.item_question_answer, new String[]{"item_name","quesiton","last_time"}, new int[]{R.id.tv_item_name,R.id.tv_question,R.id.tv_last_time}){

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// The default binding fills the three text fields; listeners and background are
				// set on top of it on every call, so recycled rows are rebound to their new
				// position.
				View view=super.getView(position, convertView, parent);
				Button btn_edit_question=(Button) view.findViewById(R.id.edit_question_btn);
				btn_edit_question.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The final position is captured, so the tap looks up the row at that
						// index in questions and sends its s_id with state 2, while the add button
						// sends state 1 without an s_id.
						Intent intent=new Intent(context, AddQuestionAnswerActivity.class);
						String s_id=DataUtils.getString(questions.get(position), "s_id");
						intent.putExtra("s_id", s_id);
						intent.putExtra("state", 2);
						startActivityForResult(intent, 10001);
					}
				});
				Button btn_user_see=(Button) view.findViewById(R.id.user_look_btn);
				btn_user_see.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens the viewer list for this row's question, without waiting for a
						// result.
						Intent intent=new Intent(context, QuestionSeeActivity.class);
						String s_id=DataUtils.getString(questions.get(position), "s_id");
						intent.putExtra("s_id", s_id);
						startActivity(intent);
					}
				});
				// Even positions get #f4f4f4 and odd ones white, set every time since the view may
				// be recycled.
				if (position % 2 == 0) {
					view.setBackgroundColor(Color.parseColor("#f4f4f4"));
				}else {
					view.setBackgroundColor(Color.parseColor("#FFFFFF"));
				}
				return view;
			}
		};
		questionAnswer_xlv.setAdapter(adapter);
		// Pull-up loading stays disabled until a successful response reports more pages.
		questionAnswer_xlv.setPullLoadEnable(false);
		questionAnswer_xlv.setPullRefreshEnable(true);
		questionAnswer_xlv.setVerticalScrollBarEnabled(false);
		questionAnswer_xlv.setCacheColorHint(0);
	}
	
	@SuppressWarnings("unchecked")
	@SuppressLint("SimpleDateFormat")
	private Handler questionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				// Both indicators are stopped on every 2002 message, whichever state it carries.
				questionAnswer_xlv.stopLoadMore();
				questionAnswer_xlv.stopRefresh();
				HashMap<String, Object> result=(HashMap<String, Object>) msg.obj;
				String state=DataUtils.getString(result, "state");
				// This rollback runs before success is tested: a failed request for page 2 leaves
				// page at 1, so the next pull-up retries page 2, and page 0 is never lowered.
				if (!(state.contains("10001")&&!state.contains("-10001"))&&page>0) {
					page--;
				}
				if (state.contains("10001")&&!state.contains("-10001")) {
					int total_page=Integer.parseInt(result.get("total_page").toString());
					// With total_page 3 and zero-based pages, page 0 or 1 keeps pull-up on and
					// page 2 turns it off.
					if ((total_page-1)>page) {
						questionAnswer_xlv.setPullLoadEnable(true);
					} else {
						questionAnswer_xlv.setPullLoadEnable(false);
					}
					// Clearing here rather than in onRefresh keeps the old rows on screen until
					// page 0 succeeds, and stops a refresh from duplicating them.
					if (page==0) {
						questions.clear();
					}
					try {
						ArrayList<HashMap<String, Object>> question_list=(ArrayList<HashMap<String, Object>>) result.get("question_list");
						questions.addAll(question_list);
						// This checks the whole list, so a later empty page does not bring back the
						// no-data layout, but an empty page 0 does.
						if(questions.size()>0){
							nodataLayout.setVisibility(View.GONE);
							questionAnswer_xlv.setVisibility(View.VISIBLE);
						}else{
							nodataLayout.setVisibility(View.VISIBLE);
							questionAnswer_xlv.setVisibility(View.GONE);
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					/* 保存刷新时间 */
				       Date date = new Date();
					SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
					String update = fm.format(date);
					// The same historytrade_update key is written by UserSeeFragment, so the
					// refresh time shown here can come from either screen.
					FDSharedPreferencesUtil.save(context, "msd", "historytrade_update", update);
					adapter.notifyDataSetChanged();
				}else if (state.contains("-10001")) {
					Log.d("ww", "参数不完整");
				}else if (state.contains("-10002")) {
					// -10002 shows a toast and opens LoginActivity without finishing this
					// activity; -10001 and -10003 are only logged.
					FDToastUtil.show(context, "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(context, LoginActivity.class);  
					startActivity(intent);
					System.out.println("安全验证失败");
					Log.d("ww", "安全验证失败");
				}else if (state.contains("-10003")) {
					Log.d("ww", "系统错误，请稍后重试！");
				}

				break;

			default:
				break;
			}
		}
	};
	public void setTitle() {
		myApplication=new MyApplication();
		myApplication.setTitleNohome(this, "专题问答");
	}
	/**
	 * Starts the add screen with state 1 and request code 10001, so onActivityResult reloads page
	 * 0 when it returns result code 1.
	 */
	public void add_Question_event() {
		Intent intent=new Intent(context, AddQuestionAnswerActivity.class);
		intent.putExtra("state", 1);
		startActivityForResult(intent,10001);
	}
	private void getData() {
		client_key="CLIENT_KEY_PLACEHOLDER";
		device_id=FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token=FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id=FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		subject_id=FDSharedPreferencesUtil.get(context, "msd", "subject_id");
	}
	private void getQuestions(String text) {
		String[] keys={"client_key","device_id","token","doctor_id","subject_id","page","count_per_page"};
		getData();
		String[] values={client_key,device_id,token,doc_id,subject_id,page+"",count_per_page+""};
		// Keys and values are paired by index, so doc_id is sent under the name doctor_id.
		netManagement.getJson(context, questionHandler, keys, values, Interfaces.SUBJECTS_QUESTION_LIST, text);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_question:
			add_Question_event();
			break;

		default:
			break;
		}
		
	}
	@Override
	public void onRefresh() {
		/* 取出刷新时间 */
		String client_update = FDSharedPreferencesUtil.get(getApplicationContext(),"msd", "historytrade_update");
		questionAnswer_xlv.setRefreshTime(client_update);
		// Only the page is reset; the current rows stay until the handler clears them on a
		// successful page 0.
		page=0;
		getQuestions(null);
	}

	@Override
	public void onLoadMore() {
		// Advances before requesting; the handler moves it back if the response is not a success.
		page++;
		getQuestions(null);
	}
	
}

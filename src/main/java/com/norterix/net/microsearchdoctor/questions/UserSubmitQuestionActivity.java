/*
 * Shows the questions one patient submitted, eight per page, in a pull-to-refresh list. onCreate
 * and onRefresh ask for page 0 and onLoadMore asks for the next page, each through NetManagement
 * with handlerList receiving the reply. The handler stops the list's indicators. It then replaces
 * or appends rows in the shared list according to onLoadMoreTag, and keeps page and total_page in
 * step with what actually loaded.
 */
package com.norterix.net.microsearchdoctor.questions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.StringUtil;
import com.norterix.net.microsearchdoctor.util.Tools;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

public class UserSubmitQuestionActivity extends Activity implements XListView.IXListViewListener{
	
	private QuestionListAdapater adapter;
	/**
	 * Zero-based page index sent with each request; it is bumped before a load-more and stepped
	 * back when that load fails.
	 */
	private int page = 0;
	/**
	 * Page count from the last good reply; starting at 1 means a load-more before any reply makes
	 * page 1, finds 1 < 1 false and stops.
	 */
	private int total_page = 1;
	private int current_page;
	private int count_per_page = 8;
	private XListView lv_questionList;
	private String user_id;
	private String msg;
	/**
	 * True while a load-more is pending, so the reply appends; false for the first load and for
	 * refresh, so the reply replaces the rows.
	 */
	boolean onLoadMoreTag = false;
	/**
	 * Shared backing list handed to the adapter; rows are cleared and added in place so the
	 * adapter sees them.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
	private NetManagement mNetManagement;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_submit_question);

		
		mNetManagement = NetManagement.getNetManagement();
		lv_questionList = (XListView) findViewById(R.id.lv_questionList);
		lv_questionList.setPullLoadEnable(true);
		lv_questionList.setPullRefreshEnable(true);
		lv_questionList.setXListViewListener(this);
		lv_questionList.setVerticalScrollBarEnabled(false);
		lv_questionList.setCacheColorHint(0);
		
		lv_questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		HashMap<String, Object> userInfoMap  = (HashMap<String, Object>) getIntent().getSerializableExtra("userInfo");
		// The id comes from the userInfo map passed by the caller and is sent with every page
		// request.
		this.user_id = DataUtils.getString(userInfoMap, "user_id");
		msg = "";
		getContactList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyApplication application = (MyApplication)getApplication();
		application.setTitleNohome(this,getResources().getString(R.string.text_patient_questions_list));
	}
	
	private void getContactList() {
		String[] keys = {"client_key", "device_id", "token", "doc_id", "user_id","msg", "page", "count_per_page"};
		String[] values = {"YOUR_CLIENT_KEY", MyApplication.DEVICE_ID, MyApplication.TOKEN, MyApplication.DOC_ID,user_id,msg, page + "", count_per_page + ""};
		mNetManagement.getJson(this, handlerList, keys, values, Interfaces.GETPATIENT_QUESTIONSLIST , null);
	}
	
	@SuppressLint("HandlerLeak") 
	private final Handler handlerList = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
			switch (msg.what) {
			
			// Any reply stops the indicators, and a page that did not load is stepped back so the
			// next load-more asks for it again. Only state 10001 loads rows. State -10002 sends
			// the user to login; any other state is ignored.
			case 2002:
				lv_questionList.stopLoadMore();
				lv_questionList.stopRefresh();
				if (!"10001".equals(StringUtil.getValues(res.get("state") + "")) && page > 0) {
					page--;
				}
				if("10001".equals(StringUtil.getValues(res.get("state") + ""))){
					try {
						// Parsed before the rows are touched; if total_page is missing or not a
						// number, the catch below leaves the list as it was.
						total_page =  Integer.parseInt(res.get("total_page").toString());
						if (!onLoadMoreTag) {
							list.clear();
						}
						ArrayList<HashMap<String, Object>> userQuestionList = (ArrayList<HashMap<String, Object>>)res.get("list");
						// An empty page stops here; on the very first load the adapter is still
						// null, so no adapter is set and the list stays blank.
						if(userQuestionList == null || userQuestionList.size() == 0){
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						
							return;
						}
						list.addAll(userQuestionList);
						
						// One adapter is built over the shared list on the first page and notified
						// after every page, so the view shows all accumulated rows.
						if (adapter == null) {
							adapter = new QuestionListAdapater(UserSubmitQuestionActivity.this,list);
							lv_questionList.setAdapter(adapter);
						}
						adapter.notifyDataSetChanged();	
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}else if (!"-10001".equals(StringUtil.getValues(res.get("state")
						.toString()))
						&& "-10002".equals(StringUtil.getValues(res.get("state").toString()))){
					FDToastUtil.show(UserSubmitQuestionActivity.this, R.string.relogin);
					 startActivity(new Intent(UserSubmitQuestionActivity.this , LoginActivity.class));
					
				}
				break;
			// Other reply code: no rows change, the indicators stop and the requested page is
			// given back.
			case 2003:
				lv_questionList.stopLoadMore();
				lv_questionList.stopRefresh();
				if (page > 0) {
					page--;
				}
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	public void onRefresh() {
		page = 0;
		onLoadMoreTag = false;
		// Re-enable pull-up, which onLoadMore turns off after the last page.
		lv_questionList.setPullLoadEnable(true);
		getContactList();
		
	}

	@Override
	public void onLoadMore() {
		page++;
		// Example: with total_page 3, pages 1 and 2 load; the next pull makes page 3, which is not
		// below 3, so pull-up is turned off and the all-loaded notice shows, and page stays 3
		// until onRefresh resets it.
		if(page < total_page){
			onLoadMoreTag = true;
			getContactList();
		 }else{
			 lv_questionList.stopRefresh();
			 lv_questionList.setPullLoadEnable(false);
			 Tools.showInfo(this, "全部加载完毕，已无更多");
		 }
		
	}
}

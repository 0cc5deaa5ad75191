/*
 * Shows a paged list of medical reports that can be filtered by report type and subject, searched
 * by text, and opened as a web page. onCreate requests the report types and the subject list, and
 * the report-type reply picks currentType and triggers the first page load. Every list request
 * reads device_id, token and doc_id from the "msd" preferences and goes either to handler2, which
 * replaces the adapter's rows, or to handler5, which appends a load-more page. The loaders and
 * handlers share currentType, currentSubject_id, currentPage, searchContent and count_per_page.
 * After ReportAdapter sends a row, handler4 reloads every row shown so far in one request.
 */
package com.norterix.net.microsearchdoctor.report;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class ReportActivity extends Activity {

	private XListView lv_report;
	private ImageView iv_back;
	private CheckBox cb_office;
	private CheckBox cb_report_type;
	private NetManagement mNetManagement;
	private List<ReportType> reportTypes;
	private List<SubjectList> subjectLists;
	/**
	 * "-1" here and in currentSubject_id means nothing is chosen yet; the popups and loadMore test
	 * for this value to decide which request to build.
	 */
	private String currentType = "-1";
	private String currentSubject_id = "-1";
	private Subjects subjects;
	private EditText edt_search;
	private ImageView iv_search;
	private ReportAdapter mReportAdapter;
	private Medicals medicals;
	private List<MedicalsList> medicalsLists =  new ArrayList<MedicalsList>();
	/**
	 * Zero-based page index sent as "page"; it is raised before each load-more request and lowered
	 * again when that request fails.
	 */
	private int currentPage = 0;
	private String searchContent;
	private String type;
	private HtmlER mHtmlER;
	/**
	 * Normally 10, but refreshLoadData temporarily sets it to the number of rows on screen;
	 * handler2 puts it back to 10.
	 */
	private int count_per_page = 10;

	
	/**
	 * Receives the report-type reply requested in loadDate.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			
			case 2002:

				reportTypes = ParserUtils.paserReportType(msg.obj.toString());
				// With an empty or unparsable reply nothing is loaded, so the list stays empty and
				// currentType stays "-1".
				if(reportTypes != null && reportTypes.size()>0){
					currentType = reportTypes.get(0).getM_id();
					cb_report_type.setText(reportTypes.get(0).getName());
					loadRportListData(false);
				}
				break;

			case 2003:

				CommonUtils.showToast("加载数据失败");

				break;
			}
		}
	};
	
	/**
	 * Receives every first-page request, from a filter change, a search or a refresh, and replaces
	 * the whole list.
	 */
	private Handler handler2 = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			// Resets the page size before anything else, so a refresh that widened it to reload
			// all visible rows affects that one request only.
			count_per_page = 10;
			switch (msg.what) {
			case 2002:
                 Log.i("-------------", currentSubject_id);
                 Log.i("------------", currentType); 
                medicals = ParserUtils.parserMedical(msg.obj.toString());  
                if(medicals != null){
                	// Only state "10001" replaces the rows; "-10003" and "-10002" clear the list
                	// and show the server's message, and any other state leaves the list
                	// unchanged.
                	if("10001".equals(medicals.getState())){
                		mReportAdapter.setDatas(medicals.getList());
                	    // Scrolls back to the top because the new rows replace the old ones.
                	    lv_report.setSelection(0);
                	}else if("-10003".equals(medicals.getState()) || "-10002".equals(medicals.getState())){
                		mReportAdapter.setDatas(new ArrayList<MedicalsList>());
                		CommonUtils.showToast(medicals.getMessage());
                	}
                }
				break;

			case 2003:

				break;
			}
			
		}
		
	};
	
	/**
	 * Handles the reply to a row click and opens ReportWebActivity only when the state is "10001"
	 * and html_path is not empty; otherwise nothing happens.
	 */
	private Handler handler3 = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 2002:
				mHtmlER = ParserUtils.parserHtmlER(msg.obj.toString());
				if(mHtmlER != null){
				     if("10001".equals(mHtmlER.getState())){
				    	 if(TextUtils.isEmpty(mHtmlER.getHtml_path())){
				    		 
				    	 }
				    	 else{
				    		 Intent intent = new Intent(ReportActivity.this,ReportWebActivity.class);
					         intent.putExtra("html_path", mHtmlER.getHtml_path()); 
					         startActivity(intent); 
				    	 }
				     }
				}
				
				break;

			case 2003:
				
				break;
			}
			
		}
	};
	
	/**
	 * Passed to ReportAdapter, which posts SEND_SUCCESS (1) here after a report is sent; SEND_FAIL
	 * (2) falls into default and is ignored.
	 */
	public Handler handler4 = new Handler(){
		
		 public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				
				refreshLoadData();
				
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * Receives load-more pages and appends them to the rows already shown.
	 */
	private Handler handler5 = new Handler(){


		@Override
		public void handleMessage(Message msg) {

			// Stops the footer's loading state first, whatever the reply, so the list can be
			// pulled again.
			lv_report.stopLoadMore();
			switch (msg.what) {
			case 2002:
				
                 Log.i("-------------", currentSubject_id);
                 Log.i("------------", currentType);  
                 
                medicals = ParserUtils.parserMedical(msg.obj.toString());	
                if(medicals != null){
                	if("10001".equals(medicals.getState())){
                		mReportAdapter.addDatas(medicals.getList());
                	}else if("-10003".equals(medicals.getState()) || "-10002".equals(medicals.getState())){
                	    // Rolls back the increment made in onLoadMore so the next pull asks for
                	    // the same page again; for example, a failed request for page 2 leaves
                	    // currentPage at 1, and the next pull asks for page 2 again.
                	    if(currentPage > 0){
                	    	currentPage--;
                	    }
                		mReportAdapter.addDatas(new ArrayList<MedicalsList>());
                		CommonUtils.showToast(medicals.getMessage());
                	}
                }	
				break;

			// Same rollback when the request itself fails; the floor of 0 keeps the page from
			// going negative.
			case 2003:
				if(currentPage > 0){
					currentPage--;
				}
				break;
			}
			
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		initView();
		mNetManagement = NetManagement.getNetManagement();
		loadDate();
	}

	/**
	 * Starts two independent requests; their replies arrive in either order, which is why both
	 * checkbox popups first check that their list is loaded.
	 */
	private void loadDate() {

		 String[] keys1 = {"type"};
		 String[] values1 = {"2"};
		 mNetManagement.getString(this, handler, keys1, values1, Interfaces.GETREPORTTYPE, null);
		 
		 // The subject list is only stored here; it is shown later, when cb_office is checked.
		 HttpUtils.doGetAsyn(Interfaces.GETSUBJECTLIST,new HttpUtils.CallBack() {
			
			@Override
			public void onRequestComplete(String result) {
				subjects = ParserUtils.parserSubjectList(result);
				if(subjects != null){
					subjectLists = subjects.getList();
				}
				
			}
		});
	}
	
	
	String device_id;
	String token;
	String doc_id;
	
	/**
	 * Chooses the request from isloadMore and searchContent: a first page resets the page and
	 * search and goes to handler2; a load-more page adds "msg" when a search is active and goes to
	 * handler5.
	 */
	private void loadRportListData(boolean isloadMore) {

		 String[] keys = {"client_key","device_id","token","doc_id","type","page","count_per_page"};
		 // Reads the credentials again on every call, so values changed in preferences take effect
		 // on the next request.
		 getFDSharedPreferences();
		if(!isloadMore){
			 currentPage = 0;
			 // Clearing the search here means a type change or refresh drops any earlier search
			 // text from later load-more requests.
			 searchContent = null;
			String[] values = {"ji9o3d6q",device_id,token,doc_id,currentType,""+currentPage,""+count_per_page};
			mNetManagement.getString(this, handler2, keys, values, Interfaces.GETMEDICALLIST, null);
		}else if(!TextUtils.isEmpty(searchContent)){
			String[] keys2 = {"client_key","device_id","token","doc_id","type","msg","page","count_per_page"};
			String[] values = {"ji9o3d6q",device_id,token,doc_id,currentType,searchContent,""+currentPage,""+count_per_page};
			mNetManagement.getString(this, handler5, keys2, values, Interfaces.GETMEDICALLIST, null);
		}else{
			
			String[] values = {"ji9o3d6q",device_id,token,doc_id,currentType,""+currentPage,""+count_per_page};
			mNetManagement.getString(this, handler5, keys, values, Interfaces.GETMEDICALLIST, null);
		}
		 
	}
	/**
	 * Same as the other overload but adds subject_id; it never sends "msg", so a search is not
	 * combined with a subject filter.
	 */
	private void loadRportListData(String subject_id,boolean isLoadMore) {

		 String[] keys = {"client_key","device_id","token","doc_id","type","subject_id","page","count_per_page"};
		 getFDSharedPreferences();
		 if(!isLoadMore){
			 currentPage = 0;
			 String[] values = {"ji9o3d6q",device_id,token,doc_id,currentType,subject_id,""+currentPage,""+count_per_page};
			 
			 mNetManagement.getString(this, handler2, keys, values, Interfaces.GETMEDICALLIST, null);
		 }else{
			 
			 String[] values = {"ji9o3d6q",device_id,token,doc_id,currentType,subject_id,""+currentPage,""+count_per_page};
             mNetManagement.getString(this, handler5, keys, values, Interfaces.GETMEDICALLIST, null);
			 
		 }
	}
	private void getFDSharedPreferences() {

		device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {

		lv_report = (XListView) findViewById(R.id.lv_report_info);
		// Only pulling up for more is enabled; onRefresh is empty, and reloading happens through
		// handler4 instead.
		lv_report.setPullLoadEnable(true);
		lv_report.setPullRefreshEnable(false);
		lv_report.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				
			}
			
			@Override
			public void onLoadMore() {
				
				// Raises the page before loadMore builds its request; handler5 lowers it again if
				// that page fails.
				currentPage++;
				loadMore();
			}
		});
		
	    // The adapter gets handler4 so that a successful send can reach this activity.
	    mReportAdapter = new ReportAdapter(ReportActivity.this,medicalsLists,R.layout.item_case_history,handler4);
	    lv_report.setAdapter(mReportAdapter);
	    lv_report.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				String[] keys = {"type","id"};
				 // Uses the type and m_id of the clicked row to ask for its HTML page; handler3
				 // handles the reply.
				 MedicalsList medicalsList = (MedicalsList) lv_report.getItemAtPosition(position);
				 String m_id = medicalsList.getM_id();
				 String type = medicalsList.getType();
				 String[] values = {type,m_id};
				 mNetManagement.getString(ReportActivity.this, handler3, keys, values, Interfaces.GETHTMLER, null);
				
			}
		});
		iv_back = (ImageView) findViewById(R.id.iv_report_back);
		edt_search = (EditText) findViewById(R.id.edt_search_name);
		edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts either the keyboard's search action or a hardware Enter key; event is
				// null for plain IME actions, hence the check.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String content = v.getText().toString().trim();
					if(!TextUtils.isEmpty(content)){
						if(reportTypes != null && reportTypes.size()>0){
							searchLoadReportData(content);
						}else{
							CommonUtils.showToast("暂无报告单类型");
						}
					}else{
						CommonUtils.showToast("内容不能为空");
					}
					// Returns true so the keyboard does not handle the search action again once it
					// is consumed here.
					return true;
				}
				return false;
			}
		});
		edt_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			   // Every edit sends a new search request, and clearing the field reloads the first
			   // report type without any search text.
			   if( TextUtils.isEmpty(s.toString())){
				   
				   searchLoadReportData(null);
				   // toggleSoftInput switches the keyboard's visibility rather than only hiding
				   // it.
				   InputMethodManager imm = (InputMethodManager) ReportActivity.this.getSystemService(INPUT_METHOD_SERVICE);  
				   imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
				}else{
					
					searchLoadReportData(s.toString());
                   
				}
			}
		});
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String content = edt_search.getText().toString().trim();
				if(!TextUtils.isEmpty(content)){
					if(reportTypes != null && reportTypes.size()>0){
						searchLoadReportData(content);
					}else{
						CommonUtils.showToast("暂无报告单类型");
					}
				}else{
					CommonUtils.showToast("内容不能为空");
				}
			}

		});
		cb_office = (CheckBox) findViewById(R.id.cb_office);
		cb_report_type = (CheckBox) findViewById(R.id.cb_report_type);
		cb_office.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				restoreTextColor();
				// The two checkboxes exclude each other: checking one unchecks the other, and the
				// checked one is drawn in the highlight colour.
				if (cb_office.isChecked()) {
					if (cb_report_type.isChecked()) {
						cb_report_type.setChecked(false);
					}
					if (subjectLists != null && subjectLists.size() > 0) {
						// The subject popup also needs report types loaded, because currentType
						// leaves "-1" only once handler has processed them.
						if (!"-1".equals(currentType)) {
							showSubjectPopupWindow();
						}
					}
					cb_office.setTextColor(Color.parseColor("#1fccc2"));
				}
			}
		});
		cb_report_type.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				 restoreTextColor();
				if (cb_report_type.isChecked()) {
					if (cb_office.isChecked()) {
						cb_office.setChecked(false);
					}
					if (reportTypes != null && reportTypes.size() > 0) {
						showPopUpWindow();
					}
					cb_report_type.setTextColor(Color.parseColor("#1fccc2"));
				}
			}
		});
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Sets both checkbox labels back to white; every selection or dismissal calls this before
	 * highlighting the active one.
	 */
	private void restoreTextColor() {

		cb_office.setTextColor(Color.parseColor("#ffffff"));
		cb_report_type.setTextColor(Color.parseColor("#ffffff"));
	}

	private void showSubjectPopupWindow() {

		// 找到布局文件
		final View view = LayoutInflater.from(this).inflate(
				R.layout.item_popupwindows_list, null);
		ListView listView = (ListView) view.findViewById(R.id.lv_item);
		if (subjects != null) {
			PopSubjectAdapter popListAdapter = new PopSubjectAdapter(
					ReportActivity.this, subjects.getList());
			listView.setAdapter(popListAdapter);
			// 宽度填满父布局，高度包裹内容，可获得焦点
			final PopupWindow popupWindow = new PopupWindow(view,
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
			popupWindow
					.setAnimationStyle(R.style.PopupAnimation); // 设置动画
			// Giving the popup a background drawable lets a touch outside it dismiss it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.showAsDropDown(cb_office); // 显示在科室按钮下方
			// Dismissing the popup by any route unchecks cb_office, so the same box can be tapped
			// again to reopen it.
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {

					restoreTextColor();
					cb_office.setChecked(false);

				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					SubjectList subjectList = subjects.getList().get(position);
					cb_office.setText(subjectList.getSubject_name());
					 restoreTextColor();
					cb_office.setChecked(false);
					// Choosing the subject that is already active only closes the popup; a
					// different subject reloads page 0 with that subject under the current report
					// type.
					if(currentSubject_id.equals(subjectLists.get(position).getSubject_id())){
						
					}else{
						currentSubject_id = subjectList.getSubject_id();
						loadRportListData(currentSubject_id,false);
						
					}
					// 隐藏
					popupWindow.dismiss();
				}
			});
		}
	}

	private void showPopUpWindow() {

		// 找到布局文件
		final View view = LayoutInflater.from(this).inflate(
				R.layout.item_popupwindows_list, null);
		ListView listView = (ListView) view.findViewById(R.id.lv_item);
		if (reportTypes != null) {
			PopListAdapter popListAdapter = new PopListAdapter(
					ReportActivity.this, reportTypes);
			listView.setAdapter(popListAdapter);
			// 宽度填满父布局，高度包裹内容，可获得焦点
			final PopupWindow popupWindow = new PopupWindow(view,
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
			popupWindow
					.setAnimationStyle(R.style.PopupAnimation); // 设置动画
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.showAsDropDown(cb_report_type); // 显示在报告类型按钮下方
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {

					restoreTextColor();
					cb_report_type.setChecked(false);

				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					ReportType reportType = reportTypes.get(position);
					cb_report_type.setText(reportType.getName());
					restoreTextColor();
					cb_report_type.setChecked(false);
					// Choosing the active type only closes the popup; a different type reloads
					// page 0 and keeps any subject filter that is set.
					if(currentType.equals(reportType.getM_id())){
						
					}else{
						currentType = reportType.getM_id();
						if(!"-1".equals(currentSubject_id)){
							loadRportListData(currentSubject_id,false);
						}else{
							loadRportListData(false);
						}
								
					}
					// 隐藏
					popupWindow.dismiss();
				}
			});
		}
	}
	
	 /**
	  * Reloads every row currently shown in one page-0 request; for example, with three pages of
	  * 10 loaded, it asks for page 0 with count_per_page 30.
	  */
	 private void refreshLoadData(){
		count_per_page = mReportAdapter.getDatasSize();
		// An adapter size of -1 skips the reload; handler2 later resets the page size back to 10.
		if(count_per_page != -1){
			int page = currentPage;
			if("-1".equals(currentSubject_id)){
				loadRportListData(false);
			}else{
				loadRportListData(currentSubject_id,false);
			}
			// loadRportListData sets currentPage to 0, so the saved page is put back and the next
			// load-more continues after the rows already shown.
			currentPage = page;
		}
	}
	 
	/**
	 * A search always resets the filters to the first report type and no subject. With content,
	 * the request carries page and count keys.
	 */
	private void searchLoadReportData(String content){
		
		// 报告单类型尚未加载时无法搜索
		if(reportTypes == null || reportTypes.isEmpty()){
			return;
		}
		// The request values are built with the first type before the filters and labels are reset
		// below.
		currentType = reportTypes.get(0).getM_id();
		
		 currentPage = 0;
		 searchContent = content;
		 String[] keys = {"client_key","device_id","token","doc_id","type","msg","page","count_per_page"};
		 getFDSharedPreferences();
		 String[] values = {"ji9o3d6q",device_id,token,doc_id,currentType,content,""+currentPage,""+count_per_page};
         
         currentType = reportTypes.get(0).getM_id();
		 currentSubject_id = "-1";
		 cb_report_type.setText(reportTypes.get(0).getName());
		 cb_office.setText("科室");
         // With empty content the request omits msg, page and count_per_page, so the server's
         // defaults apply.
         if(TextUtils.isEmpty(content)){
			 String[] keys1 = {"client_key","device_id","token","doc_id","type"};
			 String[] values1 = {"ji9o3d6q",device_id,token,doc_id,currentType};
			 mNetManagement.getString(this, handler2, keys1, values1, Interfaces.GETMEDICALLIST, null);
		 }else{
			 mNetManagement.getString(this, handler2, keys, values, Interfaces.GETMEDICALLIST, null);
		 }
	}

	/**
	 * A subject other than "-1" decides which overload builds the load-more request.
	 */
	private void loadMore(){
		if("-1".equals(currentSubject_id)){
			loadRportListData(true);
	     }else{
			loadRportListData(currentSubject_id,true);
		}
	}
}

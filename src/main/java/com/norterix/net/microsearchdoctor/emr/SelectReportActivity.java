/*
 * Lets the user pick report rows from a paged server list, optionally filtered by a search query,
 * and returns the picked rows to the caller as a serializable list. onResume and pull-to-refresh
 * load the plain list through getMouldList. A search query switches paging to searchReports, whose
 * replies reach searchReportsCallback only if no newer query has started, and onLoadMore picks
 * between the two paths by whether the search text is empty. Both paths share pageIndex, data and
 * the adapter, while the reports list keeps selections across pages, searches and reloads. When
 * started with flag "add", it also fetches templates and offers them in a dialog that opens
 * EMRTemplateActivity.
 */
package com.norterix.net.microsearchdoctor.emr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.kwapp.net.fastdevelop.utils.FDDialogUtil;
import com.kwapp.net.fastdevelop.utils.FDJsonUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.SelectReportsAdapter;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.SerializableList;
import com.norterix.net.microsearchdoctor.view.SearchViewX;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectReportActivity extends Activity implements XListView.IXListViewListener, AdapterView.OnItemClickListener, SearchViewX.OnQueryTextListener, View.OnClickListener {
	private String flag;
	private Context context;
	private String client_key;
	private SearchViewX sv_search_report;
	private XListView xlv_electronic_reports;
	private String device_id;
	private String doc_id;
	private String subject_id;
	private String token;
	/**
	 * Rows currently shown by the adapter. Page 0 or a new search empties it, and later pages are
	 * appended.
	 */
	private List<Map<String, Object>> data;
	private SelectReportsAdapter adapter;
	/**
	 * Zero-based page number sent as "page". It is raised before a load-more request and lowered
	 * again when that request fails.
	 */
	private int pageIndex = 0;
	/**
	 * Page size sent as "count_per_page" by both the list request and the search request.
	 */
	private String count_per_page = "6";
	private HttpUtils httpUtils;
	private FDJsonUtil fdJsonUtil;
	/**
	 * Rows the user has picked, matched by their "id" value. This list outlives reloads and
	 * searches, and onClick returns it as the result.
	 */
	private List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
	private String phone;
	private Button btn_complete;
	/**
	 * Current search text. Empty means the plain list is being paged; otherwise load-more
	 * continues the search.
	 */
	private String text = "";
	/**
	 * Raised on each new query. A search reply is handled only if its captured serial still equals
	 * this value, so replies from older queries are dropped.
	 */
	private int searchSerial = 0;
	/**
	 * Loading dialog shared by search and template loading; the callbacks dismiss whichever dialog
	 * was created last.
	 */
	private Dialog dialog;
	/**
	 * Templates in the same order as the names shown by selectTemplate, so the dialog's "which"
	 * index picks the matching entry.
	 */
	private ArrayList<HashMap<String, Object>> emrTemplates = new ArrayList<HashMap<String, Object>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_report);
		// Must run in onCreate, because the first onResume request needs the HttpUtils instance,
		// credentials and views that initView sets up.
		initView();


	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first after onCreate, and reloads the list from its first page.
		pageIndex = 0;
		getMouldList(pageIndex);

	}

	private void initView() {
		// Assigned first, because getData reads preferences through this context.
		context = this;
		setTitle();
		getData();
		httpUtils = new HttpUtils();
		fdJsonUtil = new FDJsonUtil();
		data = new ArrayList<Map<String, Object>>();//数据集合
		phone=getIntent().getStringExtra("phone");
		flag = getIntent().getStringExtra("flag");
		btn_complete = (Button) findViewById(R.id.btn_complete);
		btn_complete.setOnClickListener(this);

		//xlistview
		sv_search_report = (SearchViewX) findViewById(R.id.sv_search_report);
		sv_search_report.setOnQueryTextListener(this);
		xlv_electronic_reports = (XListView) findViewById(R.id.xlv_electronic_reports);
		// Load-more stays off until a reply reports a page beyond the current one.
		xlv_electronic_reports.setPullLoadEnable(false);
		xlv_electronic_reports.setPullRefreshEnable(true);
		xlv_electronic_reports.setCacheColorHint(0);
		xlv_electronic_reports.setXListViewListener(this);
		adapter = new SelectReportsAdapter(context, data);
		xlv_electronic_reports.setAdapter(adapter);
		xlv_electronic_reports.setOnItemClickListener(this);
		
		// Only the "add" mode relabels the button and fetches templates at start-up.
		if("add".equals(flag)){
			btn_complete.setText("添加");
			getTemplates();
			
		}
	}

	

	/**
	 * Reads the stored device id, token and ids from the "msd" preferences; every request below
	 * sends these values.
	 */
	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		subject_id = FDSharedPreferencesUtil.get(context, "msd", "subject_id");
	}

	/**
	 * The parameter shadows the field, so the callbacks see the page this request asked for even
	 * if the field changes before the reply arrives.
	 */
	private void getMouldList(int pageIndex) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("client_key", client_key);
		params.addBodyParameter("device_id", device_id);
		params.addBodyParameter("token", token);
		params.addBodyParameter("doctor_id", doc_id);
		params.addBodyParameter("phone", phone);
		params.addBodyParameter("page", DataUtils.getString(pageIndex));
		params.addBodyParameter("count_per_page", count_per_page);
		httpUtils.send(HttpRequest.HttpMethod.POST, Interfaces.DOCTOR_USER_MOULD, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						if (SelectReportActivity.this.dialog != null && SelectReportActivity.this.dialog.isShowing()) {
							SelectReportActivity.this.dialog.dismiss();
						}
						FDToastUtil.show(context, "请检查您的网络，或稍后重试");
						// Rolls back a failed load-more only if the field still holds this
						// request's page. For example, a failed page-2 request sets the field back
						// to 1, but if a refresh has reset the field to 0 meanwhile, 0 differs
						// from 2 and nothing changes.
						if (pageIndex > 0 && SelectReportActivity.this.pageIndex == pageIndex) {
							SelectReportActivity.this.pageIndex = pageIndex - 1;
						}
						xlv_electronic_reports.stopLoadMore();
						xlv_electronic_reports.stopRefresh();

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (SelectReportActivity.this.dialog != null && SelectReportActivity.this.dialog.isShowing()) {
							SelectReportActivity.this.dialog.dismiss();
						}
						String result = responseInfo.result;
						System.out.println(result);
						HashMap<String, Object> map = (HashMap<String, Object>) fdJsonUtil.parseJson(result);
						String state = DataUtils.getString(map, "state");
						// Any state containing "10001" but not "-10001" counts as success.
						if (state.contains("10001") && !state.contains("-10001")) {// 返回数据正常
							try {
								List<HashMap<String,Object>> list = (List<HashMap<String,Object>>)map.get("list");
								// Page 0 replaces the whole list and later pages are appended to it.
								if (pageIndex == 0) {
									SelectReportActivity.this.data.clear();
								}
								SelectReportActivity.this.data.addAll(list);
								// Re-flags rows already in reports, so earlier picks stay marked
								// after a reload.
								markSelected(list);
								adapter.notifyDataSetChanged();
								Date date = new Date();
								SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
								String update = fm.format(date);
								// Stores the update time as month-day and time under
								// "remind_update", which onRefresh reads back to show the last
								// update.
								FDSharedPreferencesUtil.save(context, "msd", "remind_update", update);
								xlv_electronic_reports.setVisibility(View.VISIBLE);
								xlv_electronic_reports.setRefreshTime(update);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if ("-10001".equals(state)) {// 参数不完整
							LogUtils.d("参数不完整！！");
						}else if(state.contains("-10002")){
							LogUtils.d("验证医生失败！！");
							FDToastUtil.show(context, "你的账号已过期或在其他地方登录，请重新登录");
							Intent intent = new Intent();
							intent.setClass(context, LoginActivity.class);
							startActivity(intent);
						}
						else {
							FDToastUtil.show(context, "加载数据失败!");
						}
						// With total_page 3, page 1 gives 2 > 1 and enables load-more, while page
						// 2 gives 2 > 2 and disables it. A reply without total_page leaves 0, so
						// -1 is never above a page index and load-more stays off.
						int total_page=0;
						if(map.containsKey("total_page")){
							total_page=DataUtils.getInt(map, "total_page");
						}
						if(total_page - 1 > pageIndex){
							xlv_electronic_reports.setPullLoadEnable(true);
						}else {
							xlv_electronic_reports.setPullLoadEnable(false);
						}
						// Every state containing "-10001" also contains "10001", so this hides the
						// list for those error states.
						if(state.contains("10001") && state.contains("-10001")){	
							xlv_electronic_reports.setVisibility(View.GONE);
						}
						

						xlv_electronic_reports.stopLoadMore();
						xlv_electronic_reports.stopRefresh();
					}
				});

	}

	private void setTitle() {
		MyApplication myApplication = (MyApplication) this.getApplication();
		myApplication.setTitleNohome(this, "选择报告单");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onRefresh() {
			// Shows the time of the last successful load while the new request runs.
			String client_update = FDSharedPreferencesUtil.get(context, "msd", "remind_update");
			xlv_electronic_reports.setRefreshTime(client_update);
			// 网络请求获取数据
			pageIndex = 0;
			data.clear();
			adapter.notifyDataSetChanged();
			// Refreshing ends any search: both the text and the search box are cleared, so later
			// load-more calls page the plain list again.
			text="";
			sv_search_report.clearText();
			getMouldList(pageIndex);

	}

	@Override
	public void onLoadMore() {

		// Raised before the request; the failure callbacks lower it again.
		pageIndex++;
		if("".equals(text)){
			getMouldList(pageIndex);
		}else {
			searchReports();
		}

		

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The click position is shifted down by one before indexing data, so position 1 maps to
		// data index 0.
		Map<String, Object> item = data.get((position-1));
		int isSelected = DataUtils.getInt(item, "isSelected");
		String d_path = DataUtils.getString(item, "d_path");
		String quick_id = DataUtils.getString(item, "id");
		// Selection is toggled by membership in reports, found by id, not by the row's own flag. A
		// row already present is removed and unflagged; otherwise it is flagged and added.
		int index = indexOfReport(quick_id);
		if(index < 0){
			item.put("isSelected", 1);
			reports.add(item);
		}else {
			item.put("isSelected", 0);
			reports.remove(index);
		}
		adapter.notifyDataSetChanged();
		
	}

	/**
	 * Linear search for the first picked row with this id. A null id always returns -1.
	 */
	private int indexOfReport(String id) {
		for (int i = 0; i < reports.size(); i++) {
			if (id != null && id.equals(DataUtils.getString(reports.get(i), "id"))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only sets the flag on matching rows and never clears it, so new rows are expected to arrive
	 * unflagged.
	 */
	private void markSelected(List<HashMap<String, Object>> list) {
		for (HashMap<String, Object> row : list) {
			if (indexOfReport(DataUtils.getString(row, "id")) >= 0) {
				row.put("isSelected", 1);
			}
		}
	}


	@Override
	public void onQueryTextChange(String query) {
		// An empty query only shows a toast and keeps the previous text and results.
		if ("".equals(query)) {
			FDToastUtil.show(context, "搜索内容不能为空");
		} else {
			text = query;
			// Raising the serial drops replies still pending for the previous query, and clearing
			// data lets the callback append page 0 without clearing it first.
			searchSerial++;
			pageIndex = 0;
			data.clear();
			adapter.notifyDataSetChanged();
			// The dialog created here is dismissed by searchReportsCallback on either outcome.
			dialog = FDDialogUtil.create(context, "正在搜索中", null, null, R.drawable.loading,1);
			// 网络请求获取数据
			searchReports();
		}
	}
	/**
	 * 搜索报告
	 */
	private void searchReports() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("client_key", client_key);
		params.addBodyParameter("device_id", device_id);
		params.addBodyParameter("token", token);
		params.addBodyParameter("doctor_id", doc_id);
		params.addBodyParameter("page", DataUtils.getString(pageIndex));
		params.addBodyParameter("count_per_page", count_per_page);
		params.addBodyParameter("msg", text);
		// Captured so the reply can be compared against the serial current when it arrives. For
		// example, after "a" (serial 1) and then "ab" (serial 2), a late reply for "a" is ignored.
		final int serial = searchSerial;
		httpUtils.send(HttpRequest.HttpMethod.POST, Interfaces.DOCTOR_SEARCH_MOULD, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				if (serial == searchSerial) {
					searchReportsCallback.onFailure(error, msg);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (serial == searchSerial) {
					searchReportsCallback.onSuccess(responseInfo);
				}
			}
		});
	}
	/**
	 * Shared handler for search replies, reached only through the serial check in searchReports.
	 */
	private RequestCallBack<String> searchReportsCallback = new RequestCallBack<String>() {

		@Override
		public void onFailure(HttpException error, String msg) {
			dialog.dismiss();
			FDToastUtil.show(context, "请检查您的网络，或稍后重试");
			// Unlike the list request, this lowers the field whenever it is above zero, without
			// comparing it against the requested page.
			if (pageIndex > 0) {
				pageIndex--;
			}
			xlv_electronic_reports.stopLoadMore();
			xlv_electronic_reports.stopRefresh();

		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			dialog.dismiss();
			String result = responseInfo.result;
			System.out.println(result);
			HashMap<String, Object> map = (HashMap<String, Object>) fdJsonUtil.parseJson(result);
			String state = DataUtils.getString(map, "state");
			if (state.contains("10001") && !state.contains("-10001")) {// 返回数据正常
				try {
					List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) map.get("list");
					// Always appends, relying on onQueryTextChange having cleared data before page
					// 0 was requested.
					data.addAll(list);
					markSelected(list);
					adapter.notifyDataSetChanged();
					Date date = new Date();
					SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
					String update = fm.format(date);
					FDSharedPreferencesUtil.save(context, "msd", "remind_update", update);
					xlv_electronic_reports.setRefreshTime(update);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("-10001".equals(state)) {// 参数不完整
				LogUtils.d("参数不完整！！");
			}else if(state.contains("-10002")){
				LogUtils.d("验证医生失败！！");
				FDToastUtil.show(context, "你的账号已过期或在其他地方登录，请重新登录");
				Intent intent = new Intent();
				intent.setClass(context, LoginActivity.class);
				startActivity(intent);
			}
			else {
				FDToastUtil.show(context, "加载数据失败!");
			}
			int total_page=0;
			if(map.containsKey("total_page")){
				total_page=DataUtils.getInt(map, "total_page");
			}
			// Uses the same rule as the list request: load-more stays on only while total_page - 1
			// is greater than the current page.
			if(total_page - 1 > pageIndex){
				xlv_electronic_reports.setPullLoadEnable(true);
			}else {
				xlv_electronic_reports.setPullLoadEnable(false);
			}
			

			xlv_electronic_reports.stopLoadMore();
			xlv_electronic_reports.stopRefresh();
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_complete:
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			SerializableList serializableList = new SerializableList();
			// Returns every picked row, including those from earlier pages and searches, under the
			// "reports" key with RESULT_OK.
			serializableList.setList(reports);
			bundle.putSerializable("reports", serializableList);
			data.putExtras(bundle);
			setResult(RESULT_OK, data);
			finish();
			break;

		default:
			break;
		}
		
	}
	private void getTemplates() {
		// Runs from initView, before any search can replace the shared dialog.
		dialog = FDDialogUtil.create(SelectReportActivity.this, "正在加载模板", null, null, R.drawable.loading, 1);
		// Reads subject_id again from preferences, although getData has already stored the same
		// key in a field.
		String subjectID = FDSharedPreferencesUtil.get(SelectReportActivity.this, "msd", "subject_id");
		RequestParams params = new RequestParams();
		params.addBodyParameter("client_key", client_key);
		params.addBodyParameter("device_id", device_id);
		params.addBodyParameter("token", token);
		params.addBodyParameter("doctor_id", doc_id);
		params.addBodyParameter("subject_id", subjectID);
		httpUtils.send(HttpRequest.HttpMethod.POST, Interfaces.DOCTOR_GET_MOULD, params,new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				dialog.dismiss();
				FDToastUtil.show(SelectReportActivity.this, "请检查您的网络，或稍后重试");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dialog.dismiss();
				String result = responseInfo.result;
				System.out.println(result);
				HashMap<String, Object> map = (HashMap<String, Object>) fdJsonUtil.parseJson(result);
				String state = DataUtils.getString(map, "state");
				if (state.contains("10001") && !state.contains("-10001")) {// 返回数据正常
					try {
						ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>)map.get("list");
						emrTemplates.clear();
						// Kept in the same order as the names array built below, so a name's index
						// in the dialog equals the template's index here.
						emrTemplates.addAll(list);
						String[] items = new String[list.size()];
						for (int i = 0; i < list.size(); i++) {
							HashMap<String, Object> template = list.get(i);
							String name=DataUtils.getString(template, "m_name");
							items[i] = name;
						}
						selectTemplate(items);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("-10001".equals(state)) {// 参数不完整
					LogUtils.d("参数不完整！！");
				}else if(state.contains("-10002")){
					LogUtils.d("验证医生失败！！");
					FDToastUtil.show(SelectReportActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(SelectReportActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			}
		});
	}
	/**
	 * 选择模板
	 */
	private void selectTemplate(String[] items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The chosen template is sent to EMRTemplateActivity with "from" set to 2 and request code
		// 4, together with the phone and this screen's own "data" extra.
		builder.setTitle("请选择一个模板").setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				HashMap<String, Object> template = emrTemplates.get(which);
				Intent intent = new Intent(SelectReportActivity.this, EMRTemplateActivity.class);
				intent.putExtra("from", 2);
				intent.putExtra("template", template);
				intent.putExtra("phone", phone);
				intent.putExtra("data", getIntent().getStringExtra("data"));
				startActivityForResult(intent, 4);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				
			}
		});

		builder.create().show();

				
	}
	

}

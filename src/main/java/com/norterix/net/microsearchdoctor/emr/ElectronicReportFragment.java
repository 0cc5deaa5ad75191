/*
 * Shows a doctor's reports in a pull-to-refresh list that is fetched from the server page by page,
 * and lets the user tick reports to send, create a new one from a template, or long-press one to
 * delete it. init reads credentials from shared preferences, injects the views, sets up the
 * adapter and requests page 0. onRefresh, onLoadMore, a successful delete and an OK result from
 * the template screen all go through getMouldList, which fills mouldData. Tapping a row toggles
 * its "isSelected" flag and records its id in selectedReports, which sendReports joins into one
 * parameter. Every request posts the same client key, device id, token and doctor id, and each
 * callback sends the user to LoginActivity when the state contains "-10002".
 */
package com.norterix.net.microsearchdoctor.emr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;

import com.kwapp.net.fastdevelop.utils.FDDialogUtil;
import com.kwapp.net.fastdevelop.utils.FDJsonUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.SelectReportsAdapter;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.view.XListView;
import com.norterix.net.microsearchdoctor.view.XListView.IXListViewListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the click, list-pull, item-click and long-press listener interfaces, so this fragment
 * handles all of its own UI events.
 */
public class ElectronicReportFragment extends BaseFragment implements OnClickListener, IXListViewListener,
		OnItemClickListener, OnItemLongClickListener {

	/**
	 * Injected by ViewUtils.inject in init, so this field is null until that call.
	 */
	@ViewInject(R.id.btn_send_reports)
	private Button btn_send_reports;

	/**
	 * Created in init, so no request can be made before init has run.
	 */
	private HttpUtils httpUtils;

	private FDJsonUtil fdJsonUtil;

	private View contentView;
	private Context context;

	@ViewInject(R.id.xlv_electronic_reports)
	private XListView xlv_electronic_reports;

	/**
	 * Backing list for the adapter, changed in place. Each row map also gets a local "isSelected"
	 * flag (0 or 1) that is set on tap and reset by sendReports.
	 */
	private final List<Map<String, Object>> mouldData = new ArrayList<Map<String, Object>>();
	private SelectReportsAdapter mouldAdapter;

	@ViewInject(R.id.btn_create_report)
	private Button btn_create_report;

	/**
	 * client_key, device_id, token and doc_id are filled only by getData and are sent with every
	 * request.
	 */
	private String client_key;
	private String device_id;
	private String token;
	private String doc_id;

	/**
	 * Sent only with the template request.
	 */
	private String subject_id;

	/**
	 * Most recently fetched templates, kept in the same order as the names shown in the choice
	 * dialog, so the dialog index picks the template.
	 */
	private final ArrayList<HashMap<String, Object>> emrTemplates = new ArrayList<HashMap<String, Object>>();

	/**
	 * Loading dialog created by getTemplates or sendReports and dismissed by their callbacks.
	 */
	private Dialog dialog;

	/**
	 * Ids of ticked rows in tap order. onItemClick adds an id only when the row's flag was 0, so
	 * each tick adds it once.
	 */
	private final ArrayList<String> selectedReports = new ArrayList<String>();

	/**
	 * Zero-based index of the last page requested. onLoadMore advances it and a failed load can
	 * roll it back.
	 */
	private int pageIndex = 0;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated without a parent, so the full-size layout params are set on the view by hand.
		contentView = inflater.inflate(R.layout.fragment_electronic_report, null);
		final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

		contentView.setLayoutParams(params);
		init();
		return contentView;
	}

	private void init() {
		// Must be assigned before getData, because the preference reads go through this context.
		context = getActivity();
		getData();
		// Must run before the buttons and list are used below, since those fields are filled only
		// by this injection.
		ViewUtils.inject(this, contentView);
		btn_create_report.setOnClickListener(this);
		btn_send_reports.setOnClickListener(this);
		httpUtils = new HttpUtils();
		fdJsonUtil = new FDJsonUtil();
		// Load-more stays off until a page response shows that more pages remain.
		xlv_electronic_reports.setPullLoadEnable(false);
		xlv_electronic_reports.setPullRefreshEnable(true);
		xlv_electronic_reports.setXListViewListener(this);
		xlv_electronic_reports.setVerticalScrollBarEnabled(false);
		xlv_electronic_reports.setCacheColorHint(0);
		xlv_electronic_reports.setDividerHeight(0);

		initMouldAdapter();
		getMouldList(0);
	}

	/**
	 * Reads the stored values from the "msd" preferences. Called only from init, so the values are
	 * taken once per view creation.
	 */
	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		subject_id = FDSharedPreferencesUtil.get(context, "msd", "subject_id");
	}

	/**
	 * The adapter wraps mouldData itself, so later changes to that list only need
	 * notifyDataSetChanged.
	 */
	public void initMouldAdapter() {
		mouldAdapter = new SelectReportsAdapter(context, mouldData);
		xlv_electronic_reports.setOnItemClickListener(this);
		xlv_electronic_reports.setOnItemLongClickListener(this);
		xlv_electronic_reports.setAdapter(mouldAdapter);
	}

	/**
	 * The parameter shadows the pageIndex field, and the callbacks compare the two to tell whether
	 * this response is still the current one. Pages hold 15 rows each.
	 */
	private void getMouldList(final int pageIndex) {
		final RequestParams params = new RequestParams();
		params.addBodyParameter("client_key", client_key);
		params.addBodyParameter("device_id", device_id);
		params.addBodyParameter("token", token);
		params.addBodyParameter("doctor_id", doc_id);
		params.addBodyParameter("page", DataUtils.getString(pageIndex));
		params.addBodyParameter("count_per_page", "15");
		httpUtils.send(HttpMethod.POST, Interfaces.DOCTOR_MOULD_LIST, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(final HttpException error, final String msg) {
				FDToastUtil.show(getActivity(), "请检查您的网络，或稍后重试");
				// Rolls the field back only if it still points at the failed page. For example,
				// load-more moves it to 2, page 2 fails, and it returns to 1 so the next pull asks
				// for page 2 again. If a refresh has since reset it to 0, it is left alone.
				if (pageIndex > 0 && ElectronicReportFragment.this.pageIndex == pageIndex) {
					ElectronicReportFragment.this.pageIndex = pageIndex - 1;
				}
				// Both spinners are stopped because either a refresh or a load-more may have
				// started this request.
				xlv_electronic_reports.stopLoadMore();
				xlv_electronic_reports.stopRefresh();
			}

			@Override
			public void onSuccess(final ResponseInfo<String> responseInfo) {
				final String result = responseInfo.result;
				System.out.println(result);
				final HashMap<String, Object> map = (HashMap<String, Object>) fdJsonUtil.parseJson(result);
				final String state = DataUtils.getString(map, "state");
				// A state that contains "10001" but not "-10001" is handled as success.
				if (state.contains("10001") && !state.contains("-10001")) {

					try {
						final ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map
								.get("list");
						int totalPage = DataUtils.getInt(map, "total_page");
						// total_page is a count and pages start at 0. With total_page 3, page 1
						// gives 1 < 2 and enables load-more, while page 2 disables it.
						if (pageIndex < totalPage - 1) {
							xlv_electronic_reports.setPullLoadEnable(true);
						} else {
							xlv_electronic_reports.setPullLoadEnable(false);
						}
						// The first page replaces the list; later pages are appended to it.
						if (pageIndex == 0) {
							mouldData.clear();
						}
						mouldData.addAll(list);
						mouldAdapter.notifyDataSetChanged();
						// The update time is saved under "remind_update" and shown on the list.
						// onRefresh reads it back to show when the list was last loaded.
						Date date = new Date();
						SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
						String update = fm.format(date);
						FDSharedPreferencesUtil.save(context, "msd", "remind_update", update);
						xlv_electronic_reports.setVisibility(View.VISIBLE);
						xlv_electronic_reports.setRefreshTime(update);

					} catch (Exception e) {
						// A missing or mistyped "list" ends up here; it is printed and the adapter
						// is not notified.
						e.printStackTrace();
					}
				} else if ("-10001".equals(state)) {
					LogUtils.d("参数不完整！！");
				} else if (state.contains("-10002")) {
					LogUtils.d("验证医生失败！！");

					FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					FDToastUtil.show(getActivity(), "加载数据失败!");
				}
				// Runs for every state, so load-more is also reset after error responses. A
				// missing "total_page" counts as 0, which disables load-more.
				int total_page = 0;
				if (map.containsKey("total_page")) {
					total_page = DataUtils.getInt(map, "total_page");
				}
				if (total_page - 1 > pageIndex) {
					xlv_electronic_reports.setPullLoadEnable(true);
				} else {
					xlv_electronic_reports.setPullLoadEnable(false);
				}
				if (state.contains("10001") && state.contains("-10001")) {
					xlv_electronic_reports.setVisibility(View.GONE);
				}
				// Stops the spinners for every response.
				xlv_electronic_reports.stopLoadMore();
				xlv_electronic_reports.stopRefresh();

			}
		});
	}

	/**
	 * Shows a loading dialog and requests the templates for the stored subject. On success it
	 * passes their "m_name" values to selectTemplate; other states only log, toast or redirect.
	 */
	private void getTemplates() {
		dialog = FDDialogUtil.create(context, "正在加载模板", null, null, R.drawable.loading, 1);
		final RequestParams params = new RequestParams();
		params.addBodyParameter("client_key", client_key);
		params.addBodyParameter("device_id", device_id);
		params.addBodyParameter("token", token);
		params.addBodyParameter("doctor_id", doc_id);
		params.addBodyParameter("subject_id", subject_id);

		httpUtils.send(HttpMethod.POST, Interfaces.DOCTOR_GET_MOULD, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(final HttpException error, final String msg) {
				dialog.dismiss();
				FDToastUtil.show(getActivity(), "请检查您的网络，或稍后重试");
			}

			@Override
			public void onSuccess(final ResponseInfo<String> responseInfo) {
				dialog.dismiss();
				final String result = responseInfo.result;
				System.out.println(result);
				final HashMap<String, Object> map = (HashMap<String, Object>) fdJsonUtil.parseJson(result);
				final String state = DataUtils.getString(map, "state");
				if (state.contains("10001") && !state.contains("-10001")) {
					try {
						final ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map
								.get("list");
						emrTemplates.clear();
						emrTemplates.addAll(list);
						// items[i] is the name of emrTemplates.get(i), so a dialog index maps
						// straight to a template.
						final String[] items = new String[emrTemplates.size()];
						for (int i = 0; i < emrTemplates.size(); i++) {
							final HashMap<String, Object> template = emrTemplates.get(i);
							final String name = DataUtils.getString(template, "m_name");
							items[i] = name;
						}
						selectTemplate(items);

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("-10001".equals(state)) {
					LogUtils.d("参数不完整！！");
				} else if (state.contains("-10002")) {
					LogUtils.d("验证医生失败！！");

					FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Lists the names in a dialog. Picking one opens EMRTemplateActivity with that template map
	 * and "from" set to 1, using request code 1, which onActivityResult watches.
	 */
	private void selectTemplate(final String[] items) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("请选择一个模板").setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				final HashMap<String, Object> template = emrTemplates.get(which);
				Intent intent = new Intent(getActivity(), EMRTemplateActivity.class);
				// HashMap is Serializable, so the whole template map travels in the intent.
				intent.putExtra("template", template);
				intent.putExtra("from", 1);
				startActivityForResult(intent, 1);

			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sending needs at least one ticked report; with none, only a toast is shown.
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.btn_create_report:
				getTemplates();
				break;
			case R.id.btn_send_reports:
				if (selectedReports.size() == 0) {
					FDToastUtil.show(context, "请选择一张电子报告单");
				} else {
					sendReports();
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Clears the selection and the rows before asking again for page 0. deleteMERLoad also calls
	 * this after a successful delete.
	 */
	@Override
	public void onRefresh() {
		final String client_update = FDSharedPreferencesUtil.get(context, "msd", "remind_update");
		xlv_electronic_reports.setRefreshTime(client_update);
		pageIndex = 0;
		selectedReports.clear();
		mouldData.clear();
		mouldAdapter.notifyDataSetChanged();
		getMouldList(pageIndex);
	}

	/**
	 * The page is advanced before the request; a failed request can undo this in getMouldList.
	 */
	@Override
	public void onLoadMore() {
		pageIndex += 1;
		getMouldList(pageIndex);
	}

	/**
	 * Request code 1 comes from selectTemplate. Only an OK result reloads the list from page 0.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1:
					pageIndex = 0;
					mouldData.clear();
					mouldAdapter.notifyDataSetChanged();
					getMouldList(pageIndex);
					break;

				default:
					break;
			}

		}
	}

	/**
	 * Toggles a row. A flag of 0 becomes 1 and the row's id is appended; any other value becomes 0
	 * and the first matching id is removed.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// the list's first position is the refresh header
		final Map<String, Object> item = mouldData.get(position - 1);
		final int isSelected = DataUtils.getInt(item, "isSelected");
		final String mouldId = DataUtils.getString(item, "id");
		if (isSelected == 0) {
			item.put("isSelected", 1);
			selectedReports.add(mouldId);
		} else {
			item.put("isSelected", 0);
			selectedReports.remove(mouldId);
		}
		mouldAdapter.notifyDataSetChanged();
	}

	/**
	 * Clears every row's flag before sending, so nothing shows as ticked while the ids stay in
	 * selectedReports until the callback clears them.
	 */
	private void sendReports() {
		dialog = FDDialogUtil.create(context, "正在发送", null, null, R.drawable.loading, 1);
		for (Map<String, Object> map : mouldData) {
			map.put("isSelected", 0);
		}
		mouldAdapter.notifyDataSetChanged();
		final RequestParams params = new RequestParams();
		params.addBodyParameter("client_key", client_key);
		params.addBodyParameter("device_id", device_id);
		params.addBodyParameter("token", token);
		params.addBodyParameter("doctor_id", doc_id);
		// Ids are joined with a trailing comma, so ids "7" and "9" are sent as "7,9,".
		String mouldIds = "";
		for (String mouldId : selectedReports) {
			mouldIds += mouldId + ",";
		}
		params.addBodyParameter("mould_id", mouldIds);
		httpUtils.send(HttpMethod.POST, Interfaces.DOCTORSENDELECTRONICMEDICALRECORDTOUSER, params, sendReportsCallback);

	}

	/**
	 * Clears the selection on failure as well as on success, so after any attempt the user must
	 * tick reports again. An exact state of "10002" is also reported as sent.
	 */
	private final RequestCallBack<String> sendReportsCallback = new RequestCallBack<String>() {

		@Override
		public void onFailure(final HttpException error, final String msg) {
			selectedReports.clear();
			dialog.dismiss();
			FDToastUtil.show(getActivity(), "请检查您的网络，或稍后重试");
		}

		@Override
		public void onSuccess(final ResponseInfo<String> responseInfo) {
			selectedReports.clear();
			dialog.dismiss();
			final String result = responseInfo.result;
			System.out.println(result);
			final HashMap<String, Object> map = (HashMap<String, Object>) fdJsonUtil.parseJson(result);
			final String state = DataUtils.getString(map, "state");
			if (state.contains("10001") && !state.contains("-10001")) {
				FDToastUtil.show(context, "发送成功");
			} else if ("10002".equals(state)) {
				FDToastUtil.show(context, "发送成功");
			} else if ("-10001".equals(state)) {
				LogUtils.d("参数不完整！！");
			} else if (state.contains("-10002")) {
				LogUtils.d("验证医生失败！！");
				FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
				Intent intent = new Intent();
				intent.setClass(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		}
	};
	/**
	 * btn_yes, btn_no and delDialog are created again on each long press by deteleEMRDialog.
	 */
	Button btn_yes;
	Button btn_no;
	Dialog delDialog;

	/**
	 * Returns true to consume the long press, so the row is not also toggled by onItemClick. The
	 * same header offset of one applies here.
	 */
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final String mould_id = DataUtils.getString(mouldData.get(position - 1), "id").toString().trim();
		// Asks for confirmation only when the row has a non-empty id.
		if (mould_id != null && !"".equals(mould_id)) {
			deteleEMRDialog(mould_id);
		}
		return true;
	}

	/**
	 * Builds a confirm dialog from a custom layout. The view is set after show because AlertDialog
	 * puts in its own content when it is first shown. Yes deletes and closes; No only closes.
	 */
	private void deteleEMRDialog(final String mould_id) {
		try {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.detele_emr_dialog, null);
			btn_yes = (Button) view.findViewById(R.id.btn_yes);
			btn_no = (Button) view.findViewById(R.id.btn_no);
			delDialog = new AlertDialog.Builder(getActivity()).create();
			delDialog.getWindow().setGravity(Gravity.CENTER);
			delDialog.show();
			delDialog.setContentView(view);
			btn_yes.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteMERLoad(mould_id);
					delDialog.dismiss();
				}
			});
			btn_no.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					delDialog.dismiss();
				}
			});

			delDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the delete for one id. Success refreshes the list from page 0, and states "-10003" and
	 * "-10004" each get their own toast. Other states and network failures leave the list
	 * unchanged.
	 */
	private void deleteMERLoad(final String mould_id) {
		final RequestParams params = new RequestParams();
		params.addBodyParameter("client_key", client_key);
		params.addBodyParameter("device_id", device_id);
		params.addBodyParameter("token", token);
		params.addBodyParameter("doctor_id", doc_id);
		params.addBodyParameter("mould_id", mould_id);
		httpUtils.send(HttpMethod.POST, Interfaces.DOCTOR_DELETE_MOULD, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				FDToastUtil.show(getActivity(), "请检查您的网络，或稍后重试");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				System.out.println(result);
				HashMap<String, Object> map = (HashMap<String, Object>) fdJsonUtil.parseJson(result);
				String state = DataUtils.getString(map, "state");
				if (state.contains("10001") && !state.contains("-10001")) {
					FDToastUtil.show(getActivity(), "删除成功");
					try {
						onRefresh();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (state.contains("-10002")) {// 未登录
					FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else if ("-10003".equals(state)) {
					FDToastUtil.show(getActivity(), "删除失败，请重试");
				} else if ("-10004".equals(state)) {// 没有权限删除
					FDToastUtil.show(getActivity(), "该报告单您无权删除");
				}
			}
		});
	}
}

/*
 * Loads one medical record by id from GET_CASE_HISTORY and fills the page from the returned map.
 * The header name, sex and head picture come from the intent, not from the reply. caseHistoryMap
 * stays null until the first successful reply, so edit and the treatment steps do nothing before
 * then. Delete posts DELETE_MEDICAL_RECORD; on success it asks the EMR list to load again and
 * finishes. A 10002 result from TreatProcess runs the load again.
 */
package com.norterix.net.microsearchdoctor.emr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查看病历: one record as GET_CASE_HISTORY returns it. Edit hands the record to the entry page of
 * EMRMainActivity, delete removes it, and the treatment steps open in TreatProcess to look at.
 */
public class LookCaseHistoryActivity extends Activity implements View.OnClickListener {
	/**
	 * Filled by getData before each request.
	 */
	private String client_key, device_id, token, doc_id;
	private String medical_record_id, member_head_thumbnail, name, sex;
	/**
	 * Set only when a reply reports success. Read by showData and by the edit and treatment
	 * clicks.
	 */
	private HashMap<String, Object> caseHistoryMap;
	private NetManagement mNetManagement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_look_case_history);
		((MyApplication) getApplication()).setTitleNohome(this, "查看病历");
		medical_record_id = getIntent().getStringExtra("medical_record_id");
		member_head_thumbnail = getIntent().getStringExtra("member_head_thumbnail");
		name = getIntent().getStringExtra("name");
		sex = getIntent().getStringExtra("sex");
		((TextView) findViewById(R.id.lookHistoryHeaderTitle)).setText(name);
		ImageView head = (ImageView) findViewById(R.id.iv_item_head);
		if (TextUtils.isEmpty(member_head_thumbnail)) {
			head.setImageResource(R.drawable.center_top_pic);
		} else {
			FDImageLoader.getInstance(this).displayImage(member_head_thumbnail, head);
		}
		findViewById(R.id.editCaseHistory_btn).setOnClickListener(this);
		findViewById(R.id.deleteCaseHistory_btn).setOnClickListener(this);
		findViewById(R.id.treatProcess_rl).setOnClickListener(this);
		mNetManagement = NetManagement.getNetManagement();
		loadCaseHistory();
	}

	/**
	 * Read again before every request, so a token saved elsewhere since onCreate is the one sent.
	 */
	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
	}

	private void loadCaseHistory() {
		getData();
		// Keys and values pair by index. The record id goes out as case_history_id here, but as
		// medical_record_id in the delete request.
		String[] keys = { "client_key", "device_id", "token", "case_history_id", "doc_id" };
		String[] values = { client_key, device_id, token, medical_record_id, doc_id };
		mNetManagement.getJson(this, handler, keys, values, Interfaces.GET_CASE_HISTORY, null);
	}

	private final Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Only 2002 is handled as a reply. Any other what value is dropped with no message.
			if (msg.what != 2002) {
				return;
			}
			HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
			String state = DataUtils.getString(result, "state");
			// state is matched as a substring, and "-10001" contains "10001". Example: "10001"
			// shows the record, while "-10001" falls through to the error toast.
			if (state.contains("10001") && !state.contains("-10001")) {
				caseHistoryMap = result;
				showData();
			} else if (state.contains("-10002")) {
				FDToastUtil.show(LookCaseHistoryActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
				startActivity(new Intent(LookCaseHistoryActivity.this, LoginActivity.class));
			} else {
				Log.d("ww", "系统错误，请稍后重试！");
				FDToastUtil.show(LookCaseHistoryActivity.this, "系统错误，请稍后重试！");
			}
		}
	};

	/**
	 * Called only from showData, after caseHistoryMap is set.
	 */
	private void setText(int id, String key) {
		((TextView) findViewById(id)).setText(DataUtils.getString(caseHistoryMap, key));
	}

	private void showData() {
		((TextView) findViewById(R.id.tv_casedown_sex_show)).setText(sex);
		setText(R.id.tv_casedown_num_show, "medical_sn");
		setText(R.id.birthday_tv, "birthday");
		setText(R.id.project_ttv, "answer_type_name");
		setText(R.id.tv_casedown_datetime, "treatment_time");
		setText(R.id.contact_tv, "contact");
		setText(R.id.tv_casedown_adress_show, "address");
		setText(R.id.tv_casedown_suit, "complaints");
		setText(R.id.tv_casedown_before, "past_history");
		setText(R.id.tv_casedown_now, "heavy_history");
		setText(R.id.tv_casedown_diagnose, "diagnosis");
		setText(R.id.tv_casedown_scheme, "treatment_programs");
		setText(R.id.tv_casedown_doctor2, "indications_doctor");
		setText(R.id.phyTxt_tv, "phy_check");
		setText(R.id.auxTxt_tv, "aux_check");
		// pic_from "2" is a physical-exam picture, any other an auxiliary one
		List<Map<String, Object>> phyPics = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> auxPics = new ArrayList<Map<String, Object>>();
		// Each picture map goes whole into one list. pic_from "2" goes to phyPics; any other
		// value, or none, goes to auxPics.
		for (HashMap<String, Object> pic : DataUtils.getArrayList(caseHistoryMap, "pics")) {
			("2".equals(DataUtils.getString(pic, "pic_from")) ? phyPics : auxPics).add(pic);
		}
		showPics(R.id.case_gv_1, phyPics);
		showPics(R.id.case_gv_2, auxPics);
	}

	private void showPics(int gridId, List<Map<String, Object>> pics) {
		final FDImageLoader loader = FDImageLoader.getInstance(this);
		// Only small_pic is bound. The binder returns true, so SimpleAdapter does no default
		// binding and the URL string goes to FDImageLoader.
		SimpleAdapter adapter = new SimpleAdapter(this, pics, R.layout.image_item, new String[] { "small_pic" },
				new int[] { R.id.img_item });
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				loader.displayImage(textRepresentation, view);
				return true;
			}
		});
		((GridView) findViewById(gridId)).setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editCaseHistory_btn:
			if (caseHistoryMap != null) {
				// the entry page reads these beside the GET_CASE_HISTORY keys
				caseHistoryMap.put("medical_record_id", medical_record_id);
				caseHistoryMap.put("name", name);
				caseHistoryMap.put("sex", sex);
				// Reaches the entry page through the static CaseHistoryList.emrMainActivity, then
				// closes this page.
				CaseHistoryList.emrMainActivity.showEditCaseHistory(caseHistoryMap);
				finish();
			}
			break;
		case R.id.deleteCaseHistory_btn:
			// Only "是" sends the delete request; "否" just closes the dialog.
			new AlertDialog.Builder(this).setTitle("提示").setMessage("是否删除病历?")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteCaseHistory();
						}
					}).setNegativeButton("否", null).show();
			break;
		case R.id.treatProcess_rl:
			if (caseHistoryMap != null) {
				Intent intent = new Intent(this, TreatProcess.class);
				intent.putExtra("isLookTreatProcess", true);
				intent.putExtra("title", "治疗进程");
				intent.putExtra("medical_record_id", medical_record_id);
				intent.putExtra("process", DataUtils.getArrayList(caseHistoryMap, "process"));
				// Request code 10001 pairs with onActivityResult. The steps passed are those from
				// the last load.
				startActivityForResult(intent, 10001);
			}
			break;
		}
	}

	/** TreatProcess answers 10002 when a step was deleted: the record is read again. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result leaves the page as it is.
		if (requestCode == 10001 && resultCode == 10002) {
			loadCaseHistory();
		}
	}

	private void deleteCaseHistory() {
		getData();
		String[] keys = { "client_key", "device_id", "token", "doc_id", "medical_record_id" };
		String[] values = { client_key, device_id, token, doc_id, medical_record_id };
		mNetManagement.getString(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A message other than 2002, or a non-String obj, becomes "" and so counts as
				// failure.
				String result = msg.what == 2002 && msg.obj instanceof String ? (String) msg.obj : "";
				if (result.contains("10001") && !result.contains("-10001")) {
					FDToastUtil.show(LookCaseHistoryActivity.this, "删除病历成功");
					// Asks the EMR list page to load again before this page closes.
					CaseHistoryList.emrMainActivity.inemr.loadData();
					finish();
				} else {
					FDToastUtil.show(LookCaseHistoryActivity.this, "删除病历失败");
				}
			}
		}, keys, values, Interfaces.DELETE_MEDICAL_RECORD, null);
	}
}

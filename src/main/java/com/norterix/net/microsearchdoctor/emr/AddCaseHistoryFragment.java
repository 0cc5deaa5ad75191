/*
 * Runs a form fragment for entering a new medical case record or editing an existing one, then
 * uploading it with its pictures. onCreateView inflates the layout and init wires everything up.
 * It requests a record number and the subject item list over the network, builds the spinners and
 * sets up two picture grids, one for physical and one for auxiliary checks, each ending in an
 * "add" tile. It then fills the form from caseHistoryInfoMap or clears it, as isAddCaseHistory
 * says, so both fields must be set before the view is created. Grid tiles launch camera, gallery,
 * crop, report, template and delete screens, and onActivityResult routes each result back into the
 * grid lists by request code. Submitting checks the fields, posts a multipart form from a worker
 * thread, and the handler field reports the outcome on the main thread and returns to the case
 * list in add mode.
 */
package com.norterix.net.microsearchdoctor.emr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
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
import com.calreto.tools.BitmapUtil;
import com.calreto.tools.CustomDateDialog;
import com.calreto.tools.DataUtils;
import com.calreto.tools.DateUtil;
import com.calreto.tools.DisplayMetricsUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.datepicker.DatePickDialog;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.HttpFileUpTool;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.SerializableList;
import com.norterix.net.microsearchdoctor.util.XGridView;
import com.norterix.net.microsearchdoctor.view.DeleteActivity;
import com.norterix.net.microsearchdoctor.view.XListView.IXListViewListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("CutPasteId")
@TargetApi(9)
public class AddCaseHistoryFragment extends BaseFragment implements IXListViewListener, OnClickListener, OnItemSelectedListener
{

	/**
	 * Set from the server reply in numberHandler, in add mode only; submission reads the number
	 * back from the caseHistoryNum_tv TextView, not from this field.
	 */
	String record_num;//病历编号
	String doc_id;//登录ID
	String token;
	private HttpUtils httpUtils;
	SimpleAdapter phyImageAdapter;
	SimpleAdapter auxImageAdapter;
	String device_id;//设备号
	String client_key;

	/**
	 * True for a new record, false when editing caseHistoryInfoMap. It picks the endpoint, decides
	 * whether numberHandler overwrites the shown number, and adds the edit-only fields on submit;
	 * the result handler sets it back to true after every submit.
	 */
	public boolean isAddCaseHistory;//控制是否是添加一个病历
	private FDJsonUtil fdJsonUtil;
	View view = null;
	Intent intentEditCase = new Intent();
	EditText current_medical_recordEditText;
    EditText past_medical_recordEditText;
    EditText chiefComplaintEditText;
	String subject_name;

	EditText aux_checkEditText;
	EditText phy_checkEditText;
	EditText sign_nameEditText;
	EditText treatment_planEditText;
	EditText diagnosisEditText;
	EditText addressEditText;
	EditText doctorNameEditText;
	EditText phoneEditText;
	TextView birthdayTextView;
	TextView numberTextView;
	Spinner sexSpinner;
	/**
	 * Record being edited, keyed by server field names such as medical_sn, complaints, pics and
	 * process. initUpdateCaseHistory calls toString on each text key it reads, so every one of
	 * them must be present; null in add mode.
	 */
	public Map<String, Object> caseHistoryInfoMap;

	/**
	 * Filled by getTemplates in the same order as the names shown by selectTemplate, so the tapped
	 * index in that list selects the matching template here.
	 */
	private final ArrayList<HashMap<String, Object>> emrTemplates = new ArrayList<HashMap<String, Object>>();

	/**
	 * Loading dialog created by getTemplates and dismissed in both its failure and success
	 * callbacks.
	 */
	private Dialog dialog;
	/**
	 * 辅助检测
	 */
	List<Map<String, Object>> auxImagesList = new ArrayList<Map<String, Object>>();
	/**
	 * 体格检查
	 */
    List<Map<String, Object>> phyImagesList = new ArrayList<Map<String, Object>>();
    /**
     * Pictures that came with the record being edited. getPicIds compares this list with
     * phyImagesList at submit time to report which of them the user removed.
     */
    List<Map<String, Object>> oldPhyImageList = new ArrayList<Map<String, Object>>();
   /**
    * Same role as oldPhyImageList, for the auxiliary-check grid.
    */
   List<Map<String, Object>> oldAuxImageList = new ArrayList<Map<String, Object>>();
	/**
	 * Backing list of treatProcessSimpleAdapter. It is changed only with clear and addAll, because
	 * the adapter keeps this exact list object and would stop seeing changes if the field pointed
	 * elsewhere.
	 */
	private final ArrayList<Map<String, Object>> treatProcessList = new ArrayList<Map<String, Object>>();

	private SimpleAdapter treatProcessSimpleAdapter = null;
	
	String jiwangshi;//既往史
	String  xianbingshi ;//现病史
	String  zhusu ;//主诉
	String  chubuzhenduan ;//初步诊断
	String  chuliyijian ;//处理意见
	String  yishengqianming ;//医生签名

	private ListView treatProcess_lv;
	/**
	 * Absolute path of the file most recently created by getUri. Camera, gallery and crop results
	 * read it, so each getUri call redirects the result of whatever request is still pending.
	 */
	public String imageUrl = "";
	ArrayAdapter<CharSequence> treatDateArrayAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	Spinner subjectItemsSpinner;
	/**
	 * Replaced by the list the LoadSubjectItems handler receives; initUpdateCaseHistory searches
	 * it by items_name to select the record's subject.
	 */
	List<Map<String, Object>> subjectItemsList = new ArrayList<Map<String, Object>>();// 病历模板项目
/**
 * Created as a field, so it is bound to the thread that builds the fragment. Replies to numberData
 * arrive here.
 */
private final Handler numberHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2002:
			// In edit mode the number shown comes from the record's medical_sn, so a fresh number
			// from the server is ignored.
			if (!isAddCaseHistory) {
				break;
			}
			// msg.obj is taken to be the parsed reply map; only its record_num entry is used.
			HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
			if (result.get("record_num") != null) 
			{
				record_num = result.get("record_num").toString().trim();
				TextView textView = (TextView) view
						.findViewById(R.id.caseHistoryNum_tv);
				textView.setText(record_num);// 病历编号
			
			}
			break;

		default:
			break;
		}
	};
};
/**
 * Does nothing when no record is set. It relies on initView and loadTreatProcess having run,
 * because it writes to the bound views and notifies treatProcessSimpleAdapter.
 */
public void initUpdateCaseHistory() {
	if (caseHistoryInfoMap != null) {
		treatProcessList.clear();
		phyImagesList.clear();
		auxImagesList.clear();
		
		oldPhyImageList.clear();
		oldAuxImageList.clear();
		
		
		// After the clears above, these calls leave the add tile as the only entry in each grid
		// list, so every picture inserted below at size() - 1 lands just before that tile.
		initPhyAuxImages(phyImagesList,
				R.id.phy_images_gv);
		initPhyAuxImages(auxImagesList,
				R.id.aux_images_gv);

		numberTextView.setText(caseHistoryInfoMap.get("medical_sn")
				.toString());
		doctorNameEditText.setText(caseHistoryInfoMap.get("name")
				.toString());
		birthdayTextView.setText(caseHistoryInfoMap.get("birthday")
				.toString());
		addressEditText.setText(caseHistoryInfoMap.get("address")
				.toString());
		phoneEditText.setText(caseHistoryInfoMap.get("contact")
				.toString());
		chiefComplaintEditText.setText(caseHistoryInfoMap.get("complaints")
				.toString());
		past_medical_recordEditText.setText(caseHistoryInfoMap.get(
				"past_history").toString());
		current_medical_recordEditText.setText(caseHistoryInfoMap.get(
				"heavy_history").toString());
		diagnosisEditText.setText(caseHistoryInfoMap.get("diagnosis")
				.toString());
		treatment_planEditText.setText(caseHistoryInfoMap.get(
				"treatment_programs").toString());
		sign_nameEditText.setText(caseHistoryInfoMap.get(
				"indications_doctor").toString());
		phy_checkEditText.setText(caseHistoryInfoMap.get("phy_check")
				.toString());
		aux_checkEditText.setText(caseHistoryInfoMap.get("aux_check")
				.toString());
		

		String sex = caseHistoryInfoMap.get("sex")
				.toString();

		// "男" maps to position 0 and any other value to position 1, which depends on the order of
		// R.array.sex_array loaded in loadSexSpinners.
		sexSpinner.setSelection("男".equals(sex) ? 0 : 1);
		// The record's pictures come as one list; pic_from "1" sends an entry to the auxiliary
		// grid, any other value to the physical grid, and entries with no pic_from are skipped.
		Object treatPicObject = caseHistoryInfoMap.get("pics");
		List<Map<String, Object>> phyImage = null;
		if (treatPicObject != null) {
			phyImage = (List<Map<String, Object>>) treatPicObject;
		}
		/**
		 * 图片
		 */
	
		if (phyImage != null) 
		{
			Object object = null;
			for (Map<String, Object> map : phyImage) {
		        object = map.get("pic_from");
				if (object != null) {
					if ("1".equals(object.toString())) {

						// Inserted before the add tile and also copied to oldAuxImageList, so
						// getPicIds can later tell whether the user removed it.
						auxImagesList
								.add(auxImagesList.size() - 1, map);
						oldAuxImageList.add( map);
						
						
						XGridView auxXGridView = (XGridView) view
								.findViewById(R.id.aux_images_gv);
						try 
						{
							int removeSize = auxImagesList
									.size();

							// The size counts the add tile, so removeSize - 1 is the image count.
							// Only at exactly five images does the grid height change, to twice
							// the old height minus 10, e.g. 180 becomes 350, so it grows once per
							// fill.
							if (removeSize - 1 == 5) 
							{
								ViewGroup.LayoutParams layoutParams = auxXGridView
										.getLayoutParams();
								layoutParams.height = layoutParams.height * 2 - 10;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else 
					{
						
						// Same insertion as the auxiliary branch, recorded in oldPhyImageList.
						phyImagesList.add(phyImagesList.size()- 1, map);
		                oldPhyImageList.add(map);
					
		                XGridView phyXGridView = (XGridView) view.findViewById(R.id.phy_images_gv);
						try {
							int removeSize = phyImagesList.size();
							
							if (removeSize - 1 == 5) {
								ViewGroup.LayoutParams layoutParams = phyXGridView.getLayoutParams();
								layoutParams.height = layoutParams.height * 2 - 10;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Both adapters are notified once after the whole list is placed, not once per
			// picture.
			auxImageAdapter.notifyDataSetChanged();
			phyImageAdapter.notifyDataSetChanged();
		}
		/**
		 * 处理
		 */

		Object treatProcessObject = caseHistoryInfoMap.get("process");
		// The record's treatment steps are appended to the list that is already cleared, keeping
		// the adapter's list object.
		ArrayList<Map<String, Object>> childProcess = null;
		if (treatProcessObject != null) {
			childProcess = (ArrayList<Map<String, Object>>) treatProcessObject;
		}
		if (childProcess != null) {
			treatProcessList.addAll(childProcess);

		}
		treatProcessSimpleAdapter.notifyDataSetChanged();
		/**
		 * 选中病历对应的项目
		 */
		String answer_type_name = caseHistoryInfoMap.get("answer_type_name").toString();
		// If the subject list has not arrived yet, subjectItemsList is still empty and nothing is
		// selected here; the LoadSubjectItems handler repeats the same match when the list comes
		// in.
		for (int i = 0; i < subjectItemsList.size(); i++) {
			Map<String, Object> array_element = subjectItemsList.get(i);

			if (answer_type_name.equals(array_element.get("items_name").toString())) {
				
					try {
						subjectItemsSpinner.setSelection(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				break;
			}

		}

	}
}

/**
 * Requires the host activity to be EMRMainActivity. It calls show on the static
 * CaseHistoryList.emrMainActivity and loadData on the activity's inemr, then commits the
 * transaction it began.
 */
private void hideMeShowCaseHistoryList() {
	Activity activity = getActivity();
	EMRMainActivity activities = (EMRMainActivity) activity;
	FragmentTransaction addTransaction = activities
			.getSupportFragmentManager().beginTransaction();
	CaseHistoryList.emrMainActivity.show();
	activities.inemr.loadData();
	addTransaction.commit();
}


	/**
	 * Binds the form views to fields. It must run before clearEmptyInput or initUpdateCaseHistory,
	 * which use these fields. Both spinners send selections to onItemSelected for restyling.
	 */
	public void initView() {
		
		numberTextView = (TextView) view.findViewById(R.id.caseHistoryNum_tv);// 病历编号
		doctorNameEditText = (EditText) view.findViewById(R.id.doctor_name_et);// 患者姓名
		sexSpinner = (Spinner) view.findViewById(R.id.sex_spinner);// 性别
		sexSpinner.setOnItemSelectedListener(this);
		birthdayTextView = (TextView) view
				.findViewById(R.id.birthday_tv);// 出生日期
		addressEditText = (EditText) view.findViewById(R.id.address_et);// 联系地址
		phoneEditText = (EditText) view.findViewById(R.id.phone_et);// 联系电话
		chiefComplaintEditText = (EditText) view.findViewById(R.id.chief_complaint_et);// 主诉
		past_medical_recordEditText = (EditText) view
				.findViewById(R.id.past_medical_record_id);// 既往史
		current_medical_recordEditText = (EditText) view.findViewById(R.id.current_medical_record_et);// 现病史
		diagnosisEditText = (EditText) view.findViewById(R.id.diagnosis_et);// 初步诊断
		treatment_planEditText = (EditText) view.findViewById(R.id.treatment_plan_et);// 处理意见
		sign_nameEditText = (EditText) view.findViewById(R.id.sign_name_et);// 医生签名
		phy_checkEditText = (EditText) view
				.findViewById(R.id.phy_check_et);// 体格检查
		aux_checkEditText = (EditText) view
				.findViewById(R.id.aux_check_et);// 辅助检查
		subjectItemsSpinner = (Spinner) view
				.findViewById(R.id.subjectItems_spinner);
		subjectItemsSpinner.setOnItemSelectedListener(this);
	}


	/**
	 * 清除所有的输入
	 */
	public void clearEmptyInput() {
		// The old lists are emptied too, so a later edit submit cannot report pictures from a
		// previous record as removed. Sex, subject and the record number keep their current
		// values.
		auxImagesList.clear();
		phyImagesList.clear();
		treatProcessList.clear();
		oldPhyImageList.clear();
		oldAuxImageList.clear();
		// The adapter exists only after loadTreatProcess, so this guard lets the method run before
		// it.
		if (treatProcessSimpleAdapter != null) {
			treatProcessSimpleAdapter.notifyDataSetChanged();
		}

		try {
			doctorNameEditText.setText("");
		} catch (Exception e) {
			e.printStackTrace();
		}
		birthdayTextView.setText("");// 生日
		addressEditText.setText("");// 地址
		phoneEditText.setText("");// 电话
		
		chiefComplaintEditText.setText("");// 主诉
		past_medical_recordEditText.setText("");// 既往史
		current_medical_recordEditText.setText("");// 现病史
		diagnosisEditText.setText("");// 初步诊断
		treatment_planEditText.setText("");// 处理意见
		sign_nameEditText.setText("");// 医生签名
		phy_checkEditText.setText("");// 体格检查
		aux_checkEditText.setText("");// 辅助检查

		// Hints are set again after the text is cleared so each empty field shows its prompt.
		doctorNameEditText.setHint("输入患者姓名");
		birthdayTextView.setHint("输入出生日期");
		addressEditText.setHint("输入联系地址");
		phoneEditText.setHint("输入联系电话");
	
		chiefComplaintEditText.setHint("输入主诉");
		past_medical_recordEditText.setHint("输入既往史");
		current_medical_recordEditText.setHint("输入现病史");
		diagnosisEditText.setHint("输入诊断");
		treatment_planEditText.setHint("输入处理意见");
		sign_nameEditText.setHint("输入医生姓名");
		phy_checkEditText.setHint("输入体格检查");
		aux_checkEditText.setHint("输入辅助检查");
		// Re-adds the add tile as the only entry of each grid and builds fresh adapters for them.
		initPhyAuxImages(phyImagesList, R.id.phy_images_gv);
		initPhyAuxImages(auxImagesList, R.id.aux_images_gv);

	}

	/**
	 * Inflated without a parent. It is added before setAdapter in loadTreatProcess, as older
	 * ListView versions require header views to be added before an adapter is set.
	 */
	private void addListViewHeader() {
		View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.treat_process_view_header, null);
		treatProcess_lv.addHeaderView(headerView);
		treatProcess_lv.setHeaderDividersEnabled(true);
	}

	/**
	 * Each call adds another header through addListViewHeader, so init calls this once. The from
	 * key proceeding_id has no target view and is never shown.
	 */
	public void loadTreatProcess() {
		String[] words = {"date", "treatment", "treatment_state", "proceeding_id"};
		int resource = R.layout.treat_process_item;
		 treatProcess_lv = (ListView) view.findViewById(R.id.treatProcess_lv);
		addListViewHeader();
		try 
		{

			treatProcessSimpleAdapter = new SimpleAdapter(getActivity(),
					treatProcessList, resource, words, new int[]{
							R.id.treatProcessDate,
							R.id.treatProcessDesc,
							R.id.treatProcessState });
			/**
			 * 修饰treatProcessState字段
			 */
			treatProcessSimpleAdapter.setViewBinder(new ViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					boolean isHandle = false;
					int id = view.getId();
					// A treatment_state of "0" shows 未完成 and any other value shows 已完成. Other
					// views return false, so SimpleAdapter binds their text the default way.
					if (id == R.id.treatProcessState) {
						TextView treat_process_state = (TextView) view;
						textRepresentation = textRepresentation.equals("0") ? "未完成" : "已完成";
						treat_process_state.setText(textRepresentation);
						isHandle = true;
						
					} 
					return isHandle;
				}
			});
		
			treatProcess_lv.setAdapter(treatProcessSimpleAdapter);
			
			// Row clicks are accepted but do nothing.
			treatProcess_lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long id) {
				}
			});		
			
		} catch (Exception e1) {

		}
	}

	/**
	 * Bottom-aligned picker opened from the physical grid's add tile: camera uses request 2,
	 * gallery request 1, and cancel only closes it.
	 */
	public void showWindowImageSelectedDialog() {
		View textEntryView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_dialog, null);
		final AlertDialog myDialog = new AlertDialog.Builder(getActivity()).create();
		Window window = myDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		// The content view is set after show, because AlertDialog installs its own layout when
		// first shown and would replace content set earlier.
		myDialog.show();
		myDialog.setContentView(textEntryView);
		Button btnPic1 = (Button) textEntryView.findViewById(R.id.camera);
		btnPic1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// getUri creates the output file and stores its path in imageUrl, which the
				// request 2 branch of onActivityResult passes on to the crop step.
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(captureIntent, 2);
				myDialog.dismiss();
			}
		});

		Button btnPic2 = (Button) textEntryView.findViewById(R.id.photo);
		btnPic2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent;
				// On API 19 and later the intent is switched to ACTION_PICK on the external images
				// collection; older versions use ACTION_GET_CONTENT.
				if (Build.VERSION.SDK_INT >= 19) {
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.setAction(Intent.ACTION_PICK);
					intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				} else {
				
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				}
			intent.putExtra("crop", "true"); 
			intent.setType("image/*");
			// Gives the picker an output file through getUri; onActivityResult checks whether that
			// file exists to decide between it and the returned Uri.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
			startActivityForResult(intent, 1);
			myDialog.dismiss();
		}
	});

	Button btnPic3 = (Button) textEntryView.findViewById(R.id.cancel);
	btnPic3.setOnClickListener(new View.OnClickListener() {

		public void onClick(View v) {
			myDialog.dismiss();
		}
	});
}

/**
 * Crops to a 1:1 square of 500 by 500 into a new file. The uri argument is built from the old
 * imageUrl before getUri runs here and points imageUrl at the crop output, which request 3 then
 * adds to the grid.
 */
public void startPhotoZoom(Uri uri) {
	Intent intent = new Intent("com.android.camera.action.CROP");

	intent.setDataAndType(uri, "image/*");
	intent.putExtra("output", this.getUri());
	intent.putExtra("crop", "true");
	intent.putExtra("aspectX", 1); // 裁剪比例
	intent.putExtra("aspectY", 1);
	intent.putExtra("outputX", 500); // 输出图片大小
	intent.putExtra("outputY", 500);

	// With return-data false the crop result is written to the output file rather than returned in
	// the intent.
	intent.putExtra("return-data", false);
	startActivityForResult(intent, 3);
}

/**
 * Creates the MSD folder on external storage if needed and names the file by the current
 * milliseconds plus ".jpg". Besides returning the Uri, it overwrites imageUrl.
 */
private Uri getUri() {
	
	File imgFile = new File(Environment.getExternalStorageDirectory(), "MSD");
	if (!imgFile.exists())
		imgFile.mkdirs();
	String imgPhotoName = System.currentTimeMillis() + ".jpg";
	File file = new File(imgFile, imgPhotoName);
	imageUrl = file.getAbsolutePath();
	Uri imgUri = Uri.fromFile(file);
	
	return imgUri;
}

	/**
	 * Adds one picture to the grid chosen by isPhyImageClick, the flag set by the last tile
	 * tapped. pic_from is "2" for physical and "1" for auxiliary, the codes initUpdateCaseHistory
	 * reads. small_pic and big_pic get the same path. pic_id is empty for camera and gallery
	 * pictures and holds the report id for reports.
	 */
	public void addPhyOrAuxImage(String strUri, String id) {

    Map<String, Object> maps = new HashMap<String, Object>();
	maps.put("small_pic", strUri);
	maps.put("big_pic", strUri);
	maps.put("pic_id", id);
	
	// The size is measured right after the insert and before deleteAddPicDefault can drop an
	// entry.
	int phyImageLength = 0;
	
	if (isPhyImageClick) 
	{
		maps.put("pic_from", "2");
		phyImagesList.add(phyImagesList.size()- 1, maps);
		phyImageLength = phyImagesList.size();
		deleteAddPicDefault(phyImageLength, phyImagesList);
	}
	else 
	{
		maps.put("pic_from", "1");
		auxImagesList.add(auxImagesList.size() - 1, maps);
		phyImageLength = auxImagesList.size();
		deleteAddPicDefault(phyImageLength, auxImagesList);
	}
	XGridView gridView = (XGridView) view
			.findViewById(isPhyImageClick ? R.id.phy_images_gv
					: R.id.aux_images_gv);
	// With the add tile present, i is the image count. Example: four images plus the tile is 5
	// entries; the insert makes 6, i is 5, and the grid height becomes twice the old height minus
	// 10.
	int i = phyImageLength - 1;
	try {
		if (i == 5) {
			ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
			layoutParams.height = layoutParams.height * 2 - 10;
		}
		// Reads the adapter back from the grid; initPhyAuxImages stored the same object in
		// phyImageAdapter or auxImageAdapter.
		SimpleAdapter simpleAdapter = (SimpleAdapter) gridView.getAdapter();
		simpleAdapter.notifyDataSetChanged();
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * 删除默认添加的Add条目
 * 
 * @param sumNumber
 *            图片集合的总数量
 * @param imageList
 *            图片集合
 */
private void deleteAddPicDefault(int sumNumber, List<Map<String, Object>> imageList) {
	// sumNumber is the list size after the insert, with the placeholder counted. Once it reaches
	// 9, the placeholder at the end is dropped, so a grid holds at most eight images. With eight
	// images plus the add tile, 9 + 1 > 9 and the tile goes. When the tile is already gone, the
	// entry just inserted is dropped instead.
	if (sumNumber + 1 > 9) {
		int last = imageList.size() - 1;
		imageList.remove("add".equals(imageList.get(last).get("big_pic")) ? last : last - 1);
	}
}

/**
 * Appends the add tile when the list has fewer than 8 entries and does not already end with one.
 * Example: a full grid of 8 images has no tile; after one deletion 7 entries remain, 7 < 8, and
 * the tile returns. An empty list also gets a tile.
 */
private void restoreAddPicDefault(List<Map<String, Object>> imageList) {
	if (imageList.size() < 8 && (imageList.isEmpty()
			|| !"add".equals(imageList.get(imageList.size() - 1).get("big_pic")))) {
		Map<String, Object> maps = new HashMap<String, Object>();
		maps.put("small_pic", "add");
		maps.put("big_pic", "add");
		maps.put("pic_from", "");
		maps.put("pic_id", "");
		imageList.add(maps);
	}
}

/**
 * A file Uri yields its path directly; anything else is looked up in the MediaStore DATA column. A
 * null cursor or no row gives null, which addImageToGridview ignores.
 */
private String getPickedImagePath(Uri uri) {
	if ("file".equals(uri.getScheme())) {
		return uri.getPath();
	}
	String path = null;
	Cursor cursor = getActivity().getContentResolver().query(uri,
			new String[]{ MediaStore.Images.Media.DATA }, null, null, null);
	if (cursor != null) {
		if (cursor.moveToFirst()) {
			path = cursor.getString(0);
		}
		cursor.close();
	}
	return path;
}

	boolean isSelectPhyImage;
	/**
	 * 添加体格检查和辅助检查基础图片
	 * 
	 * @param gridviewID
	 */
	public void initPhyAuxImages(final List<Map<String, Object>> hashMaps, final int gridviewID) 
	{

		// Appends the add tile to hashMaps, but the adapter is built over the field list picked by
		// gridviewID, so callers must pass the list that matches the grid id.
		GridView phyImageGridView = (GridView) view
				.findViewById(gridviewID);
		Map<String, Object> maps = new HashMap<String, Object>();
		maps.put("small_pic", "add");
		maps.put("big_pic", "add");
		maps.put("pic_from", "");
		maps.put("pic_id", "");

		hashMaps.add(maps);
		int resource = R.layout.image_item;
		// SimpleAdapter binds only as many keys as there are target ids, so with a single id only
		// big_pic reaches img_item, and the binder below gets the big_pic value as data.
		String[] strings = new String[]{ "big_pic", "small_pic", "pic_from", "pic_id" };
		int[] is = new int[]{ R.id.img_item };
		
		SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(),
				R.id.phy_images_gv ==  gridviewID ? phyImagesList : auxImagesList, resource,
				strings, is);
		simpleAdapter.setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean isHandled = false;
				if (data != null) {
					ImageView imageView = (ImageView) view;
					// The plain tag holds the picture path or "add"; the tag keyed by the grid id
					// records whether the tile belongs to the physical grid.
					imageView.setTag(data);
				     imageView.setTag(gridviewID, gridviewID == R.id.phy_images_gv ? true : false);
					imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Object object = v.getTag();
							Object clickType = v.getTag(gridviewID);
							if (clickType != null) {
								// Set here on every tap and read later, when the chosen picture
								// comes back, to decide which grid receives it.
								isPhyImageClick =  (Boolean) clickType;
							}
							// An add tile opens the photo picker for the physical grid and the
							// report dialog for the auxiliary grid; any other tile opens
							// DeleteActivity with its path under request 4.
							if ("add".equals(object.toString())) {
								
								
								if (isPhyImageClick) 
								{
									showWindowImageSelectedDialog();
								}
								else {
									showSelectDialog();
								}

							} else {
								Intent intent = new Intent(getActivity(), DeleteActivity.class);
                                try 
                                {
                                	intent.putExtra("imgpath", object.toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								startActivityForResult(intent, 4);
						}

						}
					});

					if ("add".equals(data.toString())) {
						imageView.setImageResource(R.drawable.pic_add_iv);
					} else {
						Uri uri = null;
						// A String value is parsed directly; otherwise a map is assumed and its
						// small_pic entry is used.
						if (data instanceof String) {
							uri = Uri.parse(textRepresentation);
						} else {
							Object smallPicObject;
							try {
								Map<String, Object> map = (Map<String, Object>) data;
								smallPicObject = map.get("small_pic");
								uri = smallPicObject != null ? Uri
										.parse(smallPicObject.toString())
										: null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (uri != null) {
							fdImageLoader.displayImage(
									uri.toString().replace( "file:///", ""),
									imageView);
						}
					}
					// Returning true stops SimpleAdapter from also binding the value itself; null
					// data falls back to its default binding.
					isHandled = true;

				} else {
					isHandled = false;
				}
				return isHandled;
			}
		});

		
		phyImageGridView.setAdapter(simpleAdapter);
		
		// The adapter is kept in a field so other methods can notify it after changing the list.
		if (R.id.phy_images_gv ==  gridviewID) 
		{
			phyImageAdapter = simpleAdapter;
		}
		else 
		{
			auxImageAdapter = simpleAdapter;
		}
	
	}

	/**
	 * Dialog for the auxiliary grid's add tile. Both report buttons require a phone number and use
	 * request 5; "add" also passes the patient's basic info as JSON, "select" does not. The local
	 * view and dialog hide the fields of the same names.
	 */
	private void showSelectDialog() 
	{
		
LayoutInflater inflater = LayoutInflater.from(getActivity());
View view = inflater.inflate(R.layout.dialog_add_auxiliary_check, null);
final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
dialog.setContentView(view);
Button btn_create_report = (Button) view.findViewById(R.id.btn_create_report);// 创建报告
btn_create_report.setOnClickListener(new OnClickListener() {
	@Override
	public void onClick(View v) 
	{
		dialog.dismiss();
		// The phone number is checked after the dialog is dismissed, so a missing number closes
		// the dialog and moves focus to the phone field.
		if (phoneEditText.getText().toString().isEmpty()) {
			FDToastUtil.show(getActivity(), "请先输入手机号码");
			phoneEditText.requestFocus();
			return;
		} 
		Intent intent = new Intent(getActivity(), SelectReportActivity.class);
		String strPhone = phoneEditText.getText().toString().trim();

		intent.putExtra("flag", "add");
		intent.putExtra("phone", strPhone);
		intent.putExtra("data", getBasicInfo());
		startActivityForResult(intent, 5);
		
	}

});
Button btn_select_report = (Button) view.findViewById(R.id.btn_select_report);// 选择检验报告
btn_select_report.setOnClickListener(new OnClickListener() {

	@Override
	public void onClick(View v) 
	{
		dialog.dismiss();
		if (phoneEditText.getText().toString().isEmpty()) 
		{
			FDToastUtil.show(getActivity(), "请先输入手机号码");
			phoneEditText.requestFocus();
			return;
		} 
		Intent intent = new Intent(getActivity(), SelectReportActivity.class);
		String strPhone = phoneEditText.getText().toString().trim();
		
		intent.putExtra("flag", "select");
		intent.putExtra("phone", strPhone);
		startActivityForResult(intent, 5);
	}
});

Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);// 取消
btn_cancel.setOnClickListener(new OnClickListener() {

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
});

dialog.setCanceledOnTouchOutside(true);
Window win = dialog.getWindow();
WindowManager.LayoutParams params = new WindowManager.LayoutParams();

params.alpha = 0.9f; // 透明度
params.dimAmount = 0.8f;// 黑暗度
params.width = DisplayMetricsUtil.getWidth(getActivity());// 宽
// Height is a fixed fraction of the screen width, e.g. a width of 1080 gives (int) 588.9375 = 588.
params.height = (int) (DisplayMetricsUtil.getWidth(getActivity()) * 0.5453125f);// 高

params.gravity = Gravity.BOTTOM;

// 将属性设置给窗体
win.setAttributes(params);
dialog.getWindow().addFlags(
		WindowManager.LayoutParams.FLAG_DIM_BEHIND);
if (!dialog.isShowing()) {
	dialog.show();
}
}

	/**
	 * Posts the credentials and the stored subject_id to fetch record templates, then lists their
	 * names through selectTemplate.
	 */
	private void getTemplates() {
		
		dialog = FDDialogUtil.create(getActivity(), "正在加载模板", null, null, R.drawable.loading, 1);
		String subject_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "subject_id");

		RequestParams requestParams = new RequestParams();
		requestParams.addBodyParameter("client_key", client_key);
		requestParams.addBodyParameter("device_id", device_id);
		requestParams.addBodyParameter("token", token);
		requestParams.addBodyParameter("doctor_id", doc_id);
		requestParams.addBodyParameter("subject_id", subject_id);

		httpUtils.send(HttpRequest.HttpMethod.POST, Interfaces.DOCTOR_GET_MOULD, requestParams,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						dialog.dismiss();
						FDToastUtil.show(getActivity(), "请检查您的网络，或稍后重试");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dialog.dismiss();
						String result = responseInfo.result;
						System.out.println(result);
						HashMap<String, Object> map = (HashMap<String, Object>) fdJsonUtil
								.parseJson(result);
						String state = DataUtils.getString(map, "state");
						// Success means the state contains "10001" but not "-10001"; a state of
						// exactly "-10001" only logs, and one containing "-10002" sends the user
						// to LoginActivity.
						if (state.contains("10001")
								&& !state.contains("-10001")) {

							try {
								ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map
										.get("list");

								emrTemplates.clear();

								emrTemplates.addAll(list);
								// Names are copied in list order so the index selectTemplate gets
								// back matches emrTemplates.
								String[] items = new String[emrTemplates.size()];
								for (int i = 0; i < emrTemplates.size(); i++) {
									HashMap<String, Object> templateMap = emrTemplates
											.get(i);
									String m_name = DataUtils.getString( templateMap, "m_name");
									items[i] = m_name;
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
	 * The tapped index picks the template from emrTemplates. EMRTemplateActivity opens under
	 * request 4; a RESULT_OK reply adds its imgPath to the grid chosen by isPhyImageClick.
	 */
	private void selectTemplate(String[] items) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("请选择一个模板")
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						HashMap<String, Object> object = emrTemplates.get(which);
					
						Intent intent = new Intent(getActivity(),
								EMRTemplateActivity.class);
						intent.putExtra("from", 2);
						intent.putExtra("template", object);

						Map<String, String> basicInfo = new HashMap<String, String>();
						String number = numberTextView.getText().toString();
						basicInfo.put("number", number);
						String username = doctorNameEditText.getText().toString();
						basicInfo.put("username", username);

						String sex = sexSpinner.getSelectedItem().toString();
						basicInfo.put("sex", sex);
						
						String birthday = birthdayTextView.getText().toString();
						// Age is computed by DateUtil from the birthday text as shown.
						String age = DateUtil.getAgeByData(birthday);
						basicInfo.put("age", age);
						
						// Only an edited record has a treatment time; in add mode an empty string
						// is sent.
						basicInfo.put("time", caseHistoryInfoMap != null ? DataUtils.getString( caseHistoryInfoMap, "treatment_time") : "");
						
						// The subject is included only when the spinner's selected item is a
						// HashMap, which is what the subject adapter holds.
						if (subjectItemsSpinner.getSelectedItem() instanceof HashMap) 
						{
						
						HashMap< String, String>	map = (HashMap<String, String>)	subjectItemsSpinner.getSelectedItem();
						
						String subject = DataUtils.getString( map, "items_name");
						
						basicInfo.put("subject", subject);
						}

						String jsonString = new Gson().toJson(basicInfo);
						intent.putExtra("data", jsonString);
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

	/**
	 * 出生日期点击事件
	 */
	private void listentBirthdayClickEvent() 
	{
		// DatePickDialog gets the birthday TextView so the chosen date can be written into it.
		View birthdayTv = view.findViewById(R.id.birthday_tv);
		birthdayTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				TextView birthdayTextView = (TextView)view.findViewById(R.id.birthday_tv);
				Calendar mCalendar = Calendar.getInstance();
				mCalendar.setTime(new Date());
				new DatePickDialog(getActivity(), "日期选择", "确定", "取消", birthdayTextView).show();
				}
			});
		}

	/**
	 * 1.显示一个日期控件
	 * 2.然后把选择后的日期赋值给出生日期
	 */
	@Deprecated
	private void showDateDialog() 
	{

		// The dialog's listener formats the picked date and writes it into the birthday field.
		Context ctx = view.getContext();

		LayoutInflater inflater = LayoutInflater.from(ctx);
		View dialog_custom_date = inflater
				.inflate(R.layout.dialog_custom_date, null);

		DatePicker datePicker = (DatePicker) dialog_custom_date
				.findViewById(R.id.datepicker);
		new CustomDateDialog(ctx, datePicker, dialog_custom_date,
				new CustomDateDialog.CustomDateDialogListener() {

					@Override
					public void onDateSet(int year, int monthOfYear,
							int dayOfMonth) {
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, year);
						// The picker's zero-based month goes straight into Calendar.MONTH, which
						// is zero-based too.
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						// Same yyyy-MM-dd pattern that addCaseHistory uses for treatment_time.
						SimpleDateFormat sDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						TextView birthdayTextView = (TextView) view.findViewById(R.id.birthday_tv);

						birthdayTextView.setText(sDateFormat.format(calendar
								.getTime()));
					}
				});

	} 
         

	/**
	 * Fills the sex spinner from R.array.sex_array; initUpdateCaseHistory relies on that array's
	 * order.
	 */
	public void loadSexSpinners() 
	{
		Spinner spinner = (Spinner) view.findViewById(R.id.sex_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(getActivity(), R.array.sex_array,
						android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(adapter);

	}

	@Override
	public View
	onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		view = inflater.inflate(R.layout.emr_fragment, null);
		// Everything is set up against the freshly inflated view, which all later findViewById
		// calls use.
		init();
		return view;
	}

	/**
	 * Order matters. The network helpers must exist before numberData and LoadSubjectItems,
	 * initView must precede the clear-or-fill step, and loadTreatProcess must create the treatment
	 * adapter first. fdImageLoader is assigned last, which works because grid rows are bound
	 * during layout, after this method returns.
	 */
	public void init() {
		
		httpTool = new HttpFileUpTool();
		mNetManagement = NetManagement.getNetManagement();
		httpUtils = new HttpUtils();
		fdJsonUtil = new FDJsonUtil();
		numberData();
		loadSexSpinners();
		 initPhyAuxImages(phyImagesList, R.id.phy_images_gv);
		 initPhyAuxImages(auxImagesList, R.id.aux_images_gv);
		listentBirthdayClickEvent();
		LoadSubjectItems();
		initView();
		loadTreatProcess();
		// Edit mode fills the form from caseHistoryInfoMap; add mode starts from an empty form.
		if (!isAddCaseHistory) 
		{
			initUpdateCaseHistory();
		} else 
		{
			clearEmptyInput();
		}
		
		Button addTreatProcessButton = (Button) view.findViewById(R.id.addTreatProcess_btn);
		Button addCaseHistoryButton = (Button) view.findViewById(R.id.addCaseHistory_btn);

		addTreatProcessButton.setOnClickListener(this);
		addCaseHistoryButton.setOnClickListener(this);
		
		// Each button's current background is wrapped in a selector built by
		// BitmapUtil.newSelector.
		Drawable addTreatProcessButtonNewSelector = BitmapUtil.newSelector(getActivity(), addTreatProcessButton.getBackground());
		addTreatProcessButton.setBackgroundDrawable(addTreatProcessButtonNewSelector);
		
		Drawable addCaseHistoryNewSelector = BitmapUtil.newSelector(getActivity(), addCaseHistoryButton.getBackground());
		addCaseHistoryButton.setBackgroundDrawable(addCaseHistoryNewSelector);
		 fdImageLoader = FDImageLoader.getInstance(getActivity());
		 fdImageLoader.setBitmapShow(true);
		 fdImageLoader.setImageSubDirInSDCard("msd");
	}

	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Asks for the items of the stored subject; subject_name is kept for the department field on
	 * submit. getNumberPostData runs before the values array is built, because the array copies
	 * the credential fields as they are at that moment.
	 */
	public void LoadSubjectItems() 
	{
		String[] keys = new String[] { "client_key", "device_id", "token","doc_id", "subject_id" };
		String subjectID = FDSharedPreferencesUtil.get(getActivity(), "msd", "subject_id");
		subject_name = FDSharedPreferencesUtil.get(getActivity(), "msd", "subject_name");
		getNumberPostData();
		String[] vlues = new String[] { client_key, device_id, token, doc_id,
				subjectID, };
		
		Handler handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 2002:
					
					
					Object object = msg.obj;
					HashMap<String, Object> maps = (HashMap<String, Object>)object;
					List<Map<String,Object>> splPeBeanList = (List<Map<String,Object>>)maps.get("list");
					Spinner testSpinner = (Spinner) view.findViewById(R.id.subjectItems_spinner);
					Context context = view.getContext();
					int resource = android.R.layout.simple_spinner_item;
					// Only items_name is shown in text1; items_id has no target view but stays in
					// each map for submission.
					String[] strings = new String[]{"items_name", "items_id"};
					int[] is = new int[]{ android.R.id.text1 };
					SimpleAdapter simpleAdapter = new SimpleAdapter(context, splPeBeanList, resource, strings, is);
					simpleAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					testSpinner.setAdapter(simpleAdapter);
					// The field now points at the server list, the same list the spinner holds.
					subjectItemsList = splPeBeanList;
					// Repeats the subject match from initUpdateCaseHistory, for when the list
					// arrives after that method ran.
					if (!isAddCaseHistory && caseHistoryInfoMap != null) {
						String answer_type_name = caseHistoryInfoMap.get("answer_type_name").toString();
						for (int i = 0; i < splPeBeanList.size(); i++) {
							if (answer_type_name.equals(splPeBeanList.get(i).get("items_name").toString())) {
								testSpinner.setSelection(i);
								break;
							}
						}
					}
					break;

				default:
					break;
				}
				// Returning false lets the Handler's own handleMessage run as well.
				return false;
			}
		});
		mNetManagement.getJson(getActivity(), handler, keys, vlues, Interfaces.SUB_ITEMS, null);
	}

	HttpFileUpTool httpTool;
	
	NetManagement	mNetManagement;
	FDImageLoader fdImageLoader;
	
	 public Map<String, Map<String, File>> GetFileMap(Map<String, Map<String, File>> tempFileMap, String mapKey, List<Map<String, Object>> tempList)
	{

		
	Map<String, File> fileMap = new HashMap<String, File>();
	for (Map<String, Object> map : tempList) 
	{
		Object object = (map.get("big_pic") != null) ? map.get("big_pic").toString() :  null;
		
		if ("add".equals(object) || object.toString().startsWith("http")) 
		{
			continue;
		}
			
		String filename;
		filename = object.toString().substring(object.toString().lastIndexOf("/") + 1, object.toString().length());
		Uri uri = null;
		 uri = Uri.parse(object.toString());
			if (uri.getPath() != null) {
				object = uri.getPath();
			}
		fileMap.put(filename, new File(object.toString()));
	}
	tempFileMap.put(mapKey, fileMap);
	
	return tempFileMap;
}
	
	/**
	 * Asks the server for a new record number; the reply goes to numberHandler. It runs in init
	 * and again after every submit, so each new record gets a fresh number.
	 */
	public void numberData() {

		String[] keys = new String[] { "client_key", "device_id", "token",
				"doc_id" };
		getNumberPostData();
		String[] vlues = new String[] { client_key, device_id, token, doc_id, };
		mNetManagement.getJson(getActivity(), numberHandler, keys, vlues, Interfaces.MEDICAL_RECORD_NUM, null);
	}
	
	/**
	 * Refreshes the credential fields: the client key from a constant, the others from the "msd"
	 * preferences.
	 */
	void getNumberPostData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "device_id");
		token = FDSharedPreferencesUtil.get(getActivity(), "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id");
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The TreatProcess reply is handled whatever its result code, as long as data is present;
		// the list is replaced in place so the adapter sees the change.
		if (requestCode == 10001) 
		{
			
		if (data == null) 
		{
			return;
		}
		
			Object object = data.getExtras().get("process");
			ArrayList<HashMap<String, Object>> arrayList = null;
			try {
				arrayList = (ArrayList<HashMap<String, Object>>) object;
				loadTreatSelecteDate(arrayList);
				
				treatProcessList.clear();
				treatProcessList.addAll(arrayList);
			} catch (Exception e) {
				e.printStackTrace();
			}

			treatProcessSimpleAdapter.notifyDataSetChanged();
		
		}
			
		// The RESULT_OK codes: 1 gallery, 2 camera, 3 crop, 4 template image, 5 reports.
		if (resultCode == Activity.RESULT_OK) 
		{

			if (requestCode == 1) 
			{
				// If the picker returned a Uri and wrote nothing to the prepared file, the Uri is
				// resolved to a path; otherwise the prepared file at imageUrl is used.
				addImageToGridview(data != null && data.getData() != null && !new File(imageUrl).exists()
						? getPickedImagePath(data.getData()) : imageUrl, "");
				
			}
			// A camera shot is not added directly; it goes through startPhotoZoom, and the cropped
			// file arrives under request 3.
			if (requestCode == 2) {
				File file = new File(imageUrl);
				startPhotoZoom(Uri.fromFile(file));
			}
			if (requestCode == 3) {
				addImageToGridview(imageUrl, "");
			}
			if (requestCode == 4) {

				addImageToGridview(data.getStringExtra("imgPath"), "");
			}
			
			// Each report adds its d_path with its id as pic_id. The report dialog opens only from
			// the auxiliary grid, so these go there, and the eight-image cap applies to each one.
			if (requestCode == 5) {
				Bundle extras = data.getExtras();
				SerializableList imgPath = (SerializableList) extras.getSerializable("reports");
				List<Map<String, Object>> list = imgPath.getList();
			
        		
            	for (Map<String, Object> map : list) 
            	{
					String path = DataUtils.getString(map, "d_path");
					
					String id = DataUtils.getString(map, "id");
            	  addImageToGridview(path, id);
				}
			}
			
		}
		// DeleteActivity answers with result code 4, distinct from RESULT_OK, and puts the deleted
		// path in the data string. Entries in both grids whose small_pic or big_pic equals it are
		// removed.
		if (requestCode == 4 && resultCode == 4) {
			
			
			String imgUri = data.getDataString();
			
			//遍历一遍aux，然后遍历一遍phy
			for (int i = 0; i < auxImagesList.size(); i++)
			{
				Map<String, Object> map = auxImagesList.get(i);
				Object small_pic = map.get("small_pic");
				Object big_pic = map.get("big_pic");
				if (small_pic != null)
				{
					// An entry with an empty small_pic is skipped whole, including the big_pic
					// check below.
					if (small_pic.toString().isEmpty())
					{
						continue;
					}
					String string = small_pic.toString();
					if (imgUri.equals(string)) 
					{
						auxImagesList.remove(map);
						auxImageAdapter.notifyDataSetChanged();
					}
				}
				
					if (big_pic != null && !big_pic.toString().isEmpty() ) 
					{
						String string = big_pic.toString();
						if (imgUri.equals(string)) 
						{
							auxImagesList.remove(map);
							auxImageAdapter.notifyDataSetChanged();
						}
					}
			}
			
			// A removal may have taken the list below eight entries, so the add tile is put back
			// when it is missing.
			restoreAddPicDefault(auxImagesList);
			auxImageAdapter.notifyDataSetChanged();
			
			for (int i = 0; i < phyImagesList.size(); i++)
			{
				Map<String, Object> map = phyImagesList.get(i);
				Object small_pic = map.get("small_pic");
				Object big_pic = map.get("big_pic");
				if (small_pic != null)
				{
					if (small_pic.toString().isEmpty())
					{
						continue;
					}
					String string = small_pic.toString();
					if (imgUri.equals(string)) 
					{
						phyImagesList.remove(map);
						phyImageAdapter.notifyDataSetChanged();
					}
				}
				
					if (big_pic != null && !big_pic.toString().isEmpty() ) 
					{
						String string = big_pic.toString();
						if (imgUri.equals(string)) 
						{
							phyImagesList.remove(map);
							phyImageAdapter.notifyDataSetChanged();
						}
					}
			}
			restoreAddPicDefault(phyImagesList);
			phyImageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Built while the fragment is constructed on the main thread, so the worker's result is
	 * handled there. Either way, the list screen is shown again and the fragment returns to add
	 * mode with no record loaded, under a new record number. The form is cleared only after a
	 * successful add.
	 */
	Handler handler = new Handler(new Handler.Callback() 
	{
		@Override
		public boolean handleMessage(Message msg) 
		{
			// msg.obj is the Boolean success flag posted by the worker in addCaseHistory.
			boolean isSuccess = (Boolean) msg.obj;
			if (isSuccess) {

				FDToastUtil.show(getActivity(),isAddCaseHistory ? "添加病历成功":"修改病历成功");
				if (isAddCaseHistory) 
				{
					clearEmptyInput();
				}

			} else {

				FDToastUtil.show(getActivity(),isAddCaseHistory ? "添加病历失败" : "修改病历失败");
			}
			numberData();
			hideMeShowCaseHistoryList();
			caseHistoryInfoMap = null;
			isAddCaseHistory = true;
			return false;
		}
	});
	
	@Deprecated
	private void loadTreatSelecteDate(
			ArrayList<HashMap<String, Object>> arrayList) {
		
		Context context = view.getContext();
		String[] from = { "date" };
		int resource = android.R.layout.simple_spinner_item;
		int[] to = { android.R.id.text1 };
		SimpleAdapter simpleAdapter = new SimpleAdapter(context, arrayList, resource, from, to);
		simpleAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	
	/**
	 * A null path, such as an unresolved gallery pick, adds nothing.
	 */
	private void addImageToGridview(String string,String id) {
		String strUri = string;
		if (strUri != null) {
			addPhyOrAuxImage(strUri, id);
		}

		
	}

	/**
	 * The treatment button passes the current steps to TreatProcess and expects the edited list
	 * back under request 10001; the other button submits.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.addTreatProcess_btn:
			
			Intent intent = new Intent();
			intent.setClass(getActivity(), TreatProcess.class);
			intent.putExtra("process", treatProcessList);
			startActivityForResult(intent, 10001);
			
			break;
		case R.id.addCaseHistory_btn:
			addCaseHistory();
			break;
		}
	}
	
	/**
	 * Returns 1 at the first empty required field, after a toast and moving focus there, and 0
	 * when all are filled. Checked in order: name, subject, birthday, address, phone, complaint,
	 * past and current history, diagnosis, plan, signature. The two exam texts are optional.
	 */
	public int isEmptyString() {
		Map<String, Object> selecteSub_item;
		Object object;
		// The subject adapter is a SimpleAdapter over maps, so the selected item is a map or null.
		selecteSub_item = (Map<String, Object>) subjectItemsSpinner
				.getSelectedItem();
		String str = null;
		if (selecteSub_item != null) {
			object = (selecteSub_item.get("items_name"));
			str = object != null ? object.toString() : null;
		}
		
		if (doctorNameEditText.getText().toString()
				.isEmpty()) {
			FDToastUtil.show(getActivity(), "请输入患者姓名");
			doctorNameEditText.requestFocus();
			return 1;
		}

		if (subjectItemsSpinner == null
				|| selecteSub_item == null || str == null) 
		{
			FDToastUtil.show(getActivity(), "请选择项目");
			subjectItemsSpinner.requestFocus();
			return 1;
		}

		if (birthdayTextView.getText().toString()
				.isEmpty()) {
			FDToastUtil.show(getActivity(), "请选择出生日期");
			birthdayTextView.requestFocus();
			return 1;
		}
		
		if (addressEditText.getText().toString()
				.isEmpty()) {
			FDToastUtil.show(getActivity(), "请输入联系地址");
			addressEditText.requestFocus();
			return 1;
		}
		if (phoneEditText.getText().toString().isEmpty()) {
			FDToastUtil.show(getActivity(), "请输入联系方式");
			phoneEditText.requestFocus();
			return 1;
		}
		if (chiefComplaintEditText.getText().toString()
				.isEmpty()) {
			FDToastUtil.show(getActivity(), "请输入主诉");
			chiefComplaintEditText.requestFocus();
			return 1;
		}
		if (past_medical_recordEditText.getText().toString()
				.isEmpty()) {
			FDToastUtil.show(getActivity(), "请输入既往史");
			past_medical_recordEditText.requestFocus();
			return 1;
		}
		if (current_medical_recordEditText.getText().toString()
				.isEmpty()) {
			FDToastUtil.show(getActivity(), "请输入现病史");
			current_medical_recordEditText.requestFocus();
			return 1;
		}
		if (diagnosisEditText.getText().toString().isEmpty()) {
			FDToastUtil.show(getActivity(), "请输入初步诊断");
			diagnosisEditText.requestFocus();
			return 1;
		}
		if (treatment_planEditText.getText().toString()
				.isEmpty()) {
			FDToastUtil.show(getActivity(), "请输入处理意见");
			treatment_planEditText.requestFocus();
			return 1;
		}
		if (sign_nameEditText.getText().toString()
				.isEmpty()) {
			FDToastUtil.show(getActivity(), "请输入医生签名");
			sign_nameEditText.requestFocus();
			return 1;
		}

		return 0;
	}
	
	public void addCaseHistory()
	{
		int emptyString = this.isEmptyString();
		// Credentials are reloaded before the worker reads them.
		getNumberPostData();
		if (emptyString == 0) {
			// The upload blocks, so it runs on a new thread that reads the form views directly and
			// reports through handler.
			new Thread(new Runnable() {

				@Override
				public void run() {
					String actionUrl;
					
					if (isAddCaseHistory) 
					{
						actionUrl = Interfaces.ENTRY_MEDICAL_RECORD;
					} else 
					{
						actionUrl = Interfaces.EDIT_MEDICAL_RECORD;
					}
					Map<String, String> maps = new HashMap<String, String>();
					
					
					// Only a loaded record supplies medical_record_id; otherwise the field is sent
					// empty.
					maps.put("medical_record_id", caseHistoryInfoMap != null ? caseHistoryInfoMap.get("medical_record_id").toString() : "");
					maps.put("client_key", client_key);
					maps.put("device_id", device_id);
					maps.put("token", token);
					maps.put("doc_id", doc_id);
					maps.put("record_num", numberTextView.getText().toString());
					maps.put("name", doctorNameEditText.getText().toString());
					
					String sex = sexSpinner.getSelectedItem().toString();
					maps.put("sex", sex);

					//病历模板项目
					try {
						Map<String, Object> selecteSub_item = (Map<String, Object>)subjectItemsSpinner.getSelectedItem();
						// The item name goes under "sub_itme" when adding and "sub_item" when
						// editing, while the id always goes under "sub_itme_id".
						maps.put(isAddCaseHistory ? "sub_itme" : "sub_item", selecteSub_item.get("items_name").toString());
						maps.put("sub_itme_id", selecteSub_item.get("items_id").toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					maps.put("birdymd", birthdayTextView.getText().toString());
					maps.put("address", addressEditText.getText().toString());
					maps.put("phone", phoneEditText.getText().toString());
					maps.put("department", subject_name);
					
					try {
						SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
						// Adding stamps today's date as yyyy-MM-dd; editing sends the record's
						// original treatment_time.
						String dateFormat = isAddCaseHistory ? format1.format(new Date()) :caseHistoryInfoMap  != null ? DataUtils.getString( caseHistoryInfoMap, "treatment_time") : "";
						
						//就诊时间 添加的时候 当前 修改的时候 原来

						maps.put("treatment_time", dateFormat);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					maps.put("chief_complaint", chiefComplaintEditText.getText().toString());
					maps.put("past_medical_record", past_medical_recordEditText.getText().toString());
					maps.put("current_medical_record", current_medical_recordEditText.getText().toString());
					maps.put("diagnosis", diagnosisEditText.getText().toString());
					maps.put("treatment_plan", treatment_planEditText.getText().toString());
					maps.put("sign_name", sign_nameEditText.getText().toString());
					maps.put("phy_check", phy_checkEditText.getText().toString());
					maps.put("aux_check", aux_checkEditText.getText().toString());
					
					
					
					// Edits send the ids of original pictures no longer in each grid, as built by
					// getPicIds.
					if (!isAddCaseHistory) 
					{
						String pic_phy_id = getPicIds(oldPhyImageList, phyImagesList);
						String pic_aux_id = getPicIds(oldAuxImageList, auxImagesList);
						
						maps.put("pic_phy_id", pic_phy_id);
						maps.put("pic_aux_id", pic_aux_id);
						
						
					}
					// Only local pictures are attached as files; getMouldIds sends the ids of the
					// auxiliary pictures.
					Map<String, Map<String, File>> fileMap = new HashMap<String, Map<String, File>>();
					fileMap = GetFileMap(fileMap, "pic_phy", phyImagesList);
					fileMap = GetFileMap(fileMap, "pic_aux", auxImagesList);
					String mouldIds = getMouldIds();

					maps.put("mould_id", mouldIds);
					Gson gson = new Gson();
					List<Map<String, Object>> wantAddProcess = new ArrayList<Map<String,Object>>();
					// Steps that already have a proceeding_id are skipped, so only new steps are
					// sent, as a JSON array, or an empty string when there are none.
					for (Map<String, Object> map : treatProcessList) 
					{
						Object object = map.get("proceeding_id");
						if (object == null) 
						{
							wantAddProcess.add(map);
						}
					}
					String treat_process = wantAddProcess.size()>0 ? gson.toJson(wantAddProcess) : "";
					
					maps.put("treat_process", treat_process);
					String textString = null;
					String result = httpTool.postMultiImgArray(getActivity(), actionUrl, maps, fileMap, textString);
					System.out.println(result + "result");
	                 try { 
					// Same success test as getTemplates. A null result throws inside this try, no
					// message is sent, and the form stays as it is.
					if (result.contains("10001") && !result.contains("-10001")) {
						Message msg = new Message();
						msg.obj = true;
						handler.sendMessage(msg);
						
					} else {
						Message msg = new Message();
						msg.obj = false;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				}
			}).start();
			
		}
	}
	
	/**
	 * Lists the pic_id of every old picture that has no matching pic_id in the current list,
	 * comma-separated. Example: old ids 3, 5 and 8 with only 5 still shown give "3,8"; when
	 * nothing was removed the result is null.
	 */
	public String getPicIds(List<Map<String, Object>> oldImageList, List<Map<String, Object>> currentImageList) {
		if (oldImageList == null) 
		{
			return null;
		}
		String allPicIds = "";
		for (Map<String, Object> temp : oldImageList) {
			Object object = temp.get("pic_id");
			if (object == null) {
				continue;
			}
			boolean isExist = false;
			for (Map<String, Object> map : currentImageList) {
				Object object2 = map.get("pic_id");
				if (object2 == null) {
					continue;
				}
				//如果列表中存在某个元素
				if (object2.toString().equals(object.toString())) 
				{
					isExist = true;
					break;
				}
			}
			if (!isExist) 
			{
				allPicIds += object.toString() + ",";
			}
		}

		if (!allPicIds.isEmpty()) 
		{
			// Drops the trailing comma left by the loop.
			allPicIds = allPicIds.substring(0, allPicIds.length() - 1);
			
		}
		else 
		{
			allPicIds = null;
		}
		return allPicIds;
	
	}
	
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}

	/**
	 * Set by taps on grid tiles; false, the auxiliary grid, until the first tap.
	 */
	public boolean isPhyImageClick;

	/**
	 * Joins every non-empty pic_id in the auxiliary list, keeping the trailing comma, e.g. report
	 * ids 7 and 9 give "7,9,". Camera and gallery pictures have empty ids and are left out.
	 */
	private String  getMouldIds()
	{
		String mouldIds = "";

		for (Map<String, Object> map : auxImagesList) 
		{
			String id = DataUtils.getString( map, "pic_id");
			if (!id.isEmpty())
			{
				mouldIds += id + "," ;
			}
			
		}
		return mouldIds;
		
	}
	
	/**
	 * Same basic info JSON that selectTemplate builds inline, used by the report screen in "add"
	 * mode.
	 */
	private String getBasicInfo() {
	Map<String, String> basicInfo = new HashMap<String, String>();
	String number = numberTextView.getText().toString();
	basicInfo.put("number", number);
	String username = doctorNameEditText.getText().toString();
	basicInfo.put("username", username);

	String sex = sexSpinner.getSelectedItem().toString();
	basicInfo.put("sex", sex);
	
	String birthday = birthdayTextView.getText().toString();
	String age = DateUtil.getAgeByData(birthday);
	basicInfo.put("age", age);
	
	
	basicInfo.put("time", caseHistoryInfoMap != null ? DataUtils.getString( caseHistoryInfoMap, "treatment_time") : "");
	
	if (subjectItemsSpinner.getSelectedItem() instanceof HashMap) 
	{
	
	HashMap< String, String>	map = (HashMap<String, String>)	subjectItemsSpinner.getSelectedItem();
	
	String subject = DataUtils.getString( map, "items_name");
	
	
	basicInfo.put("subject", subject);
	}

	String jsonString = new Gson().toJson(basicInfo);
	return jsonString;
	}

	/**
	 * Both spinners share this listener; it restyles the selected row text. A null or non-TextView
	 * view throws and is caught.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			TextView textString = (TextView) view;
			textString.setTextColor(getResources().getColor(R.color.light_grey_top_text));
			textString.setTextSize(14);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}

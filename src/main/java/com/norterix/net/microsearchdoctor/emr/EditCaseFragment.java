/*
 * Fills a read-only case detail page shown inside EditDetailActivity. It shows a patient header,
 * the record text fields, a list of dated treatment steps and two grids of case pictures. onCreate
 * inflates the layout once, finds the grids and calls initView to bind the other views and set up
 * the shared FDImageLoader and screen width; onCreateView hands back that same view. The host must
 * call showData after its map, casemap and patient fields are filled, because showData reads them
 * directly to build the ProjectAdapter and the two ImgAdapter instances. Tapping a picture opens
 * ShowWebImageActivity with its large version.
 */
package com.norterix.net.microsearchdoctor.emr;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDUnitUtil;
import com.calreto.tools.DataUtils;
import com.calreto.tools.DisplayMetricsUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.view.ShowWebImageActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 案例详情中的基本信息页面
 * 
 */
public class EditCaseFragment extends BaseFragment {

	/**
	 * Both maps are copied from the host activity on each showData call; casemap is the source of
	 * every text field, the progress list and the pictures.
	 */
	private HashMap<String, Object> map;
	private HashMap<String, Object> casemap;
	/**
	 * Rows of ProjectAdapter, replaced on each showData call from casemap's "process" entry; the
	 * adapter reads this field on every call.
	 */
	private ArrayList<HashMap<String, Object>> projects;
	private ProjectAdapter projectAdapter;
	/**
	 * Pictures from casemap's "pics" entry, padded by showData with placeholder maps before being
	 * sorted into the grid lists.
	 */
	ArrayList<HashMap<String, Object>> imgs;
	/**
	 * Receives picture maps whose pic_from is "2", at most eight, for gridView1; images_gv_2
	 * receives the others, also capped at eight, for gridView2.
	 */
	private ArrayList<HashMap<String, Object>>  images_gv_1;
	private ArrayList<HashMap<String, Object>>  images_gv_2;
	private ArrayList<HashMap<String, Object>>  images_gv_3;
	
	GridView gridView1;
	GridView gridView2;
	
	private ImageView iv_item_head;
	private TextView name_tv;
	private TextView project_tv;
	private TextView contact_tv;
	private TextView remindTime_tv;
	private TextView nation_show;// 民族
	private TextView projectprogress_tv;// 病程进展

	private TextView tv_casedown_num_show;// 预约号
	private TextView tv_casedown_sex_show;// 性别
	private TextView tv_casedown_adress_show;// 地址
	private TextView tv_casedown_datetime;

	private TextView tv_casedown_suit;// 主诉
	private TextView tv_casedown_before;// 既往史
	private TextView tv_casedown_now;// 现病史
	private TextView tv_casedown_diagnose;// 诊断
	private TextView tv_casedown_doctor;// 医嘱
	private TextView tv_casedown_scheme;// 处理措施

	private ListView mLvProject;// 项目进展

	/**
	 * The cast in onCreate and initView requires the fragment to be attached to an
	 * EditDetailActivity, otherwise it throws ClassCastException.
	 */
	private EditDetailActivity caseDetailActivity;
	View viewCaseDown;
	private FDImageLoader mFdImageLoader;
	/**
	 * Screen width in pixels, read in initView; ImgAdapter subtracts a dp-to-px margin from it to
	 * size each grid cell.
	 */
	int width;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflated only while null, so the views bound here and in initView are the ones
		// onCreateView returns and shows.
		if (null == viewCaseDown) {
			viewCaseDown = LayoutInflater.from(getActivity()).inflate(
					R.layout.fragment_editdown, null);
		}
		caseDetailActivity = (EditDetailActivity) getActivity();
		mFdImageLoader = FDImageLoader.getInstance(caseDetailActivity);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		gridView1 = (GridView)viewCaseDown.findViewById(R.id.case_gv_1);
		gridView2 = (GridView)viewCaseDown.findViewById(R.id.case_gv_2);
		// A transparent selector hides the press highlight on grid cells.
		gridView1.setSelector(new ColorDrawable(0));
	 	gridView2.setSelector(new ColorDrawable(0));
	 	// initView must run after viewCaseDown exists, since every lookup there goes through it.
	 	initView();
	}

	private void initView() {
		iv_item_head = (ImageView) viewCaseDown.findViewById(R.id.iv_item_head);
		name_tv = (TextView) viewCaseDown.findViewById(R.id.nickname_number_txt);
		project_tv = (TextView) viewCaseDown.findViewById(R.id.project_tv);
		tv_casedown_num_show = (TextView) viewCaseDown
				.findViewById(R.id.tv_casedown_num_show);
		tv_casedown_sex_show = (TextView) viewCaseDown
				.findViewById(R.id.tv_casedown_sex_show);
		tv_casedown_datetime = (TextView) viewCaseDown
				.findViewById(R.id.tv_casedown_datetime);
		contact_tv = (TextView) viewCaseDown.findViewById(R.id.contact_tv);
		tv_casedown_adress_show = (TextView) viewCaseDown
				.findViewById(R.id.tv_casedown_adress_show);
		tv_casedown_suit = (TextView) viewCaseDown
				.findViewById(R.id.tv_casedown_suit);
		tv_casedown_before = (TextView) viewCaseDown
				.findViewById(R.id.tv_casedown_before);
		tv_casedown_now = (TextView) viewCaseDown
				.findViewById(R.id.tv_casedown_now);
		tv_casedown_diagnose = (TextView) viewCaseDown
				.findViewById(R.id.tv_casedown_diagnose);
		tv_casedown_scheme = (TextView) viewCaseDown
				.findViewById(R.id.tv_casedown_scheme);
		tv_casedown_doctor = (TextView) viewCaseDown
				.findViewById(R.id.tv_casedown_doctor2);
		iv_item_head = (ImageView) viewCaseDown.findViewById(R.id.iv_item_head);
		remindTime_tv = (TextView) viewCaseDown
				.findViewById(R.id.remindTime_tv);
		projectprogress_tv = (TextView) viewCaseDown
				.findViewById(R.id.projectprogress_tv);
		mLvProject = (ListView) viewCaseDown.findViewById(R.id.lv_case_project);

		// The grid lists start empty here; showData only appends to them.
		images_gv_1 = new ArrayList<HashMap<String,Object>>();
		images_gv_2 = new ArrayList<HashMap<String,Object>>();
		images_gv_3 = new ArrayList<HashMap<String,Object>>();
		
		caseDetailActivity = (EditDetailActivity) getActivity();
		mFdImageLoader = FDImageLoader.getInstance(caseDetailActivity);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		 width = DisplayMetricsUtil.getWidth(getActivity());
	}

	/**
	 * 外部调用的接口
	 */
	public void showData() {
		// Reads the host's fields at call time, so they must be set before this runs; each text
		// value comes from casemap through DataUtils.getString and is trimmed.
		map = caseDetailActivity.map;
		casemap = caseDetailActivity.casemap;

		// 性别
		caseDetailActivity.sex.toString().trim();
		mFdImageLoader.displayImage(caseDetailActivity.member_head_thumbnail
				.toString().trim(), iv_item_head);
		name_tv.setText(caseDetailActivity.name.toString().trim());
		project_tv.setText(DataUtils.getString(casemap, "therapy_department")
				.trim());

		// The booking number and the address get fixed Chinese labels in front; the other fields
		// show the raw value.
		tv_casedown_num_show.setText("预约号："
				+ DataUtils.getString(casemap, "medical_sn"));

		tv_casedown_sex_show.setText(caseDetailActivity.sex.toString().trim());

		tv_casedown_datetime.setText(DataUtils
				.getString(casemap, "treatment_time").trim());

		contact_tv.setText(DataUtils.getString(casemap, "contact").trim());
		tv_casedown_adress_show.setText("住址："
				+ DataUtils.getString(casemap, "address").trim());
		SpannableStringBuilder ssb1 = new SpannableStringBuilder(
				DataUtils.getString(casemap, "complaints").trim());
		tv_casedown_suit.setText(ssb1);
		SpannableStringBuilder ssb2 = new SpannableStringBuilder(
				DataUtils.getString(casemap, "past_history").trim());
		tv_casedown_before.setText(ssb2);
		SpannableStringBuilder ssb3 = new SpannableStringBuilder(
				DataUtils.getString(casemap, "heavy_history").trim());
		tv_casedown_now.setText(ssb3);
		SpannableStringBuilder ssb4 = new SpannableStringBuilder(
				DataUtils.getString(casemap, "diagnosis").trim());
		tv_casedown_diagnose.setText(ssb4);
		SpannableStringBuilder ssb5 = new SpannableStringBuilder(
				DataUtils.getString(casemap, "treatment_programs").trim());
		tv_casedown_scheme.setText(ssb5);
		tv_casedown_doctor.setText(DataUtils
				.getString(casemap, "indications_doctor").trim());
		// 带时间的项目进展
		projects = (ArrayList<HashMap<String, Object>>) DataUtils.getArrayList(casemap, "process");
		System.out.println("process:::::" + projects.size());
		projectAdapter = new ProjectAdapter();
		mLvProject.setAdapter(projectAdapter);
		// Not focusable, so the nested list does not take focus from the rest of the page.
		mLvProject.setFocusable(false);
		// 添加图片
		casemap = caseDetailActivity.casemap;
		imgs = (ArrayList<HashMap<String, Object>>) DataUtils.getArrayList(casemap, "pics");
		
		// The shortfall to sixteen pictures: with 5 pictures count is 11; with 20 it is -4 and no
		// padding is added.
		int count ;
		if(imgs.size() == 0){
			count = 16;
		}else{
			count = 16 - imgs.size();
		}
		
		// 不足16张时用空项补齐
		if(imgs.size()<16 && imgs.size() != 16 && count > 0 ){
			for(int i =0;i<count;i++){
				HashMap<String , Object> hashMap = new HashMap<String, Object>();
				// Each placeholder holds one entry under an empty key, so its size is 1.
				hashMap.put("", "");
				imgs.add(hashMap);
			}
		}
	
		// Only maps whose size is not 1 are sorted, which drops the placeholders. Example: 3 maps
		// with pic_from "2" and 10 others give gridView1 three cells and gridView2 eight, and the
		// last two are left out.
		for (HashMap<String, Object> hashMap : imgs) {
			if(!hashMap.equals("=") && (hashMap != null && hashMap.size() != 1)){
				if(hashMap.get("pic_from").toString().equals("2")){
					if(images_gv_1.size() < 8 && images_gv_1.size() != 8 ){
						images_gv_1.add(hashMap);
					}
				}else{
					if(images_gv_2.size() < 8 && images_gv_2.size() != 8 ){
						images_gv_2.add(hashMap);
					}
				}	
			}
		}
		// Each grid gets its own ImgAdapter over its list.
		gridView1.setAdapter(new ImgAdapter(images_gv_1));
		gridView2.setAdapter(new ImgAdapter(images_gv_2));

	}
	

	/**
	 * Lists treatment steps from projects, one row per map, with a dot icon and a coloured state
	 * word.
	 */
	class ProjectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return projects.size();
		}

		@Override
		public HashMap<String, Object> getItem(int position) {
			return projects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final HashMap<String, Object> map = getItem(position);
			HoldlerView mHoldlerView;
			// Inflates and looks up the row views once per new row view and stores them in the
			// tag, so recycled rows skip findViewById.
			if (convertView == null) {
				mHoldlerView = new HoldlerView();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_lv_project, null);
				mHoldlerView.imgpoit_iv = (ImageView) convertView
						.findViewById(R.id.imgpoit_iv);
				mHoldlerView.tv_item_project_time = (TextView) convertView
						.findViewById(R.id.tv_item_project_time);
				mHoldlerView.tv_item_project_treat = (TextView) convertView
						.findViewById(R.id.tv_item_project_treat);
				mHoldlerView.tv_item_project_state = (TextView) convertView
						.findViewById(R.id.tv_item_project_state);

				convertView.setTag(mHoldlerView);
			} else {
				mHoldlerView = (HoldlerView) convertView.getTag();
			}

			// A missing treatment_state counts as "0". "1" shows the done icon with green "完成",
			// "0" shows the other icon with red "未完成", and any other value changes neither the
			// icon nor the state text.
			String treatment_state = "0";
			if (map.get("treatment_state") != null) {
				treatment_state = DataUtils
						.getString(map, "treatment_state").trim();
			}
			if (treatment_state.equals("1")) {
				mHoldlerView.imgpoit_iv
						.setBackgroundResource(R.drawable.time2);
				mHoldlerView.tv_item_project_state.setTextColor(Color.rgb(0, 152,
						127));
				mHoldlerView.tv_item_project_state.setText("完成");
			} else if (treatment_state.equals("0")) {
				mHoldlerView.imgpoit_iv
						.setBackgroundResource(R.drawable.time1);
				mHoldlerView.tv_item_project_state.setTextColor(Color.rgb(232, 0,
						0));
				mHoldlerView.tv_item_project_state.setText("未完成");
			}
			// lbl_time and lbl_heal are format strings that take the trimmed date and treatment as
			// their argument.
			mHoldlerView.tv_item_project_time.setText(getString(
					R.string.lbl_time,DataUtils.getString(map, "date").trim()));
			mHoldlerView.tv_item_project_treat.setText(getString(
					R.string.lbl_heal,DataUtils
							.getString(map, "treatment").trim()));
			return convertView;
		}

		/**
		 * Holds one row's views between getView calls.
		 */
		public class HoldlerView {
			ImageView imgpoit_iv;
			TextView tv_item_project_time;
			TextView tv_item_project_treat;
			TextView tv_item_project_state;
		}
	}
	
	/**
	 * Shows the picture maps it was given in fixed-size cells, loading each small_pic and opening
	 * big_pic on tap.
	 */
	class ImgAdapter extends BaseAdapter{

		
		List<HashMap<String , Object>> imageList;
		/**
		 * Cell width is half of the screen width minus 100dp. Example: a 1080 px screen at density
		 * 3 gives (1080 - 300) / 2 = 390.
		 */
		int w = (width-FDUnitUtil.dp2px(getActivity(), 100))/2;
		/**
		 * The height keeps a 270:180 (3:2) ratio, so a 390 px wide cell is 390 * 180 / 270 = 260
		 * px tall.
		 */
		int h = ((w * 180)/270);
		int p15 = FDUnitUtil.dp2px(getActivity(), 15);
		
		public ImgAdapter(List<HashMap<String, Object>> hashMaps){
			imageList = hashMaps;
		}
		
		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			HoldView holdView;
			
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_gv_img, null);
				holdView = new HoldView();
				holdView.imageView = (ImageView)convertView.findViewById(R.id.iv_gv_img);
				holdView.friend_info_education_txt = (TextView)convertView.findViewById(R.id.friend_info_education_txt);
				// The size is set only when a cell is inflated; recycled cells keep it.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
				holdView.imageView.setLayoutParams(lp);
				convertView.setTag(holdView);
			}else{
				holdView = (HoldView)convertView.getTag();
			}
			// A map without small_pic gets no image load and no click listener.
			Object smallPic = imageList.get(position).get("small_pic");
			if (smallPic != null) {
				mFdImageLoader.displayImage(smallPic.toString().trim(),holdView.imageView);
				// The listener captures this cell's position and reads big_pic from the same map
				// when tapped.
				holdView.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), ShowWebImageActivity.class);
						ArrayList<String> list = new ArrayList<String>(); 
						list.add(imageList.get(position).get("big_pic").toString().trim());
						// The viewer receives a one-item list of URLs under the "image" extra.
						intent.putExtra("image", list);
						startActivity(intent);
					}
				});
			}
			return convertView;
		}
		
		class HoldView{
			ImageView imageView;
			TextView friend_info_education_txt;
		}	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// onCreate runs first and has normally inflated viewCaseDown already, so
		// activity_edit_detail is inflated only if it is still null; each call returns the same
		// view.
		if (null == viewCaseDown) {
			viewCaseDown = LayoutInflater.from(getActivity()).inflate(
					R.layout.activity_edit_detail, null);
		}

		return viewCaseDown;
	}
}

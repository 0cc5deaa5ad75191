/*
 * Shows one case record from the hosting CaseDetailActivity: a patient header, the record's text
 * fields, a list of treatment steps and two grids of case images. onCreate inflates the layout
 * once, looks up the views and prepares the shared image loader, and onCreateView hands back that
 * same view. showData then reads the activity's maps and strings and fills every view, so it has
 * to run after onCreate. ProjectAdapter draws each treatment step, and ImgAdapter sizes the grid
 * cells from the screen width kept in width and opens the full image on tap.
 */
package com.norterix.net.microsearchdoctor.client;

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
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDUnitUtil;
import com.calreto.tools.DataUtils;
import com.calreto.tools.DisplayMetricsUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.util.ListViewX;
import com.norterix.net.microsearchdoctor.view.ShowWebImageActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CaseDownFragment extends BaseFragment {
	
	GridView gridView1;
	GridView gridView2;
	private TextView tv_casedown_num_show,tv_casedown_sex_show,projectprogress_tv;
	private ListViewX mLvProject;
	private ProjectAdapter projectAdapter;
	private ArrayList<HashMap<String, Object>> projects;
	private TextView project_tv,contact_tv;
	private ImageView iv_item_head;
	private TextView name_tv,birdth_tv;
	private TextView tv_casedown_datetime,tv_casedown_adress_show,tv_casedown_suit,tv_casedown_before,tv_casedown_now,tv_casedown_diagnose,tv_casedown_scheme,tv_casedown_doctor;
	private HashMap<String, Object> map,casemap;
	View viewCaseDown;
	private FDImageLoader mFdImageLoader;
	/**
	 * Image entries for the first grid (pic_from "2") and the second grid (every other source);
	 * both lists are created once in initView and only ever appended to by showData.
	 */
	private ArrayList<HashMap<String, Object>> images_gv_1;
	private ArrayList<HashMap<String, Object>> images_gv_2;
	private ArrayList<HashMap<String, Object>> images_gv_3;
	private CaseDetailActivity caseDetailActivity;
	private TextView remindTime_tv;
	ArrayList<HashMap<String, Object>> imgs;
	/**
	 * Screen width in pixels, read in initView; ImgAdapter derives its cell size from it when an
	 * adapter is constructed, so adapters must be built after initView.
	 */
	int width;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflating here rather than in onCreateView lets the lookups below and initView run
		// before the view is attached; the null check keeps one inflated view per fragment
		// instance.
		if (viewCaseDown == null) {
			viewCaseDown = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_casedown, null); 
		}
		// The cast requires the host to be CaseDetailActivity; any other host activity throws
		// ClassCastException here.
		caseDetailActivity=(CaseDetailActivity) getActivity();
		birdth_tv=(TextView)viewCaseDown.findViewById(R.id.birthday_tv);
		mFdImageLoader=FDImageLoader.getInstance(caseDetailActivity);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		gridView1=(GridView) viewCaseDown.findViewById(R.id.case_gv_1);
		gridView2=(GridView) viewCaseDown.findViewById(R.id.case_gv_2);
		gridView1.setSelector(new ColorDrawable(Color.TRANSPARENT));  
		gridView2.setSelector(new ColorDrawable(Color.TRANSPARENT)); 
		initView();
	}
	
	/**
	 * Binds the remaining views and takes casemap from the activity; it relies on viewCaseDown and
	 * caseDetailActivity already being set by onCreate.
	 */
	private void initView() {
		casemap=caseDetailActivity.casemap;
		iv_item_head=(ImageView)viewCaseDown.findViewById(R.id.iv_item_head);
		name_tv=(TextView)viewCaseDown.findViewById(R.id.nickname_number_txt);
		project_tv=(TextView)viewCaseDown.findViewById(R.id.project_ttv);
		tv_casedown_num_show=(TextView)viewCaseDown.findViewById(R.id.tv_casedown_num_show);//病例号
		tv_casedown_sex_show=(TextView)viewCaseDown.findViewById(R.id.tv_casedown_sex_show);//性别
		tv_casedown_datetime=(TextView)viewCaseDown.findViewById(R.id.tv_casedown_datetime);//日期
		contact_tv=(TextView)viewCaseDown.findViewById(R.id.contact_tv);//联系方式
		tv_casedown_adress_show=(TextView)viewCaseDown.findViewById(R.id.tv_casedown_adress_show);//地址
		tv_casedown_suit=(TextView)viewCaseDown.findViewById(R.id.tv_casedown_suit);//症状
		tv_casedown_before=(TextView)viewCaseDown.findViewById(R.id.tv_casedown_before);//既往病
		tv_casedown_now=(TextView)viewCaseDown.findViewById(R.id.tv_casedown_now);//现病史
		tv_casedown_diagnose=(TextView)viewCaseDown.findViewById(R.id.tv_casedown_diagnose);//诊断
		tv_casedown_scheme=(TextView)viewCaseDown.findViewById(R.id.tv_casedown_scheme);//治疗方案
		tv_casedown_doctor=(TextView)viewCaseDown.findViewById(R.id.tv_casedown_doctor2);//主治医生
		iv_item_head=(ImageView)viewCaseDown.findViewById(R.id.iv_item_head);
		remindTime_tv=(TextView)viewCaseDown.findViewById(R.id.remindTime_tv);
		
		projectprogress_tv=(TextView)viewCaseDown.findViewById(R.id.projectprogress_tv);
		mLvProject=(ListViewX)viewCaseDown.findViewById(R.id.lv_case_project);
		images_gv_1 = new ArrayList<HashMap<String,Object>>();
		images_gv_2 = new ArrayList<HashMap<String,Object>>();
		images_gv_3 = new ArrayList<HashMap<String,Object>>();
		caseDetailActivity=(CaseDetailActivity) getActivity();
		mFdImageLoader=FDImageLoader.getInstance(caseDetailActivity);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		width = DisplayMetricsUtil.getWidth(getActivity());
	}
	
	/**
	 * Fills every view from caseDetailActivity.map, casemap and the activity's string fields, then
	 * builds the adapters; it must be called after onCreate has bound the views, or the TextView
	 * fields are still null.
	 */
	public void showData(){
		map=caseDetailActivity.map;
		casemap=caseDetailActivity.casemap;
		caseDetailActivity.sex.toString().trim();
		//头像
		if (caseDetailActivity.member_head_thumbnail.toString().trim().length() > 0 && !caseDetailActivity.member_head_thumbnail.toString().trim().contains("http://" + Constant.HOST + "/weixun/data/user/defalt.png")) {
			// The remote avatar is loaded only when the thumbnail is non-blank and is not the
			// server's default picture under Constant.HOST; otherwise the bundled center_top_pic
			// is shown.
			mFdImageLoader.displayImage(caseDetailActivity.member_head_thumbnail.toString().trim(), iv_item_head);
		}else{
			iv_item_head.setImageResource(R.drawable.center_top_pic);
		}
		//昵称
		name_tv.setText(caseDetailActivity.name.toString().trim()+"");
		project_tv.setText(DataUtils.getString(casemap, "answer_type_name").trim());
		//病例号
		tv_casedown_num_show.setText(DataUtils.getString(casemap, "medical_sn"));
		//性别
		tv_casedown_sex_show.setText(caseDetailActivity.sex.toString().trim()+"");
		//治疗日期
		tv_casedown_datetime.setText(DataUtils.getString(casemap, "treatment_time").trim());
		//联系方式
		contact_tv.setText(DataUtils.getString(casemap, "contact").trim());
		//地址
		tv_casedown_adress_show.setText(DataUtils.getString(casemap, "address").trim());
		
		SpannableStringBuilder ssb = new SpannableStringBuilder(DataUtils.getString(casemap, "complaints").trim());//患者症状
		tv_casedown_suit.setText(ssb);
		
		ssb = new SpannableStringBuilder(DataUtils.getString(casemap, "past_history").trim());//患者既往史
		tv_casedown_before.setText(ssb);
		
		ssb = new SpannableStringBuilder(DataUtils.getString(casemap, "heavy_history").trim());//患者现病史
		tv_casedown_now.setText(ssb);
		
		ssb = new SpannableStringBuilder(DataUtils.getString(casemap, "diagnosis").trim());//诊断
		tv_casedown_diagnose.setText(ssb);
		
		ssb = new SpannableStringBuilder(DataUtils.getString(casemap, "treatment_programs").trim());//治疗方案
		tv_casedown_scheme.setText(ssb);
		
		tv_casedown_doctor.setText(DataUtils.getString(casemap, "indications_doctor").trim());//适应治疗医生
		
		birdth_tv.setText(DataUtils.getString(casemap, "birthday").trim());//生日
		
		// ProjectAdapter reads this projects field on every getCount and getView, so it always
		// reflects whichever list was assigned here last.
		projects=(ArrayList<HashMap<String, Object>>) DataUtils.getArrayList(casemap, "process");//治疗过程
		System.out.println("process:::::"+projects.size());
		projectAdapter=new ProjectAdapter();
		mLvProject.setAdapter(projectAdapter);
		mLvProject.setFocusable(false);
		
		
		
		casemap = caseDetailActivity.casemap;
		imgs = (ArrayList<HashMap<String, Object>>) DataUtils
				.getArrayList(casemap, "pics");
		// 不足16张时用空占位项补齐
		int res = 0;
		// Counts the placeholders needed to reach 16 entries: with 5 pictures res is 16 - 5 = 11,
		// so 11 one-key maps are appended; with 16 or more pictures nothing is added.
		if (imgs.size() == 0) {
			res = 16;
		} else {
			res = 16 - imgs.size();
		}
		if (imgs.size() < 16 && imgs.size() != 16) {
			if (res > 0) {
				for (int i = 0; i < res; i++) {
					HashMap<String, Object> map2 = new HashMap<String, Object>();
					map2.put("", "");
					imgs.add(map2);
				}
			}
		}
		
		// 按图片来源分到两个表格，各最多8张，占位项跳过
		for (HashMap<String, Object> map : imgs) {
			// Entries with exactly one key, which includes every placeholder added above, are
			// skipped, so padding never reaches the grids; a real entry must carry pic_from, and
			// the value "2" sends it to gridView1.
			if (!map.equals("=") && map != null && map.size() != 1) {
				if (map.get("pic_from").toString().equals("2")) {
					// Each grid takes at most 8 entries and later ones are dropped in list order;
					// because images_gv_1 and images_gv_2 are never cleared, the cap also counts
					// entries kept from earlier calls.
					if (images_gv_1.size() < 8 && images_gv_1.size() != 8) {
						images_gv_1.add(map);
					}
					
				} else {

					if (images_gv_2.size() < 8 && images_gv_2.size() != 8) {
						images_gv_2.add(map);
					}

				}
			}
		}
		
        // Each grid gets its own ImgAdapter over its filtered list.
        gridView1.setAdapter(new ImgAdapter(images_gv_1));
        gridView2.setAdapter(new ImgAdapter(images_gv_2));
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Hands back the view already inflated and bound in onCreate; the null check only inflates
		// when none exists yet.
		if (viewCaseDown == null) {
			viewCaseDown = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_casedown, null); 
		}
		
		return viewCaseDown;
	}
	
	
	/**
	 * Lists the treatment steps held in projects; each entry supplies date, treatment and
	 * treatment_state.
	 */
	class ProjectAdapter extends BaseAdapter{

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
			HoldlerView mHoldlerView=null;
			final HashMap<String, Object> map=getItem(position);
			// A new row is inflated once and its views are cached in a HoldlerView tag; recycled
			// rows reuse that tag instead of searching again.
			if(convertView==null){
				mHoldlerView=new HoldlerView();
				convertView=LayoutInflater.from(getActivity()).inflate(R.layout.item_lv_project, null);
				mHoldlerView.imgpoit_iv=(ImageView)convertView.findViewById(R.id.imgpoit_iv);
				mHoldlerView.tv_item_project_time=(TextView)convertView.findViewById(R.id.tv_item_project_time);
				mHoldlerView.tv_item_project_treat=(TextView)convertView.findViewById(R.id.tv_item_project_treat);
				mHoldlerView.tv_item_project_state=(TextView)convertView.findViewById(R.id.tv_item_project_state);
				convertView.setTag(mHoldlerView);
			}else{
				mHoldlerView=(HoldlerView)convertView.getTag();
			}
			// A missing treatment_state counts as "0"; "1" draws the time2 dot with green 完成, and
			// "0" draws the time1 dot with red 未完成.
			String treatment_state = "0";
			if(map.get("treatment_state")!=null){
				treatment_state=DataUtils.getString(map, "treatment_state").trim();
			}
			if(treatment_state.equals("1")){
				mHoldlerView.imgpoit_iv.setBackgroundResource(R.drawable.time2);
				mHoldlerView.tv_item_project_state.setTextColor(Color.rgb(0, 152, 127));
				mHoldlerView.tv_item_project_state.setText("完成");
			}else if(treatment_state.equals("0")){
				mHoldlerView.imgpoit_iv.setBackgroundResource(R.drawable.time1);
				mHoldlerView.tv_item_project_state.setTextColor(Color.rgb(232, 0, 0));
				mHoldlerView.tv_item_project_state.setText("未完成");
			}
			// lbl_time and lbl_heal are format strings that receive the trimmed date and treatment
			// text.
			mHoldlerView.tv_item_project_time.setText(getString(R.string.lbl_time,DataUtils.getString(map, "date").trim()));
			mHoldlerView.tv_item_project_treat.setText(getString(R.string.lbl_heal,DataUtils.getString(map, "treatment").trim()));
			return convertView;
		}
		
		public class HoldlerView{
			ImageView imgpoit_iv;
			TextView tv_item_project_time;
			TextView tv_item_project_treat;
			TextView tv_item_project_state;
		}
		
	}
	
	
	
	/**
	 * Grid adapter over one image list; w and h are fixed when the adapter is constructed, using
	 * the current width.
	 */
	class ImgAdapter extends BaseAdapter{
		List<HashMap<String, Object>> imageList;
		/**
		 * Cell width is half of the screen width left after 100dp, and the height keeps a 270:180
		 * ratio; for example, width 1080 px at density 3 gives (1080 - 300) / 2 = 390 and 390 *
		 * 180 / 270 = 260.
		 */
		int w = (width-FDUnitUtil.dp2px(getActivity(), 100))/2;
		int h = w *180/270;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			HoldView holdView;
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_gv_img, null);
				holdView = new HoldView();
				holdView.imageView = (ImageView) convertView.findViewById(R.id.iv_gv_img);
				holdView.friend_info_education_txt=(TextView)convertView.findViewById(R.id.friend_info_education_txt);
				
				// The size is set only when a cell is first inflated; recycled cells keep it.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
				holdView.imageView.setLayoutParams(lp);
				convertView.setTag(holdView);
			}else{
				holdView = (HoldView) convertView.getTag();
			}
			Object object = imageList.get(position).get("small_pic");
			// A recycled cell may still hold an earlier image and click listener, so the empty
			// branch clears both.
			if(object != null){
				mFdImageLoader.displayImage(object.toString().trim(), holdView.imageView);
				holdView.imageView.setOnClickListener(new View.OnClickListener() {
					
					// Opens ShowWebImageActivity with a one-item list under "image" holding the
					// trimmed big_pic of the tapped entry, looked up by position at tap time.
					@Override
					public void onClick(View v) {
            			Intent intent = new Intent(getActivity(),ShowWebImageActivity.class);
						List<String> listimg=new ArrayList<String>();
						listimg.add(imageList.get(position).get("big_pic").toString().trim());
						intent.putExtra("image", (ArrayList<String>)listimg);
						startActivity(intent);
					}
				});
			}else{
				holdView.imageView.setImageDrawable(null);
				holdView.imageView.setOnClickListener(null);
			}
			return convertView;
		}
		
		class HoldView{
			ImageView imageView;
			TextView friend_info_education_txt;
		}
	}
}

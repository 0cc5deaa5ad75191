/*
 * Shows up to nine case images from the hosting CaseDetailActivity in three grids of three.
 * onCreate inflates the layout once, binds the grids and readies the shared image loader, and
 * onCreateView returns that view. showData must come after onCreate; it pads the picture list to
 * nine entries and splits it across the grids. ImgAdapter sizes each cell from the screen width
 * and opens the large image on tap.
 */
package com.norterix.net.microsearchdoctor.client;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

public class CasePic extends BaseFragment {
	GridView gridView1;
	GridView gridView2;
	GridView gridView3;
	HashMap<String, Object> casemap;
	HashMap<String, Object> map;
	int width;
	FDImageLoader mFdImageLoader;
	View view;
	private ArrayList<HashMap<String, Object>> images_gv_1;
	private ArrayList<HashMap<String, Object>> images_gv_2;
	private ArrayList<HashMap<String, Object>> images_gv_3;
    private CaseDetailActivity caseDetailActivity;
	ArrayList<HashMap<String, Object>> imgs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflating in onCreate lets the grid lookups below run before onCreateView; later calls
		// reuse this view.
		if (view == null) {
			view = LayoutInflater.from(getActivity()).inflate(R.layout.activity_case_pic, null); 
		}
		
		
		images_gv_1 = new ArrayList<HashMap<String,Object>>();
		images_gv_2 = new ArrayList<HashMap<String,Object>>();
		images_gv_3 = new ArrayList<HashMap<String,Object>>();
		// The cast requires CaseDetailActivity as host; any other activity throws
		// ClassCastException.
		caseDetailActivity=(CaseDetailActivity) getActivity();
		mFdImageLoader=FDImageLoader.getInstance(caseDetailActivity);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		width = DisplayMetricsUtil.getWidth(getActivity());
		gridView1=(GridView) view.findViewById(R.id.case_gv_1);
		gridView2=(GridView) view.findViewById(R.id.case_gv_2);
		gridView3=(GridView) view.findViewById(R.id.case_gv_3);
		gridView1.setSelector(new ColorDrawable(Color.TRANSPARENT));  
		gridView2.setSelector(new ColorDrawable(Color.TRANSPARENT));  
		gridView3.setSelector(new ColorDrawable(Color.TRANSPARENT));  

		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = LayoutInflater.from(getActivity()).inflate(R.layout.activity_case_pic, null); 
		}
		return view;
	}
	
	/**
	 * Reads "pics" from the activity's casemap; the three grid lists are filled only here and are
	 * never cleared.
	 */
	public void showData(){
		casemap = caseDetailActivity.casemap;
		imgs = (ArrayList<HashMap<String, Object>>) DataUtils.getArrayList(casemap, "pics");
		// 不足9张时用空占位项补齐
		int res = 0;
		// Pads to nine entries: with 4 pictures res is 5, so five one-key placeholder maps are
		// appended; with 9 or more pictures none are added.
		if (imgs.size() == 0) {
			res = 9;
		} else {
			res = 9 - imgs.size();
		}
		if (imgs.size() < 9 && imgs.size() != 9) {
			if (res > 0) {
				for (int i = 0; i < res; i++) {
					HashMap<String, Object> map2 = new HashMap<String, Object>();
					map2.put("", "");
					imgs.add(map2);
				}
			}
		}
		// 依次填入三个表格，每个3张
		for (HashMap<String, Object> map : imgs) {
			// Entries go in order: the first three to gridView1, the next three to gridView2 and
			// the next three to gridView3, and any past the ninth are dropped; with 4 pictures,
			// gridView2 gets the fourth picture plus two placeholders and gridView3 gets three
			// placeholders.
			if (images_gv_1.size() < 3 && images_gv_1.size() != 3) {
				images_gv_1.add(map);
			} else if (images_gv_2.size() < 3 && images_gv_2.size() != 3) {
				images_gv_2.add(map);
			} else if (images_gv_3.size() < 3 && images_gv_3.size() != 3) {
				images_gv_3.add(map);
			}
		}
        gridView1.setAdapter(new ImgAdapter(images_gv_1));
        gridView2.setAdapter(new ImgAdapter(images_gv_2));
        gridView3.setAdapter(new ImgAdapter(images_gv_3));
	}
	
	class ImgAdapter extends BaseAdapter{
		List<HashMap<String, Object>> imageList;
		/**
		 * Same sizing rule as in CaseDownFragment: (width - 100dp) / 2 wide with a 270:180 ratio,
		 * for example 390 by 260 px on a 1080 px screen at density 3.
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
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
				holdView.imageView.setLayoutParams(lp);
				convertView.setTag(holdView);
			}else{
				holdView = (HoldView) convertView.getTag();
			}
			Object object = imageList.get(position).get("small_pic");
			// Placeholders carry no small_pic, so they show disease_pic_default instead of a
			// remote image.
			if(object == null){
				holdView.imageView.setImageResource(R.drawable.disease_pic_default);
			}else{
				mFdImageLoader.displayImage(object.toString().trim(), holdView.imageView);
				holdView.imageView.setOnClickListener(new View.OnClickListener() {
					
					// A tap opens ShowWebImageActivity with a one-item "image" list holding the
					// trimmed big_pic of that entry.
					@Override
					public void onClick(View v) {
            			Intent intent = new Intent(getActivity(),ShowWebImageActivity.class);
						List<String> listimg=new ArrayList<String>();
						listimg.add(imageList.get(position).get("big_pic").toString().trim());
						intent.putExtra("image", (ArrayList<String>)listimg);
						startActivity(intent);
					}
				});
			}
			return convertView;
		}
		
		
		class HoldView{
			ImageView imageView;
		}
	}
	
}

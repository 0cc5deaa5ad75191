/*
 * Binds a list of friend rows, each a map from the server, to item views showing a head image,
 * account phone, sex and name. Views are recycled through a HoldView kept in each view's tag, and
 * rows alternate between a light gray and a white background.
 */
package com.norterix.net.microsearchdoctor.friends.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.norterix.net.microsearchdoctor.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AddFriendAdapter extends BaseAdapter{

	Context context;
	LayoutInflater layoutInflater;
	ArrayList<HashMap<String, Object>> datas;
	FDImageLoader mFdImageLoader;

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to it show once the adapter is
	 * notified.
	 */
	public AddFriendAdapter(Context context,ArrayList<HashMap<String, Object>> datas) {
		this.context = context;
		this.datas = datas;
		layoutInflater = LayoutInflater.from(context);
		mFdImageLoader = FDImageLoader.getInstance(context);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		mFdImageLoader.setBitmapShow(true);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> map = datas.get(position);
		HoldView holdView;
		// A new view is inflated only when the list offers none to recycle; its child views are
		// looked up once and stored in HoldView.
		if (convertView == null) {

			holdView = new HoldView();
			convertView = layoutInflater.inflate(
					R.layout.activity_add_friend_item1, null);
			holdView.aTvNum = (TextView) convertView
					.findViewById(R.id.num_tv);
			holdView.aTvSex = (TextView) convertView
					.findViewById(R.id.sex_tv);
			holdView.aTvName = (TextView) convertView
					.findViewById(R.id.name_tv);
			holdView.head = (ImageView) convertView
					.findViewById(R.id.head_iv);
		
			convertView.setTag(holdView);
			if(position % 2 ==0){
				convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
			}else{
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
		} else {
			// The background is set again on a recycled view because that view may last have shown
			// a row of the other parity. For example, row 3 reusing row 2's view must change from
			// #f4f4f4 back to white.
			if(position % 2 ==0){
				convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
			}else{
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
			holdView = (HoldView) convertView.getTag();
		}
		
		if(map.get("head_portrait_thmb")!=null){
			mFdImageLoader.displayImage(map.get("head_portrait_thmb").toString().trim(), holdView.head);		
		}
		// A missing or empty thumbnail clears the image, so a recycled view does not keep the
		// previous row's picture.
		if(map.get("head_portrait_thmb")!=null&&!"".equals(map.get("head_portrait_thmb"))){
			mFdImageLoader.displayImage(map.get("head_portrait_thmb").toString().trim(), holdView.head);
		}else{
			holdView.head.setImageDrawable(null);
		}
		// When sex, phone or name is missing, the TextView is left as it was, so a recycled view
		// keeps the text of the row it showed before.
		if(map.get("sex")!=null){
			holdView.aTvSex.setText(map.get("sex").toString().trim());
		}
		if(map.get("phone")!=null){
			holdView.aTvNum.setText("账号："+map.get("phone").toString().trim());
		}
		if(map.get("doctor_name")!=null){
			holdView.aTvName.setText(map.get("doctor_name").toString().trim());	
		}
		return convertView;
	}


	class  HoldView{
		ImageView head;
		TextView aTvNum,aTvSex,aTvName;

	}
}

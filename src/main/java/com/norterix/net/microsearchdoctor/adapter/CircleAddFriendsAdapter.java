/*
 * Binds doctor maps to add_friends_item rows showing name, region, gender icon and avatar, and
 * opens RequestValidateActivity when the add button is tapped. Views and values are kept in
 * adapter fields that each bindView call overwrites, so initVIew must run before setData for the
 * same row.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calreto.tools.DataUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.doctorcircle.RequestValidateActivity;

import java.util.HashMap;
import java.util.List;

public class CircleAddFriendsAdapter extends BaseListAdapter<HashMap<String, Object>>
{
	/**
	 * These fields describe only the row bound last; the click listener reads from list by
	 * position instead.
	 */
	private TextView tv_name, tv_address, tv_add;
	private String user_name, region_name, sex, head_portrait_thumb;
	private ImageView iv_head, iv_sex;
	
	public CircleAddFriendsAdapter(Context context,
								   List<HashMap<String, Object>> list) {
		super(context, list);
	}

	@Override
	public View bindView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.add_friends_item, parent, false);
		}
		initVIew(convertView);
		setData(position);
		return convertView;
	}
	
	private void initVIew(View convertView){
		iv_head = ViewHolder.get(convertView, R.id.iv_head);
		tv_name = ViewHolder.get(convertView, R.id.tv_name);
		tv_address = ViewHolder.get(convertView, R.id.tv_address);
		tv_add = ViewHolder.get(convertView, R.id.tv_add);
		iv_sex = ViewHolder.get(convertView, R.id.gender);
	}
	
	private void setData(final int position){
		user_name = DataUtils.getString(list.get(position), "doctor_name").toString().trim();
		region_name = DataUtils.getString(list.get(position), "region_name").toString().trim();
		sex = DataUtils.getString(list.get(position), "sex").toString().trim();
		head_portrait_thumb = DataUtils.getString(list.get(position), "head_portrait_thmb").toString().trim();
		
		tv_name.setText(user_name);
		tv_address.setText(region_name);
		// Any sex value containing the character 女 shows the women icon; every other value,
		// including an empty one, shows man.
		if (sex.contains("女")) {
			iv_sex.setImageResource(R.drawable.women);
		} else {
			iv_sex.setImageResource(R.drawable.man);
		}
		// An empty thumbnail URL shows center_top_pic instead of loading anything.
		if (!"".equals(head_portrait_thumb)) {
			ImageLoader.getInstance().displayImage(head_portrait_thumb, iv_head);
		} else {
			iv_head.setImageResource(R.drawable.center_top_pic);
		}
		
		tv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, RequestValidateActivity.class);
				// Values are read from list when the button is tapped, so they follow whatever the
				// list holds at that position at that moment.
				intent.putExtra("to_doc_id", DataUtils.getString(list.get(position), "doctor_id").toString());
				intent.putExtra("has_add", DataUtils.getString(list.get(position), "is_friend").toString());
				intent.putExtra("user_name", DataUtils.getString(list.get(position), "doctor_name").toString().trim());
				mContext.startActivity(intent);
			}
		});
	}

}

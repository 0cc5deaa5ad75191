/*
 * Shows one row per group map, with the trimmed group_name as text and the head_portrait_thumb
 * image loaded through ImageUtils, which falls back to the icon_group drawable. bindView inflates
 * or reuses a row, then calls initView, getInfor and setText in that order, handing values along
 * through fields.
 */
package com.norterix.net.microsearchdoctor.work.group;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.BaseListAdapter;
import com.norterix.net.microsearchdoctor.adapter.ViewHolder;
import com.norterix.net.microsearchdoctor.util.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 群列表
 *
 */
public class GroupChatListAdapter extends BaseListAdapter<HashMap<String, Object>> {
	private ImageView iv_group;
	private TextView tv_group_name;
	private String group_name;
	private String head_portrait_thumb;
	ArrayList<HashMap<String, Object>> groupList = null;
	ImageUtils imageUtils;

	public GroupChatListAdapter(Context context, List<HashMap<String, Object>> list) {
		super(context, list);
		imageUtils = new ImageUtils(context, R.drawable.icon_group);
		// The list must be an ArrayList; any other List type throws ClassCastException here.
		groupList = (ArrayList<HashMap<String, Object>>) list;
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.fragment_group_list_item, parent, false);
		}

		HashMap<String, Object> map = groupList.get(position);

		initView(convertView);

		getInfor(map);

		setText(position);

		return convertView;
	}

	public void initView(View convertView) {
		iv_group = ViewHolder.get(convertView, R.id.iv_group);
		tv_group_name = ViewHolder.get(convertView, R.id.tv_group_name);

	}

	/**
	 * Both values are read through DataUtils.getString and trimmed, then held in fields until
	 * setText reads them, so the three calls must run in sequence for each row.
	 */
	public void getInfor(HashMap<String, Object> map) {
		group_name = DataUtils.getString(map, "group_name").toString().trim();
		head_portrait_thumb = DataUtils.getString(map, "head_portrait_thumb").toString().trim();
	}

	public void setText(int pos) {
		tv_group_name.setText(group_name);
		imageUtils.displayImage(head_portrait_thumb, iv_group);
	}
}

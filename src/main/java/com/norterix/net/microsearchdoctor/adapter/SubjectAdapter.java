/*
 * Shows each reply map's items_name in a one-text row, and inflates the row layout only when no
 * recycled view is offered.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 科目项目列表，每项显示 items_name
 */
public class SubjectAdapter extends BaseListAdapter<Map<String, Object>> {

	public SubjectAdapter(Context context, ArrayList<Map<String, Object>> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_sub_item, parent, false);
		}
		// ViewHolder caches the text view in the row's tag, so recycled rows skip the lookup. A
		// missing items_name shows as empty text.
		TextView name = ViewHolder.get(convertView, R.id.subjiecttv);
		name.setText(DataUtils.getString(list.get(position), "items_name"));
		return convertView;
	}
}

/*
 * Feeds a department spinner from a list of maps and shows each map's "sub_name" in one TextView
 * row.
 */
package com.norterix.net.microsearchdoctor.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 科室 spinner: one row per department, showing its "sub_name". The list is the caller's own, so
 * notifyDataSetChanged() shows what the caller added to it.
 */
public class SubtAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final ArrayList<Map<String, Object>> list;

	public SubtAdapter(Context context, ArrayList<Map<String, Object>> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so the ids shift whenever the caller reorders the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and only its text is reset, so no stale name remains.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_sub_item, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.subjiecttv);
		name.setText(DataUtils.getString(list.get(position), "sub_name"));
		return convertView;
	}
}

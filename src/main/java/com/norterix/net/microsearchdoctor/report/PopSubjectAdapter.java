/*
 * Turns a list of SubjectList entries into popup-window rows, each showing an entry's subject
 * name. Each row inflates item_popwindow_casehistory, and a ViewHolder stored as the row's tag
 * keeps its tv_popu TextView, so recycled rows skip findViewById. The adapter keeps the caller's
 * list reference, so edits to it show after notifyDataSetChanged.
 */
package com.norterix.net.microsearchdoctor.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.R;

import java.util.List;

/***
 * 
 * 
 * popupwindow 科室列表适配器
 * 
 *
 */
public class PopSubjectAdapter extends BaseAdapter {

	private List<SubjectList> subjectLists;
	private LayoutInflater inflater;
	private Context context;

	public PopSubjectAdapter(Context context, List<SubjectList> subjectLists) {
		this.subjectLists = subjectLists;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// subjectLists must not be null, or this throws.
		return subjectLists.size();
	}

	@Override
	public Object getItem(int position) {
		return subjectLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.item_popwindow_casehistory, parent, false);
			viewHolder.tv_list = (TextView) convertView
					.findViewById(R.id.tv_popu);
			convertView.setTag(viewHolder);
		} else {
			// Every inflated row gets its tag in the branch above, so a recycled row's tag is a
			// ViewHolder.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 设置数据
		viewHolder.tv_list.setText(subjectLists.get(position).getSubject_name());

		return convertView;
	}

	private class ViewHolder {
		private TextView tv_list;
	}

}

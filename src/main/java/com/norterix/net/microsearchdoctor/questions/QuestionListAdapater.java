/*
 * Binds one question row: its content, a relative time built from the date, and a reply status
 * where only is_reply "1" shows as replied.
 */
package com.norterix.net.microsearchdoctor.questions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.BaseListAdapter;
import com.norterix.net.microsearchdoctor.adapter.ViewHolder;
import com.norterix.net.microsearchdoctor.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 一位患者提交的问题：内容、提问时间（秒）与是否已回复，键同 getUserQuestionList 的行。
 */
public class QuestionListAdapater extends BaseListAdapter<HashMap<String, Object>> {

	public QuestionListAdapater(Context context, ArrayList<HashMap<String, Object>> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = mInflater.inflate(R.layout.item_question_list, parent, false);
		}
		HashMap<String, Object> row = list.get(position);
		((TextView) ViewHolder.get(view, R.id.tv_content)).setText(DataUtils.getString(row, "user_question_content"));
		// The date is in seconds, so three zeros turn it into milliseconds; for example,
		// "1500000000" becomes 1500000000000. A value that is not all digits shows an empty time.
		String date = DataUtils.getString(row, "user_question_date");
		((TextView) ViewHolder.get(view, R.id.tv_time)).setText(date.matches("\\d+")
				? TimeUtil.getOtherShowTime(Long.parseLong(date + "000")) : "");
		((TextView) ViewHolder.get(view, R.id.tv_status)).setText("1".equals(DataUtils.getString(row, "is_reply"))
				? "已回复" : "未回复");
		return view;
	}
}

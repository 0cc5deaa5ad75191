/*
 * Lists received electronic reports for selection. Each row shows the sender's name and phone, the
 * receive time, and a checkbox whose state comes from the item's "isSelected" value. Tapping the
 * thumbnail opens DisplayImageActivity on the item's "d_path" URI.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.BitmapHelp;
import com.norterix.net.microsearchdoctor.view.DisplayImageActivity;

import java.util.List;
import java.util.Map;

public class SelectReportsAdapter extends BaseAdapter {
	private final Context context;
	private final List<Map<String, Object>> data;
	private final LayoutInflater inflater;
	private final BitmapUtils bitmapUtils;

	public SelectReportsAdapter(Context context,
			List<Map<String, Object>> data) {
		this.data = data;
		this.context = context;
		inflater = LayoutInflater.from(context);
		bitmapUtils = BitmapHelp.getBitmapUtils(context.getApplicationContext());
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> item = data.get(position);
		if (convertView == null) {
			// Inflating against the parent without attaching applies the row's XML layout params.
			convertView = inflater.inflate(
					R.layout.item_select_electronic_report, parent, false);
		}
		// findViewById
		ImageView iv_report_thumb = (ImageView) ViewHolder.get(convertView,
				R.id.iv_report_thumb);
		TextView tv_doctor_send = (TextView) ViewHolder.get(convertView,
				R.id.tv_doctor_send);
		TextView tv_receive_time = (TextView) ViewHolder.get(convertView,
				R.id.tv_receive_time);
		CheckBox cb_select_reports = (CheckBox) ViewHolder.get(convertView,
				R.id.cb_select_reports);
		// setData
		String uri = DataUtils.getString(item, "d_path");
		// A new listener is bound on every call, so a recycled row opens the URI of the item it
		// now shows.
		iv_report_thumb.setOnClickListener(new MyOnClickListener(uri));
		String name = DataUtils.getString(item, "name");
		String phone = DataUtils.getString(item, "phone");
		// Shown as name(phone); a missing key falls back to whatever DataUtils.getString returns.
		tv_doctor_send.setText(name + "(" + phone + ")");
		String time = DataUtils.getString(item, "d_time");
		tv_receive_time.setText(time);
		// Checkbox state is rebuilt from the data on every bind, with 0 unchecked and any other
		// value checked, so a toggle must be written back to "isSelected" or recycling undoes it.
		int isSelected = DataUtils.getInt(item, "isSelected");
		if (isSelected == 0) {
			cb_select_reports.setChecked(false);
		} else {
			cb_select_reports.setChecked(true);
		}
		return convertView;
	}

	/**
	 * Carries one row's URI into the viewer intent, along with isDownload set to true.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		private final String uri;

		public MyOnClickListener(String uri) {
			this.uri = uri;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, DisplayImageActivity.class);
			intent.putExtra("uri", uri);
			intent.putExtra("isDownload", true);
			context.startActivity(intent);
		}
	}
}

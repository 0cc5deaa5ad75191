/*
 * Fills item_client rows with a client's avatar and five labelled fields from each map, caching
 * child views in a HoldlerView so a recycled row skips inflation and lookups. Tapping the buy
 * button opens ClientDetailsBuyActivity with a copy of that row's map whose values are all
 * Strings.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.calreto.tools.BitmapUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.db.CityDBManager;
import com.norterix.net.microsearchdoctor.order.ClientDetailsBuyActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ClientAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> list;
	private Context context;
	CityDBManager mDbManager;
	FDImageLoader mFdImageLoader;

	public ClientAdapter(Context context,
			ArrayList<HashMap<String, Object>> list) {
		super();
		this.context = context;
		this.list = list;
		// The loader is configured here, before any getView call uses it to display avatars.
		mFdImageLoader = FDImageLoader.getInstance(context);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> map = list.get(position);
		HoldlerView mHoldlerView;
		if (convertView == null) {
			mHoldlerView = new HoldlerView();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_client, null);
			mHoldlerView.head_iv = (ImageView) convertView
					.findViewById(R.id.head_iv);
			mHoldlerView.number_tv = (TextView) convertView
					.findViewById(R.id.number_tv);
			mHoldlerView.sex_tv = (TextView) convertView
					.findViewById(R.id.sex_tv);
			mHoldlerView.city_tv = (TextView) convertView
					.findViewById(R.id.city_tv);
			mHoldlerView.project_tv = (TextView) convertView
					.findViewById(R.id.project_tv);
			mHoldlerView.budget = (TextView) convertView
					.findViewById(R.id.budget);
			mHoldlerView.buy_btn = (Button) convertView
					.findViewById(R.id.buy_btn);
			// The selector wraps the button's inflated background once per new row; recycled rows
			// keep theirs rather than wrapping again.
			mHoldlerView.buy_btn.setBackgroundDrawable(BitmapUtil.newSelector(context, mHoldlerView.buy_btn.getBackground()));
			convertView.setTag(mHoldlerView);
		} else {
			mHoldlerView = (HoldlerView) convertView.getTag();
		}
		// A missing thumbnail still calls displayImage, with an empty URL, so the image view is
		// handed to the loader on every bind.
		if (map.get("member_head_thumbnail") != null) {
			mFdImageLoader.displayImage(map.get("member_head_thumbnail").toString().trim(), mHoldlerView.head_iv);
		}else{
			mFdImageLoader.displayImage("", mHoldlerView.head_iv);
		}
		// Each field is set whether or not its key is present, leaving just the label when it is
		// missing, so a recycled row never shows the previous client's text. For example, an
		// appointment_number of " A12 " is shown as the label followed by A12.
		if (map.get("appointment_number") != null) {
			mHoldlerView.number_tv.setText("编号："
					+ map.get("appointment_number").toString().trim());
		}else{
			mHoldlerView.number_tv.setText("编号：");
		}
		if (map.get("appointment_sex") != null) {
			mHoldlerView.sex_tv
					.setText("性别："
							+ map.get("appointment_sex").toString().trim());
		}else{
			mHoldlerView.sex_tv.setText("性别：");
		}
		if (map.get("city") != null) {
			mHoldlerView.city_tv.setText("城市："
							+ map.get("city").toString().trim());
		}else{
			mHoldlerView.city_tv.setText("城市：");
		}
		if (map.get("appointment_item") != null) {
			mHoldlerView.project_tv
					.setText("项目："
							+ map.get("appointment_item").toString().trim());
		}else{
			mHoldlerView.project_tv.setText("项目：");
		}
		if (map.get("budget") != null) {
			mHoldlerView.budget.setText("预算："
					+ map.get("budget").toString().trim());
		}else{
			mHoldlerView.budget.setText("预算：");
		}

		// A new listener is set on every bind, so it captures this row's map rather than the one
		// the recycled view last showed.
		mHoldlerView.buy_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						ClientDetailsBuyActivity.class);
				Log.d("ww", map.toString());
				// Each value is replaced by its string form, with null becoming "null", so the
				// extra holds only Strings. The values are written to a copy, so the map held in
				// list keeps its original values.
				HashMap<String, Object> extra = new HashMap<String, Object>(map);
				for (String key : map.keySet()) {
					extra.put(key, map.get(key) + "");
				}
				intent.putExtra("map", extra);
				context.startActivity(intent);
			}
		});
		// A focusable button inside a ListView row keeps the row from receiving item clicks, so
		// both are made non-focusable.
		mHoldlerView.buy_btn.setFocusable(false);
		convertView.setFocusable(false);
		return convertView;
	}

	/**
	 * Child views of one item_client row, found once at inflation.
	 */
	public class HoldlerView {
		ImageView head_iv;
		TextView number_tv;
		TextView sex_tv;
		TextView city_tv;
		TextView project_tv;
		TextView budget;
		Button buy_btn;
	}
}

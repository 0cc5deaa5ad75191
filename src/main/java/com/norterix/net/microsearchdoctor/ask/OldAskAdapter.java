/*
 * Turns a list of question records, each a string-keyed map, into rows of a list view. getView
 * inflates the row layout only when no recycled row is offered, keeps its child views in a holder
 * stored as the row's tag, and then fills name, question text, time, avatar and a customer label
 * from the map at that position. The image loader set up in the constructor loads the avatars.
 */
package com.norterix.net.microsearchdoctor.ask;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.db.CityDBManager;

import java.util.ArrayList;
import java.util.HashMap;

public class OldAskAdapter extends BaseAdapter {

	TextView name, question_con, ask_time;
	FDImageLoader mFdImageLoader;
	private final Context context;
	/**
	 * getView calls toString on "question_content", "nickname" and "question_time", so each map
	 * here must hold non-null values for those keys.
	 */
	private final ArrayList<HashMap<String, Object>> list;
	CityDBManager mDbManager;

	public OldAskAdapter(Context context,
			ArrayList<HashMap<String, Object>> list) {
		this.context = context;
		this.list = list;
		mFdImageLoader = FDImageLoader.getInstance(context);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageUpperLimitPix(100);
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

	/**
	 * Holds a row's child views so a recycled row can be refilled without looking them up again.
	 */
	public class HolderView {
		ImageView head_iv;
		TextView name, yizhu, tv, time;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView mHolderView;
		HashMap<String, Object> map = list.get(position);
		if (convertView == null) {
			mHolderView = new HolderView();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.ask_list_item, parent, false);
			mHolderView.head_iv = (ImageView) convertView.findViewById(R.id.head_iv1);
			mHolderView.name = (TextView) convertView.findViewById(R.id.name);
			mHolderView.time  = (TextView) convertView.findViewById(R.id.ask_time);
			mHolderView.head_iv = (ImageView) convertView.findViewById(R.id.head_iv1);

			mHolderView.tv = (TextView) convertView.findViewById(R.id.ask_list_tv);
			mHolderView.yizhu = (TextView) convertView.findViewById(R.id.is_customer);
			convertView.setTag(mHolderView);
			// Even positions such as 0 and 2 get light grey and odd ones white, which gives
			// alternating stripes.
			if (position % 2 == 0) {
				convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
			} else {
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
		} else {
			mHolderView = (HolderView) convertView.getTag();
			// The colour is set again on recycled rows because the row may last have shown a
			// position of the other parity.
			if (position % 2 == 0) {
				convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
			} else {
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
		}
		String  is_customer = DataUtils.getString(map, "is_customer").toString().trim();
		// A value of "0" hides the label and any other value shows it. Both branches set
		// visibility so a recycled row does not keep its previous state.
		if("0".equals(is_customer)){
			mHolderView.yizhu.setVisibility(View.GONE);
		}else{
			mHolderView.yizhu.setVisibility(View.VISIBLE);
		}

		if(map.get("head_thumb")!=null){
			mFdImageLoader.displayImage(map.get("head_thumb").toString().trim(), mHolderView.head_iv);
		}else{
			mFdImageLoader.displayImage("head_thumb", mHolderView.head_iv);
		}
		mHolderView.tv.setText(map.get("question_content").toString().trim());
		mHolderView.name.setText(map.get("nickname").toString().trim());
		mHolderView.time.setText(map.get("question_time").toString().trim());
		convertView.setFocusable(false);
		return convertView;
	}
}

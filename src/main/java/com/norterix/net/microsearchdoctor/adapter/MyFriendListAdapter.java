/*
 * Lists chat friends, each row showing the latest message, a name, a hospital and an avatar loaded
 * through xUtils BitmapUtils. getView reuses or inflates a row, caches its child views in a holder
 * and fills them from the row map at that position. Tapping the avatar opens Friend_Info_Activity
 * with the friend's id, the position and the whole list. The current row map and holder are kept
 * in fields that every call overwrites.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.friends.Friend_Info_Activity;
import com.norterix.net.microsearchdoctor.util.BitmapHelp;

import java.util.ArrayList;
import java.util.HashMap;

public class MyFriendListAdapter extends BaseAdapter {

	Context context;
	/**
	 * Caller's list, held without copying; the avatar click also sends it whole.
	 */
	ArrayList<HashMap<String, Object>> hashMaps;
	String doc_id;
	String doc_name;
	String doc_head_thumbnail;
	String hospital;
	String position;
	String appointment_count;
	String answer_count;
	String good;
	int star;
	int doc_type;
	LayoutInflater layoutInflater;
	HoldView holdView;
	HashMap<String, Object> map;

	private final BitmapUtils bitmapUtils;
	private final BitmapDisplayConfig bitmapDisplayConfig;

	public MyFriendListAdapter(Context context,
			ArrayList<HashMap<String, Object>> hashMaps) {
		this.context = context;
		this.hashMaps = hashMaps;
		this.layoutInflater = LayoutInflater.from(context);
		// RGB_565 uses two bytes per pixel instead of four. This halves avatar bitmap memory but
		// drops alpha.
		bitmapUtils = BitmapHelp.getBitmapUtils(context.getApplicationContext());
		bitmapDisplayConfig = new BitmapDisplayConfig();
		bitmapDisplayConfig.setBitmapConfig(Bitmap.Config.RGB_565);

	}

	@Override
	public int getCount() {
		return hashMaps.size();
	}

	@Override
	public Object getItem(int position) {
		return hashMaps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		map = hashMaps.get(position);
		// The row is inflated against the parent for layout params but not attached; the list
		// attaches it.
		if (convertView == null) {
			holdView = new HoldView();
			convertView = layoutInflater.inflate(R.layout.item_friend_list_lv1, parent, false);
			holdView.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holdView.nickname_number_txt = (TextView) convertView.findViewById(R.id.nickname_number_txt);
			holdView.hospital_name_txt = (TextView) convertView.findViewById(R.id.hospital_name_txt);
			holdView.tv_red_num_friend = (TextView) convertView.findViewById(R.id.tv_red_num_friend);
			holdView.user_head_iv = (ImageView) convertView.findViewById(R.id.user_head_iv);
			convertView.setTag(holdView);
		} else {
			holdView = (HoldView) convertView.getTag();
		}
		final int index = position;
		// A new listener is set on every bind, tying the avatar to the row this view now shows.
		holdView.user_head_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, Friend_Info_Activity.class);
				String to_doctor_id = DataUtils.getString(hashMaps.get(index), "friend_id");
				intent.putExtra("to_doctor_id",to_doctor_id);
				intent.putExtra("position", position);
				// The list goes as a Serializable extra, so every value in its maps must be
				// serializable.
				intent.putExtra("friends", hashMaps);
				context.startActivity(intent);
				
			}
		});

		// The text defaults to newest_message. A message_type containing "2" shows [图片] and one
		// containing "3" shows [语音]. The substring checks run in order, so "23" ends as [语音].
		String message_type = DataUtils
				.getString(hashMaps.get(position), "message_type").toString()
				.trim();
		holdView.tv_content.setText(DataUtils.getString(
				hashMaps.get(position), "newest_message").toString().trim());
		if (message_type.contains("2")) {
			holdView.tv_content.setText("[图片]");
		}
		if (message_type.contains("3")) {
			holdView.tv_content.setText("[语音]");
		}

		holdView.nickname_number_txt.setText(DataUtils
				.getString(hashMaps.get(position), "doctor_name1").toString()
				.trim());

		holdView.hospital_name_txt.setText(DataUtils
				.getString(hashMaps.get(position), "hospital_name").toString()
				.trim());
		
		String head = DataUtils.getString(hashMaps
				.get(position), "head_portrait_thmb").toString().trim();
		// An empty URL shows the default drawable, which also clears an avatar left on a recycled
		// view.
		if (head != null && !"".equals(head)) {
			bitmapUtils.display(holdView.user_head_iv, head,
					bitmapDisplayConfig);
		} else {
			holdView.user_head_iv
					.setImageResource(R.drawable.center_top_pic);
		}
		return convertView;
	}
    
	/**
	 * Static, so holders keep no reference to the adapter.
	 */
	static class HoldView {
		ImageView user_head_iv;
		TextView nickname_number_txt;
		TextView hospital_name_txt;
		TextView tv_content;
		TextView tv_red_num_friend;
	}

}

package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.ImageUtils;
import com.norterix.net.microsearchdoctor.util.TimeUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Conversation list: one row per colleague chat or group chat.
 */
public class WorkMessageAdapter extends BaseListAdapter<HashMap<String, Object>> {

	ImageUtils colleagueImageUtils;
	ImageUtils groupImageUtils;

	public WorkMessageAdapter(Context context,
			List<HashMap<String, Object>> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.who_find_me_item, parent,
					false);
		}
		// The view fields point at the row being bound, so they must be set before setData and
		// before the tv_red updates.
		initVIew(convertView);
		setData(position);
		String istop = DataUtils.getString(list.get(position), "istop");
		String isread = DataUtils.getString(list.get(position), "isread");
		// Only istop "0" gives a white background; any other value, including empty, gives gray.
		if (istop.equals("0")) {
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.white));
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.gray));
		}
		// The red marker shows only when isread is "0".
		if (isread.equals("0")) {
			tv_red.setVisibility(View.VISIBLE);
		} else {
			tv_red.setVisibility(View.GONE);
		}
		return convertView;
	}

	private TextView time_tv, content;
	private ImageView head_iv;

	private TextView nick_name, tv_red;
	private String chat_type;

	private void initVIew(View convertView) {
		nick_name = ViewHolder.get(convertView, R.id.nick_name);
		time_tv = ViewHolder.get(convertView, R.id.time_tv);
		content = ViewHolder.get(convertView, R.id.content);
		tv_red = ViewHolder.get(convertView, R.id.tv_red);
		head_iv = ViewHolder.get(convertView, R.id.head_iv);

	}

	private void setData(int position) {
		chat_type = DataUtils.getString(list.get(position), "chat_type");
		// Colleague rows (chat_type "1") use doc_name and doc_pic; all others use groupName and
		// groupPic, each with its own placeholder icon.
		if (chat_type.equals("1")) {// 同事
			nick_name.setText(DataUtils.getString(list.get(position),
					"doc_name"));
			String pic = DataUtils.getString(list.get(position), "doc_pic");
			colleagueImageUtils = new ImageUtils(mContext,
					R.drawable.icon_colleague);
			colleagueImageUtils.displayImage(pic, head_iv);
		} else {// 群
			groupImageUtils = new ImageUtils(mContext, R.drawable.icon_group);
			nick_name.setText(DataUtils.getString(list.get(position),
					"groupName"));
			String pic = DataUtils.getString(list.get(position), "groupPic");
			groupImageUtils.displayImage(pic, head_iv);
		}
		// add_time must be numeric; an empty or non-numeric value throws NumberFormatException.
		String time = TimeUtil.getChatTime(Long.parseLong(DataUtils.getString(
				list.get(position), "add_time")));
		time_tv.setText(time);
		String contentString = DataUtils.getString(list.get(position),
				"message");
		String msg_type = DataUtils.getString(list.get(position),
				"message_type");
		// Images and voice messages show a fixed label instead of the message body.
		if ("1".equals(msg_type)) {
			content.setText(contentString);
		} else if ("2".equals(msg_type)) {
			content.setText("[图片]");
		} else if ("3".equals(msg_type)) {
			content.setText("[语音]");
		}
	}

}

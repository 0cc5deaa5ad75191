/*
 * Binds question rows to a list item showing the asker's name and avatar, the question text, a
 * formatted time and an unread marker. bindView runs three steps per row in a fixed order:
 * initVIew finds the child views, getData reads the row, and setData writes it out. Views and
 * values both live in instance fields, so each bind overwrites the previous one and the order
 * matters. Rows alternate white and light grey backgrounds.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.calreto.tools.DataUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageListAdapter extends BaseListAdapter<HashMap<String, Object>> {
	/**
	 * This is the same list passed to the superclass; getData indexes into it by position.
	 */
	private final ArrayList<HashMap<String, Object>> list;
	private ImageView iv_head;//头像
	private TextView name;//姓名
	private TextView tv;//内容
	private TextView qtn_time;//时间显示
	private TextView new_question_red;
	private String userName;
	private String userHeadImage;
	private String userQuestionDate;
	private String replyQuestionId;
	private String userQuestionContent;
	private String isReply;
	
	public MessageListAdapter(Context context,
			ArrayList<HashMap<String, Object>> hashMapsArrayList) {
		super(context, hashMapsArrayList);
		this.list = hashMapsArrayList;
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		// Only a null convertView is inflated; otherwise the recycled view is refilled.
		if (convertView == null) {
			convertView =mInflater.inflate(R.layout.ask_new_fragment_item, parent, false);
		}
		initVIew(convertView);
		getData(position);
		setData(position);
		// Even positions are white and odd ones #f4f4f4: position 0 is white, 1 grey, 2 white.
		if (position %2 == 0) {
			convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
		}else{
			convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
		}
		return convertView;
	}
	
	private void initVIew(View convertView) {
		iv_head = ViewHolder.get(convertView, R.id.iv_head);
		name = ViewHolder.get(convertView, R.id.name);
		tv = ViewHolder.get(convertView, R.id.ask_list_tv);
		qtn_time = ViewHolder.get(convertView, R.id.ask_time);
		new_question_red = ViewHolder.get(convertView, R.id.new_question_red);
		
	}

	/**
	 * Each value is the trimmed text of one key of the row at position.
	 */
	private void getData(int position) {
		//用户姓名
		userName = DataUtils.getString(list.get(position), "user_name").toString().trim();
		//用户头像
		userHeadImage = DataUtils.getString(list.get(position), "user_head_image").toString().trim();
		//问题创建日期
		userQuestionDate = DataUtils.getString(list.get(position), "user_question_date").toString().trim();
		//问题id
		replyQuestionId = DataUtils.getString(list.get(position), "reply_question_id").toString().trim();
		//用户提问内容
		userQuestionContent = DataUtils.getString(list.get(position), "user_question_content").toString().trim();
		//是否已回复
		isReply = DataUtils.getString(list.get(position), "is_reply").toString().trim();
	}
	
	private void setData(int position) {
		//用户姓名
		name.setText(userName);
		String date = "";
		// The literal "null" leaves the time empty. Otherwise appending "000" multiplies the
		// stored number by 1000, so "1700" becomes 1700000.
		if (!"null".equals(userQuestionDate)) {
			date = TimeUtil.getOtherShowTime(Long.parseLong(userQuestionDate + "000"));
		}
		//问题创建时间
		qtn_time.setText(date);
		//问题
		tv.setText(userQuestionContent);
		//用户头像
		if(userHeadImage != null && !"".equals(userHeadImage)){
			ImageLoader.getInstance().displayImage(userHeadImage, iv_head);
		}else{
			iv_head.setImageResource(R.drawable.center_top_pic);
		}
		// The phone saved at login becomes part of the store name for unread marks. A non-empty
		// entry for this question's id shows the red marker; an empty one hides it.
		String login_phone = FDSharedPreferencesUtil.get(mContext, "login", "phone");
		if (!"".equals(FDSharedPreferencesUtil.get(mContext,login_phone+"_unread_question",replyQuestionId))) {
			new_question_red.setVisibility(View.VISIBLE);
		}else{
			new_question_red.setVisibility(View.GONE);
		}
	}

}

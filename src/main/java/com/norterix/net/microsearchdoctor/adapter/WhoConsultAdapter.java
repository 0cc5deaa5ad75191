package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calreto.tools.DataUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.TimeUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Lists who consulted the user, with name, relative time, a content preview, avatar and a red
 * marker.
 */
public class WhoConsultAdapter extends BaseListAdapter<HashMap<String, Object>> {
	/**
	 * These fields point at the row being bound and are reassigned on every bindView call.
	 */
	private TextView nick_name, time_tv, content,tv_red;
	private ImageView head_iv;
	
	public WhoConsultAdapter(Context context, List<HashMap<String, Object>>list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = mInflater.inflate(R.layout.who_find_me_item, parent, false);
		}
		// This must run before setData, which writes through the fields this call sets.
		initVIew(view);
		setData(position);
		return view;
	}

	private void initVIew(View view) {
		nick_name = (TextView) ViewHolder.get(view, R.id.nick_name);
		time_tv = (TextView) ViewHolder.get(view, R.id.time_tv);
		content = (TextView) ViewHolder.get(view, R.id.content);
		tv_red=(TextView)ViewHolder.get(view, R.id.tv_red);
		head_iv=(ImageView)ViewHolder.get(view, R.id.head_iv);
	}

	private void setData(int position) {
		nick_name.setText(DataUtils.getString(list.get(position),"name"));

		String time=DataUtils.getString(list.get(position),"publish_date");
		String chatTime="";
	    // An empty publish_date leaves the time blank. Any other value must be a plain long, or
	    // parseLong throws.
	    if(!"".equals(time)){
			long add_time = Long.parseLong(time);
		    chatTime=TimeUtil.getShowTime(add_time);
	    }
	    time_tv.setText(chatTime);
	    
		String contentString=DataUtils.getString(list.get(position),"content");
		String msg_type=DataUtils.getString(list.get(position),"msg_type");
		// Type 1 shows the text itself, while 2 and 3 show image and voice placeholders.
		if("1".equals(msg_type)){
			content.setText(contentString);
		}else if("2".equals(msg_type)){
			content.setText("[图片]");
		}else if("3".equals(msg_type)){
			content.setText("[语音]");
		}
		
		nick_name.setText(DataUtils.getString(list.get(position),"name"));
	    String pic=DataUtils.getString(list.get(position),"friend_head");
		if(!"".equals(pic)){
			ImageLoader.getInstance().displayImage(pic, head_iv);
		}else{
			head_iv.setImageResource(R.drawable.center_top_pic);
		}
		
		String isRed=DataUtils.getString(list.get(position),"state").toString().trim();
	    // The red marker shows only when state is "3".
	    if("3".equals(isRed)){
			tv_red.setVisibility(View.VISIBLE);
	    }else{
	    	tv_red.setVisibility(View.GONE);
	    }
	}

}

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
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.db.AnswerDBUtil;
import com.norterix.net.microsearchdoctor.db.CityDBManager;

import java.util.ArrayList;
import java.util.Map;

/**
 *@describe 新问题页面的Adapter
 */
public class NewAskAdapter extends BaseAdapter{
	private final Context context;
	private final ArrayList<Map<String, Object>> list;
	FDImageLoader mFdImageLoader;
	CityDBManager mDbManager;
	AnswerDBUtil answerDBUtil;
	String doc_type,doc_id;

	public NewAskAdapter(Context context, ArrayList<Map<String, Object>> data){
	    this.context = context;
	    // The caller's list is kept as the same object, so changes to it need
	    // notifyDataSetChanged.
	    this.list=data;
		mFdImageLoader = FDImageLoader.getInstance(context);
		mFdImageLoader.setBitmapShow(true);
		answerDBUtil = AnswerDBUtil.getInstance(context);
		mFdImageLoader.setImageUpperLimitPix(1000);//设置图片上限int类型
		mFdImageLoader.setImageSubDirInSDCard("msd");//设置缓存文件夹名称
		
		// Read once at construction and not refreshed if the login changes later.
		doc_type = FDSharedPreferencesUtil.get(context, "msd", "doc_type");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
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
	  // The id is the position, so it changes when rows are inserted or removed.
	  return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> map = list.get(position);
		HolderView holderView;
		if(convertView==null){
			holderView = new HolderView();
			convertView = LayoutInflater.from(context).inflate(R.layout.ask_list_item, null);
			holderView.head_iv = (ImageView) convertView.findViewById(R.id.head_iv1);
			holderView.name = (TextView) convertView.findViewById(R.id.name);
			holderView.tv = (TextView) convertView.findViewById(R.id.ask_list_tv);
			holderView.qtn_time = (TextView) convertView.findViewById(R.id.ask_time);
			holderView.new_order_tv1 = (TextView) convertView.findViewById(R.id.new_order_tv1);
			convertView.setTag(holderView);
			// The color is set in both branches because a recycled row keeps the previous row's
			// background. Even positions get grey and odd positions get white.
			if(position % 2 == 0){
				convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
			}else{
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
		}else{		
			holderView = (HolderView) convertView.getTag();
			if(position % 2 == 0){
				convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
			}else{
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
		}
		if(map.get("head_thumb")!=null){
			mFdImageLoader.displayImage(map.get("head_thumb").toString().trim(), holderView.head_iv);
		}
		if(map.get("question_content")!=null){
			holderView.tv.setText(map.get("question_content").toString().trim());
		}else{
			holderView.tv.setText("問題：---->");
		}
		
		if(map.get("question_time")!=null){
			holderView.qtn_time.setText(map.get("question_time").toString().trim());
		}else{
			holderView.qtn_time.setText("时间：---->");
		}
		
		// Every row must carry nickname and question_id. A null value for either throws
		// NullPointerException here.
		holderView.name.setText(map.get("nickname").toString().trim());
		
		String question_id = map.get("question_id").toString().trim();
		String phone = FDSharedPreferencesUtil.get(context, "login", "phone");
		//该问题的未读标记
		String questionid = FDSharedPreferencesUtil.get(context, phone+"_unread_question", question_id);
		if(!"".equals(questionid)){
			holderView.new_order_tv1.setVisibility(View.VISIBLE);
		}else{
			holderView.new_order_tv1.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	public class HolderView{
		ImageView head_iv;
		TextView name;
		TextView tv;
		TextView qtn_time;
		TextView new_order_tv1;
		
	}
}

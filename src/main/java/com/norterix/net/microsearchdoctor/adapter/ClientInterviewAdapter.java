/*
 * Binds client follow-up rows to a list: getView fills a reused HoldlerView from one HashMap per
 * row and picks the reminder icon and text by the row's "style" value ("1" treatment progress, "0"
 * birthday, "2" mobile orders). The treatment text and date it derives are packed with the row map
 * into the button's tag. The button's click handler reads that tag to start FollowUpActivity with
 * the row's fields as extras. Row backgrounds alternate by position parity, and avatars load
 * through FDImageLoader into its "msd" sub-directory, the same one the other adapters here set.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.norterix.net.microsearchdoctor.client.FollowUpActivity;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.view.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClientInterviewAdapter extends BaseAdapter{
       private final Context context;
       private final ArrayList<HashMap<String, Object>> list;
       private static final String RED_PATTERN = "<font color=\"red\">%s</font>";
       /**
        * Matched with equals against the row's "status" value, so only an Integer 1 counts, not a
        * String "1" or a Long.
        */
       private static final Integer STATUS_EXPIRED = 1;
       FDImageLoader mFdImageLoader;
       
       /**
        * The list is kept by reference, so rows the caller adds or removes appear after
        * notifyDataSetChanged without a new adapter.
        */
       public ClientInterviewAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
           this.context = context;
           this.list = list;
           this.mFdImageLoader = FDImageLoader.getInstance(context);
           this.mFdImageLoader.setBitmapShow(true);
           
           this.mFdImageLoader.setImageSubDirInSDCard("msd");
         
       }

       @Override
       public int getCount() {
           return list.size();
       }

       @Override
       public HashMap<String, Object> getItem(int position) {
           return list.get(position);
       }

       @Override
       public long getItemId(int position) {
           // Ids are just positions, so they are not stable when rows are inserted or removed.
           return position;
       }

       @Override
       public View getView(final int position, View convertView, ViewGroup parent) {
    	   HoldlerView mHoldlerView; //viewholder概念对ListView优化，不用每次重新加载View，如果已加载，就直接添加数据到相应item的View中
    	   HashMap<String , Object> map= list.get(position);
           if(convertView==null){
        	   
        	   mHoldlerView=new HoldlerView();
        	   convertView  = LayoutInflater.from(context).inflate(R.layout.activity_clientinterview_item, null);
                  /** 初始化控件*/
                  mHoldlerView.aNum=(TextView) convertView.findViewById(R.id.number);
                  mHoldlerView.ivHead = (RoundImageView) convertView.findViewById(R.id.iv_item_head);
                  mHoldlerView.aTvName = (TextView) convertView.findViewById(R.id.tv_case_name);
                  mHoldlerView.mSex = (TextView) convertView.findViewById(R.id.seex);
                  mHoldlerView.aTvPhone = (TextView) convertView.findViewById(R.id.tv_phone);
                  mHoldlerView.aTreatment_time = (TextView) convertView.findViewById(R.id.treatment_time);
                  mHoldlerView.suifangsendbtn = (ImageView) convertView.findViewById(R.id.sfang);
                  mHoldlerView.suifangcontent = (TextView) convertView.findViewById(R.id.suifangcontent);
                  mHoldlerView.style_iv = (TextView) convertView.findViewById(R.id.suifangcontent);
                  convertView.setTag(mHoldlerView);
                  if (position % 2 == 0) //奇偶数值显示背景颜色区分
                     convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
                  else
                     convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
               } else {
            	   // The background is set again on a recycled view because it may last have shown
            	   // a row of the other parity; even positions get #f4f4f4 and odd ones white.
            	   mHoldlerView = (HoldlerView) convertView.getTag();
                  if (position % 2 == 0) //奇偶数值显示背景颜色区分
                     convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
                  else
                     convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
               }

           // Falls back to the bundled avatar when the thumbnail is missing or its trimmed URL
           // contains the server's default picture path built from Constant.HOST, so that
           // placeholder is never downloaded.
           if(map.get("member_head_thumbnail")!=null && !map.get("member_head_thumbnail").toString().trim().
        		   contains("http://"+Constant.HOST+"/weixun/data/user/defalt.png")){
        	   mFdImageLoader.displayImage(map.get("member_head_thumbnail").toString().trim(), mHoldlerView.ivHead);
           }else{
        	   mHoldlerView.ivHead.setImageResource(R.drawable.center_top_pic);
           }
             
           if(map.get("name")!=null){
        	   mHoldlerView.aTvName.setText("姓名:  "+map.get("name").toString().trim());
           }else{
        	   mHoldlerView.aTvName.setText("");
           }
           
           // Both stay empty unless style "1" finds a proceeding entry or style "0" supplies a
           // birthday; style "2" and any other style send empty strings to FollowUpActivity.
           String treatDesc = "";
           String data = "";
           // "style" must be present, since toString is called on it with no null check; a missing
           // value throws NullPointerException.
           if(map.get("style").toString().equals("1")){
        	   
        	   mHoldlerView.suifangsendbtn.setImageResource(R.drawable.project_aweak);

        	   // Only the first element of the "proceeding" list is read: a present but empty list
        	   // throws IndexOutOfBoundsException. When that entry has "proceeding" text it must
        	   // also carry "treatment_time", which is read without a null check.
        	   ArrayList<HashMap<String , Object>> proceedingList = (ArrayList<HashMap<String, Object>>) map.get("proceeding");
        	   HashMap<String , Object> proceedingMap = proceedingList != null ? proceedingList.get(0) : null;
        	   
        	   if(proceedingMap != null ? proceedingMap.get("proceeding") != null : false){
                   mHoldlerView.suifangcontent.setText(proceedingMap.get("proceeding").toString().trim());
                   treatDesc = proceedingMap.get("proceeding").toString().trim();
                   data = proceedingMap.get("treatment_time").toString().trim();
        		   mHoldlerView.suifangcontent.setTextColor(Color.parseColor("#ff4c07"));
        	   }else{
        		   mHoldlerView.suifangcontent.setText("");
        	   }
        	  
           }else if(map.get("style").toString().equals("0")){
        	   mHoldlerView.suifangsendbtn.setImageResource(R.drawable.birthday_aweak);
               mHoldlerView.suifangcontent.setText("生日祝福");
               // For birthday reminders the birthday value becomes the date sent on the tag, and
               // it must be non-null.
               data = map.get("birthday").toString().trim();
           }else if(map.get("style").toString().equals("2")){
        	   mHoldlerView.suifangsendbtn.setImageResource(R.drawable.phone_aweak);
        	   mHoldlerView.suifangcontent.setText("移动医嘱");
        	   mHoldlerView.suifangcontent.setTextColor(0xff05785c);
        	   
           }
           
           if(map.get("medical_sn")!=null){
        	   mHoldlerView.aNum.setText("编号："+map.get("medical_sn").toString().trim());
           }else{
        	   mHoldlerView.aNum.setText("");
           }
           
           if(map.get("sex")!=null){
        	   mHoldlerView.mSex.setText("性别："+map.get("sex").toString().trim());
           }
          
           if(map.get("phone")!=null){
        	   mHoldlerView.aTvPhone.setText("电话："+map.get("phone").toString().trim());
        	   String phone = map.get("phone").toString().trim();
           }
           // This runs after the phone step and writes the same TextView, so a present
           // treatment_time replaces the phone line.
           if(map.get("treatment_time")!=null){        	   
        	   mHoldlerView.aTvPhone.setText(map.get("treatment_time").toString().trim());
          }
           
           
           // The row map, the treatment text and the row's date travel on the button's tag. The handler
           // reads them from the tag, so it acts on the row the recycled button is bound to now.
           Map<String, Object> btnDataMap = new HashMap<>();
           btnDataMap.put("data", map);
           btnDataMap.put("treat", treatDesc);
           btnDataMap.put("date", data);
          
           mHoldlerView.suifangsendbtn.setTag(btnDataMap);
           mHoldlerView.suifangsendbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> dataMap = (HashMap<String, Object>)arg0.getTag();
				if(dataMap != null){
					String treatString = (String) dataMap.get("treat");
					HashMap<String, Object> currentMap = (HashMap<String, Object>) dataMap.get("data");
					// The listener is set only on the sfang button, so this case is the one that
					// runs.
					switch (arg0.getId()) {
					case R.id.sfang:
						Intent intent = new Intent(context, FollowUpActivity.class);
						// Every extra except "head" calls toString on the row value, so the row
						// must hold phone, style, name, itmes, sex, address and medical_sn or the
						// click throws before the activity starts.
						intent.putExtra("phone", currentMap.get("phone").toString().trim());
						intent.putExtra("style", currentMap.get("style").toString().trim());
						intent.putExtra("name", currentMap.get("name").toString().trim());
						// "data" carries the date derived in getView (treatment time or birthday),
						// not the row map stored under the tag's "data" key.
						intent.putExtra("data",(String) dataMap.get("date"));
						intent.putExtra("itmes", currentMap.get("itmes").toString().trim());
						intent.putExtra("stream", treatString);
						intent.putExtra("sex", currentMap.get("sex").toString().trim());
						intent.putExtra("address", currentMap.get("address").toString().trim());
						intent.putExtra("name", currentMap.get("name").toString().trim());
						if(currentMap.get("member_head_thumbnail")!=null){
							intent.putExtra("head", currentMap.get("member_head_thumbnail").toString().trim());
						}
						intent.putExtra("medical_sn", currentMap.get("medical_sn").toString().trim());
						context.startActivity(intent);
						break;


					}
				}
			
			
			}

		});

           if(map.get("status") != null ? STATUS_EXPIRED.equals(map.get("status")) : false){
        	   
           }else{
        	   
           }


           String date = DataUtils.getString(map, "date");
           String proceeding = DataUtils.getString(map, "project_process");
          
           return convertView;
       }
       public class HoldlerView{
    	   TextView aNum,aTvName,aTvPhone,aTreatment_time,suifangcontent,style_iv,mSex;
    	    ImageView suifangsendbtn, ivHead;
       }
}

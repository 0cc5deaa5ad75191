/*
 * Formats times for display. It can build a relative "ago" label from two millisecond timestamps,
 * turn date text into a ten-digit seconds string, or build a month-day label with a period-of-day
 * word and the hour and minute.
 */
package com.norterix.net.microsearchdoctor.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppDataUtil {

	public static String getTimeAgo(long nowtime, long time) {
		long cutTime;
		String  info = "";
		cutTime = nowtime - time;
		Log.d("hh", "时间差：：：：："+cutTime);
		
		// Each unit is truncated before the next is derived. For example, 5,400,000 ms gives 5400
		// sec, then 90 min, then 1 hour, which yields "1小时前". A negative difference stays below 60
		// and gives a negative seconds label.
		int sec = (int) (cutTime / 1000);
		if (sec < 60) {
			info = sec + "秒前" ;
		}else {
			int min = sec / 60;
			if(min < 60 ){
				info = min + "分钟前";
			}else {
				int hour = min /60; 
				if(hour < 24){
					info = hour +"小时前";
				}else {
					int day = hour / 24;
					info = day + "天前";
				}
			}
		}
		return info;
		
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getTime(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");// 小写的mm表示的是分钟  
		String re_time = null;  
		Date d;  
		try {  
		    d = sdf.parse(time);  
		    long l = d.getTime();  
		    String str = String.valueOf(l);  
		    // Takes the first ten digits of the millisecond value, which equals whole seconds
		    // while milliseconds have 13 digits. A parse failure is caught and returns null.
		    re_time = str.substring(0, 10);  
		} catch (Exception e) {  
		    e.printStackTrace();  
		}  
		return re_time;  
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getADTime(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String re_time = null;  
		Date d;  
		try {  
		    d = sdf.parse(time);  
		    long l = d.getTime();  
		    String str = String.valueOf(l);  
		    re_time = str.substring(0, 10);  
		} catch (Exception e) {  
		    e.printStackTrace();  
		}  
		return re_time;  
	}
	
	public static String getFormatTime(long time){
		StringBuffer sTime = new StringBuffer("");
        SimpleDateFormat format = new  SimpleDateFormat("MM-dd-HH-mm");
        String date = format.format(new Date(time));
        String[] sz = date.split("-");
        
        String afore = ""; 
        // Uses the 24-hour field: 6 to 12 counts as morning, 13 to 18 as afternoon, 19 to 23 as
        // evening and 0 to 5 as early morning.
        int hour = Integer.parseInt(sz[2]);   
        if(hour <=12 && hour >= 6){
        	afore = "上午"; 
        }else if(hour > 12 && hour < 19){
        	afore = "下午";
        }else if(hour >= 19&& hour <=23 ){
        	afore = "晚上";
        }else if(hour >= 0 && hour < 6 ){
        	afore = "凌晨";
        }else {
        	afore = "晚上";
        }
        
        // For example, "03-07-14-05" becomes "03月07日 下午14：05", where the hour stays in 24-hour
        // form and the separator is a full-width colon.
        sTime.append(sz[0]).append("月").append(sz[1]).append("日").append(" ").append(afore).append(sz[2]).append("："). append(sz[3]);     
        return sTime.toString();
	}
}

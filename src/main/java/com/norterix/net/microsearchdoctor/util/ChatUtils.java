package com.norterix.net.microsearchdoctor.util;

import com.norterix.net.microsearchdoctor.constant.Constant;

public class ChatUtils {
	public static String getPicName(String account) {
		String pic = "p"+TimeUtil.getYYYYTime(System.currentTimeMillis())+account+Math.floor(Math.random()*100);
		// Math.floor yields a double such as 42.0, so the last "." is that ".0". For example,
		// "...acct42.0" is cut to "...acct42" and ".jpg" is added.
		String picName = pic.substring(0,pic.lastIndexOf("."));
		picName += ".jpg";
		return picName;
	}
	
	public static String getVoiceName(String account) {
		String voice = "v"+TimeUtil.getYYYYTime(System.currentTimeMillis())+account+Math.floor(Math.random()*100);
		String voiceName = voice.substring(0,voice.lastIndexOf("."));
		voiceName += ".mp3";
		return voiceName;
	}

	public static String getJId(String account) {
		String JID = account + "@" + Constant.SERVICE;
		return JID;
	}
	
	public static String getConsultJId(String account){
		String JID = "u_" + account + "@" + Constant.SERVICE;
		return JID;
	}
}

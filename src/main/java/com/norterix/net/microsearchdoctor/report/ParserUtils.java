/*
 * Turns JSON reply strings into the report entity types with Gson. Each method follows one
 * pattern. Null or empty input returns null, and a parse exception also returns null because the
 * variable was never assigned. A successful parse is logged and returned, so callers must check
 * for null.
 */
package com.norterix.net.microsearchdoctor.report;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norterix.net.microsearchdoctor.casehistory.HospitalDoctor;

import java.util.List;

/**
 * 解析病例类别的json数据工具类
 * **/
public class ParserUtils {
	/**
	 * 解析类别
	 */
	public static List<ReportType> paserReportType(String result) {// 解析化验报告【病历】类别
		List<ReportType> ProviderInfo = null;
		if (!TextUtils.isEmpty(result)) {
			Gson gson = new Gson();
			try {
				// The reply is a top-level JSON array, so a TypeToken supplies the full
				// List<ReportType> type that erasure would otherwise hide from Gson.
				ProviderInfo = gson.fromJson(result,
						new TypeToken<List<ReportType>>() {
						}.getType());
			} catch (Exception e) {
				// Malformed JSON ends up here with ProviderInfo still null, so no partial list is
				// returned.
				return ProviderInfo;
			}
			Log.i("------->test", String.valueOf(ProviderInfo));
		}
		return ProviderInfo;
	}
	
	/**
	 * 解析药品报告单
	 * */
	
	public static Subjects parserSubjectList(String result) {
		Subjects subjects = null;
		if(!TextUtils.isEmpty(result)){
			Gson gson = new Gson();
			try {
				// Gson maps keys to Subjects fields by name; keys absent from the JSON leave those
				// fields at their defaults instead of failing.
				subjects = gson.fromJson(result, Subjects.class);
			} catch (Exception e) {
				return subjects;
			}
			
			Log.i("------->test", String.valueOf(subjects));
		}
		
		
		return subjects;
	}
	
	/**
	 * 解析体检报告单的JSON数据
	 * */
	
	public static Medicals parserMedical(String result){
		
		Medicals medicals = null;
		// Empty branch: null or empty text skips parsing and the method returns null.
		if (TextUtils.isEmpty(result)) {
			
		} else {
			Gson gson = new Gson();
			try {
				medicals = gson.fromJson(result,Medicals.class);
			} catch (Exception e) {
				return medicals;
			}
			
			Log.i("------->test", String.valueOf(medicals));
		}
		
		return medicals;
		
	} 
	
	/**
	 * 解析病历实体类 HtmlER
	 * */
	public static HtmlER parserHtmlER(String result){
		HtmlER mEr = null;
		if (TextUtils.isEmpty(result)) {
			
		} else {
			Gson gson = new Gson();
			try {
				mEr = gson.fromJson(result, HtmlER.class);
			} catch (Exception e) {
				return mEr;
			}
			
			Log.i("--------htmlER",String.valueOf(mEr));
		}
		
		return mEr;
	}
	/**
	 * 解析发送病历实体类 SendMedical
	 * */
	
	public static SendMedical parseSendMedical(String result){
		SendMedical sendMedical = null;
		if (TextUtils.isEmpty(result)) {
			
		} else {
			Gson gson = new Gson();
			
			try {
				sendMedical = gson.fromJson(result, SendMedical.class);
			} catch (Exception e) {
				return sendMedical;
			}
			
			Log.i("--------sendMedical",String.valueOf(sendMedical));
		}
		
		return sendMedical;
	}
	
	/**
	 * 解析选择医院医生列表Json
	 * */
	public static HospitalDoctor parserHospitalDoctor(String result){
		
		HospitalDoctor hospitalDoctor = null;
		if (TextUtils.isEmpty(result)) {
			
		} else {
			Gson gson = new Gson();
			
			try {
				hospitalDoctor = gson.fromJson(result, HospitalDoctor.class);
			} catch (Exception e) {
				return hospitalDoctor;
			}
			
			Log.i("--------hospitalDoctor",String.valueOf(hospitalDoctor));
		}
		
		return hospitalDoctor;
		
	}
	
	
}

/*
 * Requests the doctor's consultation contact list and appends each successful result to the
 * application-wide MyApplication.contactList. getContactList sends the request with credentials
 * from MyApplication, and the response arrives asynchronously in handlerList.
 */
package com.norterix.net.microsearchdoctor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.norterix.net.microsearchdoctor.constant.Interfaces;

import java.util.ArrayList;
import java.util.HashMap;

public class GetContactList {
	NetManagement mNetManagement;
	Context context;
	public GetContactList(Context context) {
		this.mNetManagement = NetManagement.getNetManagement(context);
		this.context = context;
	}
	
	/**
	 * 获取联系人列表
	 */
	public void getContactList(){
		// Keys and values are paired by index, so both arrays must keep the same order and length.
		String[] keys = new String[] {"client_key","device_id","token","doc_id"};
		String[] values = new String[] {"CLIENT_KEY_PLACEHOLDER",MyApplication.DEVICE_ID,MyApplication.TOKEN,MyApplication.DOC_ID};
		mNetManagement.getJson(context, handlerList, keys, values, Interfaces.CONSULT_USER_LIST, null);
	}
	
	@SuppressLint("HandlerLeak")
	private final Handler handlerList = new Handler(){
		private ArrayList<HashMap<String, Object>> contactList = new ArrayList<HashMap<String,Object>>();
		private HashMap<String,Object> hashMap ;
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			HashMap<String,Object> res = (HashMap<String,Object>)msg.obj;
			switch (msg.what) {
			case 2002:
				// Only state 10001 counts as success; any other state leaves the shared list
				// unchanged.
				if("10001".equals(StringUtil.getValues(res.get("state")+""))){
					try {
						contactList = (ArrayList<HashMap<String, Object>>) res.get("list");
						// Appends without clearing, so calling getContactList twice adds the same
						// contacts again.
						MyApplication.contactList.addAll(contactList);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		};
	};
}

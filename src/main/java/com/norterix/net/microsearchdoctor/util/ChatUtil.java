/*
 * Sends a doctor chat message to Interfaces.DOCTORCHAT as a blocking multipart HTTP POST, using a
 * client key plus device_id, token and doc_id from the msd shared preferences. Type 1 sends text
 * as a message field, and other types upload the file at the message path as pic. It returns 1 on
 * HTTP 200 and otherwise toasts and returns 3.
 */
package com.norterix.net.microsearchdoctor.util;

import android.content.Context;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.ChatDBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ChatUtil {
	private String client_key;
	private String device_id;
	private String token;
	private String doc_id;
	
	private String to_doctor_id;
	private String to_doctor_name;
	private String message;
	private final Context context;
	private final ChatDBUtil chatDBUtil;
	
	public ChatUtil(Context context){
		this.context = context;
		this.chatDBUtil = ChatDBUtil.getInstance(context);
	}
	
	/**
	 * Runs at the start of every send, so each request carries the credentials currently stored in
	 * preferences.
	 */
	private void getData(){
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
	}
	
	public int sendMessage(int type,String to_doctor_id,String to_doctor_name,String message){
		// Stays 3, the failure code, unless the server answers with status 200.
		int result = 3;
		getData();
		try{
			HttpPost httpRequest = new HttpPost(Interfaces.DOCTORCHAT);
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("client_key",new StringBody(client_key));
			reqEntity.addPart("device_id",new StringBody(device_id));
			reqEntity.addPart("token",new StringBody(token));
			reqEntity.addPart("to_doctor_id", new StringBody(to_doctor_id));
			reqEntity.addPart("doc_id", new StringBody(doc_id));
			reqEntity.addPart("to_doctor_name",new StringBody(to_doctor_name));
			if(type==1){
				reqEntity.addPart("message", new StringBody(message));
			}else if(!message.equals("")){
				File mFile = new File(message);
				System.out.println(mFile.exists());
				FileBody file = new FileBody(mFile);
				reqEntity.addPart("pic", file);
			}
			httpRequest.setEntity(reqEntity);
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode()==200){
				HttpEntity he = httpResponse.getEntity();
				InputStream is = null;
				BufferedReader br = null;
				// The body is read to the end and both streams are closed before success is set,
				// but its content does not change the returned code.
				String response = "";
				try{
					is = he.getContent();
					br = new BufferedReader(new InputStreamReader(is));
					String readLine = null;
					while ((readLine = br.readLine()) != null) {
						response += readLine;
					}
				}finally{
					if (is != null) {
						is.close();
					}
					if (br != null) {
						br.close();
					}
				}
				result = 1;
			}else {
				FDToastUtil.show(context, "发送失败，请重新发送！");
			}
		}catch (Exception e){
			FDToastUtil.show(context,"发送失败，请重新发送！");
			e.printStackTrace();
		}
        return result;
	}
}

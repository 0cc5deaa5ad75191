/*
 * Binds each MedicalsList row of item_case_history to its patient name, subject name and formatted
 * date, and gives the row's button a send request. The inner handler parses the send reply and
 * notifies the handler passed to the four-argument constructor with SEND_SUCCESS or SEND_FAIL,
 * which lets the host activity reload its list.
 */
package com.norterix.net.microsearchdoctor.report;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportAdapter extends CommonAdapter<MedicalsList> {

	private NetManagement mNetManagement;
	private Handler handler2;
	private Context mContext;
	private SendMedical sendMedical;   
	
	/**
	 * Message codes posted to the host handler; ReportActivity reloads only on SEND_SUCCESS.
	 */
	public static final int SEND_SUCCESS = 1;
	public static final int SEND_FAIL = 2;
	

	public ReportAdapter(Context context, List<MedicalsList> mDatas,
			int itemLayoutId) {
		super(context, mDatas, itemLayoutId);
		mContext = context;
		mNetManagement = NetManagement.getNetManagement();
	}
	
	public ReportAdapter(Context context, List<MedicalsList> mDatas,
			int itemLayoutId,Handler handler) {
		super(context, mDatas, itemLayoutId);
		mContext = context;
		this.handler2 = handler;
		mNetManagement = NetManagement.getNetManagement();
	}

	/**
	 * Receives the reply to the send request made in convert.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 2002:
				
				sendMedical = ParserUtils.parseSendMedical(msg.obj.toString());
				if(sendMedical != null){
				    // The host is notified only for state "10001"; any other state just shows the
				    // server's message.
				    if("10001".equals(sendMedical.getState())){	
				    	// 通知页面刷新列表
				    	Message message = handler2.obtainMessage();
				    	message.what = ReportAdapter.SEND_SUCCESS;
				    	handler2.sendMessage(message);
				    	CommonUtils.showToast("发送成功");
				    }else{
				    	CommonUtils.showToast(sendMedical.getMessage());
				    }
				}
				break;

			case 2003:
				if(handler2 != null){
					Message failMessage = handler2.obtainMessage();
					failMessage.what = ReportAdapter.SEND_FAIL;
					handler2.sendMessage(failMessage);
				}
				CommonUtils.showToast("发送失败");
				break;
			}
			
		}
		
	};

	@Override
	public void convert(ViewHolder helper, MedicalsList item) {
		
		TextView tv_office = helper.getView(R.id.tv_office);
		TextView tv_name = helper.getView(R.id.tv_name);
		TextView tv_date = helper.getView(R.id.tv_date);
		ImageButton imageButton = helper.getView(R.id.imb_operate);
		String name = item.getUser_name();
		if(TextUtils.isEmpty(name)){
			tv_name.setText("");
		}else{
			tv_name.setText(name);
		}
		String office = item.getSubject_name();
		if(TextUtils.isEmpty(office)){
			tv_office.setText("");
		}else{
			tv_office.setText(office);
		}
		
		if(TextUtils.isEmpty(item.getTime())) { 
			tv_date.setText(""); 
		}else{
			// 时间为秒级时间戳
			String time = item.getTime();
			// The time is read as seconds and multiplied by 1000 for Date, so "60" becomes 60000
			// ms; a non-numeric value makes Long.parseLong throw NumberFormatException.
			Date date = new Date(Long.parseLong(time)*1000);
			SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd");
			String time1= sdformat.format(date);
			tv_date.setText(time1);
		}
		// Values are captured when the row is bound, so the button uses the send status as it was
		// at binding; rows are only rebound after the host reloads the list.
		final String state = item.getSend_status();
		final String type = item.getType();
		final String m_id = item.getM_id();
		imageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Log.i("send", "-------------->send");
				 // A status of "1" blocks a second send with a toast, and any other value sends
				 // the report with this row's type and m_id.
				 if("1".equals(state)){
					 CommonUtils.showToast("该报告已经发送过,无需再次发送");
				 }else{
					 String[] keys = {"client_key","device_id","token","doc_id","type","m_id" };
					 String device_id = FDSharedPreferencesUtil.get(mContext, "msd", "device_id");
					 String token = FDSharedPreferencesUtil.get(mContext, "msd", "token");
					 String doc_id = FDSharedPreferencesUtil.get(mContext, "msd", "doc_id");
					 String[] values = {"ji9o3d6q",device_id,token,doc_id,type,m_id};
					 mNetManagement.getString(mContext, handler, keys, values, Interfaces.SENDMEDICAl, null);
				 }
				
			}
		});
	}
}

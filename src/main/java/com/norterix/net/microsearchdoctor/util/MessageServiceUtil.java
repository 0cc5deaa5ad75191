/*
 * Runs a background polling loop that fetches new messages for the logged-in doctor, acknowledges
 * them to the server, then dispatches them as broadcasts, local database rows or a popup.
 * getMessage sends the request, getMessageHandler collects message ids and answers with a callback
 * request, and SendMessageHandler processes the messages once that callback succeeds and polls
 * again at once. Empty or failed results go through sleepMessage or sleepCallback, which wait
 * SLEEP_TIME on a new thread before polling, so the loop continues until onDestroy sets destroyed.
 */
package com.norterix.net.microsearchdoctor.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.Debug;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.calreto.tools.ActivityManagerUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.consult.ChatWithUserActivity;
import com.norterix.net.microsearchdoctor.db.AnswerDBUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 信息通知监听
 */
public class MessageServiceUtil extends Service {

	private NetManagement netManagement;
	private AnswerDBUtil answerDBUtil;
	private final String[] keys = { "client_key", "device_id",
			"token", "doc_id" , "appointment_id"};
	private final String[] callbackKeys = { "client_key", "device_id",
			"token",  "doc_id" ,"msg_id" ,"msg_type"};
	private String[] values;
	/**
	 * Set in onCreate and cleared in onDestroy; getService returns it, so it is null until the
	 * service has been created.
	 */
	private static MessageServiceUtil messageService;

	private static final int GET_MESSAGE_SLEEP_TIME = 8000;
	private static final int GET_PRICE_SLEEP_TIME = 3000;
	/**
	 * Read by the sleep threads before each wait; setAppointmentId switches it between 8000 and
	 * 3000 ms.
	 */
	private int SLEEP_TIME = GET_MESSAGE_SLEEP_TIME;//休眠时间 ，正常情况为8s，竞价中为3s
	private String appointment_id = null;
	/**
	 * volatile because the sleep threads check it through getMessage after onDestroy has run on
	 * the main thread.
	 */
	private volatile boolean destroyed = false;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * 获取当前Service的实例
	 * 
	 * @param context
	 * @return
	 */
	public static MessageServiceUtil getService(Context context) {
		if (!ActivityManagerUtil.isServiceRunning(context, MessageServiceUtil.class.getName())) {
			Intent intent = new Intent(context, MessageServiceUtil.class);
			// startService is asynchronous, so on the first call the returned instance can still
			// be null.
			context.startService(intent);
		}

		return messageService;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		messageService = this;
		netManagement = NetManagement.getNetManagement();
		answerDBUtil = AnswerDBUtil.getInstance(this);
		// The fifth slot pairs with appointment_id in keys and stays empty until a bidding
		// appointment is set.
		values = new String[] {
				"CLIENT_KEY_PLACEHOLDER",
				FDSharedPreferencesUtil.get(this, "msd",  "device_id"),
				FDSharedPreferencesUtil.get(this, "msd",  "token"),
				FDSharedPreferencesUtil.get(this, "msd",  "doc_id"),
				""};
		getMessage();// 启动服务时候调用
	}

	
	@Override
	public void onDestroy() {
		destroyed = true;
		if (messageService == this) {
			messageService = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 设置当前的预约id
	 * 
	 * @param appointment_id
	 *            预约ID
	 */
	public void setAppointmentId(String appointment_id) {
		this.appointment_id = appointment_id;
		// Only null selects the 8-second interval; any non-null id, even an empty one, selects 3
		// seconds and is sent with each poll.
		if (appointment_id == null) {
			//当前没有在竞价中
			SLEEP_TIME = GET_MESSAGE_SLEEP_TIME;
		} else {
			//正在竞价中，需要快速向服务器请求消息
			SLEEP_TIME = GET_PRICE_SLEEP_TIME;
		}
	}

	private int getMessageCount = 0;

	/**
	 * 请求最新消息
	 */
	private void getMessage() {
		if (destroyed) {
			return;
		}
		// Without a stored doc_id no request is sent; the loop just waits and checks again.
		if (!FDSharedPreferencesUtil.get(MessageServiceUtil.this, "msd",
				"doc_id").equals("")) {
			getMessageCount++;
			
			if (appointment_id == null) {//未参加竞价
				// Values are rebuilt from preferences on every poll, so a changed token is picked
				// up by the next request.
				values = new String[] {
						"CLIENT_KEY_PLACEHOLDER",
						FDSharedPreferencesUtil.get(this, "msd",  "device_id"),
						FDSharedPreferencesUtil.get(this, "msd",  "token"),
						FDSharedPreferencesUtil.get(this, "msd",  "doc_id"),
						""};
				netManagement.getJson(this, getMessageHandler, keys, values,
						Interfaces.GET_DOCTOR_MESSAGE, null, false);
			} else {//参加竞价
				values = new String[] {
						"CLIENT_KEY_PLACEHOLDER",
						FDSharedPreferencesUtil.get(this, "msd",  "device_id"),
						FDSharedPreferencesUtil.get(this, "msd",  "token"),
						FDSharedPreferencesUtil.get(this, "msd",  "doc_id"),
						appointment_id};
				netManagement.getJson(this, getMessageHandler, keys, values,
						Interfaces.GET_DOCTOR_MESSAGE, null, false);
			}
		} else {
			sleepMessage();
		}
	}

	/**
	 * 静默处理消息回调
	 * 
	 * @param data
	 *            消息数据
	 */

	private class SendMessageHandler extends Handler {

		ArrayList<HashMap<String, Object>> data;

		public SendMessageHandler(ArrayList<HashMap<String, Object>> data) {
			this.data = data;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2002:
				// A substring test is used, so -10001 is excluded explicitly because it also
				// contains 10001.
				String result = DataUtils.getString(msg.obj);
				if (result.contains("10001")&&!result.contains("-10001")) {
					try {
						String doc_id = FDSharedPreferencesUtil.get(
								MessageServiceUtil.this, "msd",
								"doc_id");
						String doc_type = FDSharedPreferencesUtil.get(
								MessageServiceUtil.this, "msd",
								"doc_type");
						// Each message is tagged with the local doctor's id and type before it is
						// broadcast or stored.
						for (HashMap<String, Object> map : data) {
							map.put("who", "1");
							map.put("state", "2");
							map.put("doc_id", doc_id);
							map.put("doc_type", doc_type);
							// Type 1 stays 1 and type 4 is stored as 2 before broadcasting and
							// saving; types 2 and 3 leave the loop, so later messages in the same
							// batch are skipped.
							if (DataUtils.getString(map,"msg_type").equals("1") ) {
								map.put("msg_type", "1");
								
							} else if (DataUtils.getString(map,"msg_type").equals("2")) {
								OrderDialog(map, DataUtils.getString(map,
										"is_success"));// 如果该消息有预约,则接到一个预约消息后就弹框
								break;
							} else if (DataUtils.getString(map,"msg_type")
									.equals("3")) {// 开始竞价
								Intent intent = new Intent(
										"com.norterix.net.microsearchdoctor.Price");
								intent.setPackage(getPackageName());
								intent.putExtra("member_id", DataUtils.getString(map.get("member_id")));
								intent.putExtra("map", map);
								// 发送广播
								sendBroadcast(intent);
								break;//竞价消息不再通知聊天界面，也不存库
							}else if (DataUtils.getString(map,"msg_type")
									.equals("4")) {
								map.put("msg_type", "2");
							}
							// 发送广播通知接收该消息,广播类型为:com.norterix.net.microsearchdoctor.Message
							Intent intent = new Intent(
									"com.norterix.net.microsearchdoctor.Message");
							intent.setPackage(getPackageName());
							intent.putExtra("member_id", DataUtils.getString(map.get("member_id")));
							intent.putExtra("map", map);
							// 发送广播
							sendBroadcast(intent);
							// 将消息加入到本地数据库
							answerDBUtil.addMessage(map);
						}
					} finally {
						Debug.print("callback  getMessage");
						// Runs even if handling throws, and polls again at once without waiting
						// SLEEP_TIME.
						getMessage();
					}
					break;
				}
			// A failed callback result also reaches this case, because the success branch above
			// only breaks inside its if.
			case 2003:
				sleepCallback(data);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 请求最新消息的结果处理
	 */
	private Handler getMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2002:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> resultMap = (HashMap<String, Object>) msg.obj;
				String state = DataUtils.getString(resultMap, "state");
				
				if (state.contains("10001")&&!state.contains("-10001")) {
					ArrayList<HashMap<String, Object>> data = DataUtils
							.getArrayList(resultMap, "msg");
					if (data.size() > 0) {
						String msg_id = "";
						String  msg_type= "";
						// For messages of types 1, 4 and 2 with ids 7, 8 and 9, this builds msg_id
						// 7,8,9, and msg_type 1,1,2, for the callback; a type 3 message instead
						// sends the price broadcast, sleeps and returns, so no callback is sent
						// for that batch.
						for (int i = 0; i < data.size(); i++) {
							msg_id += data.get(i).get("msg_id") + ",";
							if(DataUtils.getString(data.get(i), "msg_type").equals("4")){
								msg_type+="1";
							}else if(DataUtils.getString(data.get(i), "msg_type").equals("2")){
								msg_type+="2";
							}else if(DataUtils.getString(data.get(i), "msg_type").equals("3")){
								sleepMessage();// 休眠后继续获取新消息
								// 发送广播
								Intent intent = new Intent(
										"com.norterix.net.microsearchdoctor.Price");
								intent.setPackage(getPackageName());
								intent.putExtra("member_id", DataUtils.getString(data.get(i).get("member_id")));
								intent.putExtra("map", data.get(i));
								sendBroadcast(intent);
								return;
							}else{
								msg_type+="1";
							}
							msg_type+=",";
						}
						String[] values = { "CLIENT_KEY_PLACEHOLDER", FDSharedPreferencesUtil.get(
								MessageServiceUtil.this, "msd",
								"device_id"), FDSharedPreferencesUtil
								.get(MessageServiceUtil.this, "msd",
										"token"), FDSharedPreferencesUtil
								.get(MessageServiceUtil.this, "msd",
										"doc_id"), msg_id,msg_type};
						// 回调当前消息已经收到
						netManagement.getString(getApplicationContext(),
								new SendMessageHandler(data), callbackKeys,
								values, Interfaces.DOC_CALLBACK, null);
						netManagement.setIsToast(false);
					} else {
						sleepMessage();// 没有新消息，休眠后再次获取
					}
				} else {
					sleepMessage();
				}
				break;
			case 2001:
				// NetManagement sends an empty 2001 as each request starts; only sleepCallback's carries data.
				if (msg.obj != null) {
					getMessage();
				}
				break;
			case 2003:
				// Any 2003 result here is retried after SLEEP_TIME.
				sleepMessage();
				break;
			}
		}
	};

	/**
	 * 睡眠启动接口
	 */
	private void sleepMessage() {
		Debug.print("sleep message");
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					// Each call starts a new thread; if the wait is interrupted, it polls
					// immediately.
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				getMessage();// 启动服务调用，里面有睡眠所以是再次请求，该方法是一个循环
			}
		}.start();
	}

	/**
	 * 睡眠重连接口
	 */
	private void sleepCallback(final ArrayList<HashMap<String, Object>> data) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Posts the data back through the handler so getMessage runs on the handler's
				// thread; the non-null obj is what lets case 2001 recognize this message.
				Message message = new Message();
				message.obj = data;
				message.what = 2001;
				getMessageHandler.sendMessage(message);

			}
		}.start();
	}

	// 弹出竞价成功dialog

	public void OrderDialog(final HashMap<String, Object> map,
			final String is_success) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_jingjia,
				null);
		TextView buy_alert_tv = (TextView) view.findViewById(R.id.buy_alert_tv);
		// The map must contain appointment_number, since toString is called on it directly.
		String munber = map.get("appointment_number").toString().trim();

		buy_alert_tv.setText("恭喜您，您已获得" + munber + "号客户，我们会在12小时内将完整详细的客户资料发至您的预约管理，请注意查收。");

		final Dialog dialog = new AlertDialog.Builder(this).create();
		// The system-alert window type lets the dialog appear from the service, which has no
		// activity window of its own.
		dialog.getWindow().setType(
				(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		dialog.setContentView(view);

		view.findViewById(R.id.btnbtntbtnjingjia).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();

	}

	public void setNotification(String member_id,String member_name,String content) {
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 定义Notification的各种属性
		Notification notification = new Notification(R.drawable.icon,
				this.getString(R.string.app_name), System.currentTimeMillis());// 首先是图标，其次是标题，所有任务系统时间毫秒数
		notification.flags |= Notification.FLAG_AUTO_CANCEL;// 设置为能自动清除任务
		// 点击该notification时启动聊天界面ChatWithUserActivity
		Intent notificationIntent = new Intent(this, ChatWithUserActivity.class);
		notificationIntent.putExtra("member_id", member_id);
		notificationIntent.putExtra("member_name", member_name);
		// With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent gets its extras
		// replaced, so a tap opens the latest member's chat.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this.getApplicationContext(), member_name,
				content, contentIntent);// 设置该notification的表述view等属性
		// A fixed id means each new notification replaces the previous one rather than stacking.
		int id = 1;
		mNotificationManager.notify(id, notification);
	}
}

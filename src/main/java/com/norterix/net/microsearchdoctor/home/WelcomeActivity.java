/*
 * Runs the launch screen: it loads the saved session from shared preferences, then either sends
 * first-time users to the guide screen or fires a login request. The login reply, handled by
 * handler, stores the doctor's profile into preferences and MyApplication globals and opens
 * MainActivity. The preference "p" in "msd" chooses between these paths, and it is set to "1"
 * whenever MainActivity or HomeActivity is opened. adHandler covers an ad path: an ad inside its
 * time window is saved to the local ad table, the photo cached from an earlier launch fades in,
 * and the end of that fade triggers the auto-login in isLoginEnd. After a successful login the
 * joined group list is fetched, and chat groups are joined off the main thread.
 */
package com.norterix.net.microsearchdoctor.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.kwapp.net.fastdevelop.utils.Debug;
import com.kwapp.net.fastdevelop.utils.FDMD5Util;
import com.kwapp.net.fastdevelop.utils.FDOtherUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.lidroid.xutils.util.LogUtils;
import com.calreto.tools.BaiduPushUtils;
import com.calreto.tools.DataUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.ADImageViewDBUtil;
import com.norterix.net.microsearchdoctor.guide.GuideActivity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.GetContactList;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.work.group.UserEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 启动页面
 */
public class WelcomeActivity extends InstrumentedActivity implements
		Animation.AnimationListener {

	public static final String ACTION = "com.norterix.net.microsearchdoctor.home.WelcomeActivity";
	private Animation animation;
	public static volatile int loginByFlag = -1;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	ImageView iv_ad;
	String ad_photosString;
	/**
	 * Local ad table; rows stored under user and hospital id "100001" hold the launch ad.
	 */
	private ADImageViewDBUtil userWithServiceDBUtil;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference only when it still points to this instance, so a newer
		// WelcomeActivity that already registered itself is not wiped.
		if (welcomeActivity == this) {
			welcomeActivity = null;
		}
	}

	/**
	 * Holds the most recently created instance, set in onCreate and cleared in onDestroy; it is
	 * null when none is alive.
	 */
	public static WelcomeActivity welcomeActivity;
	public static final String IS_BIND_SUCCESS = "IS_BIND_SUCCESS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 引导页面
		setContentView(R.layout.activity_welcome);

		context = this;
		welcomeActivity = this;
		// An empty or missing "p" means MainActivity has never been opened from here, which sends
		// the user to the guide below.
		page = FDSharedPreferencesUtil.get(this, "msd", "p");
		// Configures the shared ImageLoader singleton; it must be initialised before adHandler
		// calls displayImage on it.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
		userWithServiceDBUtil=ADImageViewDBUtil.getInstance(this);
		iv_ad = (ImageView) this.findViewById(R.id.iv_ad);
		// The ad photo comes from the last row stored for ids "100001", the same ids adHandler
		// stamps onto each saved ad. With no rows it stays empty, and adHandler then skips the
		// image and goes straight to login.
		ArrayList<HashMap<String, Object>> list = userWithServiceDBUtil
				.getChatList("100001", "100001");
		if (list.size() > 0) {
			ad_photosString = DataUtils.getString(list.get(list.size() - 1),
					"photo").toString().trim();
		} else {
			ad_photosString = "";
		}
		// getData must run before goLogin, since the request values are read from the fields it
		// fills.
		getData();
		if (page != null && !"".equals(page)) {
			// The reply reaches handler, which opens MainActivity on failure (2003) or on any
			// reply that carries a state.
			goLogin();
		} else {
			startActivity(new Intent(this, GuideActivity.class));
			finish();
		}
	}

	Context context;
	long start_time;
	long end_time;
	String client_key;
	String token;
	String phone;
	String pwd;
	String page;
	String device_id;
	NetManagement mNetManagement;

	/**
	 * Posts the stored credentials to DOC_LOGIN; values must match keys position by position.
	 */
	private void goLogin() {
		mNetManagement = NetManagement.getNetManagement();
		String[] keys = { "client_key", "device_id", "token", "phone", "pwd" };
		String[] values = { client_key, device_id, token, phone, pwd };
		mNetManagement.getJson(context, handler, keys, values,
				Interfaces.DOC_LOGIN,
				null);
	}

	/**
	 * Continues to auto-login only when "p" was set; otherwise this call does nothing.
	 */
	void isLogin() {
		if (page != null && !"".equals(page)) {
			isLoginEnd();
		}
	}

	int count = 0;

	/**
	 * Requests the single top ad for the stored doc_id; terminal "2" is sent as is, and the reply
	 * goes to adHandler.
	 */
	private void getAD() {
		mNetManagement = NetManagement.getNetManagement();
		String[] keys = { "client_key", "device_id", "token", "member_id",
				"terminal" };
		String[] values = { "YOUR_CLIENT_KEY", device_id, token,
				FDSharedPreferencesUtil.get(context, "msd", "doc_id"), "2" };
		mNetManagement.getJson(this, adHandler, keys, values,
				Interfaces.GETADVERTISINGLISTTOPONE, null);

	}

	// 广告返回handler，2002 成功，2003 失败
	private final Handler adHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
				String state = res.get("state").toString().trim();
				// contains("10001") would also match "-10001", so that value is excluded
				// explicitly; every other outcome falls back to isLogin.
				if (state.contains("10001") && !state.equals("-10001")) {
					HashMap<String, Object> adMap = (HashMap<String, Object>) res
							.get("advertising");
					// Stamping these ids lets onCreate find this ad in the local table on the next
					// launch.
					adMap.put("user_id", "100001");
					adMap.put("hospital_id", "100001");
					// Both bounds become epoch seconds so they compare directly with tsLong. A
					// date that fails to parse yields null, and Long.parseLong then throws
					// NumberFormatException.
					start_time = Long.parseLong(getADTime(DataUtils.getString(
							adMap, "start_time").toString().trim()));
					end_time = Long.parseLong(getADTime(DataUtils.getString(
							adMap, "end_time").toString().trim()));
					long tsLong = System.currentTimeMillis() / 1000;
					if (start_time <= tsLong && end_time >= tsLong) {
						userWithServiceDBUtil.addMessage(adMap);
						// The photo shown is the one cached in onCreate from an earlier launch,
						// not the one just saved; with none cached, login proceeds without the ad.
						if (ad_photosString !=null && !"".equals(ad_photosString) ) {
							if (page != null && !"".equals(page)) {
								imageLoader.displayImage(ad_photosString,
										iv_ad);
								System.out.println("图片在展示范围内");
								animation = AnimationUtils.loadAnimation(
										WelcomeActivity.this, R.anim.welcome_alpha);
								animation.setFillEnabled(true);
								// Fill-after keeps the ad at its end opacity. The listener's
								// onAnimationEnd starts isLoginEnd, so login waits for the fade to
								// finish.
								animation.setFillAfter(true);
								iv_ad.setAnimation(animation);
								animation.setAnimationListener(WelcomeActivity.this);
							}
						} else {
							isLogin();
						}
					} else {
						isLogin();
					}
				} else {
					isLogin();
				}
				break;
			case 2003:
				isLogin();
				break;
			}

		}
	};

	@SuppressLint("SimpleDateFormat")
	public String getADTime(String time) {
		String re_time = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date d;
		try {
			d = sdf.parse(time);
			long l = d.getTime();
			re_time = String.valueOf(l).substring(0, 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return re_time;
	}

	/**
	 * 登录返回handler，2002 成功，2003 失败
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 2002:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				// A reply without state is ignored: no preference is written and the screen stays
				// open.
				if (result.get("state") != null) {
					String state = DataUtils.getString(result, "state")
							.toString().trim();
					// Same success test as adHandler: the state contains "10001" but not "-10001".
					if (state.contains("10001") && !state.contains("-10001")) {
						FDSharedPreferencesUtil.save(WelcomeActivity.this,
								"login", "phone", phone);// 医生手机
						// The device id saved here is the raw UUID, while the device_id field sent
						// in requests has its colons removed by getData.
						FDSharedPreferencesUtil.save(WelcomeActivity.this,
								"msd", "device_id",
								FDOtherUtil.getUUID(context));// 设备号
						FDSharedPreferencesUtil.save(WelcomeActivity.this,
								"msd", "token", result.get("token").toString()
										.trim());
						@SuppressWarnings({ "unchecked" })
						HashMap<String, Object> doc_info = (HashMap<String, Object>) result
								.get("doc_info");
						// doc_type is written again below from DataUtils.getString, and that later
						// write is the value kept.
						FDSharedPreferencesUtil.save(WelcomeActivity.this,
								"msd", "doc_type", doc_info.get("doc_type")
										.toString().trim());// 医生等级认证
						FDSharedPreferencesUtil.save(WelcomeActivity.this,
								"msd", "money", doc_info.get("money")
										.toString().trim());// 金钱
						FDSharedPreferencesUtil.save(WelcomeActivity.this,
								"msd", "head_thumbnail", doc_info
										.get("head_thumbnail").toString()
										.trim());// 医生头像
						Constant.HEAD_THUMBNAIL=DataUtils.getString(doc_info, "head_thumbnail");
						@SuppressWarnings("unchecked")
						HashMap<String, Object> edit_info = (HashMap<String, Object>) result
								.get("edit_info");
						// 认证状态
						FDSharedPreferencesUtil.save(context, "msd",
								"is_authen",
								DataUtils.getString(edit_info, "is_authen")
										.toString().trim());
						String s = doc_info.get("account_state") + "";
						FDSharedPreferencesUtil.save(WelcomeActivity.this,
								"msd", "doc_id",
								DataUtils.getString(doc_info, "doc_id"));// 医生ID
						FDSharedPreferencesUtil.save(WelcomeActivity.this,
								"msd", "doc_type",
								DataUtils.getString(doc_info, "doc_type"));// 认证
						FDSharedPreferencesUtil.save(WelcomeActivity.this,
								"msd", "city_id",
								DataUtils.getString(doc_info, "city_id"));

						// Reads back the phone just saved under "login" to build the chat user,
						// whose login name is phone@serviceName with the shared Constant.password.
						MyApplication.phoneNum = FDSharedPreferencesUtil.get(
								MyApplication.mInstance, "login", "phone");
						UserEntity userEntity = new UserEntity();
						String username = MyApplication.phoneNum;
						userEntity.setUsername(username);
						userEntity.setPassword(Constant.password);
						userEntity.setUser(username + "@"
								+ MyApplication.serviceName);
						MyApplication.currentUser = userEntity;

						// isLogin "yes" is what isLoginEnd checks to choose auto-login on a later
						// animated start.
						FDSharedPreferencesUtil.save(WelcomeActivity.this,
								"login", "isLogin", "yes");
						MyApplication.LOGIN_IN = true;
						MyApplication.DEVICE_ID = device_id;
						MyApplication.TOKEN = result.get("token").toString()
								.trim();
						MyApplication.DOC_ID = DataUtils.getString(doc_info,
								"doc_id").toString();
						 // Contacts and joined groups are requested before leaving; the group
						 // reply lands in JionGroupRoomHandler.
						 GetContactList getContactList = new
						 GetContactList(WelcomeActivity.this);
						 getContactList.getContactList();
						 getJionGroupRoom();
						goMainActivity();
					} else {
						// A rejected login still opens MainActivity, now marked logged out.
						FDSharedPreferencesUtil.save(WelcomeActivity.this,
								"login", "isLogin", "no");
						MyApplication.LOGIN_IN = false;
						goMainActivity();
					}
				}
				break;
			case 2003:
				FDSharedPreferencesUtil.save(WelcomeActivity.this, "login",
						"isLogin", "no");
				MyApplication.LOGIN_IN = false;
				goMainActivity();
				break;
			}
		}
	};

	public void isLoginEnd() {
		String isLogin = FDSharedPreferencesUtil.get(this, "login", "isLogin");
		// Only the exact saved value "yes" selects auto-login; anything else, including a missing
		// value, opens LoginActivity and closes this screen.
		if (isLogin != null && !"".equals(isLogin) && isLogin.equals("yes")) {
			mNetManagement = NetManagement.getNetManagement();
			String[] keys = { "client_key", "device_id", "token", "phone",
					"pwd", "bd_user_id", "bd_channel_id" };
			// Adds the stored push registration id and LoginActivity's static channel id; the
			// reply is handled by the same handler as the plain login.
			String[] values = {
					client_key,
					device_id,
					token,
					phone,
					pwd,
					FDSharedPreferencesUtil.get(context, "msd", "registration_id"),
					LoginActivity.bd_channel_id};
			mNetManagement.getJson(context, handler, keys, values,
					Interfaces.DOC_AUTO_LOGIN,
					null);
		} else {
			Intent intent = new Intent();
			intent.setClass(WelcomeActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}

	void getData() {
		client_key = "YOUR_CLIENT_KEY";
		token = FDSharedPreferencesUtil.get(this, "msd", "token");// 数据表token
		phone = FDSharedPreferencesUtil.get(this, "login", "phone");
		Constant.account = phone;

		// Colons are stripped from the UUID before it is sent. pwd is stored in plain form and
		// only hashed here, so every request carries its MD5.
		device_id = FDOtherUtil.getUUID(this).replace(":", "");// 设备号
		pwd = FDSharedPreferencesUtil.get(this, "login", "pwd");
		pwd = FDMD5Util.getMD5(pwd);
	}

	/**
	 * 已加入群组列表返回handler，2002 成功，2003 失败
	 */
	Handler JionGroupRoomHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// res is cast before the switch, so both cases share it; only 2002 reads it.
			HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;

			switch (msg.what) {
			case 2002:
				// Unlike the login checks, this one needs state to equal "10001" exactly.
				if ("10001".equals(res.get("state"))) {
					if (MyApplication.jionWorkGroupList.size() > 0) {
						// clear() empties the old list object before the reference is swapped for
						// the server's group_list.
						MyApplication.jionWorkGroupList.clear();
					}
					MyApplication.jionWorkGroupList = (ArrayList<HashMap<String, Object>>) res
							.get("group_list");
					// 聊天服务器先于群列表登录好时，拿到列表再加入群
					new Thread() {
						// Joining runs on a separate thread and only when the XMPP connection
						// exists and is authenticated; otherwise this step does nothing.
						public void run() {
							if (com.norterix.net.microsearchdoctor.smack.SmackImpl.mXMPPConnection != null
									&& com.norterix.net.microsearchdoctor.smack.SmackImpl.mXMPPConnection.isAuthenticated()) {
								new com.norterix.net.microsearchdoctor.work.group.GroupChatBiz().joinGroup();
							}
						}
					}.start();
					LogUtils.d(res.toString());
				}
				break;
			case 2003:
				Toast.makeText(WelcomeActivity.this,
						"服务器通信失败,请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	public void getJionGroupRoom() {
		mNetManagement = NetManagement.getNetManagement();
		String[] keys = { "client_key", "device_id", "token", "doc_id",
				"group_type" };
		String group_type = "3";
		String[] values = {
				"YOUR_CLIENT_KEY",
				device_id,
				FDSharedPreferencesUtil.get(this, "msd", "token"),
				FDSharedPreferencesUtil.get(this, "msd", "doc_id"),
				group_type };
		// 日志中隐去 token
		String[] logValues = values.clone();
		// Index 2 is the token's slot in keys, so reordering keys must move this mask with it.
		logValues[2] = "***";
		LogUtils.d(Arrays.toString(logValues));

		mNetManagement.getJson(context, JionGroupRoomHandler, keys, values,
				Interfaces.groupList, null);

	}

	/**
	 * Starts the push service with the api_key meta-data value and tags the device with each
	 * comma-separated part of the stored device_id.
	 */
	public void receiverPushMessage() {
		Debug.print("receiverPushMessage");
		// 接受推送的消息
		PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY,
				BaiduPushUtils.getMetaValue(this, "api_key"));
		String device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
		PushManager.setTags(this, getTagsList(device_id));
		PushManager.isPushEnabled(this);
		PushManager.isConnected(this);
	}

	@SuppressLint("HandlerLeak")
	private List<String> getTagsList(String originalText) {
		Debug.print("or:::" + originalText);
		List<String> tags = new ArrayList<String>();
		int indexOfComma = originalText.indexOf(',');
		while (indexOfComma != -1) {
			String tag = originalText.substring(0, indexOfComma);
			tags.add(tag);

			originalText = originalText.substring(indexOfComma + 1);
			indexOfComma = originalText.indexOf(',');
		}

		tags.add(originalText);
		return tags;
	}

	public void goMainActivity() {
		// 进入MainActivity
		startActivity(new Intent(this, MainActivity.class));
		// Setting "p" to "1" makes the next launch skip the guide and log in from onCreate.
		FDSharedPreferencesUtil.save(this, "msd", "p", "1");
		finish();
	}

	public void goHomeActivity() {
		// 进入HomeActivity
		startActivity(new Intent(this, HomeActivity.class));
		finish();
		// Same flag as goMainActivity. It is written after finish(), which only schedules closing,
		// so the write still runs.
		FDSharedPreferencesUtil.save(this, "msd", "p", "1");

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The end of the ad fade is the point where login continues.
		isLoginEnd();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

}

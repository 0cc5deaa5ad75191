/*
 * Application subclass that, at process start, picks a reachable backend host by pinging a list of
 * candidates, then registers a crash handler, the push service and the image loader. It also holds
 * static session state, such as the login flag, current user, tokens, network type and chat lists,
 * which other code reads and writes directly. Activities register through addActivity so that
 * destroyActivity can finish them all, and they call the title helpers to wire their header bars.
 * connectionChatService reconnects and logs in the XMPP session on a background thread. The save
 * and delete methods keep one latest chat-history row per friend_id in the local database, sharing
 * the db and consultHistoryEntity fields.
 */
package com.norterix.net.microsearchdoctor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.frontia.FrontiaApplication;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.calreto.tools.DataUtils;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.db.ConsultHistoryEntity;
import com.norterix.net.microsearchdoctor.db.XutilsDB;
import com.norterix.net.microsearchdoctor.home.MainActivity;
import com.norterix.net.microsearchdoctor.person.PersonActivity;
import com.norterix.net.microsearchdoctor.smack.SmackImpl;
import com.norterix.net.microsearchdoctor.smack.XmppConnection;
import com.norterix.net.microsearchdoctor.work.group.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class MyApplication extends FrontiaApplication {
	/**
	 * Passed to ping's -c option, so each candidate host gets a single echo request.
	 */
	private final String pingNum = "1";// ping次数
	String IP1;
	String IP2;
	String IP3;
	public static MyApplication mInstance = null;

	public static List<String> chat_list = new ArrayList<String>();

	public static String phoneNum = ""; // 用于存储的手机号key
	public static ArrayList<HashMap<String, Object>> jionWorkGroupList = new ArrayList<HashMap<String, Object>>();
	public static ArrayList<HashMap<String, Object>> mul_jionGroupList = new ArrayList<HashMap<String, Object>>();
	public static MultiUserChat multiUserChat;
	public static ArrayList<MultiUserChat> multiUserChats = new ArrayList<MultiUserChat>();
	public static boolean red_Msg_consult_vsun = false; // 首页短信咨询消息红点
	public static boolean isRelease = false;

	/**
	 * Candidate backends in priority order; getPingResult takes the first one that answers, and
	 * onCreate replaces the whole array with one entry when the api.host system property is set.
	 */
	String[] ips = { "api.service.example", "203.0.113.1", "203.0.113.2" };
	/**
	 * Index in ips of the host whose ping succeeded; it stays 0 until a ping succeeds.
	 */
	public int pingType;

	public static String serviceName = "vsun";

	// 网络类型
	public static int networkType;
	/**
	 * Values for networkType; connectionChatService only starts a connection when networkType is
	 * above NETWORKTYPE_NONE, that is WIFI or MOBILE.
	 */
	public static int NETWORKTYPE_NONE = 0;
	public static int NETWORKTYPE_WIFI = 1;
	public static int NETWORKTYPE_MOBILE = 2;
	public static UserEntity currentUser; // 当前用户实体
	public static boolean LOGIN_IN = false; // 是否登入

	public static String add_friend_verify = "add_friend_verify"; // 添加好友认证信息
	/**
	 * Concatenated once during class initialization, when phoneNum is still the empty string, so
	 * the value is just the prefix and does not follow later changes to phoneNum.
	 */
	public static String add_colleague_verify = "add_colleague_verify" // 添加同事认证信息
			+ MyApplication.phoneNum;
	public static String DEVICE_ID = ""; // 设备id
	public static String TOKEN = "";
	public static String DOC_ID = "";
	public static String member_id = "";
	/**
	 * Created in onCreate, so addActivity must not run before it.
	 */
	ArrayList<Activity> allActivitys;

	// 联系人列表
	public static ArrayList<HashMap<String, Object>> contactList = new ArrayList<HashMap<String, Object>>();

	/**
	 * Both fields are reassigned by the save and delete methods: db is fetched again from XutilsDB
	 * on each call, and consultHistoryEntity holds whichever row was last found or built; only
	 * saveLastFriendDb is synchronized.
	 */
	private DbUtils db;
	// 数据库consultHistoryEntity
	private ConsultHistoryEntity consultHistoryEntity;

	public static boolean sendPingServer = false;
	private TextView topMessageCountTV;

	@Override
	public void onCreate() {
		super.onCreate();
		// 设置 api.host（如 127.0.0.1:18080）时只用这一个后台地址
		String apiHost = System.getProperty("api.host");
		// A missing or empty property leaves the three default candidates in place; otherwise only
		// that host is tried, and chat media URLs are built from it as well.
		if (apiHost != null && !"".equals(apiHost)) {
			ips = new String[] { apiHost };
			Constant.picorvoicefront = "http://" + apiHost + "/app/data/xmpp_chat/";
		}
		// Runs before mInstance is set, so getInstance still returns null while the pings run;
		// each ping blocks until the external process exits.
		getPingResult(); // 启动时获取一次ping结果
		mInstance = this;
		allActivitys = new ArrayList<Activity>();
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(getApplicationContext());
		// 初始化 JPush
		JPushInterface.init(this);

		// Defaults for every display call: memory and disk caching, with the same banner drawable
		// shown while loading, for empty URIs and on failure.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.showImageOnLoading(R.drawable.banner_first)
				.showImageForEmptyUri(R.drawable.banner_first)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.banner_first)
				// 设置图片加载或解码过程中发生错误显示的图片
				.build();

		// Limits decoded images held in memory to 480x800, keeps them through weak references, and
		// caps the disk cache at 50 MB (50 * 1024 * 1024 bytes) or 1000 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache()).diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(1000).defaultDisplayImageOptions(options)
				.build();
		// Must happen before any ImageLoader display call elsewhere in the app.
		ImageLoader.getInstance().init(config);

	}

	public static MyApplication getInstance() {
		return mInstance;
	}

	// activity添加到activitys
	public void addActivity(Activity activity) {
		// Walks backwards so that removing index i does not shift entries not yet visited; this
		// also drops activities already finished by destroyActivity.
		for (int i = allActivitys.size() - 1; i >= 0; i--) {
			if (allActivitys.get(i).isFinishing()) {
				allActivitys.remove(i);
			}
		}
		allActivitys.add(activity);
	}

	// 退出所有activity
	public void destroyActivity() {
		// Only calls finish; the entries stay in the list until the next addActivity prunes them.
		for (int i = 0; i < allActivitys.size(); i++) {
			allActivitys.get(i).finish();
		}
	}

	// 获取距当前时间多久之前的描述
	public static String getTimeAgo(long curr_time, long publish_time) {
		// Example: a difference of 5,400,000 ms gives 5400 s, then 90 min, then 1 h, so the result
		// is "1小时前"; days are never rolled into larger units, and a negative difference (publish
		// time in the future) yields a negative count with "秒前".
		long cha_num = curr_time - publish_time;
		Log.d("hh", "时间差：：：：：" + cha_num);
		int cha_second = (int) (cha_num / 1000);
		String show_time = "";
		if (cha_second < 60) {
			show_time = cha_second + "秒前";
		} else {
			int cha_minute = cha_second / 60;
			if (cha_minute < 60) {
				show_time = cha_minute + "分钟前";
			} else {
				int cha_hour = cha_minute / 60;
				if (cha_hour < 24) {
					show_time = cha_hour + "小时前";
				} else {
					int cha_day = cha_hour / 24;
					show_time = cha_day + "天前";
				}
			}
		}
		return show_time;
	}

	// 界面标题设置
	public void setTittle(final Activity activity, String tittle) {
		// The activity's layout must contain tittle_tv, back_iv and me_iv, otherwise findViewById
		// returns null and the calls below fail.
		TextView tittle_tv = (TextView) activity.findViewById(R.id.tittle_tv);
		ImageView back_iv = (ImageView) activity.findViewById(R.id.back_iv);
		ImageView me_iv = (ImageView) activity.findViewById(R.id.me_iv);
		tittle_tv.setText(tittle);
		back_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		me_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, PersonActivity.class);
				// The intent is started from the Application context rather than the activity, and
				// Android requires FLAG_ACTIVITY_NEW_TASK for that.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	// 界面无homepage标题设置
	public void setTitleNo(final Activity activity, Object title) {
		// Uses the same header ids as setTitleNohome, but the title may be a String or a string
		// resource id, which parseString resolves.
		TextView tittle_tv = (TextView) activity
				.findViewById(R.id.title_nohome_tv);
		ImageView back_iv = (ImageView) activity
				.findViewById(R.id.back_nohome_iv);
		tittle_tv.setText(parseString(activity, title));
		back_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * Returns a String argument unchanged and treats an Integer as a string resource id looked up
	 * in the given context; null or any other type gives null.
	 */
	public static String parseString(final Context cOntext, Object object) {
		if (object != null) {
			if (object instanceof String) {
				return object.toString();
			} else if (object instanceof Integer) {
				return cOntext.getString(((Integer) object).intValue());
			}
		}
		return null;
	}

	// 界面无homepage标题设置
	public void setTitleNohome(final Activity activity, String tittle) {
		TextView tittle_tv = (TextView) activity
				.findViewById(R.id.title_nohome_tv);
		ImageView back_iv = (ImageView) activity
				.findViewById(R.id.back_nohome_iv);
		tittle_tv.setText(tittle);
		back_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * Sets Constant.HOST: the first entry of ips whose ping succeeds wins and stops the loop, and
	 * each failure resets HOST to ips[0], so if none answers HOST ends as the first candidate.
	 * Example: with the default three entries, if only the second answers, HOST becomes ips[1] and
	 * pingType becomes 1.
	 */
	public void getPingResult() {

		for (int i = 0; i < ips.length; i++) {
			if (getPing(pingNum, ips[i], i)) {
				Constant.HOST = ips[i];
				System.out.println(Constant.HOST + "0000");
				break;
			} else {
				Constant.HOST = ips[0]; // api
			}
		}

	}

	/**
	 * Builds "ping -c <num> -i 0.2 -W 1 <ip>", waits for it and treats exit status 0 as reachable,
	 * recording the index argument as pingType; any exception from starting or waiting returns
	 * false, and the finally block destroys the process in every case.
	 */
	private boolean getPing(String num, String _ip, int ping) {
		Process process = null;
		Runtime run = Runtime.getRuntime();
		boolean iscon = false;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("ping -c").append(" ").append(num).append(" -i 0.2 -W 1")
					.append(" ").append(_ip);
			System.out.println(sb.toString());
			process = run.exec(sb.toString());
			int status = process.waitFor();
			if (status == 0) {
				pingType = ping;
				iscon = true;
			} else {
				iscon = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return iscon;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return iscon;
	}

	/**
	 * synchronized only covers the checks and the thread start; the connect and login work runs on
	 * the new thread, so repeated calls can leave several such threads running at once.
	 */
	public synchronized void connectionChatService() {
		/**
		 * 建立长连接
		 */
		if (LOGIN_IN) {
			if (networkType > 0) {
				Thread connect = new Thread() {
					@Override
					public void run() {
						try {
							// A disconnected connection gets up to 10 connect attempts, and after
							// a failed attempt XmppConnection is asked for its instance and
							// connection before the next check. The first time the connection
							// reports connected, an unauthenticated service logs in with the phone
							// stored under "login"/"phone", and the loop ends.
							if (SmackImpl.mXMPPConnection != null
									&& !SmackImpl.mXMPPConnection
											.isConnected()) {
								for (int i = 0; i < 10; i++) {
									try {
										SmackImpl.mXMPPConnection.connect();
									} catch (Exception e) {
										e.printStackTrace();
										XmppConnection.getInstance();
										XmppConnection.getConnection();
									}
									if (SmackImpl.mXMPPConnection.isConnected()) {
										if (MainActivity.mXxService != null
												&& !MainActivity.mXxService
														.isAuthenticated()) {
											MainActivity.mXxService
													.Login(FDSharedPreferencesUtil
															.get(MyApplication.mInstance,
																	"login",
																	"phone"),
															Constant.password);
										}
										break;
									}
								}
							} else if (SmackImpl.mXMPPConnection != null
									&& SmackImpl.mXMPPConnection.isConnected()) {
								// The loop always breaks after its first pass, so an already
								// connected session gets at most one login attempt.
								for (int i = 0; i < 10; i++) {
									if (MainActivity.mXxService != null
											&& !MainActivity.mXxService
													.isAuthenticated()) {
										MainActivity.mXxService
												.Login(FDSharedPreferencesUtil
														.get(MyApplication.mInstance,
																"login",
																"phone"),
														Constant.password);
									}
									break;
								}
							}
							Log.i("connectChatServer", "是否已经连接"
									+ SmackImpl.mXMPPConnection.isConnected());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				try {
					connect.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 单聊处理后的历史记录保存
	public void saveLastConsultDb(HashMap<String, Object> chat_item) {
		// Keeps one history row per friend_id: the existing row with that consult_id is deleted
		// before the new one is saved, so the list holds only the latest message for each chat.
		try {
			String friend_id = DataUtils.getString(chat_item, "friend_id")
					.toString().trim();
			db = XutilsDB.getInstance(getApplicationContext());
			// 先判断表中是否存在某项 存在删除 没有忽略
			consultHistoryEntity = db.findFirst(Selector
					.from(ConsultHistoryEntity.class)
					.where("consult_id", "=", friend_id));
			if (consultHistoryEntity != null) {
				db.delete(consultHistoryEntity);
			}
			consultHistoryEntity = new ConsultHistoryEntity();
			consultHistoryEntity.setConsult_id(DataUtils.getString(chat_item,
					"friend_id").toString().trim());// 列表id
			// The numeric id is parsed from msg_type; a non-numeric value throws
			// NumberFormatException, which the DbException handler does not catch, and by then the
			// old row has already been deleted.
			consultHistoryEntity.setId(Integer.parseInt(DataUtils.getString(
					chat_item, "msg_type").toString().trim()));
			consultHistoryEntity.setMsg_type(DataUtils.getString(chat_item,
					"msg_type").toString().trim());

			consultHistoryEntity.setMessage_table(DataUtils.getString(
					chat_item, "group_id"));
			// Each optional field below prefers one key and falls back to a second: add_time then
			// publish_date, and message then content. When neither key has a value, these two are
			// left unset, while title, account, head and name fall back to "" or "未知".
			if (DataUtils.getString(chat_item, "add_time") != null
					&& !"".equals(DataUtils.getString(chat_item, "add_time")
							.toString())) {
				consultHistoryEntity.setAdd_time(DataUtils.getString(chat_item,
						"add_time").toString().trim());
			} else if (DataUtils.getString(chat_item, "publish_date") != null
					&& !""
							.equals(DataUtils
									.getString(chat_item, "publish_date")
									.toString())) {
				consultHistoryEntity.setAdd_time(DataUtils.getString(chat_item,
						"publish_date").toString().trim());
			}
			if (DataUtils.getString(chat_item, "message") != null
					&& !"".equals(DataUtils.getString(chat_item, "message")
							.toString())) {
				consultHistoryEntity.setMessage(DataUtils.getString(chat_item,
						"message").toString().trim());
			} else if (DataUtils.getString(chat_item, "content") != null
					&& !"".equals(DataUtils.getString(chat_item, "content")
							.toString())) {
				consultHistoryEntity.setMessage(DataUtils.getString(chat_item,
						"content").toString().trim());
			}
			if (DataUtils.getString(chat_item, "title") != null
					&& !"".equals(DataUtils.getString(chat_item, "title")
							.toString())) {
				consultHistoryEntity.setTitle(DataUtils.getString(chat_item,
						"title").toString().trim());
			} else {
				consultHistoryEntity.setTitle("");
			}
			// state, pic and voice are read without a presence check, so toString fails if
			// getString returns null for any of them.
			consultHistoryEntity.setState(DataUtils.getString(chat_item,
					"state").toString().trim());
			consultHistoryEntity.setPic(DataUtils.getString(chat_item, "pic")
					.toString().trim());
			consultHistoryEntity.setVoice(DataUtils.getString(chat_item,
					"voice").toString().trim());

			if (DataUtils.getString(chat_item, "account") != null
					&& !"".equals(DataUtils.getString(chat_item, "account")
							.toString())) {
				String ac = DataUtils.getString(chat_item, "account")
						.toString();
				// Keeps only the text after the last underscore, so "abc_def_123" becomes "123";
				// an account without an underscore is stored as is.
				if (ac.contains("_")) {
					ac = ac.substring(ac.lastIndexOf("_") + 1);
				}

				consultHistoryEntity.setAccount(ac);

			} else if (DataUtils.getString(chat_item, "phone") != null
					&& !"".equals(DataUtils.getString(chat_item, "phone")
							.toString())) {
				consultHistoryEntity.setAccount(DataUtils.getString(chat_item,
						"phone").toString().trim());
			} else {
				consultHistoryEntity.setAccount("");
			}
			if (DataUtils.getString(chat_item, "friend_head") != null
					&& !"".equals(DataUtils.getString(chat_item, "friend_head")
							.toString())) {
				consultHistoryEntity.setConsult_head(DataUtils.getString(
						chat_item, "friend_head").toString().trim());
			} else if (DataUtils.getString(chat_item, "sender_thumb") != null
					&& !"".equals(DataUtils
							.getString(chat_item, "sender_thumb").toString())) {
				consultHistoryEntity.setConsult_head(DataUtils.getString(
						chat_item, "sender_thumb").toString().trim());
			} else {
				consultHistoryEntity.setConsult_head("");
			}
			if (DataUtils.getString(chat_item, "friend_name") != null
					&& !"".equals(DataUtils.getString(chat_item, "friend_name")
							.toString())) {
				consultHistoryEntity.setConsult_name(DataUtils.getString(
						chat_item, "friend_name").toString().trim());
			} else if (DataUtils.getString(chat_item, "name") != null
					&& !"".equals(DataUtils.getString(chat_item, "name")
							.toString())) {
				consultHistoryEntity.setConsult_name(DataUtils.getString(
						chat_item, "name").toString().trim());
			} else {
				consultHistoryEntity.setConsult_name("未知");
			}
			// The doctor id comes from the static DOC_ID here, whereas saveLastFriendDb reads it
			// from shared preferences.
			consultHistoryEntity.setDoc_id(DOC_ID);
			// A save failure is printed and swallowed, which leaves the chat with no history row
			// because the old one was already deleted.
			try {
				db.save(consultHistoryEntity);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	// 双方聊处理后的历史记录保存
	public synchronized void saveLastFriendDb(HashMap<String, Object> chat_item) {
		// Uses the same field mapping and delete-then-save order as saveLastConsultDb; it differs
		// only in being synchronized and in taking doc_id from the "msd" preferences.
		try {
			String friend_id = DataUtils.getString(chat_item, "friend_id")
					.toString().trim();
			db = XutilsDB.getInstance(getApplicationContext());
			// 先判断表中是否存在某项 存在删除 没有忽略
			consultHistoryEntity = db.findFirst(Selector
					.from(ConsultHistoryEntity.class)
					.where("consult_id", "=", friend_id));
			if (consultHistoryEntity != null) {
				db.delete(consultHistoryEntity);
			}
			consultHistoryEntity = new ConsultHistoryEntity();
			consultHistoryEntity.setConsult_id(DataUtils.getString(chat_item,
					"friend_id").toString().trim());// 列表id
			consultHistoryEntity.setId(Integer.parseInt(DataUtils.getString(
					chat_item, "msg_type").toString().trim()));
			consultHistoryEntity.setMsg_type(DataUtils.getString(chat_item,
					"msg_type").toString().trim());

			consultHistoryEntity.setMessage_table(DataUtils.getString(
					chat_item, "group_id"));
			if (DataUtils.getString(chat_item, "add_time") != null
					&& !"".equals(DataUtils.getString(chat_item, "add_time")
							.toString())) {
				consultHistoryEntity.setAdd_time(DataUtils.getString(chat_item,
						"add_time").toString().trim());
			} else if (DataUtils.getString(chat_item, "publish_date") != null
					&& !""
							.equals(DataUtils
									.getString(chat_item, "publish_date")
									.toString())) {
				consultHistoryEntity.setAdd_time(DataUtils.getString(chat_item,
						"publish_date").toString().trim());
			}
			if (DataUtils.getString(chat_item, "message") != null
					&& !"".equals(DataUtils.getString(chat_item, "message")
							.toString())) {
				consultHistoryEntity.setMessage(DataUtils.getString(chat_item,
						"message").toString().trim());
			} else if (DataUtils.getString(chat_item, "content") != null
					&& !"".equals(DataUtils.getString(chat_item, "content")
							.toString())) {
				consultHistoryEntity.setMessage(DataUtils.getString(chat_item,
						"content").toString().trim());
			}
			if (DataUtils.getString(chat_item, "title") != null
					&& !"".equals(DataUtils.getString(chat_item, "title")
							.toString())) {
				consultHistoryEntity.setTitle(DataUtils.getString(chat_item,
						"title").toString().trim());
			} else {
				consultHistoryEntity.setTitle("");
			}
			consultHistoryEntity.setState(DataUtils.getString(chat_item,
					"state").toString().trim());
			consultHistoryEntity.setPic(DataUtils.getString(chat_item, "pic")
					.toString().trim());
			consultHistoryEntity.setVoice(DataUtils.getString(chat_item,
					"voice").toString().trim());

			if (DataUtils.getString(chat_item, "account") != null
					&& !"".equals(DataUtils.getString(chat_item, "account")
							.toString())) {
				String ac = DataUtils.getString(chat_item, "account")
						.toString();
				if (ac.contains("_")) {
					ac = ac.substring(ac.lastIndexOf("_") + 1);
				}
				consultHistoryEntity.setAccount(ac);
			} else if (DataUtils.getString(chat_item, "phone") != null
					&& !"".equals(DataUtils.getString(chat_item, "phone")
							.toString())) {
				consultHistoryEntity.setAccount(DataUtils.getString(chat_item,
						"phone").toString().trim());
			} else {
				consultHistoryEntity.setAccount("");
			}
			if (DataUtils.getString(chat_item, "friend_head") != null
					&& !"".equals(DataUtils.getString(chat_item, "friend_head")
							.toString())) {
				consultHistoryEntity.setConsult_head(DataUtils.getString(
						chat_item, "friend_head").toString().trim());
			} else if (DataUtils.getString(chat_item, "sender_thumb") != null
					&& !"".equals(DataUtils
							.getString(chat_item, "sender_thumb").toString())) {
				consultHistoryEntity.setConsult_head(DataUtils.getString(
						chat_item, "sender_thumb").toString().trim());
			} else {
				consultHistoryEntity.setConsult_head("");
			}
			if (DataUtils.getString(chat_item, "friend_name") != null
					&& !"".equals(DataUtils.getString(chat_item, "friend_name")
							.toString())) {
				consultHistoryEntity.setConsult_name(DataUtils.getString(
						chat_item, "friend_name").toString().trim());
			} else if (DataUtils.getString(chat_item, "name") != null
					&& !"".equals(DataUtils.getString(chat_item, "name")
							.toString())) {
				consultHistoryEntity.setConsult_name(DataUtils.getString(
						chat_item, "name").toString().trim());
			} else {
				consultHistoryEntity.setConsult_name("未知");
			}
			consultHistoryEntity.setDoc_id(FDSharedPreferencesUtil.get(
					getApplicationContext(), "msd", "doc_id"));
			try {
				db.save(consultHistoryEntity);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	// 删除一行
	public void deleteOneMsg(String friend_id) {
		// Both branches run the same lookup by consult_id and delete the row if one is found.
		// Afterwards consultHistoryEntity holds the deleted row, or null when friend_id had no
		// row, and a missing row is not treated as an error.
		try {
			db = XutilsDB.getInstance(getApplicationContext());
			if (consultHistoryEntity == null) {
				consultHistoryEntity = new ConsultHistoryEntity();
				consultHistoryEntity = db.findFirst(Selector
						.from(ConsultHistoryEntity.class)
						.where("consult_id", "=", friend_id));

				if (consultHistoryEntity != null) {
					db.delete(consultHistoryEntity);
				}
			} else {
				consultHistoryEntity = db.findFirst(Selector
						.from(ConsultHistoryEntity.class)
						.where("consult_id", "=", friend_id));
				if (consultHistoryEntity != null) {
					db.delete(consultHistoryEntity);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

}

/*
 * Shows one client appointment open for bidding and lets the user raise the bid. onCreate reads an
 * appointment map from the launching intent, fills the header and asks the server for the latest
 * bid details; newClientHandler then sets end time, prices, the three increment tiles and either
 * starts a one-second countdown thread or shows the start time. Tapping a tile picks the
 * increment, and the button posts it through addPrice, whose reply goes to addPriceHandler. While
 * the activity is started, a broadcast receiver applies pushed price and time updates. Both
 * handlers and the receiver write the shared fields nowTime, endTime, curr_price and add_price,
 * which the countdown thread and addPrice read.
 */
package com.norterix.net.microsearchdoctor.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.kwapp.net.fastdevelop.utils.FDUnitUtil;
import com.calreto.tools.BitmapUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.CityDBManager;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.PublicUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ClientDetailsBuyActivity extends Activity implements OnClickListener {
	private Context context;
	CityDBManager db;
	/**
	 * Serialized "map" extra from the launching intent; appointment_id, appointment_number,
	 * appointment_sex, appointment_item and budget are read with toString(), so a missing key
	 * throws a NullPointerException.
	 */
	HashMap<String, Object> map;

	/**
	 * Screen size in pixels, filled in onCreate before initView uses it to size the avatar and the
	 * tiles.
	 */
	int width, height;
	private ImageView detail_head_iv;
	private TextView details_no_tv, details_buy_tv, details_city_tv,
			details_project_tv, details_sex_tv, bigin_price_tv,
			latest_price_tv, my_price_tv, details_budget_tv,buy_endtime_tv;
	private TextView hour_tv, minute_tv, seconds_tv;
	private RelativeLayout price_rl1, price_rl2, price_rl3;
	private TextView price_tv1, price_tv2, price_tv3;
	private Button add_price_btn;
	private Dialog dialog;

	String client_key;
	String device_id;
	String doc_id;
	String appointment_id;
	String token;
	FDImageLoader mFdImageLoader;
	NetManagement mNetManagement;
	private MyApplication mMyApplication;

	/**
	 * Increment that addPrice will send: the first entry of the server list at first, then the
	 * text of whichever tile was tapped.
	 */
	String add_price;
	/**
	 * Price sent along with the increment: last_price once bidding has started, start_price
	 * before, and the server's curr_price after a successful raise.
	 */
	String curr_price;
	/**
	 * End time in milliseconds kept as a string, because PublicUtils.getCountDown takes it in that
	 * form.
	 */
	String endTime;
	/**
	 * Raw bid_time from the detail reply; the receiver parses it again when a push says bidding
	 * has not started.
	 */
	String bid_time;
	/**
	 * Countdown value in milliseconds, set from last_time or bid_time times 1000 and reduced by
	 * 1000 on each tick.
	 */
	long nowTime;
	/**
	 * Registered in onStart and unregistered in onStop, so pushes only reach the screen while it
	 * is started.
	 */
	private MessageReceiver messageReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clientdetails_buy);
		context = this;
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		width = mDisplayMetrics.widthPixels;
		height = mDisplayMetrics.heightPixels;
		mFdImageLoader = FDImageLoader.getInstance(context);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		mFdImageLoader.setBitmapShow(true);

		db = new CityDBManager(context);
		mNetManagement = NetManagement.getNetManagement();
		// Turned off before initView, because initView sends the first request at once.
		mNetManagement.setIsToast(false);
		initView();
	}
	@Override
	protected void onStart() {
		super.onStart();
		messageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norterix.net.microsearchdoctor.Price");
		// Listens for the "com.norterix.net.microsearchdoctor.Price" action only.
		registerReceiver(messageReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMyApplication = (MyApplication) getApplication();
		mMyApplication.setTittle(this, "我要加价");
		Log.d("ww", "appointment_id:::::::::" + appointment_id);

	}
	/**
	 * Keeps this activity to one countdown thread; a later call only sets the shared run flag
	 * again.
	 */
	boolean isStart=false;
	private void setTextTime() {
		// Constant.keepThreadRun is static, so this loop keeps running until any onDestroy clears
		// it.
		Constant.keepThreadRun=true;
		if(!isStart){
			isStart=true;
			new Thread() {
				@Override
				public void run() {
					while (Constant.keepThreadRun) {
						try {
							// Each tick sleeps one second before subtracting, so 3,600,000 becomes
							// 3,599,000 after the first tick; the UI work is posted to changePrice
							// because views may only be touched on the main thread.
							sleep(1000);
							nowTime -= 1000;
							changePrice.post(new Runnable() {
								public void run() {

									// When hours, minutes and seconds all read "00", the screen is
									// switched to the ended state before the digits are shown.
									String[] countDown = PublicUtils.getCountDown(
											endTime, nowTime);
									// 判断竞标是否已经结束
									// 如果结束了，设置为竞价结束状态
									if (countDown[0].equals("00")
											&& countDown[1].equals("00")
											&& countDown[2].equals("00")) {
										setEndBuyTime();
									}
									hour_tv.setText(countDown[0]);
									minute_tv.setText(countDown[1]);
									seconds_tv.setText(countDown[2]);
								}
							});

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};
			}.start();
		}
		
	}

	/**
	 * Created while the activity is constructed on the main thread, so the runnables the countdown
	 * thread posts to it run there.
	 */
	Handler changePrice = new Handler() {
	};

	private void initView() {
		TextView brightlight_tv = (TextView) findViewById(R.id.brightlight_tv);
		brightlight_tv.getBackground().setAlpha(90);

		int maxHeight = 0;
		detail_head_iv = (ImageView) findViewById(R.id.detail_head_iv);
		// Avatar side equals (height − dp2px(−6)) × 15 / 80 − dp2px(30); with height 1920 and
		// dp2px giving −18 and 90, that is 1938 × 15 / 80 = 363, minus 90, so 273 px.
		maxHeight = (height - FDUnitUtil.dp2px(this, -6)) * 15 / 80
				- FDUnitUtil.dp2px(this, 30);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				maxHeight, maxHeight);
		// Margins are raw pixels, not dp.
		lp.setMargins(20, 0, 15, 0);
		detail_head_iv.setLayoutParams(lp);

		details_no_tv = (TextView) findViewById(R.id.details_no_tv);
		details_sex_tv = (TextView) findViewById(R.id.details_sex_tv);
		details_city_tv = (TextView) findViewById(R.id.details_city_tv);
		details_project_tv = (TextView) findViewById(R.id.details_project_tv);
		details_budget_tv = (TextView) findViewById(R.id.details_budget_tv);
		details_buy_tv = (TextView) findViewById(R.id.details_buy_tv);
		buy_endtime_tv=(TextView) findViewById(R.id.buy_endtime_tv);
		hour_tv = (TextView) findViewById(R.id.hour_tv);
		minute_tv = (TextView) findViewById(R.id.minute_tv);
		seconds_tv = (TextView) findViewById(R.id.seconds_tv);

		bigin_price_tv = (TextView) findViewById(R.id.bigin_price_tv);
		latest_price_tv = (TextView) findViewById(R.id.latest_price_tv);
		my_price_tv = (TextView) findViewById(R.id.my_price_tv);

		price_rl1 = (RelativeLayout) findViewById(R.id.price_rl1);
		setRlSize(price_rl1);
		price_rl1.setOnClickListener(this);
		price_tv1 = (TextView) findViewById(R.id.price_tv1);
		price_rl2 = (RelativeLayout) findViewById(R.id.price_rl2);
		setRlSize(price_rl2);
		price_rl2.setOnClickListener(this);
		price_tv2 = (TextView) findViewById(R.id.price_tv2);
		price_rl3 = (RelativeLayout) findViewById(R.id.price_rl3);
		setRlSize(price_rl3);
		price_rl3.setOnClickListener(this);
		price_tv3 = (TextView) findViewById(R.id.price_tv3);
		add_price_btn = (Button) findViewById(R.id.add_price_btn);

		// Swaps the button background for the drawable that BitmapUtil.newSelector builds from the
		// current one; onClick does this again before each send.
		add_price_btn.setBackgroundDrawable(BitmapUtil.newSelector(context,
				add_price_btn.getBackground()));
		add_price_btn.setOnClickListener(this);

		map = (HashMap<String, Object>) getIntent().getSerializableExtra("map");

		appointment_id = map.get("appointment_id").toString().trim();
		Log.e("ww", map.toString());

		// Thumbnail and city are optional: a null value becomes an empty string instead of
		// throwing.
		mFdImageLoader.displayImage(
				map.get("member_head_thumbnail") == null ? "" : map.get(
						"member_head_thumbnail").toString().trim(),
				detail_head_iv);
		details_no_tv.setText("编号："
				+ map.get("appointment_number").toString().trim());
		details_sex_tv.setText("性别："
				+ map.get("appointment_sex").toString().trim());

		details_city_tv
				.setText("城市："
						+ (map.get("city") == null ? "" : map.get("city")
								.toString().trim()));

		details_project_tv.setText("项目："
				+ map.get("appointment_item").toString().trim());

		details_budget_tv
				.setText("预算：" + map.get("budget").toString().trim());

		// The request is asynchronous, so its reply is handled after the my_bid text below has
		// been set.
		initData();

		if (map.get("my_bid") != null) {
			my_price_tv.setText(map.get("my_bid").toString().trim());
		} else {
			my_price_tv.setText("0");
		}

		setSeletor();
	}

	private void initData() {
		// Keys and values are paired by index, so both arrays must keep the same order.
		String[] postKey = { "client_key", "device_id", "token", "doc_id",
				"appointment_id" };
		// Must run before postValue is built, because the array copies the field values as they
		// are at that moment.
		getPostData();
		String[] postValue = { client_key, device_id, token, doc_id,
				appointment_id };
		// Passes null as the last argument where addPrice passes a waiting text.
		mNetManagement.getJson(this, newClientHandler, postKey, postValue,
				Interfaces.LAST_CLIENT_DETAIL, null);
	}

	private Handler newClientHandler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			HashMap<String, Object> dataMap;
			switch (msg.what) {
			// Only messages whose what is 2002 are handled; anything else is ignored.
			case 2002:
				dataMap = (HashMap<String, Object>) msg.obj;
				if (dataMap.get("state") != null) {
					String state = dataMap.get("state").toString().trim();
					// "-10001" also contains "10001", so that code is excluded here and handled by
					// the branch that logs incomplete parameters.
					if (state.contains("10001") && !state.contains("-10001")) {

						String end_time = dataMap.get("end_time").toString()
								.trim();
						// Seconds to milliseconds: "120" becomes 120000. A value that does not
						// parse throws, because only the bid_time parse below is caught.
						long end_timeL =(long) Long.valueOf(end_time) * 1000;
						Date date = new Date(end_timeL);
						SimpleDateFormat fm = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String end_timeStr = fm.format(date);
						buy_endtime_tv.setText("竞购结束时间："+end_timeStr);
						endTime=end_timeL+"";
						String now_time=dataMap.get("last_time").toString().trim();
						nowTime=(long) Long.valueOf(now_time) * 1000;
						String start_price = dataMap.get("start_price").toString().trim();
						bigin_price_tv.setText("起始价：" + start_price+ "元");
						String last_price = dataMap.get("last_price").toString().trim();
						// An is_start of "1" means bidding is open: negative remaining time ends
						// it, otherwise the countdown starts, and the latest price becomes
						// curr_price. Any other value shows the start time from bid_time and uses
						// the start price.
						if (dataMap.get("is_start") != null
								&& dataMap.get("is_start").toString().trim()
										.equals("1")) {
							if(nowTime<0){
								setEndBuyTime();
							}else{
								details_buy_tv.setText("竞价中...");
								setTextTime();
							}
							
							curr_price=last_price;
						} else {
							bid_time = dataMap.get("bid_time").toString().trim();
							try {
								nowTime = (long) Long.valueOf(bid_time) * 1000;
							} catch (Exception e) {
								e.printStackTrace();
							}
							details_buy_tv.setText("未开始...");
							details_buy_tv.setTextColor(Color.GRAY);
							// The not-started branch never starts the countdown thread; the digits
							// are set once from bid_time.
							PublicUtils.setBidTime(bid_time, hour_tv, minute_tv,
									seconds_tv);
							
							curr_price=start_price;
						}
						latest_price_tv.setText("最新出价：" + last_price + "元");

						// The list needs at least three entries, or get(1) or get(2) throws; the
						// first one is the default increment.
						ArrayList<Object> add_pricelist = (ArrayList<Object>) dataMap.get("add_price");
						
						price_tv1.setText(add_pricelist.get(0).toString().trim());
						add_price = add_pricelist.get(0).toString().trim();
						price_tv2.setText(add_pricelist.get(1).toString().trim());
						price_tv3.setText(add_pricelist.get(2).toString().trim());

					} else if (state.contains("-10001")) {
						Log.d("ww", "参数不完整");
					} else if (state.contains("-10002")) {
						// On -10002 the user is sent to LoginActivity and this screen is closed.
						FDToastUtil.show(ClientDetailsBuyActivity.this,
								"你的账号已过期或在其他地方登录，请重新登录");
						Intent intent = new Intent();
						intent.setClass(ClientDetailsBuyActivity.this, LoginActivity.class);
						startActivity(intent);
						ClientDetailsBuyActivity.this.finish();
						Log.d("ww", "安全验证失败");
					} else if (state.contains("-10003")) {
						Log.d("ww", "系统错误，请稍后重试");
					}
				}
				break;
			default:
				break;
			}
		};
	};

	private void setRlSize(RelativeLayout rl) {
		int maxHeight = 0;
		// Tile side equals (width − dp2px(90)) × 14 / 46; with width 1080 and dp2px giving 270,
		// that is 810 × 14 / 46 = 246 px.
		maxHeight = (width - FDUnitUtil.dp2px(this, 90)) * 14 / 46;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				maxHeight, maxHeight);
		rl.setLayoutParams(lp);
	}

	void getPostData() {
		client_key = "YOUR_CLIENT_KEY";
		// Device id, token and doc id come from the "msd" shared preferences on every call, so a
		// new login takes effect on the next request.
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		appointment_id = map.get("appointment_id").toString().trim();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each tile click marks its own tile red and the other two green, wraps the new
		// backgrounds again, and takes the tile's text as the increment.
		case R.id.price_rl1:
			price_rl1.setBackgroundResource(R.drawable.red_radiobutton_bg);
			price_rl2.setBackgroundResource(R.drawable.green_radiobutton_bg);
			price_rl3.setBackgroundResource(R.drawable.green_radiobutton_bg);
			setSeletor();
			add_price = price_tv1.getText().toString().trim();
			break;
		case R.id.price_rl2:
			price_rl1.setBackgroundResource(R.drawable.green_radiobutton_bg);
			price_rl2.setBackgroundResource(R.drawable.red_radiobutton_bg);
			price_rl3.setBackgroundResource(R.drawable.green_radiobutton_bg);
			setSeletor();
			add_price = price_tv2.getText().toString().trim();
			break;
		case R.id.price_rl3:
			price_rl1.setBackgroundResource(R.drawable.green_radiobutton_bg);
			price_rl2.setBackgroundResource(R.drawable.green_radiobutton_bg);
			price_rl3.setBackgroundResource(R.drawable.red_radiobutton_bg);
			setSeletor();
			add_price = price_tv3.getText().toString().trim();
			break;
		case R.id.add_price_btn:
			add_price_btn.setBackgroundDrawable(BitmapUtil.newSelector(context,
					add_price_btn.getBackground()));
			addPrice();
			break;
		default:
			break;
		}
	}

	/**
	 * setBackgroundResource replaces the wrapped drawable, so this must run after each background
	 * change for the tiles to keep their selector.
	 */
	public void setSeletor() {
		price_rl1.setBackgroundDrawable(BitmapUtil.newSelector(context,
				price_rl1.getBackground()));
		price_rl2.setBackgroundDrawable(BitmapUtil.newSelector(context,
				price_rl2.getBackground()));
		price_rl3.setBackgroundDrawable(BitmapUtil.newSelector(context,
				price_rl3.getBackground()));
	}

	Handler addPriceHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			HashMap<String, Object> dataMap;
			switch (msg.what) {
			case 2002:
				dataMap = (HashMap<String, Object>) msg.obj;
				if (dataMap.get("state") != null) {
					String state = dataMap.get("state").toString().trim();
					// On a successful raise, end time, status and prices are refreshed, and
					// setTextTime makes sure the countdown is running; the returned curr_price is
					// also shown as the user's own price.
					if (state.contains("10001") && !state.contains("-10001")) {
						FDToastUtil.show(context, "加价成功");
						String end_time = dataMap.get("end_time").toString()
								.trim();
						long end_timeL =(long) Long.valueOf(end_time) * 1000;
						Date date = new Date(end_timeL);
						SimpleDateFormat fm = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String end_timeStr = fm.format(date);
						buy_endtime_tv.setText("竞价结束时间："+end_timeStr);
						endTime=end_timeL+"";
						setTextTime();
						details_buy_tv.setText("竞价中...");
						details_buy_tv.setTextColor(Color.RED);
						bigin_price_tv.setText("起始价："
								+ dataMap.get("start_price").toString().trim()
								+ "元");
						latest_price_tv.setText("最新出价："
								+ dataMap.get("curr_price").toString().trim()
								+ "元");
						curr_price=dataMap.get("curr_price").toString().trim();
						my_price_tv.setText(curr_price+"");
					} else if (state.contains("-10001")) {
						Log.d("ww", "参数不完整");
					} else if (state.contains("-10002")) {
						FDToastUtil.show(ClientDetailsBuyActivity.this,
								"你的账号已过期或在其他地方登录，请重新登录");
						Intent intent = new Intent();
						intent.setClass(ClientDetailsBuyActivity.this, LoginActivity.class);
						startActivity(intent);
						ClientDetailsBuyActivity.this.finish();
						initData();
					} else if (state.contains("-10003")) {
						// On -10003 (shown as low balance) and -10004 (raise failed), initData
						// fetches fresh details so the screen matches the server again.
						FDToastUtil.show(context, "账户余额不足");
						initData();
					} else if (state.contains("-10004")) {
						FDToastUtil.show(context, "加价失败");
						initData();
					}
				}
				break;
			default:
				break;
			}
		};
	};

	private void addPrice() {
		String[] postKey = { "client_key", "device_id", "token", "doc_id",
				"appointment_id", "add_price","curr_price" };
		getPostData();
		String[] postValue = { client_key, device_id, token, doc_id,
				appointment_id, PublicUtils.getEncrypt(add_price),PublicUtils.getEncrypt(curr_price) };
		mNetManagement.getJson(this, addPriceHandler, postKey, postValue,
				Interfaces.ADD_BID, "请稍后。。");
	}

	/**
	 * Ended state: grey status and the end-of-bid button image, with setClickable(false) so the
	 * button takes no more clicks.
	 */
	public void setEndBuyTime() {
		details_buy_tv.setText("竞价结束..");
		details_buy_tv.setTextColor(Color.GRAY);
		add_price_btn.setBackgroundResource(R.drawable.newendprice);
		add_price_btn.setText("竞价结束");
		add_price_btn.setClickable(false);
	}
public void showDialog(){
	
	View view= LayoutInflater.from(this)        
			.inflate(R.layout.dialog_jingjia, null);
	 TextView buy_alert_tv=(TextView)view.findViewById(R.id.buy_alert_tv);
	 String munber=	 map.get("appointment_number").toString().trim();
	 // The text tells the user they have won the numbered client and that full details will reach
	 // their appointment list within twelve hours.
	 buy_alert_tv.setText("恭喜您，您已获得"+munber+"号客户，我们会在12小时内江完整详细的客户资料发至您的预约管理，请注意查收。");
	 dialog=new AlertDialog.Builder(this).create();
	 
	 dialog.getWindow().setGravity(Gravity.CENTER);
		// show() comes before setContentView so that the dialog's window exists when its content
		// is replaced.
		dialog.show();
		dialog.setContentView(view);
		view.findViewById(R.id.btnbtntbtnjingjia)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {		
				// Closing the dialog also finishes the activity.
				dialog.dismiss();
				ClientDetailsBuyActivity.this.finish();
				}
		});
		dialog.show();
}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static flag ends the countdown loop after its current sleep.
		Constant.keepThreadRun=false;
	}
	private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Reads the pushed "map" extra; last_time and end_time must be present and
				// numeric, or this throws.
				HashMap<String, Object>  map=(HashMap<String, Object>) intent.getExtras().get("map");
				String now_time=map.get("last_time").toString().trim();
				nowTime=(long) Long.valueOf(now_time) * 1000;
				latest_price_tv.setText("最新出价：" + map.get("last_price") + "元");
				String end_time = map.get("end_time").toString()
						.trim();
				long end_timeL =(long) Long.valueOf(end_time) * 1000;
				Date date = new Date(end_timeL);
				SimpleDateFormat fm = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String end_timeStr = fm.format(date);
				buy_endtime_tv.setText("竞价结束时间："+end_timeStr);
				endTime=end_timeL+"";
				// Bidding open: the screen shows the ended or running state, and setTextTime is
				// called in both cases. Not open: nowTime is taken from the bid_time saved by the
				// detail reply, and a failed parse is caught, which leaves nowTime at the
				// last_time value.
				if (map.get("is_start") != null
						&& map.get("is_start").toString().trim()
								.equals("1")) {
					if(nowTime<0){
						setEndBuyTime();
					}else{
						details_buy_tv.setTextColor(Color.RED);
						details_buy_tv.setText("竞价中...");
					}
					
					setTextTime();
				}else{
					try {
						nowTime = (long) Long.valueOf(bid_time) * 1000;
					} catch (Exception e) {
						e.printStackTrace();
					}
					details_buy_tv.setText("未开始...");
					details_buy_tv.setTextColor(Color.GRAY);
				}
			}
		}
	}
}

/*
 * Shows a ranking screen for a paid placement bid within a subject and province, and lets the
 * current doctor change their bid price and how long it lasts. On each resume, getDefault reads
 * the stored identity and placement values through getData and asks NetManagement for the ranking
 * list. The reply arrives at defaultHandler, which stores it in data and fills the highest-bid,
 * lowest-bid, system-price and own-ranking views. Pressing the adjust button opens a date-time and
 * price dialog seeded from data; its buttons call adjustPrice, whose reply goes to adjustHandler,
 * which shows a result message and, on success, reloads the ranking. initView must run before any
 * handler or click, since they use the views and context it assigns.
 */
package com.norterix.net.microsearchdoctor.marketing.nearby;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.DateTimePickerDialogUtil;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * @desc 排行榜界面
 */
public class RankingFragment extends BaseFragment implements View.OnClickListener {
	private Button btn_adjust_price;
	/**
	 * tv shows the hint for a placement no doctor has taken yet; tv1 is shown in place of
	 * tv_my_ranking when the reply's myprice is "--".
	 */
	private TextView tv, tv1;// 当前位置没有医生抢占的提示

	// 跟服务器交互要传的参数
	private String client_key;// 身份标识
	/**
	 * Together with client_key, these fields are overwritten by getData before each request and
	 * sent in the same order as the key arrays in getDefault and adjustPrice.
	 */
	private String device_id;// 设备唯一标识
	private String token;
	private String doc_id;
	private String subject_id;// 推广科目
	private String province_id;// 推广的省
	/**
	 * Assigned from getActivity in initView and used for preference reads and network calls.
	 */
	private Context context;

	// 最近一次获取到的排行数据
	private HashMap<String, Object> data;

	// 第一名医生信息
	private TextView tv_highest_doctor;
	private TextView tv_highest_hospital;
	private TextView tv_highest_price;
	private TextView tv_highest_time;
	private TextView tv_highest_pay_click_num;
	private TextView tv_highest_total_click_num;

	// 最后一名医生信息
	private TextView tv_lowest_doctor;
	private TextView tv_lowest_hospital;
	private TextView tv_lowest_price;
	private TextView tv_lowest_time;
	private TextView tv_lowest_pay_click_num;
	private TextView tv_lowest_total_click_num;
	// 系统默认出价
	private TextView tv_system_price;
	// 我的排名信息
	private TextView tv_my_ranking;

	private View contentView;// 内容布局视图

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null root means the layout's own root layout attributes are not
		// applied, so MATCH_PARENT on both axes is set explicitly below.
		contentView = inflater.inflate(R.layout.fragment_ranking, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(params);
		// 初始化控件
		initView();
		return contentView;
	}

	/**
	 * @desc 初始化控件
	 * @return void
	 */
	private void initView() {
		context = getActivity();
		tv_highest_doctor = (TextView) contentView
				.findViewById(R.id.tv_highest_doctor);// 医生
		tv_highest_price = (TextView) contentView
				.findViewById(R.id.tv_highest_price);// 价格
		tv_highest_hospital = (TextView) contentView
				.findViewById(R.id.tv_highest_hospital);// 医院
		tv_highest_time = (TextView) contentView
				.findViewById(R.id.tv_highest_time);// 时间
		tv_highest_pay_click_num = (TextView) contentView
				.findViewById(R.id.tv_highest_pay_click_num);// 点击数
		tv_highest_total_click_num = (TextView) contentView
				.findViewById(R.id.tv_highest_total_click_num);// 访问数

		tv_lowest_doctor = (TextView) contentView
				.findViewById(R.id.tv_lowest_doctor);// 医生
		tv_lowest_price = (TextView) contentView
				.findViewById(R.id.tv_lowest_price);// 价格
		tv_lowest_hospital = (TextView) contentView
				.findViewById(R.id.tv_lowest_hospital);// 医院
		tv_lowest_time = (TextView) contentView
				.findViewById(R.id.tv_lowest_time);// 时间
		tv_lowest_pay_click_num = (TextView) contentView
				.findViewById(R.id.tv_lowest_pay_click_num);// 点击数
		tv_lowest_total_click_num = (TextView) contentView
				.findViewById(R.id.tv_lowest_total_click_num);// 访问数

		tv_system_price = (TextView) contentView
				.findViewById(R.id.tv_system_price);
		tv_my_ranking = (TextView) contentView.findViewById(R.id.tv_my_ranking);

		btn_adjust_price = (Button) contentView
				.findViewById(R.id.btn_adjust_price);

		tv = (TextView) contentView.findViewById(R.id.tv);
		tv1 = (TextView) contentView.findViewById(R.id.tv1);

		btn_adjust_price.setOnClickListener(this);
		// data starts empty, so a click on the adjust button before the first ranking reply reads
		// myprice and my_lasttime from an empty map.
		data = new HashMap<String, Object>();
	}

	@Override
	public void onResume() {
		// Requesting here refreshes the ranking every time the fragment comes back into view, not
		// only on first creation; the empty prompt is passed on to NetManagement.
		super.onResume();
		// 获取默认排行
		getDefault("");
	}

	/**
	 * Reads device_id, token, doc_id, subject_id and province_id from the "msd" preferences; if a
	 * read throws, it is only printed and the later fields keep their previous values.
	 */
	private void getData() {
		// 获取保存的数据
		try {
			client_key = "YOUR_CLIENT_KEY";
			device_id = FDSharedPreferencesUtil.get(context,
					"msd", "device_id");
			token = FDSharedPreferencesUtil.get(context,
					"msd", "token");
			doc_id = FDSharedPreferencesUtil.get(context,
					"msd", "doc_id");
			subject_id = FDSharedPreferencesUtil.get(context,
					"msd", "subject_id");
			province_id = FDSharedPreferencesUtil.get(context,
					"msd", "province_id");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives the reply of getDefault's getJson request; only what 2002 is handled, and obj is
	 * cast to a HashMap of reply fields.
	 */
	private final Handler defaultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				try {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) (msg.obj);
					// Clearing before copying keeps keys from an earlier reply out of this one;
					// onClick later reads myprice and my_lasttime from data.
					data.clear();
					data.putAll(map);
					String highest_pay_click_num;
					highest_pay_click_num = DataUtils.getString(map, "exist_highest")
							.toString().trim();
					String myprice = DataUtils.getString(map, "myprice")
							.toString().trim();
					// A myprice of "--" means no bid of one's own, so the no-bid hint tv1 replaces
					// the ranking text.
					if (myprice.equals("--")) {
						tv1.setVisibility(View.VISIBLE);
						tv_my_ranking.setVisibility(View.GONE);
					} else {
						tv1.setVisibility(View.GONE);
						tv_my_ranking.setVisibility(View.VISIBLE);
					}
					// When exist_highest contains the character 0, tv shows a hint built with the
					// stored subject_name; otherwise the hint is hidden.
					if (highest_pay_click_num.contains("0")) {
						// 当前地区、科目没有医生信息时提示无数据
						String subject_name = FDSharedPreferencesUtil.get(
								getActivity(), "msd",
								"subject_name");
						tv.setText("当前" + subject_name + "尚无医生抢占排位，快去抢占吧！");
						tv.setVisibility(View.VISIBLE);
					} else {
						tv.setVisibility(View.GONE);
					}

					// Each view below shows an empty string when DataUtils returns the text
					// "null", and otherwise the map value's toString.
					tv_highest_doctor
							.setText(DataUtils.getString(map,
									"highest_doctor_name").equals("null") ? ""
									: map.get("highest_doctor_name").toString());
					tv_highest_hospital.setText(DataUtils.getString(map,
							"highest_hospital_name").equals("null") ? "" : map
							.get("highest_hospital_name").toString());
					tv_highest_price
							.setText(DataUtils.getString(map, "highest_price")
									.equals("null") ? "" : map.get(
									"highest_price").toString());
					tv_highest_time.setText(DataUtils.getString(map,
							"highest_edit_time").equals("null") ? "" : map.get(
							"highest_edit_time").toString());
					tv_highest_pay_click_num.setText(DataUtils.getString(map,
							"highest_pay_click_num").equals("null") ? ""
							: map.get("highest_pay_click_num").toString());
					tv_highest_total_click_num.setText(DataUtils.getString(map,
							"highest_total_click_num").equals("null") ? ""
							: map.get("highest_total_click_num").toString());

					tv_lowest_doctor
							.setText(DataUtils
									.getString(map, "lowest_doctor_name")
									.equals("null") ? "" : map.get(
									"lowest_doctor_name").toString());
					tv_lowest_hospital.setText(DataUtils.getString(map,
							"lowest_hospital_name").equals("null") ? "" : map
							.get("lowest_hospital_name").toString());
					tv_lowest_price
							.setText(DataUtils.getString(map, "lowest_price")
									.equals("null") ? "" : map.get(
									"lowest_price").toString());
					tv_lowest_time.setText(DataUtils.getString(map,
							"lowest_edit_time").equals("null") ? "" : map.get(
							"lowest_edit_time").toString());
					tv_lowest_pay_click_num.setText(DataUtils.getString(map,
							"lowest_pay_click_num").equals("null") ? "" : map
							.get("lowest_pay_click_num").toString());
					tv_lowest_total_click_num
							.setText(DataUtils.getString(map,
									"lowest_total_click_num").equals("null") ? ""
									: map.get("lowest_total_click_num")
											.toString());

					// system_price goes into the minimum-bid notice unchanged.
					String system_price = DataUtils.getString(map,
							"system_price");
					tv_system_price
							.setText("提示：出价不能低于系统默认价格"
									+ system_price
									+ "元，如果取消竞价，请调整价格，将持续事件改为当天时间！！");

					String myPrce = DataUtils.getString(map, "myprice");
					String myNum = DataUtils.getString(map, "my_num");
					// "--" placeholders become "0" for display, so myprice "--" and my_num "--"
					// read as a bid of 0 in position 0.
					if (myPrce.equals("--")) {
						myPrce = "0";
					}
					if (myNum.equals("--")) {
						myNum = "0";
					}

					// Html.fromHtml turns the font tags into red price, position and end time; if
					// my_lasttime is absent, map.get returns null and toString throws, the catch
					// prints it, and tv_my_ranking keeps its old text while the views set above
					// stay updated.
					String string = "您现在的出价：<font color='red'>"
							+ myPrce
							+ "</font>元，在所有出价的医生中排在第<font color='red'>"
							+ myNum
							+ "</font>位。该价格持续时间到<font color='red'>"
							+ map.get("my_lasttime").toString()
							+ "</font>，在这段时间内您可以选择等待前面的医生退出竞争来提高排名或者通过提高价格来提高位置。";
					tv_my_ranking.setText(Html.fromHtml(string));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

		}
	};

	/**
	 * Keys and values are parallel arrays, so their order must match; getData runs first so the
	 * values reflect the current preferences.
	 */
	private void getDefault(String prompt) {
		String[] keys = { "client_key", "device_id", "token", "doc_id",
				"subject_id", "province_id" };
		getData();
		String[] values = { client_key, device_id, token, doc_id, subject_id,
				province_id };
		NetManagement.getNetManagement().getJson(context, defaultHandler, keys,
				values, Interfaces.REGION_DOCTOR_LIST, prompt);
	}

	// 调整价格
	private void adjustPrice(String prompt, String optTime, String price) {

		// The same six keys as getDefault plus price and last_time, kept in step with the values
		// array below.
		String[] keys = { "client_key", "device_id", "token", "doc_id",
				"subject_id", "province_id", "price", "last_time" };
		getData();
		String[] values = { client_key, device_id, token, doc_id, subject_id,
				province_id, price, optTime };
		// getString is used here instead of getJson, so adjustHandler receives the reply as raw
		// text and matches codes inside it.
		NetManagement.getNetManagement().getString(context, adjustHandler,
				keys, values, Interfaces.CHANGE_REGION_PRICE, prompt);

	}

	private final Handler adjustHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				try {
					String content = (String) msg.obj;
					// "-10001" also contains "10001", so the negative code is excluded explicitly;
					// on success the ranking is reloaded with getDefault(null) and a toast is
					// shown.
					if (content.contains("10001")
							&& !content.contains("-10001")) {
						getDefault(null);
						Toast.makeText(getActivity(), "调整成功",
								Toast.LENGTH_SHORT).show();
					} else if (content.contains("-10001")) {
						// Codes -10001 and -10003 are only logged; the other negative codes also
						// show a toast to the user.
						Log.d("ww", "参数不完整");
					} else if (content.contains("-10002")) {
						// Shows the expired-or-elsewhere-login message and opens LoginActivity.
						FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
						// 重新校验出错，需要重新登录
						startActivity(new Intent().setClass(getActivity(),
								LoginActivity.class));
					} else if (content.contains("-10003")) {
						Log.d("ww", "系统错误，请稍后重试！");
					} else if (content.contains("-10004")) {
						Log.d("ww", "系统错误，请稍后重试！");
						FDToastUtil.show(getActivity(), "您的账号余额不足");
					} else if (content.contains("-10005")) {
						Log.d("ww", "系统错误，请稍后重试！");
						FDToastUtil.show(getActivity(), "价格不能低于系统价格");
					} else if (content.contains("-10007")) {
						Log.d("ww", "系统错误，请稍后重试！");
						FDToastUtil.show(getActivity(), "您选择的持续时间不能低于当前时间");
					} else if (content.contains("-10008")) {
						Log.d("ww", "系统错误，请稍后重试！");
						FDToastUtil.show(getActivity(), "加价的幅度必须为整数");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_adjust_price:
			// The dialog is seeded with the current bid, with "--" turned into "0".
			String myString = DataUtils.getString(data, "myprice");
			if (myString.equals("--")) {
				myString = "0";
			}
			String time = DataUtils.getString(data, "my_lasttime");
			SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// A "长期" end time is replaced by the current time in yyyy-MM-dd HH:mm form, so the
			// picker starts from a concrete time.
			if ("长期".equals(time)) {
				time = sfd.format(System.currentTimeMillis());
			}
			AlertDialog.Builder builder = DateTimePickerDialogUtil.createDialog(
					getActivity(), time, myString);
			// 点击事件处理
			builder.setPositiveButton(
					"确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Confirm sends the date-time and price read from
							// DateTimePickerDialogUtil at the moment of the press.
							adjustPrice(null, DateTimePickerDialogUtil
									.getDateTime(), DateTimePickerDialogUtil
									.getPrice());
						}
					}).setNegativeButton("长期",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The "长期" button sends "0" as last_time, with the price taken from
							// the picker.
							adjustPrice(null, "0",
									DateTimePickerDialogUtil.getPrice());
						}
					});
			builder.create().show();
			break;
		}

	}
}

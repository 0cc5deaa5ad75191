/*
 * Lets a doctor buy a star-doctor slot: the screen shows the stored subject name and the price
 * passed in by the list screen, and collects an advertising line plus start and end dates picked
 * in calendar dialogs. onCreate builds the views and reads the stored credentials. The buy button
 * validates the inputs, rereads the credentials and posts them through NetManagement, whose reply
 * arrives on starBuyHandler. The handler turns the returned state code into a toast, closes the
 * screen on success and opens the login screen when the session is rejected.
 */
package com.norterix.net.microsearchdoctor.marketing.star;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDJsonUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.squareup.timessquare.CalendarPickerView;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class StarBuyActivity extends Activity implements View.OnClickListener {

	private ImageView iv_end_time;
	private ImageView iv_start_time;
	private ImageView back_nohome_iv;
	private CalendarPickerView calendar;
	private EditText et_advertisement;
	private Button btn_star_buy;
	private TextView tv_end_time;
	private TextView tv_start_time;
	private TextView tv_star_price;
	private TextView tv_subject_name;
	private TextView title_nohome_tv;
	Context context;
	NetManagement netManagement;
	private String client_key;
	private String device_id;
	private String token;
	private String subject_id;
	private String doc_id;
	/**
	 * Both fields hold the moment the activity was built until initView moves them one year
	 * forward and one year back to bound the date picker, so initView must run once per instance
	 * or the range widens by another year.
	 */
	final Calendar nextYear = Calendar.getInstance();
	final Calendar lastYear = Calendar.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_star_buy);
		// initView must come before getData because getData reads preferences through the context
		// field, which initView assigns.
		initView();
		getData();
	}

	private void initView() {
		this.context = this;
		netManagement = NetManagement.getNetManagement();
		nextYear.add(Calendar.YEAR, 1);
		lastYear.add(Calendar.YEAR, -1);
		this.title_nohome_tv = (TextView) this
				.findViewById(R.id.title_nohome_tv);
		this.title_nohome_tv.setText("明星医生购买");
		this.tv_subject_name = (TextView) this
				.findViewById(R.id.tv_subject_name);
		String subjectName = FDSharedPreferencesUtil.get(context, "msd",
				"subject_name");
		this.tv_subject_name.setText(subjectName);

		this.tv_star_price = (TextView) this.findViewById(R.id.tv_star_price);
		// StarDoctorActivity supplies this as the money value from its latest list reply, and it
		// is shown exactly as received.
		String starPrice = this.getIntent().getStringExtra("starPrice");
		this.tv_star_price.setText(starPrice);

		this.tv_start_time = (TextView) this.findViewById(R.id.tv_start_time);
		this.tv_start_time.setOnClickListener(this);
		this.tv_end_time = (TextView) this.findViewById(R.id.tv_end_time);
		this.tv_end_time.setOnClickListener(this);
		this.btn_star_buy = (Button) this.findViewById(R.id.btn_star_buy);
		this.btn_star_buy.setOnClickListener(this);
		this.et_advertisement = (EditText) this
				.findViewById(R.id.et_advertisement);
		this.back_nohome_iv = (ImageView) this
				.findViewById(R.id.back_nohome_iv);
		this.back_nohome_iv.setOnClickListener(this);
		this.iv_start_time = (ImageView) this.findViewById(R.id.iv_start_time);
		this.iv_start_time.setOnClickListener(this);
		this.iv_end_time = (ImageView) this.findViewById(R.id.iv_end_time);
		this.iv_end_time.setOnClickListener(this);
	}

	private void getData() {
		// Values are read at creation. Like the list screen, they are reread before each
		// request.
		this.client_key = "CLIENT_KEY_PLACEHOLDER";
		this.device_id = FDSharedPreferencesUtil.get(context, "msd",
				"device_id");
		this.token = FDSharedPreferencesUtil.get(context, "msd", "token");
		this.doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		this.subject_id = FDSharedPreferencesUtil.get(context, "msd",
				"subject_id");
	}

	/**
	 * Checks the advertising text, then the start date, then the end date, and shows a toast for
	 * the first one that is empty without sending anything. The keys and values arrays pair up by
	 * position, so a new field needs an entry in both at the same index. desc goes to
	 * NetManagement unchanged.
	 */
	private void starBuy(String text, String desc) {
		// In this code the date fields are filled only by the picker dialog, so an empty string
		// means no date was chosen.
		String startTime = this.tv_start_time.getText().toString().trim();
		String endTime = this.tv_end_time.getText().toString().trim();
		if ("".equals(text)) {
			FDToastUtil.show(context, "请输入广告语");
		} else if ("".equals(startTime)) {
			FDToastUtil.show(context, "请选择开始时间");
		} else if ("".equals(endTime)) {
			FDToastUtil.show(context, "请选择结束时间");
		} else {
			getData();

			String[] keys = { "client_key", "device_id", "token", "doc_id",
					"subject_id", "adt_msg", "start_time", "end_time" };
			String[] values = { client_key, device_id, token, doc_id,
					subject_id, text, startTime, endTime };
			netManagement.getString(context, starBuyHandler, keys, values,
					Interfaces.DOCTOR_STAR_RECOMMEND, desc);
		}
	}

	/**
	 * Inflates a fresh picker on each call, spanning one year before to one year after creation,
	 * with today preselected. Pressing the OK button writes the chosen day into textView as a
	 * dash-separated, zero-padded year-month-day. Closing the dialog any other way leaves textView
	 * unchanged.
	 */
	private void showDateSelector(final String title,
			final TextView textView) {
		calendar = (CalendarPickerView) this.getLayoutInflater().inflate(
				R.layout.dialog_date_selector, null, false);
		calendar.init(lastYear.getTime(), nextYear.getTime())
				.withSelectedDate(new Date());
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(calendar)
				.setNeutralButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				         // The calendar field holds the picker inflated by the most recent call,
				         // which is the one shown in this dialog.
				         String date = sdf.format(calendar.getSelectedDate());
						textView.setText(date);
					}
				}).create();
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_nohome_iv:
			this.finish();
			break;
		case R.id.tv_start_time:
			showDateSelector("请选择起始时间", tv_start_time);
			break;
		case R.id.iv_start_time:
			showDateSelector("请选择起始时间", tv_start_time);
			break;
		case R.id.tv_end_time:
			showDateSelector("请选择结束时间", tv_end_time);
			break;
		case R.id.iv_end_time:
			showDateSelector("请选择结束时间", tv_end_time);
			break;
		case R.id.btn_star_buy:
			// Trimming makes input of only spaces count as empty, so starBuy rejects it.
			String text = this.et_advertisement.getText().toString().trim();
			this.starBuy(text, "");
			break;
		default:
			break;
		}
	}

	/**
	 * Only messages whose what is 2002 are handled, and all others are ignored.
	 */
	private final Handler starBuyHandler = new Handler() {
		public void handleMessage(Message msg) {
			String descString;
			switch (msg.what) {
			case 2002:
				// If the body parses to a map with a state entry, descString is narrowed to that
				// value. If parsing or the cast fails, or there is no state entry, the raw body
				// text is matched instead.
				descString = msg.obj.toString();
				FDJsonUtil fdJsonUtil = new FDJsonUtil();
				try {
					Object jsonObject = fdJsonUtil.parseJson(descString);
					HashMap<String, Object> tempHashMap = (HashMap<String, Object>) jsonObject;
					if (tempHashMap.containsKey("state")) {
						descString = DataUtils.getString(tempHashMap, "state");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Codes are matched by substring, so the success test must exclude -10001, whose
				// text also contains 10001. For example, state -10001 fails this test and falls to
				// the incomplete-parameters branch. Codes not listed here give no feedback.
				if (descString.contains("10001")
						&& !descString.contains("-10001")) {
					FDToastUtil.show(context, "购买成功");
					finish();
				} else if (descString.contains("-10001")) {
					Log.d("ww", "参数不完整");
				} else if (descString.contains("-10002")) {
					// The login screen opens on top while this screen stays in the back stack.
					FDToastUtil.show(context, "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(context, LoginActivity.class);
					startActivity(intent);
					System.out.println("安全验证失败");
					Log.d("ww", "安全验证失败");
				} else if (descString.contains("-10003")) {
					FDToastUtil.show(context, "购买失败,请稍后重试");
				} else if (descString.contains("-10004")) {
					FDToastUtil.show(context, "购买失败,最多购买3天(连续的),请重新选择时间段");
				} else if (descString.contains("-10005")) {
					FDToastUtil.show(context, "购买失败,不能跟其他人选的重复");
				} else if (descString.contains("-10006")) {
					FDToastUtil.show(context, "购买失败,选的时间不能多于最后一个出价时间的3天,请重新选择时间段");
				} else if (descString.contains("-10007")) {
					FDToastUtil.show(context, "购买失败,选的就不能少于自己上次选的最后时间的3天,请重新选择时间段");
				} else if (descString.contains("-10008")) {
					FDToastUtil.show(context, "购买失败,账户余额不足");
				} else if (descString.contains("-10009")) {
					FDToastUtil.show(context, "购买失败,预先选择最多只能2次");
				}
				break;
			default:
				break;
			}
		}
	};
}

/*
 * Builds date-and-time picker dialogs from layouts and reads the user's choice back through static
 * getters. Both createDialog overloads store the inflated pickers in shared static fields, and
 * getDateTime and getPrice read whichever dialog was created last. The first overload wires its
 * own buttons and writes into a TextView; the second pre-fills the pickers and a price field and
 * returns the Builder for the caller to finish.
 */
package com.norterix.net.microsearchdoctor.util;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norterix.net.microsearchdoctor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialogUtil {

	/**
	 * Shared by both overloads; each createDialog call overwrites these, so only one dialog's
	 * values can be read at a time.
	 */
	private static DatePicker dp_date;
	private static TimePicker tp_time;
	/**
	 * Assigned only by the editing overload, so getPrice must not be called before that overload
	 * has run.
	 */
	private static EditText et_price;

	/**
	 * 弹出日期时间选择对话框，选择结果写入text2
	 */
	public static void createDialog(Activity activity, final TextView text2) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_date_time_picker, null);

		dp_date = (DatePicker) layout.findViewById(R.id.dp_date);

		Calendar c = Calendar.getInstance();

		c.get(Calendar.YEAR);// 获取年月日
		c.get(Calendar.MONTH);
		c.get(Calendar.DAY_OF_MONTH);

		tp_time = (TimePicker) layout.findViewById(R.id.tp_time);
		tp_time.setIs24HourView(true);

		// 创建一个Dialog对象
		Builder builder = new Builder(activity);
		// 将自定义的View添加为dialog的视图 包含确定按钮
		builder.setView(layout).setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Reads the pickers at click time, so the text gets whatever the user left
						// selected.
						text2.setText(getDateTime());
					}
				}).setNegativeButton("长期",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						text2.setText("长期");
					}
				});
		// 创建、显示对话框
		builder.create().show();

	}

	public static Builder createDialog(Activity activity, String datetime,
			String my_price) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater
				.inflate(R.layout.dialog_date_time_edit_picker, null);

		dp_date = (DatePicker) layout.findViewById(R.id.dp_date);
		tp_time = (TimePicker) layout.findViewById(R.id.tp_time);
		tp_time.setIs24HourView(true);// 设置24时制

		// 当前时间
		Calendar c1 = Calendar.getInstance();
		c1.get(Calendar.YEAR);// 获取年月日
		c1.get(Calendar.MONTH);
		c1.get(Calendar.DAY_OF_MONTH);

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date date;
			// Date.getYear returns years since 1900 and getMonth is zero-based, which is what
			// DatePicker.init expects for its month, so only the year needs adding 1900.
			date = sdf.parse(datetime);
			int year = date.getYear() + 1900;
			int month = date.getMonth();
			int day = date.getDate();
			tp_time.setCurrentHour(date.getHours());
			tp_time.setCurrentMinute(date.getMinutes());

			dp_date.init(year, month, day, new OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
				}
			});
		} catch (ParseException e) {
			// For a string not in yyyy-MM-dd HH:mm form, the pickers keep their default current
			// date and time.
			e.printStackTrace();
		}

		et_price = (EditText) layout.findViewById(R.id.et_price);
		et_price.setText(my_price);

		// 创建一个Dialog对象
		Builder builder = new Builder(activity);
		// 将自定义的View添加为dialog的视图
		builder.setView(layout);

		// Returned unbuilt so the caller adds its own buttons and reads getDateTime and getPrice
		// in them.
		return builder;

	}

	public static String getDateTime() {
		// Returns an empty string when no dialog has been created yet.
		if (dp_date == null) {
			return "";
		}
		StringBuilder time = new StringBuilder();
		// DatePicker months are zero-based, hence +1; fields are not zero-padded and two spaces
		// separate date and time, e.g. month index 2, day 5 and 9:07 give -3-5  9:7 after the
		// year.
		time.append(dp_date.getYear()).append("-").append(dp_date.getMonth() + 1)
				.append("-").append(dp_date.getDayOfMonth()).append(" ");

		String timeTemp = tp_time.getCurrentHour() + ":"
				+ tp_time.getCurrentMinute();

		time.append(" ").append(timeTemp);

		return time.toString();
	}

	public static String getPrice() {

		return et_price.getText().toString().trim();
	}

}

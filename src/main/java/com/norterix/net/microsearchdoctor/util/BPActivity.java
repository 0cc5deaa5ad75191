package com.norterix.net.microsearchdoctor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Base of the screens that pick a date (and time) into a text view: showDateTimePicker.
 */
public class BPActivity extends Activity {

	/**
	 * A date picker, with a 24-hour time picker below it when withTime, in a dialog that starts on the
	 * time the view shows (today when it shows none); 确定 writes the choice into the view as
	 * yyyy-MM-dd HH:mm, or yyyy-MM-dd without the time.
	 */
	public void showDateTimePicker(final TextView textView, boolean withTime) {
		final SimpleDateFormat format = new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd", Locale.CHINA);
		final Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(format.parse(textView.getText().toString().trim()));
		} catch (ParseException e) {
			// 尚未选择时间：从现在开始
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final DatePicker datePicker = new DatePicker(this);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		layout.addView(datePicker);
		final TimePicker timePicker = withTime ? new TimePicker(this) : null;
		if (timePicker != null) {
			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			layout.addView(timePicker);
		}
		new AlertDialog.Builder(this).setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						datePicker.clearFocus();
						calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
						if (timePicker != null) {
							timePicker.clearFocus();
							calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
							calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
						}
						textView.setText(format.format(calendar.getTime()));
					}
				}).setNegativeButton("取消", null).show();
	}
}

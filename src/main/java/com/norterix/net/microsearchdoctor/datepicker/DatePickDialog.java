package com.norterix.net.microsearchdoctor.datepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date picker in an AlertDialog. It starts on the date the target shows (yyyy-MM-dd) or on
 * today, and the ok button writes the chosen date into the target as yyyy-MM-dd.
 */
public class DatePickDialog {
	private final Activity activity;
	private final String title;
	private final String ok;
	private final String cancel;
	private final TextView target;
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

	public DatePickDialog(Activity activity, String title, String ok, String cancel, TextView target) {
		this.activity = activity;
		this.title = title;
		this.ok = ok;
		this.cancel = cancel;
		this.target = target;
	}

	public void show() {
		final Calendar calendar = Calendar.getInstance();
		String shown = target.getText().toString().trim();
		if (shown.length() > 0) {
			try {
				calendar.setTime(format.parse(shown));
			} catch (ParseException e) {
				// Not a date yet: start on today.
			}
		}
		final DatePicker datePicker = new DatePicker(activity);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		new AlertDialog.Builder(activity).setTitle(title).setView(datePicker)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						datePicker.clearFocus();
						calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
						target.setText(format.format(calendar.getTime()));
					}
				}).setNegativeButton(cancel, null).show();
	}
}

package com.calreto.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

/** Shows the given date picker view in a dialog as soon as it is made; OK hands the date on. */
public class CustomDateDialog {

	public interface CustomDateDialogListener {
		/** monthOfYear counts from 0, as in Calendar.MONTH. */
		void onDateSet(int year, int monthOfYear, int dayOfMonth);
	}

	public CustomDateDialog(Context context, final DatePicker datePicker, View view,
			final CustomDateDialogListener listener) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		new AlertDialog.Builder(context).setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						datePicker.clearFocus();
						if (listener != null) {
							listener.onDateSet(datePicker.getYear(), datePicker.getMonth(),
									datePicker.getDayOfMonth());
						}
					}
				}).setNegativeButton("取消", null).show();
	}
}

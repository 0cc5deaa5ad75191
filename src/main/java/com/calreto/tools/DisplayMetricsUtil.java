package com.calreto.tools;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class DisplayMetricsUtil {

	/** Screen width in pixels. */
	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** True when v is an EditText and the touch lies outside it. */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		if (!(v instanceof EditText)) {
			return false;
		}
		int[] location = { 0, 0 };
		v.getLocationInWindow(location);
		int left = location[0];
		int top = location[1];
		float x = event.getX();
		float y = event.getY();
		return x < left || x > left + v.getWidth() || y < top || y > top + v.getHeight();
	}

	/** Hides the soft keyboard shown for v; true when it was hidden. */
	public static boolean hideInputMethod(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null || v == null) {
			return false;
		}
		return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}

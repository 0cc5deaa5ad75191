/*
 * Converts dp to pixels and reads the screen size in pixels from the context's display metrics.
 */
package com.norterix.net.microsearchdoctor.util;

import android.content.Context;

public class PixelUtil {

	public static int dp2px(float dp, Context context) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus
		// 0.5 gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int screen_width_px(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int screen_high_px(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}

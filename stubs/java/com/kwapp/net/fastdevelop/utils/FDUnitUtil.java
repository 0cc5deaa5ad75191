// Stands in for the kwapp fastdevelop library (com.kwapp.net.fastdevelop) FDUnitUtil: own code, written from the callers.
package com.kwapp.net.fastdevelop.utils;

import android.content.Context;

public class FDUnitUtil {

	public static int dp2px(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}

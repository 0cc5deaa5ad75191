// Stands in for the kwapp fastdevelop library (com.kwapp.net.fastdevelop) FDDialogUtil: own code, written from the callers.
package com.kwapp.net.fastdevelop.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FDDialogUtil {

	/**
	 * Creates and shows a loading dialog: a spinning ProgressBar with msg beside it. The two
	 * Object slots, drawableRes and type are not used (callers pass null, null, R.drawable.loading, 1).
	 */
	public static Dialog create(Context context, String msg, Object left, Object right, int drawableRes, int type) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		int pad = FDUnitUtil.dp2px(context, 16);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(context));
		if (!TextUtils.isEmpty(msg)) {
			TextView text = new TextView(context);
			text.setText(msg);
			text.setPadding(pad, 0, 0, 0);
			layout.addView(text);
		}
		dialog.setContentView(layout);
		dialog.show();
		return dialog;
	}
}

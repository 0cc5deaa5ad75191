// Stand-in: part of the project's Alipay helper set, which wraps the Alipay app (not here). Written plainly from
// the callers in person/MoneyDetailActivity: a message dialog and a progress dialog.
package com.norterix.net.microsearchdoctor.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class BaseHelper {

	public static void showDialog(Activity context, String title, String message, int iconRes) {
		new AlertDialog.Builder(context).setIcon(iconRes).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}
}

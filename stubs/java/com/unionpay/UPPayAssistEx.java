// Plain stand-in for the UnionPay payment plugin's UPPayAssistEx (served by no registry): no UnionPay here.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
	/** Request code of the pay screen; MoneyDetailActivity's onActivityResult reads only the data. */
	public static final int REQUEST_CODE = 10;

	/** Starts the given pay activity for a result; answers 0 (started). */
	public static int startPayByJAR(Activity activity, Class<?> payActivity, String spId, String sysProvider,
			String tn, String mode) {
		Intent intent = new Intent(activity, payActivity);
		intent.putExtra("spId", spId);
		intent.putExtra("sysProvider", sysProvider);
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, REQUEST_CODE);
		return 0;
	}
}

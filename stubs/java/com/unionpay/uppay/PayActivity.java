// Plain stand-in for the UnionPay plugin's PayActivity (served by no registry): it takes no payment and answers unpaid.
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {
	private static String nextResult = "fail";

	/** Test hook: the answer ("success", "fail" or "cancel") of the next pay screen only; then it is "fail" again. */
	public static synchronized void setNextResult(String result) {
		nextResult = result;
	}

	private static synchronized String takeResult() {
		String r = nextResult;
		nextResult = "fail";
		return r;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("pay_result", takeResult());
		setResult(RESULT_OK, data);
		finish();
	}
}

// Stand-in for the project's payer that hands an order to the Alipay app (not here). It pays nothing: it answers
// through the caller's Handler with a result whose status is "6001" (user cancelled). Only a test's own call to
// setNextResultStatus(..) changes the status, for the next pay call only.
package com.norterix.net.microsearchdoctor.alipay;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {
	static final String UNPAID = "6001";
	private static String nextResultStatus = UNPAID;

	/** For tests: the status the next pay call reports (e.g. "9000"); reset after that call. */
	public static synchronized void setNextResultStatus(String status) {
		nextResultStatus = status;
	}

	private static synchronized String takeResultStatus() {
		String status = nextResultStatus;
		nextResultStatus = UNPAID;
		return status;
	}

	/** Posts "resultStatus={code};memo={..};result={..}" to handler with what; the order echoes back only on 9000. */
	public boolean pay(String orderInfo, Handler handler, int what, Activity activity) {
		String status = takeResultStatus();
		String result = "";
		if ("9000".equals(status)) {
			int signAt = orderInfo.indexOf("&sign=");
			result = (signAt < 0 ? orderInfo : orderInfo.substring(0, signAt)) + "&success=\"true\"";
		}
		String memo = "9000".equals(status) ? "" : "用户中途取消支付操作";
		handler.sendMessage(handler.obtainMessage(what, "resultStatus={" + status + "};memo={" + memo + "};result={"
				+ result + "}"));
		return true;
	}
}

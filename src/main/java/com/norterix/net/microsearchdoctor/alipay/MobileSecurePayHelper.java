// Stand-in for the project's check of the Alipay secure-pay service (the Alipay app is not here). The stand-in
// payer MobileSecurePayer takes its place, so the service counts as present and the caller goes on to pay.
package com.norterix.net.microsearchdoctor.alipay;

import android.app.Activity;

public class MobileSecurePayHelper {
	Activity mActivity;

	public MobileSecurePayHelper(Activity activity) {
		mActivity = activity;
	}

	public boolean detectMobile_sp() {
		return true;
	}
}

// Stand-in for the project's check of the Alipay app's signature on a pay result (the Alipay app is not here).
// The project holds no Alipay public key, so a signed result cannot be verified and counts as failed; the
// stand-in payer's results carry no signature (nothing to check).
package com.norterix.net.microsearchdoctor.alipay;

public class ResultChecker {
	public static final int RESULT_INVALID_PARAM = 0;
	public static final int RESULT_CHECK_SIGN_FAILED = 1;

	String mContent;

	public ResultChecker(String content) {
		mContent = content;
	}

	public int checkSign() {
		int start = mContent == null ? -1 : mContent.indexOf("result={");
		if (start < 0) {
			return RESULT_INVALID_PARAM;
		}
		return mContent.indexOf("&sign=\"", start) < 0 ? RESULT_INVALID_PARAM : RESULT_CHECK_SIGN_FAILED;
	}
}

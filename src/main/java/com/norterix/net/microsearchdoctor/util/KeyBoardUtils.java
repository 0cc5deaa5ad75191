/*
 * Shows or hides the soft keyboard for one EditText through the input method service.
 */
package com.norterix.net.microsearchdoctor.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyBoardUtils {

	/** 打开软键盘 */
	public static void openKeybord(EditText editText, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The field takes focus first, because showSoftInput acts on the focused view.
			editText.requestFocus();
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/** 关闭软键盘 */
	public static void closeKeybord(EditText editText, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Hiding goes by the field's window token, so the field has to be attached to a
			// window.
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
}

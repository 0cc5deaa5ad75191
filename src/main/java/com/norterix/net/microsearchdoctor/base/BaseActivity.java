/*
 * Forwards this activity's resume and pause callbacks, after the superclass call, to each handler
 * in a list. The list is public and static, so every instance of this class notifies the same
 * handlers.
 */
package com.norterix.net.microsearchdoctor.base;

import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

public class BaseActivity extends FragmentActivity {

	public interface BackPressHandler {

		void activityOnResume();

		void activityOnPause();
	}

	public static ArrayList<BackPressHandler> mListeners = new ArrayList<BackPressHandler>();

	@Override
	protected void onResume() {
		super.onResume();
		if (mListeners.size() > 0) {
			for (BackPressHandler handler : mListeners) {
				handler.activityOnResume();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mListeners.size() > 0) {
			for (BackPressHandler handler : mListeners) {
				handler.activityOnPause();
			}
		}
	}

}

/*
 * Keeps the app's MyApplication in a static field, refreshed on each resume, and uses it to set a
 * string resource as the action bar title.
 */
package com.norterix.net.microsearchdoctor.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.norterix.net.microsearchdoctor.util.MyApplication;

public class BaseFragmentActivity extends FragmentActivity {

	public static MyApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// setTitleFromId needs this field; if it is called before the first resume, the field is
		// null and the exception that follows is only logged.
		application =(MyApplication)getApplication();
	}

	/**
	 * 设置Acttion bar文字,不含抬头
	 * 
	 * @param act
	 * @param _title
	 */
	public void setTitleFromId(Activity act, int _title) {
		// A null activity or a zero resource id means there is no title to set, so nothing
		// happens.
		if (act == null || _title == 0)
			return;
		String tittle;
		try {
			tittle = getResources().getString(_title);
			application.setTitleNohome(act, tittle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

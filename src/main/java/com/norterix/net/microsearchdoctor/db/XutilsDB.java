package com.norterix.net.microsearchdoctor.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

/**
 * Holds the one xUtils DbUtils of the app. It keeps the consult history list (ConsultHistoryEntity).
 */
public class XutilsDB {
	private static final String DB_NAME = "consult_history.db";
	private static DbUtils dbUtils;

	public synchronized static DbUtils getInstance(Context context) {
		if (dbUtils == null) {
			dbUtils = DbUtils.create(context.getApplicationContext(), DB_NAME);
		}
		return dbUtils;
	}
}

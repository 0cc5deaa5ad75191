// Stands in for xUtils 2 (com.lidroid.xutils) DbModel: own code, written from the callers.
package com.lidroid.xutils.db.table;

import java.util.HashMap;

/** One result row: column name to its text (null for SQL NULL). */
public class DbModel {
	private final HashMap<String, String> dataMap;

	public DbModel(HashMap<String, String> dataMap) {
		this.dataMap = dataMap;
	}

	public HashMap<String, String> getDataMap() {
		return dataMap;
	}
}

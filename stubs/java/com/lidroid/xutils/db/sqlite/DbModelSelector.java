// Stands in for xUtils 2 (com.lidroid.xutils) DbModelSelector: own code, written from the callers.
package com.lidroid.xutils.db.sqlite;

import android.text.TextUtils;

/** A grouped SELECT of chosen columns, made by Selector.groupBy. */
public class DbModelSelector {
	private final Selector selector;
	private final String groupByColumn;
	private String[] columns;
	private String orderBy;

	DbModelSelector(Selector selector, String groupByColumn) {
		this.selector = selector;
		this.groupByColumn = groupByColumn;
	}

	public DbModelSelector select(String... columnExpressions) {
		columns = columnExpressions;
		return this;
	}

	public DbModelSelector orderBy(String columnName, boolean desc) {
		orderBy = columnName + (desc ? " DESC" : " ASC");
		return this;
	}

	public Class<?> getEntityType() {
		return selector.getEntityType();
	}

	public String[] getArgs() {
		return selector.getArgs();
	}

	@Override
	public String toString() {
		return "SELECT " + (columns == null || columns.length == 0 ? "*" : TextUtils.join(",", columns)) + " "
				+ selector.fromWhere() + " GROUP BY " + groupByColumn + (orderBy == null ? "" : " ORDER BY " + orderBy);
	}
}

// Stands in for xUtils 2 (com.lidroid.xutils) WhereBuilder: own code, written from the callers.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/** A WHERE clause whose values are bound as SQL parameters. */
public class WhereBuilder {
	final StringBuilder sql = new StringBuilder();
	final List<String> args = new ArrayList<String>();

	/** "col op ?"; a null value with "=" or "!=" gives IS NULL or IS NOT NULL. */
	public static WhereBuilder b(String columnName, String op, Object value) {
		WhereBuilder w = new WhereBuilder();
		if (value == null && "=".equals(op)) {
			w.sql.append(columnName).append(" IS NULL");
		} else if (value == null && ("!=".equals(op) || "<>".equals(op))) {
			w.sql.append(columnName).append(" IS NOT NULL");
		} else {
			w.sql.append(columnName).append(' ').append(op).append(" ?");
			w.args.add(String.valueOf(value));
		}
		return w;
	}

	void and(WhereBuilder other) {
		sql.append(" AND (").append(other.sql).append(')');
		args.addAll(other.args);
	}
}

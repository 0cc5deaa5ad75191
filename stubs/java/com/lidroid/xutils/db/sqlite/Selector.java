// Stands in for xUtils 2 (com.lidroid.xutils) Selector: own code, written from the callers.
package com.lidroid.xutils.db.sqlite;

/** SELECT * FROM the entity's table (named after the class) with an optional WHERE. */
public class Selector {
	private final Class<?> entityType;
	private WhereBuilder whereBuilder;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		whereBuilder = WhereBuilder.b(columnName, op, value);
		return this;
	}

	public Selector and(WhereBuilder where) {
		if (whereBuilder == null) {
			whereBuilder = where;
		} else {
			whereBuilder.and(where);
		}
		return this;
	}

	public DbModelSelector groupBy(String columnName) {
		return new DbModelSelector(this, columnName);
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** The values for the SQL's "?" in order. */
	public String[] getArgs() {
		return whereBuilder == null ? new String[0] : whereBuilder.args.toArray(new String[0]);
	}

	/** "FROM table [WHERE ...]". */
	String fromWhere() {
		return "FROM \"" + entityType.getSimpleName() + "\"" + (whereBuilder == null ? "" : " WHERE " + whereBuilder.sql);
	}

	@Override
	public String toString() {
		return "SELECT * " + fromWhere();
	}
}

// Stands in for xUtils 2 (com.lidroid.xutils) DbUtils: own code, written from the callers.
package com.lidroid.xutils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.DbModelSelector;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;

/**
 * Maps plain entity classes onto SQLite: the table is named after the class, one column per
 * non-static field, and a field "id" is the auto-increment primary key.
 */
public class DbUtils {
	private static final HashMap<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
	private final SQLiteDatabase db;

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	/** One instance per database file. */
	public static synchronized DbUtils create(Context context, String dbName) {
		String path = context.getDatabasePath(dbName).getPath();
		DbUtils dbUtils = INSTANCES.get(path);
		if (dbUtils == null || !dbUtils.db.isOpen()) {
			dbUtils = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
			INSTANCES.put(path, dbUtils);
		}
		return dbUtils;
	}

	/** The first matching row as a new entity, or null when there is none or no table yet. */
	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		Class<?> type = selector.getEntityType();
		try {
			if (!tableExists(type)) {
				return null;
			}
			Cursor c = db.rawQuery(selector.toString() + " LIMIT 1", selector.getArgs());
			try {
				if (!c.moveToFirst()) {
					return null;
				}
				Constructor<?> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				Object entity = constructor.newInstance();
				for (Field f : columns(type)) {
					int i = c.getColumnIndex(f.getName());
					if (i >= 0 && !c.isNull(i)) {
						f.set(entity, read(c, i, f.getType()));
					}
				}
				return (T) entity;
			} finally {
				c.close();
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** Deletes the entity's row by its id. */
	public void delete(Object entity) throws DbException {
		try {
			if (tableExists(entity.getClass())) {
				Field id = entity.getClass().getDeclaredField("id");
				id.setAccessible(true);
				db.delete(table(entity.getClass()), "id = ?", new String[] { String.valueOf(id.get(entity)) });
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** Inserts the entity, creating the table if missing; its id is left to SQLite. */
	public void save(Object entity) throws DbException {
		Class<?> type = entity.getClass();
		try {
			StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(type)).append(" (");
			ContentValues values = new ContentValues();
			for (Field f : columns(type)) {
				String name = f.getName();
				create.append(name).append(' ').append(sqlType(f.getType()))
						.append("id".equals(name) ? " PRIMARY KEY AUTOINCREMENT," : ",");
				Object value = f.get(entity);
				// Only a field named "id" is the key in this stub; xUtils 2 also takes a field
				// marked @Id.
				if ("id".equals(name)) {
					continue;
				} else if (value == null) {
					values.putNull(name);
				} else if (value instanceof Boolean) {
					values.put(name, (Boolean) value ? 1 : 0);
				} else {
					// Any other value is stored as its toString() text and read back only into a
					// String field, whereas xUtils 2 converts types such as Date and byte[]
					// through its column converters.
					values.put(name, value.toString());
				}
			}
			create.setCharAt(create.length() - 1, ')');
			db.execSQL(create.toString());
			db.insertOrThrow(table(type), null, values);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** The rows of a grouped select, each as column to text; empty when the table is missing. */
	public List<DbModel> findDbModelAll(DbModelSelector selector) throws DbException {
		List<DbModel> list = new ArrayList<DbModel>();
		try {
			if (!tableExists(selector.getEntityType())) {
				return list;
			}
			Cursor c = db.rawQuery(selector.toString(), selector.getArgs());
			try {
				while (c.moveToNext()) {
					HashMap<String, String> row = new HashMap<String, String>();
					for (int i = 0; i < c.getColumnCount(); i++) {
						row.put(c.getColumnName(i), c.getString(i));
					}
					list.add(new DbModel(row));
				}
			} finally {
				c.close();
			}
			return list;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	private static String table(Class<?> type) {
		return "\"" + type.getSimpleName() + "\"";
	}

	private boolean tableExists(Class<?> type) {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { type.getSimpleName() });
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : type.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static String sqlType(Class<?> t) {
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		return t == float.class || t == Float.class || t == double.class || t == Double.class ? "REAL" : "TEXT";
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		} else if (t == long.class || t == Long.class) {
			return c.getLong(i);
		} else if (t == short.class || t == Short.class) {
			return c.getShort(i);
		} else if (t == boolean.class || t == Boolean.class) {
			return c.getInt(i) != 0;
		} else if (t == float.class || t == Float.class) {
			return c.getFloat(i);
		} else if (t == double.class || t == Double.class) {
			return c.getDouble(i);
		}
		return c.getString(i);
	}
}

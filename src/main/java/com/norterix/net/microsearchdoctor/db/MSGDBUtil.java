/*
 * Provides one shared, reference-counted connection to the MSGDBHelper database. Each operation
 * calls open() before its work and close() in a finally block, so overlapping operations share one
 * handle, which is closed only when the count falls to zero. open() builds a new helper handle
 * whenever the old one is null or closed. addMessage stores a push message in msg stamped with the
 * current time; getMessageList pages those rows for one doc_id, newest first.
 */
package com.norterix.net.microsearchdoctor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calreto.tools.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MSGDBUtil {
	private static MSGDBUtil instance;
	SQLiteDatabase db;

	// number of open() calls not yet matched by close(); the database is closed when it drops to zero
	private int openCount = 0;
	Context context;

	private MSGDBUtil(Context context) {
	    
		this.context = context;

	}

	/**
	 * Only the first caller's context is kept; contexts passed to later calls are ignored.
	 */
	public synchronized static MSGDBUtil getInstance(Context context) {
		if (null == instance) {
			instance = new MSGDBUtil(context);
		}
		return instance;
	}

	public void open() {
	    openCount++;
		if (null == db) {
			db = new MSGDBHelper(context).getWritableDatabase();
		} else if (!db.isOpen()) {
			db = new MSGDBHelper(context).getWritableDatabase();
		}
	}

	public void close() {
		--openCount;
		// The test is <= 0 rather than == 0, so an extra close() still closes the handle even
		// after the count goes negative.
		if (null != db && db.isOpen() && openCount <= 0) {
			db.close();
		}
	}
	
	/**
	 * 存储推送消息的方法
	 */
	public long addMessage(HashMap<String, Object> map) {
		long i = 0;
		try {
			open();
			ContentValues values = new ContentValues();
			values.put("title", DataUtils.getString(map, "title"));
			values.put("content", DataUtils.getString(map, "content"));
			values.put("imgpaths", DataUtils.getString(map, "imgpaths"));
			values.put("doc_id", DataUtils.getString(map, "doc_id"));
			values.put("doc_type", DataUtils.getString(map, "doc_type"));
			// Stores milliseconds as decimal text, so ordering by datetime in getMessageList is
			// textual, which matches numeric order only while all values have the same digit
			// count.
			values.put("datetime", System.currentTimeMillis() + "");
			// insert returns the new row id, or -1 when SQLite rejects the row.
			i = db.insert("msg", null, values);
		} finally {
			close();
		}
		return i;
	}

	/**
	 * 查出 离线存储的消息
	 * 
	 * @param page
	 * @param doc_id
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getMessageList(int page, String doc_id) {
		ArrayList<HashMap<String, Object>> list;
		Cursor cur = null;
		try {
			open();
			list = new ArrayList<HashMap<String, Object>>();
			// page is zero-based: page 0 covers rows 1 to 20 and page 1 rows 21 to 40.
			// String.valueOf turns a null doc_id into the text "null", which then matches only
			// rows stored with that text.
			String sql = "select * from msg where doc_id = ?"
					+ " order by datetime desc" + " Limit "
					+ String.valueOf(DBConstant.NUMBER_PER_PAGE)
					+ " Offset " + String.valueOf(page * DBConstant.NUMBER_PER_PAGE);
			cur = db.rawQuery(sql, new String[] { String.valueOf(doc_id) });

			// An empty result yields an empty list, not null.
			if (cur != null && cur.getCount() > 0) {
				while (cur.moveToNext()) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("doc_id", cur.getString(cur.getColumnIndex("doc_id")));
					map.put("doc_type", cur.getString(cur.getColumnIndex("doc_type")));
					map.put("title", cur.getString(cur.getColumnIndex("title")));
					map.put("content", cur.getString(cur.getColumnIndex("content")));
					map.put("imgpaths", cur.getString(cur.getColumnIndex("imgpaths")));
					map.put("datetime", cur.getString(cur.getColumnIndex("datetime")));
					list.add(map);
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
			close();
		}

		return list;
	}

}

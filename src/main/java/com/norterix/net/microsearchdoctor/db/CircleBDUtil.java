package com.norterix.net.microsearchdoctor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calreto.tools.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton wrapper around the "circle" table (doctor circle chats), the same as WorkDBUtil on
 * "workchat". Every public method opens the shared handle and closes it in its finally block, so
 * calls must not be nested inside one another; they are synchronized, as the chat service writes from its own thread.
 */
public class CircleBDUtil {
	private static final String TABLE = "circle";
	/** Columns that getChatList returns for each row. */
	private static final String[] CHAT_COLUMNS = { "_id", "msg_id", "group_id", "from_id", "to_id", "message_type",
			"message", "state", "add_time", "cache", "doc_name", "msgfrom", "chat_type", "doc_pic", "send_id", "account" };
	/** Columns that getLastMessList returns for each row. */
	private static final String[] LAST_COLUMNS = { "_id", "msg_id", "group_id", "from_id", "to_id", "message_type",
			"message", "state", "add_time", "cache", "doc_name", "msgfrom", "chat_type", "delmsg", "doc_pic", "istop",
			"group_jid", "groupName", "groupPic", "send_id", "isread", "account" };
	/** Keys of the map given to addMessage that are stored as they are (add_time comes from the clock). */
	private static final String[] ADD_COLUMNS = { "msg_id", "group_id", "from_id", "to_id", "message_type", "message",
			"cache", "state", "doc_name", "chat_type", "istop", "isread", "groupName", "groupPic", "msgfrom", "delmsg",
			"doc_pic", "group_jid", "send_id", "account" };

	private final Context context;
	private SQLiteDatabase db;
	private static CircleBDUtil instance;

	private CircleBDUtil(Context context) {
		this.context = context;
	}

	/**
	 * 获取单例
	 */
	public synchronized static CircleBDUtil getInstance(Context context) {
		if (instance == null) {
			instance = new CircleBDUtil(context);
		}
		return instance;
	}

	private void open() {
		if (db == null || !db.isOpen()) {
			db = new MSGDBHelper(context).getWritableDatabase();
		}
	}

	private void close() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * Returns the new row id, or -1 if the insert fails. add_time is the clock at insert time in
	 * milliseconds; any "add_time" in the map is ignored.
	 */
	public synchronized long addMessage(HashMap<String, Object> message) {
		ContentValues values = new ContentValues();
		open();
		try {
			for (String column : ADD_COLUMNS) {
				values.put(column, DataUtils.getString(message, column));
			}
			values.put("add_time", System.currentTimeMillis() + "");
			return db.insert(TABLE, null, values);
		} finally {
			close();
		}
	}

	/** Writes one column of the row with this _id. */
	private void updateById(String id, String column, String value) {
		open();
		try {
			ContentValues values = new ContentValues();
			values.put(column, value);
			db.update(TABLE, values, "_id = ?", new String[] { id });
		} finally {
			close();
		}
	}

	/**
	 * 更新消息状态
	 */
	public synchronized void updateState(String id, String state) {
		updateById(id, "state", state);
	}

	/** The istop value decides ordering in getLastMessList. */
	public synchronized void updateTop(String id, String istop) {
		updateById(id, "istop", istop);
	}

	/** Updates delmsg on a single row; the row itself is not deleted. */
	public synchronized void updateDel(String id, String del) {
		updateById(id, "delmsg", del);
	}

	/** Writes isread for one row. getNoreadCount counts rows where isread is 0. */
	public synchronized void updateNoRead(String id, String isread) {
		updateById(id, "isread", isread);
	}

	/**
	 * Sets delmsg on every one-to-one row (group_id "0") of myId's chat with to_id, so the lists
	 * that keep only delmsg "0" hide a deleted friend.
	 */
	public synchronized void updateDelFriendChatRecord(String del, String to_id, String myId) {
		open();
		try {
			ContentValues cv = new ContentValues();
			cv.put("delmsg", del);
			db.update(TABLE, cv, "from_id=? and to_id=? and group_id=?", new String[] { myId, to_id, "0" });
		} finally {
			close();
		}
	}

	public synchronized void updateAllReadByGroup(String group_Id, String myId) {
		open();
		try {
			ContentValues cv = new ContentValues();
			cv.put("isread", 1);
			db.update(TABLE, cv, "group_id=? and from_id=? ", new String[] { group_Id, myId });
		} finally {
			close();
		}
	}

	public synchronized void updateAllReadByToId(String to_id, String myId) {
		open();
		try {
			ContentValues cv = new ContentValues();
			cv.put("isread", 1);
			db.update(TABLE, cv, "from_id=? and to_id=?", new String[] { myId, to_id });
		} finally {
			close();
		}
	}

	public synchronized int getNoreadCount(String myId) {
		int sj = 0;
		open();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select count(_id) as cid from circle where isread=0 and from_id=? ",
					new String[] { myId });
			while (cursor.moveToNext()) {
				sj = cursor.getInt(cursor.getColumnIndex("cid"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}
		return sj;
	}

	/**
	 * 获取聊天记录: a one-to-one chat (group_id "0") in both directions, or every row of a group
	 * where this doctor is sender or recipient, oldest first.
	 */
	public synchronized ArrayList<HashMap<String, Object>> getChatList(String doc_id, String group_id, String mate_id) {
		open();
		Cursor cursor;
		if ("0".equals(group_id)) {
			cursor = db.rawQuery("SELECT * FROM circle WHERE (from_id=? AND to_id=? AND group_id=?) OR (from_id=? AND to_id=? AND group_id=?) ORDER BY add_time ASC;",
					new String[] { doc_id, mate_id, group_id, mate_id, doc_id, group_id });
		} else {
			cursor = db.rawQuery("SELECT * FROM circle WHERE (from_id=? or to_id=?) AND group_id=? ORDER BY add_time ASC;",
					new String[] { doc_id, doc_id, group_id });
		}
		return readRows(cursor, CHAT_COLUMNS);
	}

	/**
	 * 我的最后消息列表: the newest row of each (to_id, group_id) conversation, pinned ones (istop DESC)
	 * first, then newer add_time.
	 */
	public synchronized ArrayList<HashMap<String, Object>> getLastMessList(String doc_id) {
		open();
		Cursor cursor = db.rawQuery("SELECT * FROM circle WHERE _id IN (SELECT max(_id) FROM circle WHERE from_id=? group by to_id,group_id) ORDER BY istop DESC , add_time DESC;",
				new String[] { doc_id });
		return readRows(cursor, LAST_COLUMNS);
	}

	/** Reads the given columns of every row as strings, then closes the cursor and the database. */
	private ArrayList<HashMap<String, Object>> readRows(Cursor cursor, String[] columns) {
		ArrayList<HashMap<String, Object>> chatList = new ArrayList<HashMap<String, Object>>();
		try {
			while (cursor.moveToNext()) {
				HashMap<String, Object> msg = new HashMap<String, Object>();
				for (String column : columns) {
					msg.put(column, cursor.getString(cursor.getColumnIndex(column)));
				}
				chatList.add(msg);
			}
		} finally {
			cursor.close();
			close();
		}
		return chatList;
	}

	public synchronized void deteteGroup(String myId, String group_id) {
		deleteWhere("delete from circle where from_id=? and group_id=?", myId, group_id);
	}

	/** Matches on group_jid instead of group_id; removes only this account's rows for that group. */
	public synchronized void deteteGroupJid(String myId, String group_jid) {
		deleteWhere("delete from circle where from_id=? and group_jid=?", myId, group_jid);
	}

	private void deleteWhere(String sql, String myId, String group) {
		open();
		db.beginTransaction();
		try {
			db.execSQL(sql, new Object[] { myId, group });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			close();
		}
	}
}

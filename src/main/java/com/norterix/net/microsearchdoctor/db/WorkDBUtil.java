package com.norterix.net.microsearchdoctor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calreto.tools.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton wrapper around the "workchat" table. Every public method opens the shared handle and
 * closes it in its finally block, so calls must not be nested inside one another: the inner call's
 * close would shut the outer call's database. They are synchronized, as the chat service's thread
 * stores messages while the screens read.
 */
public class WorkDBUtil {
	private final Context context;
	private SQLiteDatabase db;
	private static WorkDBUtil instance;

	private WorkDBUtil(Context context) {
		this.context = context;
	}

	/**
	 * 获取单例
	 * 
	 * @param context
	 * @return
	 */
	public synchronized static WorkDBUtil getInstance(Context context) {
		// Only the first caller's context is kept. Contexts passed in later calls are ignored.
		if (instance == null) {
			instance = new WorkDBUtil(context);
		}
		return instance;
	}

	public void open() {
		if (db == null) {
			db = new MSGDBHelper(context).getWritableDatabase();
		} else if (!db.isOpen()) {
			db = new MSGDBHelper(context).getWritableDatabase();
		}
	}

	public void close() {
		if (db != null) {
			if (db.isOpen()) {
				db.close();
			}
		}
	}

	public synchronized long addMessage(HashMap<String, Object> message) {
		ContentValues values = new ContentValues();
		open();
		try {
			values.put("msg_id", DataUtils.getString(message, "msg_id"));
			values.put("group_id", DataUtils.getString(message, "group_id"));
			values.put("from_id", DataUtils.getString(message, "from_id"));
			values.put("to_id", DataUtils.getString(message, "to_id"));
			values.put("message_type", DataUtils.getString(message, "message_type"));
			values.put("message", DataUtils.getString(message, "message"));
			values.put("cache", DataUtils.getString(message, "cache"));
			values.put("state", DataUtils.getString(message, "state"));
			// add_time always comes from the clock at insert time, in milliseconds as a string.
			// Any "add_time" in the map is ignored.
			values.put("add_time", System.currentTimeMillis() + "");
			values.put("doc_name", DataUtils.getString(message, "doc_name"));
			values.put("chat_type", DataUtils.getString(message, "chat_type"));
			values.put("istop", DataUtils.getString(message, "istop"));
			values.put("isread", DataUtils.getString(message, "isread"));
			values.put("groupName", DataUtils.getString(message, "groupName"));
			values.put("groupPic", DataUtils.getString(message, "groupPic"));
			values.put("msgfrom", DataUtils.getString(message, "msgfrom"));
			values.put("delmsg", DataUtils.getString(message, "delmsg"));
			values.put("doc_pic", DataUtils.getString(message, "doc_pic"));
			values.put("group_jid", DataUtils.getString(message, "group_jid"));
			values.put("send_id", DataUtils.getString(message, "send_id"));
			values.put("account", DataUtils.getString(message, "account"));
			// Returns the new row id, or -1 if the insert fails.
			return db.insert("workchat", null, values);
		} finally {
			close();
		}
	}

	/**
	 * Changes only the row with this _id. The istop value decides ordering in getLastMessList.
	 */
	public synchronized void updateTop(String id, String istop) {
		open();
		try {
			ContentValues values = new ContentValues();
			values.put("istop", istop);
			db.update("workchat", values, "_id = ?", new String[] { id });
		} finally {
			close();
		}
	}

	/**
	 * Updates delmsg on a single row; the row itself is not deleted.
	 */
	public synchronized void updateDel(String id, String del) {
		open();
		try {
			ContentValues values = new ContentValues();
			values.put("delmsg", del);
			db.update("workchat", values, "_id = ?", new String[] { id });
		} finally {
			close();
		}
	}

	public synchronized void updateAllReadByGroup(String group_Id, String myId) {
		open();
		try {
			ContentValues cv = new ContentValues();
			cv.put("isread", 1);
			// Rows are matched on from_id equal to the caller's own id, the same owner column used
			// by getLastMessList and the delete methods.
			db.update("workchat", cv, "group_id=? and from_id=? ", new String[] { group_Id, myId });
		} finally {
			close();
		}
	}

	public synchronized void updateAllReadByToId(String to_id, String myId) {
		open();
		try {
			ContentValues cv = new ContentValues();
			cv.put("isread", 1);
			db.update("workchat", cv, "from_id=? and to_id=?", new String[] { myId,to_id });
		} finally {
			close();
		}
	}

	/**
	 * Writes isread for one row. getNoreadCount counts rows where isread is 0.
	 */
	public synchronized void updateNoRead(String id, String isread) {
		open();
		try {
			ContentValues values = new ContentValues();
			values.put("isread", isread);
			db.update("workchat", values, "_id = ?", new String[] { id });
		} finally {
			close();
		}
	}

	public synchronized int getNoreadCount(String myId) {
		int sj = 0;
		open();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select count(_id) as cid from workchat"
					+ " where isread=0 and from_id=? ", new String[] {myId});
			// A COUNT query yields exactly one row, so this loop runs once.
			while (cursor.moveToNext()) {
				sj = cursor.getInt(cursor.getColumnIndex("cid"));
			}
		} finally {
			cursor.close();
			close();
		}
		return sj;
	}

	/**
	 * 获取未阅读消息数目
	 * 
	 * @param doc_id
	 * @return
	 */
	public synchronized int getMessageUnreadCountALL(String doc_id) {
		int count = 0;
		Cursor cur = null;
		open();
		try {
			// Only state "2" rows are counted. Every matching row is loaded just to read
			// getCount(). An empty result leaves count at 0.
			cur = db.query("workchat", null, "to_id= ? and state= ?", new String[] { doc_id, "2" }, null, null, null);
			if (cur != null && cur.getCount() > 0) {
				count = cur.getCount();
			}
		} finally {
			cur.close();
			close();
		}
		return count;
	}

	/**
	 * 获取未阅读消息数目
	 * 
	 * @param doc_id
	 * @return
	 */
	public synchronized int getMessageUnreadCount(String doc_id) {
		int count = 0;
		Cursor cur = null;
		open();
		try {
			// group_id "0" marks a one-to-one chat, so group messages are excluded from this
			// count.
			cur = db.query("workchat", null, "to_id= ? and group_id= ? and state= ?", new String[] { doc_id, "0", "2" }, null, null, null);
			if (cur != null && cur.getCount() > 0) {
				count = cur.getCount();
			}
		} finally {
			cur.close();
			close();
		}
		return count;
	}

	/**
	 * 获取消息列表
	 * 
	 * @param doc_id
	 * @return
	 */
	public synchronized ArrayList<HashMap<String, Object>> getMessageList(String doc_id) {
		open();
		String sql = "SELECT COUNT(friend_id) FROM workchat WHERE doc_id=?";
		Cursor countCursor = db.rawQuery(sql, new String[] { doc_id });
		countCursor.moveToFirst();
		// COUNT always returns one row, so moveToFirst succeeds. The count is read as text and
		// spliced into the next statement as the LIMIT value.
		String limit = countCursor.getString(0);
		sql = "SELECT *, MAX(date_time) FROM chat WHERE doc_id=? GROUP BY friend_id ORDER BY date_time DESC LIMIT " + limit + ";";
		Cursor cursor = db.rawQuery(sql, new String[] { doc_id });
		ArrayList<HashMap<String, Object>> messages = new ArrayList<HashMap<String, Object>>();
		try {
			while (cursor.moveToNext()) {
				HashMap<String, Object> msg = new HashMap<String, Object>();
				// getColumnIndex gives -1 for a column the query lacks, and getString(-1) throws.
				// The selected table must therefore have every column read below.
				String _id = cursor.getString(cursor.getColumnIndex("_id"));
				String msg_id = cursor.getString(cursor.getColumnIndex("msg_id"));
				String msg_type = cursor.getString(cursor.getColumnIndex("msg_type"));
				String message = cursor.getString(cursor.getColumnIndex("message"));
				String friend_id = cursor.getString(cursor.getColumnIndex("friend_id"));
				String friend_name = cursor.getString(cursor.getColumnIndex("friend_name"));
				String who = cursor.getString(cursor.getColumnIndex("who"));
				String state = cursor.getString(cursor.getColumnIndex("state"));
				String date_time = cursor.getString(cursor.getColumnIndex("date_time"));
				msg.put("_id", _id);
				msg.put("msg_id", msg_id);
				msg.put("msg_type", msg_type);
				msg.put("message", message);
				msg.put("friend_id", friend_id);
				msg.put("friend_name", friend_name);
				msg.put("who", who);
				msg.put("state", state);
				msg.put("date_time", date_time);
				messages.add(msg);
			}
		} finally {
			countCursor.close();
			cursor.close();
			close();
		}
		return messages;
	}

	/**
	 * 获取新的聊天记录
	 * 
	 * @param doc_id
	 * @param group_id
	 * @param mate_id
	 * @return
	 */
	public synchronized ArrayList<HashMap<String, Object>> getNewChatList(String doc_id, String group_id, String mate_id) {
		open();
		String sql = "";
		Cursor cursor = null;
		// 医生和医生的聊天
		if ("0".equals(group_id)) {
			sql = "SELECT * FROM workchat WHERE (from_id=? AND to_id=? AND group_id=?) OR (from_id=? AND to_id=? AND group_id=?) ORDER BY add_time ASC;";
			cursor = db.rawQuery(sql, new String[] { doc_id, mate_id, group_id, mate_id, doc_id, group_id });
		} else {// 群组聊天
			// In a group, every row where this doctor is sender or recipient counts as part of the
			// group's history.
			sql = "SELECT * FROM workchat WHERE (from_id=? OR to_id=?) AND group_id=? ORDER BY add_time ASC;";
			cursor = db.rawQuery(sql, new String[] { doc_id, doc_id, group_id });
		}
		ArrayList<HashMap<String, Object>> chatList = new ArrayList<HashMap<String, Object>>();
		try {
			while (cursor.moveToNext()) {
				HashMap<String, Object> msg = new HashMap<String, Object>();
				String _id = cursor.getString(cursor.getColumnIndex("_id"));
				String msg_id = cursor.getString(cursor.getColumnIndex("msg_id"));
				String groupID = cursor.getString(cursor.getColumnIndex("group_id"));
				String fromID = cursor.getString(cursor.getColumnIndex("from_id"));
				String toID = cursor.getString(cursor.getColumnIndex("to_id"));
				String message_type = cursor.getString(cursor.getColumnIndex("message_type"));
				String message = cursor.getString(cursor.getColumnIndex("message"));
				String state = cursor.getString(cursor.getColumnIndex("state"));
				String add_time = cursor.getString(cursor.getColumnIndex("add_time"));
				String cache = cursor.getString(cursor.getColumnIndex("cache"));
				String docName = cursor.getString(cursor.getColumnIndex("doc_name"));

				msg.put("_id", _id);
				msg.put("msg_id", msg_id);
				msg.put("group_id", groupID);
				msg.put("from_id", fromID);
				msg.put("to_id", toID);
				msg.put("message_type", message_type);
				msg.put("message", message);
				msg.put("state", state);
				msg.put("add_time", add_time);
				msg.put("cache", cache);
				msg.put("doc_name", docName);
				chatList.add(msg);
			}
		} finally {
			cursor.close();
			close();
		}
		return chatList;
	}

	/**
	 * 我的最后消息列表
	 * 
	 * @param doc_id
	 * @return
	 */
	public synchronized ArrayList<HashMap<String, Object>> getLastMessList(String doc_id) {
		open();
		// One row per (to_id, group_id) conversation. With MAX(add_time), SQLite fills the other
		// columns from the latest row of each group. Pinned conversations (istop DESC) sort first,
		// then newer add_time.
		String sql = "SELECT *, MAX(add_time) FROM workchat WHERE from_id=? group by to_id,group_id ORDER BY istop DESC , add_time DESC;";
		Cursor cursor = db.rawQuery(sql, new String[] { doc_id });
		ArrayList<HashMap<String, Object>> chatList = new ArrayList<HashMap<String, Object>>();
		try {
			while (cursor.moveToNext()) {
				HashMap<String, Object> msg = new HashMap<String, Object>();
				String _id = cursor.getString(cursor.getColumnIndex("_id"));
				String msg_id = cursor.getString(cursor.getColumnIndex("msg_id"));
				String groupID = cursor.getString(cursor.getColumnIndex("group_id"));
				String fromID = cursor.getString(cursor.getColumnIndex("from_id"));
				String toID = cursor.getString(cursor.getColumnIndex("to_id"));
				String message_type = cursor.getString(cursor.getColumnIndex("message_type"));
				String message = cursor.getString(cursor.getColumnIndex("message"));
				String state = cursor.getString(cursor.getColumnIndex("state"));
				String add_time = cursor.getString(cursor.getColumnIndex("add_time"));
				String cache = cursor.getString(cursor.getColumnIndex("cache"));
				String docName = cursor.getString(cursor.getColumnIndex("doc_name"));
				String msgfrom = cursor.getString(cursor.getColumnIndex("msgfrom"));
				String chat_type = cursor.getString(cursor.getColumnIndex("chat_type"));
				String delmsg = cursor.getString(cursor.getColumnIndex("delmsg"));
				String doc_pic = cursor.getString(cursor.getColumnIndex("doc_pic"));
				String istop = cursor.getString(cursor.getColumnIndex("istop"));
				String group_jid = cursor.getString(cursor.getColumnIndex("group_jid"));

				String groupName = cursor.getString(cursor.getColumnIndex("groupName"));

				String groupPic = cursor.getString(cursor.getColumnIndex("groupPic"));
				String send_id = cursor.getString(cursor.getColumnIndex("send_id"));
				String isread = cursor.getString(cursor.getColumnIndex("isread"));
				String account = cursor.getString(cursor.getColumnIndex("account"));
				msg.put("_id", _id);
				msg.put("msg_id", msg_id);
				msg.put("group_id", groupID);
				msg.put("from_id", fromID);
				msg.put("to_id", toID);
				msg.put("message_type", message_type);
				msg.put("message", message);
				msg.put("state", state);
				msg.put("add_time", add_time);
				msg.put("cache", cache);
				msg.put("doc_name", docName);
				msg.put("msgfrom", msgfrom);
				msg.put("chat_type", chat_type);
				msg.put("delmsg", delmsg);
				msg.put("doc_pic", doc_pic);
				msg.put("istop", istop);
				msg.put("group_jid", group_jid);
				msg.put("groupName", groupName);
				msg.put("groupPic", groupPic);
				msg.put("send_id", send_id);
				msg.put("isread", isread);
				msg.put("account", account);
				chatList.add(msg);
			}
		} finally {
			cursor.close();
			close();
		}
		return chatList;
	}

	/**
	 * 更新消息状态
	 * 
	 * @param doc_id
	 * @param group_id
	 */
	public synchronized void setRead(String doc_id, String group_id) {
		open();
		try {
			ContentValues values = new ContentValues();
			values.put("state", "1");
			// Marks every message in the conversation as state "1". The unread queries above look
			// for state "2", so these rows no longer count as unread.
			db.update("workchat", values, "to_id=? AND group_id=?", new String[] { doc_id, group_id });
		} finally {
			close();
		}
	}

	// 获取聊天记录
	public synchronized ArrayList<HashMap<String, Object>> getChatList(String doc_id, String group_id, String mate_id) {
		open();
		String sql = "";
		Cursor cursor = null;
		// 医生和医生的聊天
		if ("0".equals(group_id)) {
			sql = "SELECT * FROM workchat WHERE (from_id=? AND to_id=? AND group_id=?) OR (from_id=? AND to_id=? AND group_id=?) ORDER BY add_time ASC;";
			cursor = db.rawQuery(sql, new String[] { doc_id, mate_id, group_id, mate_id, doc_id, group_id });
		} else {// 群组聊天
			sql = "SELECT * FROM workchat WHERE (from_id=? or to_id=?) AND group_id=? ORDER BY add_time ASC;";
			cursor = db.rawQuery(sql, new String[] { doc_id, doc_id, group_id });
		}
		ArrayList<HashMap<String, Object>> chatList = new ArrayList<HashMap<String, Object>>();
		try {
			while (cursor.moveToNext()) {
				HashMap<String, Object> msg = new HashMap<String, Object>();
				String _id = cursor.getString(cursor.getColumnIndex("_id"));
				String msg_id = cursor.getString(cursor.getColumnIndex("msg_id"));
				String groupID = cursor.getString(cursor.getColumnIndex("group_id"));
				String fromID = cursor.getString(cursor.getColumnIndex("from_id"));
				String toID = cursor.getString(cursor.getColumnIndex("to_id"));
				String message_type = cursor.getString(cursor.getColumnIndex("message_type"));
				String message = cursor.getString(cursor.getColumnIndex("message"));
				String state = cursor.getString(cursor.getColumnIndex("state"));
				String add_time = cursor.getString(cursor.getColumnIndex("add_time"));
				String cache = cursor.getString(cursor.getColumnIndex("cache"));
				String docName = cursor.getString(cursor.getColumnIndex("doc_name"));
				String msgfrom = cursor.getString(cursor.getColumnIndex("msgfrom"));
				String chat_type = cursor.getString(cursor.getColumnIndex("chat_type"));
				String doc_pic = cursor.getString(cursor.getColumnIndex("doc_pic"));
				String send_id = cursor.getString(cursor.getColumnIndex("send_id"));
				String account = cursor.getString(cursor.getColumnIndex("account"));
				msg.put("_id", _id);
				msg.put("msg_id", msg_id);
				msg.put("group_id", groupID);
				msg.put("from_id", fromID);
				msg.put("to_id", toID);
				msg.put("message_type", message_type);
				msg.put("message", message);
				msg.put("state", state);
				msg.put("add_time", add_time);
				msg.put("cache", cache);
				msg.put("doc_name", docName);
				msg.put("msgfrom", msgfrom);
				msg.put("chat_type", chat_type);
				msg.put("doc_pic", doc_pic);
				msg.put("send_id", send_id);
				msg.put("account", account);
				chatList.add(msg);
			}
		} finally {
			cursor.close();
			close();
		}
		return chatList;
	}

	/**
	 * 更新消息状态
	 * 
	 * @param id
	 * @param state
	 */
	public synchronized void updateState(String id, String state) {
		open();
		try {
			ContentValues values = new ContentValues();
			values.put("state", state);
			// Updates at most one row, the one with this _id. An unknown id changes nothing.
			db.update("workchat", values, "_id = ?", new String[] { id });
		} finally {
			close();
		}
	}

	/**
	 * 获取未读消息列表
	 * 
	 * @param doc_id
	 * @param group_id
	 * @return
	 */
	public synchronized ArrayList<HashMap<String, Object>> getUnreadMessage(String doc_id, String group_id) {
		open();
		// Returns rows still in state "2", oldest first.
		String sql = "SELECT * FROM workchat WHERE to_id=? AND group_id=? AND state=? ORDER BY add_time ASC;";
		Cursor cursor = db.rawQuery(sql, new String[] { doc_id, group_id, "2" });
		ArrayList<HashMap<String, Object>> chatList = new ArrayList<HashMap<String, Object>>();
		try {
			while (cursor.moveToNext()) {
				HashMap<String, Object> msg = new HashMap<String, Object>();
				String _id = cursor.getString(cursor.getColumnIndex("_id"));
				String msg_id = cursor.getString(cursor.getColumnIndex("msg_id"));
				String groupID = cursor.getString(cursor.getColumnIndex("group_id"));
				String from_id = cursor.getString(cursor.getColumnIndex("from_id"));
				String to_id = cursor.getString(cursor.getColumnIndex("to_id"));
				String message_type = cursor.getString(cursor.getColumnIndex("message_type"));
				String message = cursor.getString(cursor.getColumnIndex("message"));
				String state = cursor.getString(cursor.getColumnIndex("state"));
				String add_time = cursor.getString(cursor.getColumnIndex("add_time"));
				String cache = cursor.getString(cursor.getColumnIndex("cache"));
				msg.put("_id", _id);
				msg.put("msg_id", msg_id);
				msg.put("group_id", groupID);
				msg.put("from_id", from_id);
				msg.put("to_id", to_id);
				msg.put("message_type", message_type);
				msg.put("message", message);
				msg.put("state", state);
				msg.put("add_time", add_time);
				msg.put("cache", cache);
				chatList.add(msg);
			}
		} finally {
			cursor.close();
			close();
		}
		return chatList;
	}

	/**
	 * 获取未读消息数目
	 * 
	 * @return
	 */
	public synchronized int getUnreadCount() {
		int count = 0;
		open();
		String sql = "SELECT * FROM workchat WHERE state=?";
		// Counts rows whose state is "2" across every account and conversation. moveToFirst does
		// not affect getCount().
		Cursor cursor = db.rawQuery(sql, new String[] { "2" });
		try {
			cursor.moveToFirst();
			count = cursor.getCount();
		} finally {
			cursor.close();
			close();
		}
		return count;
	}

	public synchronized void deteteGroup(String myId, String group_id) {
		open();
		// The delete runs in a transaction. If execSQL throws, setTransactionSuccessful is skipped
		// and endTransaction rolls the delete back.
		db.beginTransaction();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("delete from workchat where from_id=? and group_id=?");
			db.execSQL(sb.toString(), new Object[] { myId, group_id });
			db.setTransactionSuccessful();
		} finally {
			// endTransaction must run before close(), because the transaction belongs to this
			// handle.
			db.endTransaction();
			close();
		}
	}

	public synchronized void deteteGroupJid(String myId, String group_jid) {
		open();
		db.beginTransaction();
		try {
			StringBuilder sb = new StringBuilder();
			// Matches on group_jid instead of group_id. This removes only this account's rows for
			// that group.
			sb.append("delete from workchat where from_id=? and group_jid=?");
			db.execSQL(sb.toString(), new Object[] { myId, group_jid });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			close();
		}
	}

	/**
	 * Renames the group in every row of that group owned by myId, not only the latest row.
	 * getLastMessList shows the new name whichever row it picks.
	 */
	public synchronized void updategroupName(String myId, String groupNmae, String group_jid) {
		open();
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("groupName",groupNmae);
			db.update("workchat", cv, "group_jid=? and from_id=?", new String[] { group_jid,myId });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			close();
		}
	}

}

package com.norterix.net.microsearchdoctor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calreto.tools.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @function 即时聊天数据库管理操作
 * 
 */
public class ChatDBUtil {
	private static ChatDBUtil instance;
	private final Context context;
	private SQLiteDatabase db;

	private ChatDBUtil(Context context) {
		this.context = context;
	}

	public static synchronized ChatDBUtil getInstance(Context context) {
		if (null == instance) {
			instance = new ChatDBUtil(context);
		}
		return instance;
	}

	public void open() {
		if (null == db) {
			db = new MSGDBHelper(context).getWritableDatabase();
		} else {
			if (!db.isOpen()) {
				db = new MSGDBHelper(context).getWritableDatabase();
			}
		}
	}

	public void close() {
		if (null != db && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * 获取消息列表
	 */
	public ArrayList<HashMap<String, Object>> getMessageList(String doc_id) {
		open();
		String sql1 = "SELECT COUNT(friend_id) FROM chat WHERE doc_id=?";
		Cursor cursor1 = db.rawQuery(sql1, new String[] { doc_id });
		cursor1.moveToFirst();
		String limit = cursor1.getString(0);
		String sql2 = "SELECT *, MAX(date_time) FROM chat WHERE doc_id=? GROUP BY friend_id ORDER BY date_time DESC LIMIT " + limit + ";";
		Cursor cursor2 = db.rawQuery(sql2, new String[] { doc_id });
		try {
			ArrayList<HashMap<String, Object>> messages = new ArrayList<HashMap<String, Object>>();
			while (cursor2.moveToNext()) {
				HashMap<String, Object> msg = new HashMap<String, Object>();
				String _id = cursor2.getString(cursor2.getColumnIndex("_id"));
				String msg_id = cursor2.getString(cursor2.getColumnIndex("msg_id"));
				String msg_type = cursor2.getString(cursor2.getColumnIndex("msg_type"));
				String message = cursor2.getString(cursor2.getColumnIndex("message"));
				String friend_id = cursor2.getString(cursor2.getColumnIndex("friend_id"));
				String friend_name = cursor2.getString(cursor2.getColumnIndex("friend_name"));
				String who = cursor2.getString(cursor2.getColumnIndex("who"));
				String state = cursor2.getString(cursor2.getColumnIndex("state"));
				String date_time = cursor2.getString(cursor2.getColumnIndex("date_time"));
				String cache = cursor2.getString(cursor2.getColumnIndex("cache"));
				msg.put("_id", _id);
				msg.put("msg_id", msg_id);
				msg.put("msg_type", msg_type);
				msg.put("message", message);
				msg.put("friend_id", friend_id);
				msg.put("friend_name", friend_name);
				msg.put("who", who);
				msg.put("state", state);
				msg.put("date_time", date_time);
				msg.put("cache", cache);
				messages.add(msg);
			}
			return messages;
		} finally {
			cursor1.close();
			cursor2.close();
			close();
		}
	}

	/**
	 * 获取聊天信息历史
	 */
	public ArrayList<HashMap<String, Object>> getChatList(String doc_id, String friend_id) {
		open();
		String sql = "SELECT * FROM chat WHERE doc_id=? AND friend_id=? ORDER BY date_time ASC;";
		Cursor cursor = db.rawQuery(sql, new String[] { doc_id, friend_id });
		try {
			ArrayList<HashMap<String, Object>> chatList = new ArrayList<HashMap<String, Object>>();
			while (cursor.moveToNext()) {
				HashMap<String, Object> msg = new HashMap<String, Object>();
				String _id = cursor.getString(cursor.getColumnIndex("_id"));
				String msg_id = cursor.getString(cursor.getColumnIndex("msg_id"));
				String msg_type = cursor.getString(cursor.getColumnIndex("msg_type"));
				String message = cursor.getString(cursor.getColumnIndex("message"));
				cursor.getString(cursor.getColumnIndex("friend_id"));
				String friend_name = cursor.getString(cursor.getColumnIndex("friend_name"));
				String who = cursor.getString(cursor.getColumnIndex("who"));
				String state = cursor.getString(cursor.getColumnIndex("state"));
				String date_time = cursor.getString(cursor.getColumnIndex("date_time"));
				String cache = cursor.getString(cursor.getColumnIndex("cache"));
				msg.put("_id", _id);
				msg.put("msg_id", msg_id);
				msg.put("msg_type", msg_type);
				msg.put("message", message);
				msg.put("friend_id", friend_id);
				msg.put("friend_name", friend_name);
				msg.put("who", who);
				msg.put("state", state);
				msg.put("date_time", date_time);
				msg.put("cache", cache);
				chatList.add(msg);
			}
			return chatList;
		} finally {
			cursor.close();
			close();
		}
	}

	/**
	 * 添加一条消息
	 */
	public long addMessage(HashMap<String, Object> message) {
		open();
		ContentValues values = new ContentValues();
		try {
			values.put("doc_id", DataUtils.getString(message, "doc_id"));
			values.put("msg_id", DataUtils.getString(message, "msg_id"));
			values.put("msg_type", DataUtils.getString(message, "msg_type"));
			values.put("message", DataUtils.getString(message, "message"));
			values.put("friend_id", DataUtils.getString(message, "friend_id"));
			values.put("friend_name", DataUtils.getString(message, "friend_name"));
			values.put("who", DataUtils.getString(message, "who"));
			values.put("state", DataUtils.getString(message, "state"));
			values.put("date_time", System.currentTimeMillis() + "");
			values.put("cache", DataUtils.getString(message, "cache"));
			return db.insert("chat", null, values);
		} finally {
			close();
		}
	}

	/**
	 * 获取未读消息的总个数
	 */
	public int getUnreadCount() {
		open();
		String sql = "SELECT * FROM chat WHERE state=?";
		Cursor cursor = db.rawQuery(sql, new String[] { "2" });
		try {
			cursor.moveToFirst();
			return cursor.getCount();
		} finally {
			cursor.close();
			close();
		}
	}

	/**
	 * 置为已读
	 */
	public void setRead(String doc_id, String friend_id) {
		open();
		try {
			ContentValues values = new ContentValues();
			values.put("state", "1");
			db.update("chat", values, "doc_id=? AND friend_id=?", new String[] { doc_id, friend_id });
		} finally {
			close();
		}
	}

	/**
	 * 获取未读消息
	 */
	public ArrayList<HashMap<String, Object>> getUnreadMessage(String doc_id, String friend_id) {
		Cursor cursor = null;
		ArrayList<HashMap<String, Object>> chatList = new ArrayList<HashMap<String, Object>>();
		try {
			open();
			String sql = "SELECT * FROM chat WHERE doc_id=? AND friend_id=? AND state=? ORDER BY date_time ASC;";
			cursor = db.rawQuery(sql, new String[] { doc_id, friend_id, "2" });
			while (cursor.moveToNext()) {
				HashMap<String, Object> msg = new HashMap<String, Object>();
				String _id = cursor.getString(cursor.getColumnIndex("_id"));
				String msg_id = cursor.getString(cursor.getColumnIndex("msg_id"));
				String msg_type = cursor.getString(cursor.getColumnIndex("msg_type"));
				String message = cursor.getString(cursor.getColumnIndex("message"));
				cursor.getString(cursor.getColumnIndex("friend_id"));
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
				chatList.add(msg);
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
			close();
		}
		return chatList;
	}

	/**
	 * @Title 获取未读联系人
	 * @param doc_id
	 * @return int
	 */
	public int getMessageUnreadCountfriend(String doc_id) {
		open();
		Cursor cur = null;
		try {
			cur = db.query("chat", null, "doc_id= ? and state= ?", new String[] { doc_id, "2" }, null, null, null);
			if (cur != null && cur.getCount() > 0) {
				return cur.getCount();
			} else {
				return 0;
			}
		} finally {
			close();
			cur.close();
		}
	}

	/**
	 * 改变一条消息的状态
	 */
	public void updateState(String id, String state) {
		open();
		try {
			ContentValues values = new ContentValues();
			values.put("state", state);
			db.update("chat", values, "_id = ?", new String[] { id });
		} finally {
			close();
		}
	}

	public void deleteRecord(String docID, String friendID) {
		open();
		try {
			db.delete("chat", "doc_id = ? and friend_id = ?", new String[] { docID, friendID });
		} finally {
			close();
		}
	}

}

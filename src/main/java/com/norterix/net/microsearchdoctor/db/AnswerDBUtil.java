/*
 * Keeps doctor–member chat messages in the answer table of the database reached through
 * MSGDBHelper and returns them as lists of HashMaps. A single shared instance counts open() calls
 * against close() calls, so the database stays open while any call that opened it has not yet
 * closed it. Each data method opens at the start and closes in a finally block. Message lists come
 * twenty rows at a time, paged by _id. Two methods treat rows with state "2" and who "1" as
 * unread, and the update methods turn rows to state "1".
 */
package com.norterix.net.microsearchdoctor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calreto.tools.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AnswerDBUtil {
	SQLiteDatabase db;
	Context context;
	/**
	 * Number of open() calls not yet matched by close(). If it drops to zero or below, the next
	 * close() shuts the database.
	 */
	private int openCount = 0;

	private static AnswerDBUtil instance;

	/**
	 * Synchronized so only one instance is ever built. The Context from the first call is the one
	 * that is kept.
	 */
	public synchronized static AnswerDBUtil getInstance(Context context) {
		if (instance == null) {
			instance = new AnswerDBUtil(context);
		}
		return instance;
	}

	private AnswerDBUtil(Context context) {
		this.context = context;
	}

	/**
	 * Counts the call before anything else. Every open() must therefore be paired with exactly one
	 * close(), or the count never falls back to zero.
	 */
	public void open() {
		openCount++;
		if (db == null) {
			MSGDBHelper helper = new MSGDBHelper(context);
			db = helper.getWritableDatabase();
		} else {
			if (db.isOpen() == false) {
				MSGDBHelper helper = new MSGDBHelper(context);
				db = helper.getWritableDatabase();
			}
		}

	}

	// The database is only closed once every open() has been matched by a close().
	public void close() {
		// Example: method A opens (count 1) and method B opens (count 2). When B closes (count 1)
		// the database stays open; when A closes (count 0) it is closed.
		openCount--;
		if (db != null && db.isOpen() && openCount <= 0) {
			try {
				db.close();
			} catch (Exception e) {
				// The exception is printed rather than thrown, so the finally blocks that call
				// close() still finish normally.
				e.printStackTrace();
			}
		}
	}


	/**
	 * Unlike the ad_data table, the time goes into the datetime column, set here to the current
	 * time in milliseconds. Returns the new row id, or -1 when the insert fails.
	 */
	public long addMessage(HashMap<String, Object> map) {
		open();
		try {
			ContentValues cv = new ContentValues();

			cv.put("msg_id", DataUtils.getString(map, "msg_id"));
			cv.put("msg_type", DataUtils.getString(map, "msg_type"));
			cv.put("member_id", DataUtils.getString(map, "member_id"));
			cv.put("member_name", DataUtils.getString(map, "member_name"));
			cv.put("appointment_number",
					DataUtils.getString(map, "appointment_number"));
			cv.put("message", DataUtils.getString(map, "message"));
			cv.put("doc_id", DataUtils.getString(map, "doc_id"));
			cv.put("doc_type", DataUtils.getString(map, "doc_type"));
			cv.put("who", DataUtils.getString(map, "who"));
			cv.put("state", DataUtils.getString(map, "state"));

			cv.put("datetime", System.currentTimeMillis() + "");
			cv.put("cache", DataUtils.getString(map, "cache"));

			long result = db.insert("answer", null, cv);
			return result;
		} finally {
			close();
		}

	}


    /**
     * Gives the latest message per member for one doctor, newest first, twenty at a time. SQLite
     * fills the bare columns of each group from the row holding max(_id). To get the next page,
     * pass the smallest _id of the current page. For example, passing "31" filters to rows below
     * 31 first, then keeps each member's latest row among those.
     */
    public ArrayList<HashMap<String, Object>> getMessageList(String _id, String doc_id ) {
        open();
        Cursor cur = null ;
        ArrayList<HashMap<String, Object>> msgList = new ArrayList<HashMap<String, Object>>();
        try
        {



            // Offset stays 0 because paging is done by the _id bound, not by position.
            String nums="20";
            String offset="0";

            StringBuilder sql = new StringBuilder();
            String[] args;

            // With an _id, only rows below it are taken. Without one, the newest rows of the
            // doctor are taken.
            if (_id != null)
            {
                sql.append("select *, max(_id) from answer");
                sql.append(" where doc_id = ?");
                sql.append(" and _id < ?");
                sql.append(" group by member_id");
                sql.append(" order by _id");
                sql.append(" desc");
                sql.append(" Limit "+ String.valueOf(nums)+" Offset "+  String.valueOf(offset));
                args = new String[]{String.valueOf(doc_id), _id};
            }
            else
            {
                sql.append("select *, max(_id) from answer");
                sql.append(" where doc_id = ?");
                sql.append(" group by member_id");
                sql.append(" order by _id");
                sql.append(" desc");
                sql.append(" Limit "+ String.valueOf(nums)+" Offset "+  String.valueOf(offset));
                args = new String[]{String.valueOf(doc_id)};
            }

            cur = db.rawQuery(sql.toString() , args) ;
            // When getCount is 0 the loop is skipped and an empty list is returned.
            if(cur  != null && cur.getCount() > 0)
            {
                while(cur.moveToNext() )
                {
                    HashMap<String, Object> map = new HashMap<String, Object>();

                    map.put("_id", cur.getString(cur.getColumnIndex("_id")));
                    map.put("msg_id", cur.getString(cur.getColumnIndex("msg_id")));
                    map.put("msg_type", cur.getString(cur.getColumnIndex("msg_type")));
                    map.put("member_id", cur.getString(cur.getColumnIndex("member_id")));
                    map.put("member_name", cur.getString(cur.getColumnIndex("member_name")));
                    map.put("appointment_number", cur.getString(cur.getColumnIndex("appointment_number")));
                    map.put("message", cur.getString(cur.getColumnIndex("message")));
                    map.put("doc_id", cur.getString(cur.getColumnIndex("doc_id")));
                    map.put("doc_type", cur.getString(cur.getColumnIndex("doc_type")));
                    map.put("who", cur.getString(cur.getColumnIndex("who")));
                    map.put("state", cur.getString(cur.getColumnIndex("state")));
                    map.put("datetime", cur.getString(cur.getColumnIndex("datetime")));

                    msgList.add(map) ;
                }
            }
        } finally {
            cur.close();

            close();
        }
        return msgList ;
    }


	/**
	 * Returns one member's conversation with a doctor, twenty rows per call. Passing the smallest
	 * _id already shown fetches the next older page; passing null fetches the newest page.
	 */
	public ArrayList<HashMap<String, Object>> getChatList(String _id,String doc_id, String member_id ) {

		open();
		Cursor cur = null ;
		ArrayList<HashMap<String, Object>> msgList = new ArrayList<HashMap<String, Object>>();

		try
		{
			String nums="20";
			String offset="0";

			StringBuilder sql = new StringBuilder();
			String[] args;

			if (_id != null)
			{
				sql.append("select * from answer");
				sql.append(" where doc_id = ?");
				sql.append(" and member_id = ?");
				sql.append(" and _id < ?");
				sql.append(" order by _id");
				sql.append(" desc");
				sql.append(" Limit "+ String.valueOf(nums)+" Offset "+  String.valueOf(offset));
				args = new String[]{String.valueOf(doc_id), String.valueOf(member_id), _id};
			}
			else
			{
				sql.append("select * from answer");
				sql.append(" where doc_id = ?");
				sql.append(" and member_id = ?");
				sql.append(" order by _id");
				sql.append(" desc");
				sql.append(" Limit "+ String.valueOf(nums)+" Offset "+  String.valueOf(offset));
				args = new String[]{String.valueOf(doc_id), String.valueOf(member_id)};
			}

			cur = db.rawQuery(sql.toString() , args) ;
			if(cur  != null && cur.getCount() > 0)
			{
				while(cur.moveToNext() )
				{
					HashMap<String, Object> map = new HashMap<String, Object>();

					map.put("_id", cur.getString(cur.getColumnIndex("_id")));
					map.put("msg_id", cur.getString(cur.getColumnIndex("msg_id")));
					map.put("msg_type", cur.getString(cur.getColumnIndex("msg_type")));
					map.put("member_id", cur.getString(cur.getColumnIndex("member_id")));
					map.put("member_name", cur.getString(cur.getColumnIndex("member_name")));
					map.put("appointment_number", cur.getString(cur.getColumnIndex("appointment_number")));
					map.put("message", cur.getString(cur.getColumnIndex("message")));
					map.put("doc_id", cur.getString(cur.getColumnIndex("doc_id")));
					map.put("doc_type", cur.getString(cur.getColumnIndex("doc_type")));
					map.put("who", cur.getString(cur.getColumnIndex("who")));
					map.put("state", cur.getString(cur.getColumnIndex("state")));
					map.put("datetime", cur.getString(cur.getColumnIndex("datetime")));
					map.put("cache", cur.getString(cur.getColumnIndex("cache")));

					// Rows arrive newest first, and inserting each one at index 0 reverses them,
					// so the list runs oldest to newest. For example, _id 45, 44, 43 become [43,
					// 44, 45].
					msgList.add(0,map) ;
				}
			}
		} finally {
			if(cur != null){
				cur.close();
			}

			close();
		}
		return msgList ;
	}

	/**
	 * Returns the number of rows changed, which is 0 when no row has that _id.
	 */
	public int updateMessageState(String state, String _id) {
		open();
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("state", state);
			int result = db.update("answer", contentValues, "_id= ? ",
					new String[] { _id });
			return result;
		} finally {
			close();
		}

	}

	/**
	 * Marks as read only the unread rows with who "1" for one member, doctor and doc_type. Returns
	 * how many rows changed, which is the number of unread messages just cleared.
	 */
	public int updateMessageUnreadCount(String member_id, String doc_id,
			String doc_type) {
		open();
		try {
			ContentValues cv = new ContentValues();
			cv.put("state", "1");
			int result = db
					.update(

							"answer",
							cv,
							"member_id= ? and doc_id= ? and doc_type= ? and state= ? and who= ? ",
							new String[] { member_id, doc_id, doc_type, "2",
									"1" });
			return result;
		} finally {
			close();
		}

	}

	
	/**
	 * Counts unread rows with who "1" for the doctor and doc_type across all members. Returns 0
	 * when there are none.
	 */
	public int getMessageUnreadCount(String doc_id, String doc_type) {
		open();
		Cursor cur = null;
		try {
			cur = db.query(
					"answer",
					null,
					"doc_id= ? and doc_type= ? and state= ? and who= ? ",
					new String[] { doc_id, doc_type, "2", "1" }, null, null,
					null);
			if (cur != null && cur.getCount() > 0) {
				return cur.getCount();
			}
			return 0;
		} finally {
			cur.close();
			close();
		}

	}
	

	/**
	 * Same update as updateMessageState, but the number of changed rows is not returned.
	 */
	public void updateState(String id, String state) {
		open();
		try {
			ContentValues cv = new ContentValues();
			cv.put("state", state);
			db.update("answer", cv, "_id = ?", new String[] { id });
		} finally {
			close();
		}

	}


	/**
	 * consult_id is matched against the member_id column. Unlike updateMessageUnreadCount, this
	 * sets every row of the pair to "1", whatever its who, doc_type or previous state.
	 */
	public void setAllMessegeReaded(String doc_id, String consult_id) {
		open();
		try {
			ContentValues cv = new ContentValues();
			cv.put("state", "1");
			db.update("answer", cv, "doc_id=? AND member_id=?", new String[]{doc_id, consult_id});
		} finally {
			close();
		}
	}


}

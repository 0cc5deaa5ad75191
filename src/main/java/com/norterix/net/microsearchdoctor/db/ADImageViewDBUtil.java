/*
 * Stores and reads each user's messages, grouped by hospital, in the ad_data table of the SQLite
 * database reached through MSGDBHelper. getInstance hands out one shared instance. Every query or
 * write method calls open() first and closes the database in a finally block, so each call runs
 * its own open/close cycle and callers never need to open anything themselves. Rows carry a state
 * string: the queries treat "2" as unread, and setRead writes "1". Results come back as lists of
 * HashMaps keyed by column name.
 */
package com.norterix.net.microsearchdoctor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calreto.tools.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ADImageViewDBUtil {
    /**
     * Null until the first open(). open() replaces it whenever it has been closed, so a method
     * must call open() before it touches this handle.
     */
    private SQLiteDatabase db;
    private static ADImageViewDBUtil instance;
    private final Context context;

    private ADImageViewDBUtil(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two threads cannot both see null and build two instances. The Context from
     * the first call is kept and any later one is ignored.
     */
    public synchronized static ADImageViewDBUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ADImageViewDBUtil(context);
        }
        return instance;
    }

    /**
     * Builds a new MSGDBHelper and takes a writable database when none exists yet or the last one
     * was closed. An already open database is reused as it is.
     */
    public void open() {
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

    /**
     * Does nothing when the database was never opened or is already closed. Otherwise it closes
     * the one shared handle.
     */
    public void close() {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }


    /**
     * Returns one row per hospital for the user, newest conversation first. The first query counts
     * the user's rows and uses that count as LIMIT, which can never be smaller than the number of
     * hospital groups. For example, 5 rows over 2 hospitals gives LIMIT 5 and 2 result rows. With
     * GROUP BY and MAX(date_time), SQLite takes the other columns of each group from the row that
     * holds the maximum date_time.
     */
    public ArrayList<HashMap<String, Object>> getMessageList(String user_id) {
        open();
        String hos_nums_sql = "SELECT COUNT(hospital_id) FROM ad_data WHERE user_id=?";
        Cursor cur = db.rawQuery(hos_nums_sql, new String[]{user_id});
        // COUNT always yields exactly one row, so moveToFirst succeeds even when the user has no
        // rows. The limit is then "0" and the list comes back empty.
        cur.moveToFirst();
        String limit = cur.getString(0);
        cur.close();


        StringBuilder sql = new StringBuilder();
        sql.append("SELECT *, MAX(date_time) FROM ad_data ");
        sql.append("WHERE user_id=? ");
        sql.append("GROUP BY hospital_id ");
        sql.append("ORDER BY date_time ");
        sql.append("DESC ");
        sql.append("LIMIT " + limit + ";");


        cur = db.rawQuery(sql.toString(), new String[]{user_id});

        ArrayList<HashMap<String, Object>> mapArray = new ArrayList<HashMap<String, Object>>();


        try {

            while (cur.moveToNext()) {

                HashMap<String, Object> map = new HashMap<String, Object>();

                String _id = cur.getString(cur.getColumnIndex("_id"));
                String msg_id = cur.getString(cur.getColumnIndex("msg_id"));
                String msg_type = cur.getString(cur.getColumnIndex("msg_type"));
                String message = cur.getString(cur.getColumnIndex("message"));
                String hospital_id = cur.getString(cur.getColumnIndex("hospital_id"));
                String hospital_name = cur.getString(cur.getColumnIndex("hospital_name"));
                String photo = cur.getString(cur.getColumnIndex("photo"));
                String hospital_logo = cur.getString(cur.getColumnIndex("hospital_logo"));
                String who = cur.getString(cur.getColumnIndex("who"));
                String state = cur.getString(cur.getColumnIndex("state"));
                String date_time = cur.getString(cur.getColumnIndex("date_time"));


                map.put("_id", _id);
                map.put("msg_id", msg_id);
                map.put("msg_type", msg_type);
                map.put("message", message);
                map.put("hospital_id", hospital_id);
                map.put("hospital_name", hospital_name);
                map.put("photo", photo);
                map.put("hospital_logo", hospital_logo);
                map.put("who", who);
                map.put("state", state);
                map.put("date_time", date_time);

                mapArray.add(map);

            }
        } finally {
            // Closes the database as well as the cursor, which balances the open() at the start of
            // the method.
            cur.close();
            this.close();
        }
        return mapArray;


    }


    /**
     * Returns every row of one user–hospital conversation, oldest first. It includes the cache
     * column, which getMessageList leaves out.
     */
    public ArrayList<HashMap<String, Object>> getChatList(String user_id, String hospital_id) {


        open();
        String sql = "SELECT * FROM ad_data WHERE user_id=? AND hospital_id=? ORDER BY date_time ASC;";
        Cursor cur = db.rawQuery(sql, new String[]{user_id, hospital_id});
        ArrayList<HashMap<String, Object>> mapArray = new ArrayList<HashMap<String, Object>>();

        try {
            while (cur.moveToNext()) {
                HashMap<String, Object> map = new HashMap<String, Object>();

                String _id = cur.getString(cur.getColumnIndex("_id"));
                String msg_id = cur.getString(cur.getColumnIndex("msg_id"));
                String msg_type = cur.getString(cur.getColumnIndex("msg_type"));
                String message = cur.getString(cur.getColumnIndex("message"));
                String hospital_name = cur.getString(cur.getColumnIndex("hospital_name"));
                String photo = cur.getString(cur.getColumnIndex("photo"));
                String hospital_logo = cur.getString(cur.getColumnIndex("hospital_logo"));
                String who = cur.getString(cur.getColumnIndex("who"));
                String state = cur.getString(cur.getColumnIndex("state"));
                String date_time = cur.getString(cur.getColumnIndex("date_time"));
                String cache = cur.getString(cur.getColumnIndex("cache"));


                map.put("_id", _id);
                map.put("msg_id", msg_id);
                map.put("msg_type", msg_type);
                map.put("message", message);
                // Uses the argument rather than the column value; the WHERE clause makes the two
                // equal.
                map.put("hospital_id", hospital_id);
                map.put("hospital_name", hospital_name);
                map.put("photo", photo);
                map.put("hospital_logo", hospital_logo);
                map.put("who", who);
                map.put("state", state);
                map.put("date_time", date_time);
                map.put("cache", cache);


                mapArray.add(map);

            }
        } finally {
            cur.close();
            close();
        }
        return mapArray;
    }


    /**
     * Copies the listed keys from the map through DataUtils.getString. date_time is always set
     * here to the current time in milliseconds as a string, so any date_time in the map is
     * ignored. Returns the new row id from insert, or -1 when the insert fails.
     */
    public long addMessage(HashMap<String, Object> map) {
        ContentValues cv = new ContentValues();
        open();
        try {
            cv.put("user_id", DataUtils.getString(map, "user_id"));
            cv.put("msg_id", DataUtils.getString(map, "msg_id"));
            cv.put("msg_type", DataUtils.getString(map, "msg_type"));
            cv.put("message", DataUtils.getString(map, "message"));
            cv.put("hospital_id", DataUtils.getString(map, "hospital_id"));
            cv.put("hospital_name", DataUtils.getString(map, "hospital_name"));
            cv.put("photo", DataUtils.getString(map, "photo"));
            cv.put("hospital_logo", DataUtils.getString(map, "hospital_logo"));
            cv.put("who", DataUtils.getString(map, "who"));
            cv.put("state", DataUtils.getString(map, "state"));
            cv.put("cache", DataUtils.getString(map, "cache"));

            cv.put("date_time", System.currentTimeMillis() + "");

            return db.insert("ad_data", null, cv);
        } finally {
            close();
        }


    }


    public int getUnreadCount() {
        open();
        int count = 0;
        // Counts rows with state "2" in the whole table, across every user and hospital.
        String sql = "SELECT * FROM ad_data WHERE state=?";

        Cursor cur = db.rawQuery(sql, new String[]{"2"});
        try {
            cur.moveToFirst();
            // getCount gives the number of matching rows wherever the cursor sits, so the
            // moveToFirst above does not affect the result.
            count = cur.getCount();
        } finally {
            cur.close();
            close();
        }
        return count;

    }

    /**
     * Marks every row of the user–hospital pair as read ("1"), whatever state each row had before.
     */
    public void setRead(String user_id, String hospital_id) {
        open();
        try {
            ContentValues cv = new ContentValues();
            cv.put("state", "1");
            db.update("ad_data", cv, "user_id=? AND hospital_id=?", new String[]{user_id, hospital_id});
        } finally {
            close();
        }


    }


    /**
     * Works like getChatList but keeps only the state "2" rows and leaves out the cache column. It
     * does not change their state; setRead or updateState must be called separately to mark them.
     */
    public ArrayList<HashMap<String, Object>> getUnreadMessage(String user_id, String hospital_id) {
        open();
        String sql = "SELECT * FROM ad_data WHERE user_id=? AND hospital_id=? AND state=? ORDER BY date_time ASC;";
        Cursor cur = db.rawQuery(sql, new String[]{user_id, hospital_id, "2"});
        ArrayList<HashMap<String, Object>> mapArray = new ArrayList<HashMap<String, Object>>();

        try {
            while (cur.moveToNext()) {
                HashMap<String, Object> map = new HashMap<String, Object>();

                String _id = cur.getString(cur.getColumnIndex("_id"));
                String msg_id = cur.getString(cur.getColumnIndex("msg_id"));
                String msg_type = cur.getString(cur.getColumnIndex("msg_type"));
                String message = cur.getString(cur.getColumnIndex("message"));
                String hospital_name = cur.getString(cur.getColumnIndex("hospital_name"));
                String photo = cur.getString(cur.getColumnIndex("photo"));
                String hospital_logo = cur.getString(cur.getColumnIndex("hospital_logo"));
                String who = cur.getString(cur.getColumnIndex("who"));
                String state = cur.getString(cur.getColumnIndex("state"));
                String date_time = cur.getString(cur.getColumnIndex("date_time"));


                map.put("_id", _id);
                map.put("msg_id", msg_id);
                map.put("msg_type", msg_type);
                map.put("message", message);
                map.put("hospital_id", hospital_id);
                map.put("hospital_name", hospital_name);
                map.put("photo", photo);
                map.put("hospital_logo", hospital_logo);
                map.put("who", who);
                map.put("state", state);
                map.put("date_time", date_time);


                mapArray.add(map);

            }
        } finally {
            cur.close();
            close();
        }
        return mapArray;


    }


    /**
     * Sets the state of the single row with this _id. An id that matches no row changes nothing.
     */
    public void updateState(String id, String state) {
        open();
        try {
            ContentValues cv = new ContentValues();
            cv.put("state", state);
            db.update("ad_data", cv, "_id = ?", new String[]{id});
        } finally {
            close();
        }

    }

    /**
     * Removes every row of the conversation between the user and the hospital.
     */
    public void deleteRecord(String userID, String hospatilID) {
        open();


        try {
            db.delete("ad_data", "user_id = ? and hospital_id = ?", new String[]{userID, hospatilID});
        } finally {
            close();
        }


    }
}

/*
 * Defines _allmsg.db at schema version 1 through SQLiteOpenHelper. onCreate creates six tables:
 * msg, answer, chat, workchat, circle and ad_data. Every statement uses IF NOT EXISTS, so
 * rerunning it only adds tables that are missing. write() and read() store a handle in the
 * database field, and the overridden close() closes that handle, so one of them must be called
 * before close().
 */
package com.norterix.net.microsearchdoctor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MSGDBHelper extends SQLiteOpenHelper {
	private final static int version = 1;
	private SQLiteDatabase database;

	public MSGDBHelper(Context context) {
		super(context, "_allmsg.db", null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// msg declares no primary key, so duplicate rows are kept; getMessageList orders them by
		// the datetime text.
		String create_msg = "create table if not exists msg(title text,content text,imgpaths text,doc_id text,doc_type text,datetime text);";
		db.execSQL(create_msg);

		String create_answer = "create table if not exists answer(_id  Integer primary key autoincrement ,msg_id text,msg_type text,doc_id text,doc_type text,member_id text,member_name text,appointment_number text,message text,cache text,who text,state text,datetime text);";
		db.execSQL(create_answer);
		//医生聊天消息数据库
		String CREATE_TB = "CREATE TABLE IF NOT EXISTS chat(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "doc_id TEXT,msg_id TEXT,msg_type TEXT,message TEXT,cache TEXT,friend_id TEXT,"
				+ "friend_name TEXT,who TEXT,state TEXT,date_time TEXT);";
		db.execSQL(CREATE_TB);
		//医生端：工作聊天
        String CREATE_WORK_GROUP_TB = "CREATE TABLE IF NOT EXISTS workchat(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +"msg_id TEXT,group_id TEXT,from_id TEXT,doc_name TEXT,to_id TEXT,message_type TEXT,"
                +"message TEXT,cache TEXT,state TEXT,chat_type TEXT,istop TEXT,isread TEXT,"
                +"groupName TEXT,groupPic TEXT,msgfrom TEXT,delmsg TEXT,doc_pic TEXT,"
                +"group_jid TEXT,send_id TEXT,account TEXT,add_time TEXT);";
		db.execSQL(CREATE_WORK_GROUP_TB);
		//创建存储私圈消息的表
		String CREATE_CIRCLE_TB ="CREATE TABLE IF NOT EXISTS circle(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
		        +"msg_id TEXT,group_id TEXT,from_id TEXT,doc_name TEXT,to_id TEXT,message_type TEXT,"
		        +"message TEXT,cache TEXT,state TEXT,chat_type TEXT,istop TEXT,isread TEXT,"
		        +"groupName TEXT,groupPic TEXT,msgfrom TEXT,delmsg TEXT,doc_pic TEXT,"
		        +"group_jid TEXT,send_id TEXT,account TEXT,add_time TEXT);";
		// The circle table has exactly the same columns as workchat.
		db.execSQL(CREATE_CIRCLE_TB);
		//创建存储运营消息的表
        String CREATE_TB_AD = "CREATE TABLE IF NOT EXISTS ad_data(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "hospital_id TEXT,user_id TEXT,msg_id TEXT,msg_type TEXT,message TEXT,"
            + "cache TEXT,hospital_name TEXT,hospital_logo TEXT,who TEXT,"
            + "photo TEXT,state TEXT,date_time TEXT);";
        db.execSQL(CREATE_TB_AD);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Reruns onCreate, which adds any table missing from an older file; a table that already
		// exists keeps its old columns, because CREATE TABLE IF NOT EXISTS leaves it untouched.
		onCreate(db);
	}

	public void write() {
		database = this.getWritableDatabase();
	}

	public void read() {
		database = this.getReadableDatabase();
	}

	/**
	 * Closes only the handle from write() or read() and does not call the superclass close.
	 */
	@Override
	public void close() {
		this.database.close();
	}

}

/*
 * Holds column names, the table names msg and answer, and the page size used by the message
 * database code. The column strings match columns that MSGDBHelper creates.
 */
package com.norterix.net.microsearchdoctor.db;

public class DBConstant {

	public static final String _ID = "_id";
	public static final String DOC_ID = "doc_id";
	public static final String MEMBER_ID = "member_id";
	public static final String MEMBER_NAME = "member_name";

	public static final String MSG_TYPE = "msg_type";
	public static final String TITLE = "title";
	public static final String CONTENT = "content";
	public static final String DATETIME = "datetime";
	public static final String APPOINTMENT_NUMBER = "appointment_number";
	public static final String STATE = "state";
	public static final String MESSAGE = "message";
	public static final String DOC_TYPE = "doc_type";
	public static final String MSG_ID = "msg_id";
	public static final String WHO = "who";

	public static final String USER_HEAD = "user_head";
	public static final String HEAD_THMB = "head_thmb";
	public static final String QUESTION_ID = "question_id";

	public static final String IMGPATHS = "imgpaths";
	public static final String ACCOUNT = "account";

	/**
	 * MSGDBUtil.getMessageList uses this as both the LIMIT and the page stride, so page 2 starts
	 * at row offset 40.
	 */
	public static final int NUMBER_PER_PAGE = 20;

	public static final String MESSAGE_TABLENAME = "msg";
	public static final String ANSWER_TABLENAME = "answer";
}

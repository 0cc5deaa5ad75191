package com.norterix.net.microsearchdoctor.db;

/**
 * One row of the consult history list, stored through xUtils DbUtils (see XutilsDB). The field
 * id is the auto-increment key; every other field is a column of the same name. String columns
 * default to "" because ConsultListFragment reads them back with toString().
 */
public class ConsultHistoryEntity {
	private int id;
	private int message_id;
	private String consult_id = "";
	private String msg_type = "";
	private String add_time = "";
	private String message = "";
	private String state = "";
	private String title = "";
	private String pic = "";
	private String voice = "";
	private String account = "";
	private String consult_head = "";
	private String consult_name = "";
	private String message_table = "";
	private String doc_id = "";
	private String who = "";

	public void setId(int id) {
		this.id = id;
	}

	public void setMessage_id(int message_id) {
		this.message_id = message_id;
	}

	public void setConsult_id(String consult_id) {
		this.consult_id = consult_id;
	}

	public void setMsg_type(String msg_type) {
		this.msg_type = msg_type;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setConsult_head(String consult_head) {
		this.consult_head = consult_head;
	}

	public void setConsult_name(String consult_name) {
		this.consult_name = consult_name;
	}

	public void setMessage_table(String message_table) {
		this.message_table = message_table;
	}

	public void setDoc_id(String doc_id) {
		this.doc_id = doc_id;
	}

	public void setWho(String who) {
		this.who = who;
	}
}

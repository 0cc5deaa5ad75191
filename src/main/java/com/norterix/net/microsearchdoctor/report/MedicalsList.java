/*
 * A report list row with plain String fields. The fields have getters only, so they are filled by
 * field name through parsing; time is in seconds, and send_status "1" means sent.
 */
package com.norterix.net.microsearchdoctor.report;

/**
 * 报告单列表项实体类(Gson 按字段名解析)
 * */
public class MedicalsList {
	private String m_id;
	private String type;
	private String user_name;
	private String subject_name;
	/** 秒级时间戳 */
	private String time;
	/** "1" 已发送 */
	private String send_status;

	public String getM_id() {
		return m_id;
	}

	public String getType() {
		return type;
	}

	public String getUser_name() {
		return user_name;
	}

	public String getSubject_name() {
		return subject_name;
	}

	public String getTime() {
		return time;
	}

	public String getSend_status() {
		return send_status;
	}
}

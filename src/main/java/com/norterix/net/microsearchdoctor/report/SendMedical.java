/*
 * The result of sending a report: a state and a message, read through getters.
 */
package com.norterix.net.microsearchdoctor.report;

/**
 * 发送报告单结果实体类
 * */
public class SendMedical {
	private String state;
	private String message;

	public String getState() {
		return state;
	}

	public String getMessage() {
		return message;
	}
}

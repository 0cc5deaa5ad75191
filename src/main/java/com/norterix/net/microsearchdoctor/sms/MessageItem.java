/*
 * A plain holder for one SMS row's id, type, phone, body and protocol. Only the body can be read
 * back; the other fields have setters alone.
 */
package com.norterix.net.microsearchdoctor.sms;

/** One SMS row as SMSObserver reads it. */
public class MessageItem {

	private int id;
	private int type;
	private String phone;
	private String body;
	private int protocol;

	public void setId(int id) {
		this.id = id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}
}

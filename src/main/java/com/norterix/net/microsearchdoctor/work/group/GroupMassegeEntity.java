package com.norterix.net.microsearchdoctor.work.group;

/**
 * One stored group chat message. Exactly one of message, pic and voice is non-empty (text,
 * picture URL or voice file); add_time is epoch milliseconds as a string.
 */
public class GroupMassegeEntity {
	private int id;
	private String sender_id = "";
	private String sender_name = "";
	private String sender_head = "";
	private String add_time = "";
	private String message = "";
	private String pic = "";
	private String voice = "";

	public int getId() {
		return id;
	}

	public String getSender_id() {
		return sender_id;
	}

	public String getSender_name() {
		return sender_name;
	}

	public String getSender_head() {
		return sender_head;
	}

	public String getAdd_time() {
		return add_time;
	}

	public String getMessage() {
		return message;
	}

	public String getPic() {
		return pic;
	}

	public String getVoice() {
		return voice;
	}
}

package com.norterix.net.microsearchdoctor.work.group;

/** The logged-in XMPP user: account name, password, full JID (user) and room nickname (name). */
public class UserEntity {

	private String username;
	private String password;
	private String user;
	private String name;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setName(String name) {
		this.name = name;
	}
}

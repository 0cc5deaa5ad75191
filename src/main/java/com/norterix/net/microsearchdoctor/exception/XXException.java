package com.norterix.net.microsearchdoctor.exception;

/** A failure of the XMPP layer (login, roster changes). */
public class XXException extends Exception {

	private static final long serialVersionUID = 1L;

	public XXException(String message) {
		super(message);
	}

	public XXException(String message, Throwable cause) {
		super(message, cause);
	}
}

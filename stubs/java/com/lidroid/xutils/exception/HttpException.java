// Stands in for xUtils 2 (com.lidroid.xutils) HttpException: own code, written from the callers.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}

// Stands in for xUtils 2 (com.lidroid.xutils) DbException: own code, written from the callers.
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException(Throwable cause) {
		super(cause);
	}
}

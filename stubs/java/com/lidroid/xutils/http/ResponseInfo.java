// Stands in for xUtils 2 (com.lidroid.xutils) ResponseInfo: own code, written from the callers.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	/** The response body as a String for send, the written File for download. */
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}

// Stands in for xUtils 2 (com.lidroid.xutils) HttpRequest: own code, written from the callers.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		POST
	}
}

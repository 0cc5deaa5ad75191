// Plain stand-in for Baidu push SDK's PushConstants (served by no registry).
package com.baidu.android.pushservice;

public class PushConstants {
	public static final int LOGIN_TYPE_API_KEY = 0;
}

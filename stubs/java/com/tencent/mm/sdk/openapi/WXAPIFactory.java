// Plain stand-in for the old WeChat SDK's WXAPIFactory (served by no registry): no WeChat app here, requests are only recorded.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
	/** Test hook: the last request passed to sendReq, or null. */
	public static volatile SendMessageToWX.Req lastRequest;
	/** Test hook: what isWXAppInstalled answers; false, as no WeChat app is on this machine. */
	public static volatile boolean wxAppInstalled = false;

	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return wxAppInstalled;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				lastRequest = req;
				return true;
			}
		};
	}
}

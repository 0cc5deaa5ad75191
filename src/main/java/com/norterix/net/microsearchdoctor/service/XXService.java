/*
 * A bound service that owns one SmackImpl, created in onCreate, and hands itself to clients
 * through XXBinder.getService. Each Login call starts its own thread. That thread locks on the
 * service instance, so overlapping calls run one after another. sendMessage passes every argument
 * straight to the SmackImpl on the caller's thread.
 */
package com.norterix.net.microsearchdoctor.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.norterix.net.microsearchdoctor.smack.SmackImpl;

/**
 * 聊天服务：持有一个 SmackImpl，在后台线程登录 XMPP，转发发送消息。没有界面注册连接状态回调，状态无人可报。
 */
public class XXService extends Service {
	private final IBinder mBinder = new XXBinder();
	private SmackImpl mSmackable;

	public class XXBinder extends Binder {
		public XXService getService() {
			return XXService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mSmackable = new SmackImpl(this, this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void unRegisterConnectionStatusCallback() {
	}

	/** 在后台线程登录；同一时间只登录一次，已登录则不再登录。 */
	public void Login(final String account, final String password) {
		new Thread() {
			@Override
			public void run() {
				synchronized (XXService.this) {
					if (isAuthenticated()) {
						return;
					}
					try {
						mSmackable.login(account, password);
					} catch (Exception e) {
						// A failed login is only logged; no return value or callback here reports
						// it, so callers learn the outcome through isAuthenticated.
						Log.i("conn", "login failed: " + e.getMessage());
					}
				}
			}
		}.start();
	}

	public boolean isAuthenticated() {
		// False before onCreate has created the SmackImpl.
		return mSmackable != null && mSmackable.isAuthenticated();
	}

	public void sendMessage(String toJID, String userId, String xmppChatType,
			String bodyType, String message, String myName, String avatarUrl,
			String voiceDuration, String sendTimes, String _id) {
		mSmackable.sendMessage(toJID, userId, xmppChatType, bodyType, message,
				myName, avatarUrl, voiceDuration, sendTimes, _id);
	}

	public void postConnectionFailed(String reason) {
	}

	public void rosterChanged() {
	}
}

package com.norterix.net.microsearchdoctor.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.norterix.net.microsearchdoctor.smack.SmackImpl;

/**
 * 聊天服务：持有一个 SmackImpl，在后台线程登录 XMPP，转发发送消息，并把连接状态报给注册的回调。
 */
public class XXService extends Service {
	public static final int CONNECTED = 0;
	public static final int CONNECTING = 1;
	public static final int DISCONNECTED = -1;

	private final IBinder mBinder = new XXBinder();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private SmackImpl mSmackable;
	private IConnectionStatusCallback mConnectionStatusCallback;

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

	public void registerConnectionStatusCallback(IConnectionStatusCallback cb) {
		mConnectionStatusCallback = cb;
	}

	public void unRegisterConnectionStatusCallback() {
		mConnectionStatusCallback = null;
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
					postStatus(CONNECTING, "");
					try {
						if (mSmackable.login(account, password)) {
							postStatus(CONNECTED, "");
						} else {
							postConnectionFailed("登录失败");
						}
					} catch (Exception e) {
						postConnectionFailed(e.getMessage());
					}
				}
			}
		}.start();
	}

	public boolean isAuthenticated() {
		return mSmackable != null && mSmackable.isAuthenticated();
	}

	public void sendMessage(String toJID, String userId, String xmppChatType,
			String bodyType, String message, String myName, String avatarUrl,
			String voiceDuration, String sendTimes, String _id) {
		mSmackable.sendMessage(toJID, userId, xmppChatType, bodyType, message,
				myName, avatarUrl, voiceDuration, sendTimes, _id);
	}

	public void postConnectionFailed(String reason) {
		postStatus(DISCONNECTED, reason);
	}

	/** 好友列表变化时检查连接，已断开则报告。 */
	public void rosterChanged() {
		if (!isAuthenticated()) {
			postConnectionFailed("连接已断开");
		}
	}

	private void postStatus(final int status, final String reason) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mConnectionStatusCallback != null) {
					mConnectionStatusCallback.connectionStatusChanged(status, reason);
				}
			}
		});
	}
}

/*
 * getConnection lazily builds the XMPPConnection kept in a static field: the first call creates
 * and configures it under the class lock, and later calls return the same object. getConnection
 * does not connect or log in. createRoom takes that connection to join, and thereby create, a
 * multi-user chat room.
 */
package com.norterix.net.microsearchdoctor.smack;

import android.content.Context;

import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.util.MyApplication;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 整个应用共用的一个 XMPP 连接（SmackImpl、GroupChatBiz、MyApplication 都用它）。
 * 服务器：设置了 api.host 时取其地址部分，否则 Constant.SERVER_HOST；端口 5222，域名 MyApplication.serviceName。
 */
public class XmppConnection {

	public static XMPPConnection connection = null;
	private static final XmppConnection xmppConnection = new XmppConnection();

	public static XmppConnection getInstance() {
		return xmppConnection;
	}

	public static synchronized XMPPConnection getConnection() {
		if (connection == null) {
			String host = Constant.SERVER_HOST;
			String apiHost = System.getProperty("api.host");
			if (apiHost != null && !"".equals(apiHost)) {
				int colon = apiHost.lastIndexOf(':');
				host = colon > 0 ? apiHost.substring(0, colon) : apiHost;
			}
			ConnectionConfiguration config = new ConnectionConfiguration(host,
					5222, MyApplication.serviceName);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setReconnectionAllowed(true);
			connection = new XMPPConnection(config);
		}
		return connection;
	}

	/** 建群：加入房间 roomLocalName@conference.vsun 即由服务器创建（昵称为登录手机号）。 */
	public Object createRoom(String roomLocalName, Context ctx) {
		try {
			MultiUserChat multiUserChat = new MultiUserChat(getConnection(),
					roomLocalName + "@conference." + MyApplication.serviceName);
			multiUserChat.join(MyApplication.phoneNum);
			return multiUserChat;
		} catch (XMPPException e) {
			e.printStackTrace();
			// A failed join gives null instead of a room, so callers must check for it before
			// casting the Object result to MultiUserChat.
			return null;
		}
	}
}

/*
 * Runs one background thread that loops while isRunning is true. On each pass it sends an XMPP
 * ping IQ of type GET to "vsun" over SmackImpl's shared connection if that connection is
 * authenticated, sets MyApplication.sendPingServer to true, and then sleeps 15 seconds.
 */
package com.norterix.net.microsearchdoctor.smack;

import com.norterix.net.microsearchdoctor.util.MyApplication;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.ping.packet.Ping;

public class SendNullPackage extends Thread {

	public static SendNullPackage instance;

	public boolean isRunning = true;

	private SendNullPackage() {
		this.start();
	}

	/**
	 * Synchronized, so concurrent first calls create and start a single thread, and every later
	 * call returns that same instance.
	 */
	synchronized public static SendNullPackage newInstance() {
		if (instance == null)
			instance = new SendNullPackage();
		return instance;
	}

	@Override
	public void run() {
		while (isRunning) {
			try {
				if (SmackImpl.mXMPPConnection.isAuthenticated()) {
					Ping ping = new Ping();
					ping.setType(IQ.Type.GET);
					ping.setTo("vsun");
					SmackImpl.mXMPPConnection.sendPacket(ping);
				}
				MyApplication.sendPingServer = true;
				SendNullPackage.this.sleep(15000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}

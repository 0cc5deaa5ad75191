// Stands in for the XMPP Ping packet (XEP-0199) of later Smack versions; smackx 3.2.1 has none.
package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

public class Ping extends IQ {

	public Ping() {
	}

	@Override
	public String getChildElementXML() {
		return "<ping xmlns='urn:xmpp:ping'/>";
	}
}

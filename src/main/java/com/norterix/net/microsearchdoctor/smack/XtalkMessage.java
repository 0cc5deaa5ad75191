/*
 * Holds a Smack packet extension in the urn:xmpp:xtalk:dd namespace whose XML output is the raw
 * markup stored by XtalkMessageProvider. packetContent starts as null, so it must be set before
 * toXML is called.
 */
package com.norterix.net.microsearchdoctor.smack;

import org.jivesoftware.smack.packet.PacketExtension;

public class XtalkMessage implements PacketExtension {

	public static final String NAME_SPACE = "urn:xmpp:xtalk:dd";

	public static final String ELEMENT_NAME = "xtalk";

	private StringBuffer packetContent = null;

	public StringBuffer getPacketContent() {
		return packetContent;
	}

	public void setPacketContent(StringBuffer packetContent) {
		this.packetContent = packetContent;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAME_SPACE;
	}

	@Override
	public String toXML() {
		return packetContent.toString();
	}
	
	

}

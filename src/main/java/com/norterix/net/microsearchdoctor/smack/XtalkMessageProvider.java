/*
 * Parses an incoming xtalk extension by re-serializing every nested start tag, with its own
 * namespace declarations and escaped attributes, and every nested end tag into a StringBuffer. It
 * stops at the closing xtalk tag and stores the buffer in a new XtalkMessage.
 */
package com.norterix.net.microsearchdoctor.smack;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class XtalkMessageProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		XtalkMessage messageEvent = new XtalkMessage();
		StringBuffer buffer = new StringBuffer();
		boolean done = false;
		int nsCount_old = parser.getNamespaceCount(parser.getDepth());
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {

				buffer.append('<' + parser.getName());
				int nsCount = parser.getNamespaceCount(parser.getDepth());
				// Emits only the declarations this element introduces, meaning indices from the
				// parent depth's count up to this depth's count; for example, counts of 2 at the
				// parent and 3 here output only index 2.
				for (int i = parser.getNamespaceCount(parser.getDepth() - 1); i < nsCount; i++) {
					if (parser.getNamespacePrefix(i) != null) {
						buffer.append("  xmlns:" + parser.getNamespacePrefix(i)
								+ "=\"" + parser.getNamespaceUri(i) + "\"");
					} else {
						buffer.append("  xmlns=\"" + parser.getNamespaceUri(i)
								+ "\"");
					}
				}
				nsCount_old = nsCount;
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					buffer.append(" " + parser.getAttributeName(i) + "=");
					buffer.append("\"" + StringUtils.escapeForXML(parser.getAttributeValue(i)) + "\"");
				}

				// Text events are not copied, so the stored markup keeps the element structure and
				// attributes but loses all character content.
				buffer.append('>');
			} else if (eventType == XmlPullParser.TEXT) {
				// text content is skipped
			} else if (eventType == XmlPullParser.END_TAG) {
				// Any end tag named xtalk ends parsing and is not written, even a nested one; all
				// other end tags are appended.
				if (parser.getName().equals("xtalk")) {
					done = true;
				} else {
					buffer.append("</" + parser.getName() + ">");
				}
			}
		}
		
		messageEvent.setPacketContent(buffer);
		return messageEvent;
	}

}

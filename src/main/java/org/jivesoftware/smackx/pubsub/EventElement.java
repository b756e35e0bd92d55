/*
 * Models an empty event element that carries no data. Its Provider returns a new EventElement
 * without reading anything.
 */
package org.jivesoftware.smackx.pubsub;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Tells that the sender's profile changed: <event xmlns="ev"/>.
 */
public class EventElement implements PacketExtension {

	public String getElementName() {
		return "event";
	}

	public String getNamespace() {
		return "ev";
	}

	public String toXML() {
		return "<event xmlns=\"ev\"/>";
	}

	public static class Provider implements PacketExtensionProvider {

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// The parser stays on the start tag, and PacketParserUtils.parseExtension then skips
			// to the matching end tag.
			return new EventElement();
		}
	}
}

/*
 * Turns an incoming extension into a fresh Chat without reading the parser, so any attributes or
 * content on the element are ignored.
 */
package org.jivesoftware.smackx;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChatProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		Chat chat = new Chat();
		return chat;
	}

}

package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an extension element, starting on its start tag.
 */
public interface PacketExtensionProvider {

	PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}

package org.jivesoftware.smack.packet;

/**
 * A child element of a packet, written by toXML and read back by a registered
 * PacketExtensionProvider.
 */
public interface PacketExtension {

	String getElementName();

	String getNamespace();

	String toXML();
}

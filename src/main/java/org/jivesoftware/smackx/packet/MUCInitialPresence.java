package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Marks the presence that joins or creates a room: <x xmlns="mc"/>.
 */
public class MUCInitialPresence implements PacketExtension {

	public String getElementName() {
		return "x";
	}

	public String getNamespace() {
		return "mc";
	}

	public String toXML() {
		return "<x xmlns=\"mc\"/>";
	}
}

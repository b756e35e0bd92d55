package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts packets of any kind whose id is the given one.
 */
public class PacketIDFilter implements PacketFilter {

	private final String packetID;

	public PacketIDFilter(String packetID) {
		if (packetID == null) {
			throw new IllegalArgumentException("Packet ID cannot be null.");
		}
		this.packetID = packetID;
	}

	public boolean accept(Packet packet) {
		return packetID.equals(packet.getMessageID());
	}
}

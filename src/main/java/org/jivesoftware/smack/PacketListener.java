package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/**
 * Called on the connection's reader thread, once per packet, in arrival order.
 */
public interface PacketListener {

	void processPacket(Packet packet);
}

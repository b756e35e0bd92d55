package org.jivesoftware.smack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * Queues the packets a filter accepts until the caller takes them. Create it before sending the
 * request so a fast reply is not missed, and cancel it afterwards.
 */
public class PacketCollector {

	private final ConnectionManager connection;
	private final PacketFilter packetFilter;
	private final LinkedBlockingQueue<Packet> resultQueue = new LinkedBlockingQueue<Packet>();

	protected PacketCollector(ConnectionManager connection, PacketFilter packetFilter) {
		this.connection = connection;
		this.packetFilter = packetFilter;
	}

	public void cancel() {
		connection.removePacketCollector(this);
	}

	/**
	 * The next packet, or null at once when none is waiting.
	 */
	public Packet pollResult() {
		return resultQueue.poll();
	}

	/**
	 * Waits for the next packet, or null when interrupted.
	 */
	public Packet nextResult() {
		try {
			return resultQueue.take();
		} catch (InterruptedException e) {
			return null;
		}
	}

	/**
	 * Waits up to timeout milliseconds; null when none came.
	 */
	public Packet nextResult(long timeout) {
		try {
			return resultQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	protected void processPacket(Packet packet) {
		if (packetFilter == null || packetFilter.accept(packet)) {
			resultQueue.add(packet);
		}
	}
}

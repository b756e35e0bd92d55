/*
 * Adds, as test setup, server accounts and logged-in peers that run next to the app's own
 * connection. createAccount opens a short-lived connection, registers the jid through
 * AccountManager and always disconnects. logIn connects, registers a listener that records
 * incoming packets, sends a raw authentication query, checks the reply and then sends presence.
 * received is shared between the listener and readers, so both use its lock, and receivedOf
 * returns a filtered copy.
 */
package org.jivesoftware.smack;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * A second user for the tests: a connection of its own to the stand-in server, made with the
 * client layer's public parts; it keeps every packet it receives.
 */
public class TestPeer {

    public final String jid;
    public final List<Packet> received = new ArrayList<Packet>();
    /**
     * Each peer builds its own ConnectionManager from the app's string settings, separate from the
     * app's instance.
     */
    private final ConnectionManager connection = newConnection();

    private TestPeer(String jid) {
        this.jid = jid;
    }

    /** As UserNameActivity does it: a connection of its own, made from the settings. */
    public static void createAccount(String jid, String password, String name) throws Exception {
        ConnectionManager connection = newConnection();
        connection.connect();
        try {
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("nm", name);
            attributes.put("resource", "a");
            // A refused registration, such as a taken jid with another password, becomes an
            // AssertionError that callers can catch.
            if (!new AccountManager(connection).createAccount(jid, password, attributes)) {
                throw new AssertionError("account refused: " + jid);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Logs jid in and says it is available. */
    public static TestPeer logIn(String jid, String password) throws Exception {
        TestPeer peer = new TestPeer(jid);
        peer.connection.connect();
        // The listener is added before the login request, so no packet sent after connecting goes
        // unrecorded.
        peer.connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                synchronized (peer.received) {
                    peer.received.add(packet);
                }
            }
        }, null);
        IQ reply = peer.connection.request("<qr xmlns=\"au\"><username>" + jid + "</username><password>"
                + password + "</password><resource>a</resource></qr>");
        // Both a missing reply and a type other than rs count as a refused login.
        if (reply == null || reply.getType() != IQ.Type.rs) {
            throw new AssertionError("login refused: " + jid);
        }
        // The presence is sent only after the login succeeds, and announces the peer as available.
        peer.connection.sendPacket(new Presence());
        return peer;
    }

    public void send(Packet packet) {
        connection.sendPacket(packet);
    }

    /** The packets received so far that are of this type. */
    public <T extends Packet> List<T> receivedOf(Class<T> type) {
        List<T> packets = new ArrayList<T>();
        synchronized (received) {
            for (Packet packet : received) {
                if (type.isInstance(packet)) {
                    packets.add(type.cast(packet));
                }
            }
        }
        return packets;
    }

    public void logOut() {
        connection.disconnect();
    }

    private static ConnectionManager newConnection() {
        // The port string resource is parsed, so a non-numeric value throws NumberFormatException.
        return new ConnectionManager(new ConnectionConfiguration(
                ApplicationLoader.applicationContext.getString(R.string.host),
                Integer.parseInt(ApplicationLoader.applicationContext.getString(R.string.port)),
                ApplicationLoader.applicationContext.getString(R.string.resource)));
    }
}

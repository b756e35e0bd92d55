/*
 * Part of the stand-in for the maker's chat server and HTTP APIs, which can't be had.
 * One client connection on the chat port: a reader thread that hands each stanza to the Hub,
 * and a writer thread that sends whole stanzas in order, so the Hub never waits on a socket.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

final class Session {

    private static final String CLOSE = new String("</stream>");

    private final Socket socket;
    private final Hub hub;
    private final LinkedBlockingQueue<String> outbox = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    /** The account's node (digits) once authenticated, else null. */
    String jid;
    String resource = "a";
    /** Set by the session's first available presence; only then is it online. */
    boolean available;

    Session(Socket socket, Hub hub) {
        this.socket = socket;
        this.hub = hub;
    }

    void start() {
        Thread reader = new Thread(this::readLoop, "stub-session-read");
        Thread writer = new Thread(this::writeLoop, "stub-session-write");
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
    }

    String full() {
        return jid + "@" + Hub.DOMAIN + "/" + resource;
    }

    void send(String xml) {
        if (!closed) {
            outbox.add(xml);
        }
    }

    /** Ends the stream politely: the closing tag goes out after anything already queued. */
    void close() {
        if (!closed) {
            outbox.add(CLOSE);
            closed = true;
        }
    }

    /** Drops the connection at once. */
    void kill() {
        closed = true;
        outbox.add(CLOSE);
        try {
            socket.close();
        } catch (IOException ignored) {
            // already gone
        }
    }

    private void readLoop() {
        try {
            Xml.StreamReader in = new Xml.StreamReader(new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
            Xml.Element el;
            while ((el = in.next()) != null && !el.name.equals("/stream")) {
                if (el.name.equals("stream")) {
                    send("<stream from=\"" + Hub.DOMAIN + "\" id=\"" + Hub.randomHex(8) + "\" version=\"1.0\">");
                } else {
                    hub.handle(this, el);
                }
            }
        } catch (IOException | RuntimeException e) {
            // a dropped or malformed stream ends the session
        } finally {
            hub.closed(this);
            close();
        }
    }

    private void writeLoop() {
        try {
            OutputStream out = socket.getOutputStream();
            for (;;) {
                String xml = outbox.take();
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (xml == CLOSE) {
                    break;
                }
            }
        } catch (IOException | InterruptedException e) {
            // the peer went away
        } finally {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}

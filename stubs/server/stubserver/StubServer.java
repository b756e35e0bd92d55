/*
 * Stand-in for the maker's chat server and HTTP APIs, which can't be had.
 * One TCP listener for the chat stream and one HTTP listener for the APIs, both on 127.0.0.1
 * only, sharing state kept in memory (../shared/protocol.md). Start it with
 *   javac -d target/stub-server $(find stubs/server -name '*.java') && java -cp target/stub-server stubserver.StubServer [chatPort [httpPort]]
 * or in-process: new StubServer(chatPort, httpPort, System.out).start() ... stop().
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private final int chatPort;
    private final int httpPort;
    private final PrintStream out;
    private final Hub hub = new Hub();
    private ServerSocket listener;
    private HttpServer http;
    private ExecutorService httpThreads;
    private Thread accept;

    public StubServer(int chatPort, int httpPort, PrintStream out) {
        this.chatPort = chatPort;
        this.httpPort = httpPort;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        int chatPort = args.length > 0 ? Integer.parseInt(args[0]) : 5222;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        new StubServer(chatPort, httpPort, System.out).start();
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(loopback, chatPort));
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        new Http(hub, out, http);
        httpThreads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(httpThreads);
        http.start();
        accept = new Thread(this::acceptLoop, "stub-accept");
        accept.start();
        out.println("Chat server listening on 127.0.0.1:" + listener.getLocalPort()
                + ", HTTP APIs on http://127.0.0.1:" + http.getAddress().getPort() + "/api/");
    }

    public void stop() {
        try {
            listener.close();
        } catch (IOException ignored) {
            // already closed
        }
        try {
            // the port is free for the next start only once the accept thread has left accept()
            accept.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http.stop(0);
        httpThreads.shutdownNow();
        hub.stop();
    }

    private void acceptLoop() {
        ServerSocket server = listener;
        while (!server.isClosed()) {
            try {
                Session session = new Session(server.accept(), hub);
                hub.opened(session);
                session.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }
}

/*
 * Keeps one chat stream to the configured server. connect() opens the socket and the stream start,
 * then a daemon reader thread parses each b, iq and presence stanza and passes it first to every
 * collector, then to the listeners in registration order. Writes from any thread go through the
 * synchronized write(). Every ending, whether a write error, the reader stopping or disconnect(),
 * goes through shutdown(), which clears the session flags only when it closes the live socket.
 * initPushConnection() runs connect, login and presence on a worker thread, and request() and
 * sendAndWait() pair each outgoing packet with a collector keyed on its id.
 */
package org.jivesoftware.smack;

import android.util.Xml;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Model.LastSeenIQ;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.messenger.CMLoadHistoryProvider;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.LinkedHashMap;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.GroupVcard;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.OfflineMessage;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Vcard;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatCloseProvider;
import org.jivesoftware.smackx.ChatProvider;
import org.jivesoftware.smackx.GroupMemberProvider;
import org.jivesoftware.smackx.GroupVcardProvider;
import org.jivesoftware.smackx.MUCNameProvider;
import org.jivesoftware.smackx.MessageDeliveryReport;
import org.jivesoftware.smackx.MessageSent;
import org.jivesoftware.smackx.ReadProvider;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * The chat stream: plain TCP to the host and port of the settings, <stream> framing, one reader
 * thread that parses stanzas and hands each to the collectors and listeners in arrival order.
 * getInstance() is the app's connection; the constructor makes a separate one (account creation).
 */
public class ConnectionManager {

	static {
		// Registers extension parsers and IQ child parsers with ProviderManager, each keyed by
		// element name and namespace; the static block runs once, on first use of the class, so
		// all instances share these registrations.
		ProviderManager.addExtensionProvider("p", "jpc", new ChatProvider());
		ProviderManager.addExtensionProvider("u", "jpc", new ChatCloseProvider());
		ProviderManager.addExtensionProvider("re", "xr", new MessageDeliveryReport.Provider());
		ProviderManager.addExtensionProvider("rd", "xe", new ReadProvider());
		ProviderManager.addExtensionProvider("x", "mu", new MUCUser.Provider());
		ProviderManager.addExtensionProvider("event", "ev", new EventElement.Provider());
		// Every IQ child registered here has the element name qr, so the namespace alone is what
		// tells their parsers apart.
		ProviderManager.addIQProvider("qr", "ms", new MessageSent());
		ProviderManager.addIQProvider("qr", "ch", new CMLoadHistoryProvider());
		ProviderManager.addIQProvider("qr", "gid", new MUCNameProvider());
		ProviderManager.addIQProvider("qr", "vc", new Vcard.Provider());
		ProviderManager.addIQProvider("qr", "oc", new OfflineMessage.Provider());
		ProviderManager.addIQProvider("qr", "gm", new GroupMemberProvider());
		ProviderManager.addIQProvider("qr", "ls", new LastSeenIQ.Provider());
		ProviderManager.addIQProvider("qr", "gp", new GroupVcardProvider());
	}

	/**
	 * Volatile so the double-checked lazy creation in getInstance() hands other threads a fully
	 * built object.
	 */
	private static volatile ConnectionManager Instance = null;

	public static ConnectionManager getInstance() {
		// Reading the volatile field once into a local saves a second volatile read on the common
		// path where the instance already exists.
		ConnectionManager localInstance = Instance;
		if (localInstance == null) {
			synchronized (ConnectionManager.class) {
				// Checked again under the class lock, since another thread may have created the
				// instance between the first check and taking the lock.
				localInstance = Instance;
				if (localInstance == null) {
					// Host, port and resource come from string resources; a port string that is
					// not a number makes parseInt throw NumberFormatException out of
					// getInstance().
					Instance = localInstance = new ConnectionManager(new ConnectionConfiguration(
							ApplicationLoader.applicationContext.getString(R.string.host),
							Integer.parseInt(ApplicationLoader.applicationContext.getString(R.string.port)),
							ApplicationLoader.applicationContext.getString(R.string.resource)));
				}
			}
		}
		return localInstance;
	}

	private final ConnectionConfiguration config;
	/**
	 * The live socket; shutdown() compares against it to tell the current session from an earlier
	 * or failed one.
	 */
	private Socket socket;
	/**
	 * Null whenever no stream is open, and write() then drops its output.
	 */
	private Writer writer;
	/**
	 * Read without a lock by sendPacket, the 15 s runnable and initPushConnection, hence volatile.
	 */
	private volatile boolean connected = false;
	private volatile boolean authenticated = false;
	private volatile boolean appPaused = false;
	/**
	 * Lets only one connect-and-login thread run at a time; see initPushConnection.
	 */
	private final AtomicBoolean connecting = new AtomicBoolean(false);
	/**
	 * Time in ms of the last failed push attempt; 0 lets the first attempt through.
	 */
	private volatile long lastFailedAttempt = 0;
	/**
	 * A concurrent queue so the reader thread can iterate while request threads add and cancel
	 * collectors, without a lock.
	 */
	private final Queue<PacketCollector> collectors = new ConcurrentLinkedQueue<PacketCollector>();
	/**
	 * LinkedHashMap keeps registration order, which is the order listeners are called in; putting
	 * an existing listener again replaces its filter but keeps its place.
	 */
	private final Map<PacketListener, PacketFilter> listeners = Collections.synchronizedMap(new LinkedHashMap<PacketListener, PacketFilter>());
	/**
	 * Group JIDs with a name request running; add() returning false is what turns away a second
	 * request for the same group.
	 */
	private final Set<String> groupNamesLoading = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Run every 15 s: logs in again when the session was lost, else keeps the link alive.
	 */
	public Runnable initConnectionRunnable = new Runnable() {
		@Override
		public void run() {
			// Without saved credentials there is nothing to log in with, so the tick does nothing.
			if (UserConfig.getJid() == null || UserConfig.getPassword() == null) {
				return;
			}
			if (!isAuthenticated()) {
				// initPushConnection returns at once while an attempt runs or within 5 s of a
				// failure, so repeated ticks do not pile up threads.
				initPushConnection();
			} else {
				// Whitespace between stanzas keeps the link busy; if the write fails, write() ends
				// the session and the next tick takes the login branch.
				write(" ");
			}
		}
	};

	/**
	 * An instance made here never posts connection state, since postConnectionState acts only for
	 * the shared instance.
	 */
	public ConnectionManager(ConnectionConfiguration config) {
		this.config = config;
	}

	/**
	 * Read from resources on each call; used as the stream's to attribute and as the recipient of
	 * requests and group vCard queries.
	 */
	private static String getServiceName() {
		return ApplicationLoader.applicationContext.getString(R.string.domain_name);
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAppPaused(boolean appPaused) {
		this.appPaused = appPaused;
	}

	/**
	 * Opens the socket and the stream and starts the reader thread. Does nothing when connected.
	 */
	public synchronized void connect() throws XMPPException {
		// Synchronized with the early return, so two concurrent callers cannot open two sockets.
		if (connected) {
			return;
		}
		// The new socket stays local until the writer exists, then becomes the live one; on
		// failure shutdown(newSocket) closes it and, once it is live, also clears the session.
		Socket newSocket = new Socket();
		try {
			// 10 s connect timeout; an unresolvable host also fails here and lands in the catch.
			newSocket.connect(new InetSocketAddress(config.getHost(), config.getPort()), 10000);
			writer = new BufferedWriter(new OutputStreamWriter(newSocket.getOutputStream(), "UTF-8"));
			socket = newSocket;
			// The socket is already live here, so a failing write runs shutdown on it and the
			// parser setup below then fails into the catch.
			write("<stream to=\"" + StringUtils.escapeForXML(getServiceName()) + "\" version=\"1.0\">");
			final XmlPullParser parser = Xml.newPullParser();
			// With namespaces processed, getName() in the reader returns local element names.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new InputStreamReader(newSocket.getInputStream(), "UTF-8"));
			// the server's <stream> start tag
			while (parser.next() != XmlPullParser.START_TAG) {
				// The server closing the stream before any start tag counts as a failure.
				if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
					throw new XMPPException("stream closed");
				}
			}
			// Set before the reader starts, so listeners that send from the reader thread are not
			// dropped by sendPacket.
			connected = true;
			Thread reader = new Thread(new Runnable() {
				@Override
				public void run() {
					readPackets(parser, newSocket);
				}
			}, "ConnectionManager reader");
			// Daemon, so the reader alone never keeps the process running.
			reader.setDaemon(true);
			reader.start();
		} catch (Exception e) {
			shutdown(newSocket);
			throw new XMPPException(e);
		}
	}

	/**
	 * Says unavailable, ends the stream and closes the socket.
	 */
	public void disconnect() {
		// Taken before writing: if the write fails, write() already shuts this socket down and
		// socket becomes null, and shutdown(oldSocket) then only closes it again.
		Socket oldSocket = socket;
		if (connected) {
			// Unavailable presence and the stream end tag go out in one write before the close.
			write("<presence e=\"r\"/></stream>");
		}
		shutdown(oldSocket);
	}

	/**
	 * Drops the packet when not connected. Safe from any thread, the reader thread included.
	 */
	public void sendPacket(Packet packet) {
		// Dropped without an exception; a sendAndWait caller then waits out its timeout and gets
		// null.
		if (!connected || packet == null) {
			return;
		}
		write(packet.toXML());
	}

	/**
	 * Available presence, with no recipient.
	 */
	public void sendPresence() {
		sendPacket(new Presence());
	}

	public PacketCollector createPacketCollector(PacketFilter packetFilter) {
		// From here until cancel(), the reader thread offers the collector every packet, and it
		// queues each one its filter accepts.
		PacketCollector collector = new PacketCollector(this, packetFilter);
		collectors.add(collector);
		return collector;
	}

	protected void removePacketCollector(PacketCollector collector) {
		collectors.remove(collector);
	}

	/**
	 * A null filter takes every packet.
	 */
	public void addPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
		// initPushConnection adds CMPacketListener on every attempt; as a map key it still holds
		// one entry.
		listeners.put(packetListener, packetFilter);
	}

	/**
	 * Connects and logs in with the saved JID and password, on a thread of its own. Does nothing
	 * while logged in, while an attempt is running, or within 5 s of a failed attempt.
	 */
	public void initPushConnection() {
		// compareAndSet is tested last, so a call turned away by the other tests never takes the
		// flag; the winner resets it in the finally below.
		if (authenticated || System.currentTimeMillis() - lastFailedAttempt < 5000
				|| !connecting.compareAndSet(false, true)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Credentials are loaded from storage only when none are in memory yet.
					if (UserConfig.getJid() == null) {
						UserConfig.loadConfig();
					}
					if (UserConfig.getJid() == null || UserConfig.getPassword() == null) {
						return;
					}
					// Returns early on a live stream, so a retry after a failed login logs in
					// again on the same stream.
					connect();
					addPacketListener(CMPacketListener.getInstance(), null);
					login(UserConfig.getJid(), UserConfig.getPassword(), config.getResource());
					// Reached only after login succeeded, since login throws otherwise.
					sendPresence();
					postConnectionState(0);
				} catch (Exception e) {
					// Starts the 5 s back-off; the early return for missing credentials skips
					// this, so no back-off follows it.
					lastFailedAttempt = System.currentTimeMillis();
					e.printStackTrace();
				} finally {
					connecting.set(false);
				}
			}
		}, "initPushConnection").start();
	}

	/**
	 * <qr xmlns="au"><username/><password/><resource/></qr>; only an rs reply logs in.
	 */
	private void login(String user, String password, String resource) throws XMPPException {
		// Credentials are escaped for XML; request() matches the reply by id.
		IQ reply = request("<qr xmlns=\"au\"><username>" + StringUtils.escapeForXML(user)
				+ "</username><password>" + StringUtils.escapeForXML(password)
				+ "</password><resource>" + StringUtils.escapeForXML(resource) + "</resource></qr>");
		// No reply within 20 s also fails and ends up in initPushConnection's catch.
		if (reply == null || reply.getType() != IQ.Type.rs) {
			throw new XMPPException("Login failed: " + (reply == null ? "no reply" : reply.getError()));
		}
		// Set only here; shutdown() clears it.
		authenticated = true;
	}

	/**
	 * Sends a set IQ with this child to the server and waits up to 20 s for its reply.
	 */
	public IQ request(final String childElement) {
		// The caller's XML is sent as the child just as given, without escaping.
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return childElement;
			}
		};
		iq.setType(IQ.Type.se);
		iq.setMessageTo(getServiceName());
		// Any packet with the same id comes back, but only an IQ is returned; anything else gives
		// null, as a timeout does.
		Packet reply = sendAndWait(iq, 20000);
		return reply instanceof IQ ? (IQ) reply : null;
	}

	/**
	 * Sends the packet and waits up to timeout ms for the packet with its id; null when none came.
	 * The collector is made before the send, so a fast reply is not missed, and is cancelled
	 * whatever happens.
	 */
	public Packet sendAndWait(Packet packet, long timeout) {
		// getMessageID() assigns the id here if none is set, so the filter and the sent packet
		// share it.
		PacketCollector collector = createPacketCollector(new PacketIDFilter(packet.getMessageID()));
		try {
			sendPacket(packet);
			// Null after timeout ms, on interrupt, or when the packet was dropped for want of a
			// connection.
			return collector.nextResult(timeout);
		} finally {
			// Without this the collector would keep queuing every later packet with this id.
			collector.cancel();
		}
	}

	/**
	 * Asks the server for a group's name, at most once at a time per group, and stores it as the
	 * group's nickname.
	 */
	public void loadGroupName(final String groupJid) {
		// add() both tests and marks the group, so a call for a group already loading returns at
		// once; the finally below removes the mark.
		if (groupJid == null || !authenticated || !groupNamesLoading.add(groupJid)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					GroupVcard groupVcard = new GroupVcard();
					groupVcard.setGroupID(StringUtils.parseName(groupJid));
					groupVcard.setType(IQ.Type.ge);
					groupVcard.setMessageTo(getServiceName());
					Packet reply = sendAndWait(groupVcard, 20000);
					// A timeout, a reply of another class or one with no vCard string ends
					// quietly, with nothing stored.
					if (!(reply instanceof GroupVcard) || ((GroupVcard) reply).getvCard() == null) {
						return;
					}
					// The vCard is JSON; malformed text or a non-object throws into the outer
					// catch.
					JSONObject json = (JSONObject) new JSONParser().parse(((GroupVcard) reply).getvCard());
					// A missing nickname gives null, which is still stored and posted.
					String name = (String) json.get("nickname");
					String jid = StringUtils.parseName(groupJid);
					RosterDetails rosterDetails = new RosterDetails();
					rosterDetails.setJid(jid);
					rosterDetails.setNickName(name);
					rosterDetails.setName(name);
					// Stored before anyone is notified, so listeners reading the database see the
					// new name.
					ContactDatabase.getInstance().addUserProfileData(rosterDetails);
					MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.didLoadGroupName, jid, name, "");
					try {
						// A separate try, so a failing or absent callback is logged but not
						// reported as a server error.
						CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didLoadGroupName(jid, name, "");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandlers.ServerExceptionNotifier(e);
				} finally {
					// Cleared on every path, so a later call can retry the group.
					groupNamesLoading.remove(groupJid);
				}
			}
		}, "loadGroupName").start();
	}

	/**
	 * Runs on the reader thread until the stream ends or reading fails, then always shuts down its
	 * own socket.
	 */
	private void readPackets(XmlPullParser parser, Socket readerSocket) {
		try {
			while (true) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					Packet packet = null;
					// Another start tag is passed over event by event, and its children are
					// checked by the same name tests.
					if (parser.getName().equals("b")) {
						packet = PacketParserUtils.parseMessage(parser);
					} else if (parser.getName().equals("iq")) {
						packet = PacketParserUtils.parseIQ(parser);
					} else if (parser.getName().equals("presence")) {
						packet = PacketParserUtils.parsePresence(parser);
					}
					if (packet != null) {
						processPacket(packet);
					}
				} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == 1
						|| eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
		} catch (Exception e) {
			// Only errors on the live socket are logged; a reader whose socket is no longer the
			// live one fails quietly.
			if (socket == readerSocket) {
				e.printStackTrace();
			}
		} finally {
			// If this socket is still the live one, the session ends here and state 1 is posted.
			shutdown(readerSocket);
		}
	}

	private void processPacket(Packet packet) {
		// Collectors come first, so a waiting request gets its reply before any listener runs.
		for (PacketCollector collector : collectors) {
			collector.processPacket(packet);
		}
		Map<PacketListener, PacketFilter> current;
		// Copied under the map's lock, as iterating a synchronized map needs it, and the copy lets
		// a listener add listeners without a ConcurrentModificationException.
		synchronized (listeners) {
			current = new LinkedHashMap<PacketListener, PacketFilter>(listeners);
		}
		for (Map.Entry<PacketListener, PacketFilter> entry : current.entrySet()) {
			if (entry.getValue() == null || entry.getValue().accept(packet)) {
				try {
					entry.getKey().processPacket(packet);
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandlers.ServerExceptionNotifier(e);
				}
			}
		}
	}

	/**
	 * Synchronized, so stanzas from different threads are never interleaved on the stream.
	 */
	private synchronized void write(String xml) {
		if (writer == null) {
			return;
		}
		try {
			writer.write(xml);
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write ends the session; the reader then fails on the closed socket, and its
			// own shutdown only closes it.
			shutdown(socket);
		}
	}

	/**
	 * Closes the socket; if it was the live one, the session is over and, for the app's
	 * connection, state 1 is posted.
	 */
	private void shutdown(Socket oldSocket) {
		boolean wasConnected;
		synchronized (this) {
			// A socket that is not the live one, from an earlier session or a connect that failed
			// before going live, is only closed, and the current session is left alone.
			if (oldSocket == null || oldSocket != socket) {
				closeQuietly(oldSocket);
				return;
			}
			// Read and cleared under the lock, so only one caller sees true and posts state 1.
			wasConnected = connected;
			connected = false;
			authenticated = false;
			socket = null;
			writer = null;
			closeQuietly(oldSocket);
		}
		// Posted outside the lock, so notification work never holds the connection's monitor.
		if (wasConnected) {
			postConnectionState(1);
		}
	}

	private static void closeQuietly(Socket oldSocket) {
		try {
			if (oldSocket != null) {
				oldSocket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * 0 logged in, 1 disconnected; only for the app's connection.
	 */
	private void postConnectionState(int state) {
		// Only the shared instance reaches app-wide observers; separate connections stay silent.
		if (this != Instance) {
			return;
		}
		MessageNotificationCenter.getInstance().postNotificationName(MessageNotificationCenter.didUpdatedConnectionState, state);
		try {
			// Null checked here; any exception the callback throws is logged and reported instead
			// of reaching the caller.
			if (CMPacketListener.getInstance().packetsRecieverCenterInterface != null) {
				CMPacketListener.getInstance().packetsRecieverCenterInterface.on_didUpdatedConnectionState(state);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}
}

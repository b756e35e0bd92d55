package org.jivesoftware.smack;

import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Creates accounts on a connected, not yet logged-in stream.
 */
public class AccountManager {

	private final ConnectionManager connection;

	public AccountManager(ConnectionManager connection) {
		this.connection = connection;
	}

	public boolean supportsAccountCreation() {
		return connection.isConnected();
	}

	/**
	 * <qr xmlns="rg"><username/><password/> and one element per attribute</qr>. True on an rs
	 * reply, false on an error reply.
	 */
	public boolean createAccount(String username, String password, Map<String, String> attributes) throws XMPPException {
		StringBuilder buf = new StringBuilder();
		buf.append("<qr xmlns=\"rg\"><username>").append(StringUtils.escapeForXML(username))
				.append("</username><password>").append(StringUtils.escapeForXML(password)).append("</password>");
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			buf.append("<").append(attribute.getKey()).append(">")
					.append(StringUtils.escapeForXML(attribute.getValue()))
					.append("</").append(attribute.getKey()).append(">");
		}
		buf.append("</qr>");
		IQ reply = connection.request(buf.toString());
		if (reply == null) {
			throw new XMPPException("No response from the server.");
		}
		return reply.getType() == IQ.Type.rs;
	}
}

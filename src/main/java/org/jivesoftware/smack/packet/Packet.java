/*
 * Holds what all stanzas share and the XML pieces that subclasses build on: appendAttributes
 * writes the id, recipient, sender and type, and getExtensionsXML concatenates the extensions. Ids
 * come from one static counter behind a random prefix and are handed out under the class lock.
 * Equality compares the class, id, addressing, error and extensions; hashCode leaves out the
 * error, so equal packets still get equal hashes.
 */
package org.jivesoftware.smack.packet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Base of every stanza: id "d", recipient "c", sender "a", the extensions and an optional error.
 * The id is made on first use, so a collector can be set up for it before the packet is sent.
 */
public abstract class Packet {

	/**
	 * Chosen once when the class loads, so ids from separate runs are unlikely to clash even
	 * though the counter starts again at 0.
	 */
	private static final String prefix = StringUtils.randomString(5) + "-";
	private static long id = 0;

	/**
	 * Synchronized, so two callers never get the same number; the first three ids are the prefix
	 * followed by 0, 1 and 2.
	 */
	private static synchronized String nextID() {
		return prefix + Long.toString(id++);
	}

	private String messageID = null;
	private String messageTo = null;
	private String messageFrom = null;
	/**
	 * Copy-on-write, so toXML and getExtension can iterate while another thread adds an extension.
	 */
	private final List<PacketExtension> packetExtensions = new CopyOnWriteArrayList<PacketExtension>();
	private XMPPError error = null;

	public String getMessageID() {
		// Assigned on first read and then kept, so a PacketIDFilter built earlier and the later
		// toXML see the same id; after setMessageID(null), the next read assigns a new one.
		if (messageID == null) {
			messageID = nextID();
		}
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public String getMessageTo() {
		return messageTo;
	}

	public void setMessageTo(String messageTo) {
		this.messageTo = messageTo;
	}

	public String getMessageFrom() {
		return messageFrom;
	}

	public void setMessageFrom(String messageFrom) {
		this.messageFrom = messageFrom;
	}

	public XMPPError getError() {
		return error;
	}

	public void setError(XMPPError error) {
		this.error = error;
	}

	/**
	 * No packet carries a namespace of its own.
	 */
	public String getXmlns() {
		return null;
	}

	public Collection<PacketExtension> getExtensions() {
		// A read-only view that still reflects extensions added later.
		return Collections.unmodifiableList(packetExtensions);
	}

	/**
	 * The first extension with this element name and namespace, or null.
	 */
	public PacketExtension getExtension(String elementName, String namespace) {
		for (PacketExtension extension : packetExtensions) {
			// An extension whose element name is null makes this throw NullPointerException.
			if (extension.getElementName().equals(elementName) && extension.getNamespace().equals(namespace)) {
				return extension;
			}
		}
		return null;
	}

	public void addExtension(PacketExtension extension) {
		packetExtensions.add(extension);
	}

	protected String getExtensionsXML() {
		StringBuilder buf = new StringBuilder();
		for (PacketExtension extension : packetExtensions) {
			buf.append(extension.toXML());
		}
		return buf.toString();
	}

	protected String getDefaultLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Writes the id, recipient, sender and type attributes shared by iq and presence.
	 */
	protected void appendAttributes(StringBuilder buf, String type) {
		// getMessageID() assigns an id here if none is set, so every written stanza carries d.
		buf.append(" d=\"").append(StringUtils.escapeForXML(getMessageID())).append("\"");
		if (messageTo != null) {
			buf.append(" c=\"").append(StringUtils.escapeForXML(messageTo)).append("\"");
		}
		if (messageFrom != null) {
			buf.append(" a=\"").append(StringUtils.escapeForXML(messageFrom)).append("\"");
		}
		// The type is written as given, without escaping.
		buf.append(" e=\"").append(type).append("\"");
	}

	public abstract String toXML();

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Packet packet = (Packet) o;
		// Uses the messageID field rather than getMessageID(), so two packets whose ids were never
		// read compare equal on id, and no id is assigned by comparing.
		return equal(messageID, packet.messageID) && equal(messageTo, packet.messageTo)
				&& equal(messageFrom, packet.messageFrom) && equal(error, packet.error)
				&& packetExtensions.equals(packet.packetExtensions);
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		int result = messageID != null ? messageID.hashCode() : 0;
		result = 31 * result + (messageTo != null ? messageTo.hashCode() : 0);
		result = 31 * result + (messageFrom != null ? messageFrom.hashCode() : 0);
		result = 31 * result + packetExtensions.hashCode();
		return result;
	}
}

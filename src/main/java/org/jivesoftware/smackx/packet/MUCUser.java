/*
 * Models an extension that carries an optional invite and an optional status code. toXML writes
 * only the parts that are present, so an empty MUCUser gives <x xmlns="mu"></x>. Provider starts
 * on <x> and builds a new MUCUser. It takes the invite's to and from from the invite attributes,
 * takes the reason text only after an invite has been seen, and sets the status from the code
 * attribute.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Group invite and room status: <x xmlns="mu"><invite to from><reason/></invite><status code/></x>.
 */
public class MUCUser implements PacketExtension {

	public static final String ELEMENT = "x";
	public static final String NAMESPACE = "mu";

	/**
	 * Both are null until set. Status has no setter, so only Provider assigns it.
	 */
	private Invite invite;
	private Status status;

	public String getElementName() {
		return ELEMENT;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public Invite getInvite() {
		return invite;
	}

	public void setInvite(Invite invite) {
		this.invite = invite;
	}

	public Status getStatus() {
		return status;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
		if (invite != null) {
			buf.append(invite.toXML());
		}
		if (status != null) {
			// The code is escaped, and a Status with a null code writes code="null".
			buf.append("<status code=\"").append(StringUtils.escapeForXML(status.getCode())).append("\"/>");
		}
		buf.append("</").append(ELEMENT).append(">");
		return buf.toString();
	}

	public static class Invite {
		private String to;
		private String from;
		private String reason;

		public String getTo() {
			return to;
		}

		public void setTo(String to) {
			this.to = to;
		}

		public String getFrom() {
			return from;
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public String getReason() {
			return reason;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		/**
		 * The to and from attributes are optional, and the reason child is written only when it is
		 * non-null. The element is always closed with </invite>, even when it is empty.
		 */
		public String toXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<invite");
			if (to != null) {
				buf.append(" to=\"").append(StringUtils.escapeForXML(to)).append("\"");
			}
			if (from != null) {
				buf.append(" from=\"").append(StringUtils.escapeForXML(from)).append("\"");
			}
			buf.append(">");
			if (reason != null) {
				buf.append("<reason>").append(StringUtils.escapeForXML(reason)).append("</reason>");
			}
			buf.append("</invite>");
			return buf.toString();
		}
	}

	public static class Status {
		private final String code;

		public Status(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	/**
	 * Reads the invite and the status; other children are skipped.
	 */
	public static class Provider implements PacketExtensionProvider {

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			MUCUser mucUser = new MUCUser();
			int depth = parser.getDepth();
			// Runs until </x>. nextText on <reason> ends on </reason>, which is deeper than the
			// start, so it does not end the loop.
			while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals("invite")) {
					// A later <invite> replaces an earlier one, including its reason.
					mucUser.invite = new Invite();
					mucUser.invite.setTo(parser.getAttributeValue("", "to"));
					mucUser.invite.setFrom(parser.getAttributeValue("", "from"));
				} else if (parser.getName().equals("reason") && mucUser.invite != null) {
					mucUser.invite.setReason(parser.nextText());
				} else if (parser.getName().equals("status")) {
					// A later <status> replaces an earlier one.
					mucUser.status = new Status(parser.getAttributeValue("", "code"));
				}
			}
			return mucUser;
		}
	}
}

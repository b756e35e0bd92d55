package org.jivesoftware.smack.util;

import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads b, iq and presence stanzas. Each method starts on the start tag and ends on the matching
 * end tag.
 */
public class PacketParserUtils {

	/**
	 * The inverse of CMMessage.toXML. The server's "t" gives the time; <s> sets both the content
	 * and the raster; for type f the resource of "a" is the group member who sent it.
	 */
	public static Packet parseMessage(XmlPullParser parser) throws Exception {
		CMMessage message = new CMMessage();
		message.setMessageID(parser.getAttributeValue("", "d"));
		message.setMessageTo(parser.getAttributeValue("", "c"));
		message.setMessageFrom(parser.getAttributeValue("", "a"));
		String mediaType = parser.getAttributeValue("", "m");
		if (mediaType != null) {
			try {
				message.setMessageMediaType(CMMessage.MessageType.valueOf(mediaType));
			} catch (IllegalArgumentException e) {
				// unknown media types stay null
			}
		}
		message.setMediaCapt(parser.getAttributeValue("", "cp"));
		message.setMediaSize(parser.getAttributeValue("", "h"));
		message.setMediaDuration(parser.getAttributeValue("", "l"));
		message.setMediaServerURL(parser.getAttributeValue("", "n"));
		message.setLocation(parser.getAttributeValue("", "lc"));
		message.setContactName(parser.getAttributeValue("", "nm"));
		message.setMobileNumbers(parser.getAttributeValue("", "p"));
		message.setEmailID(parser.getAttributeValue("", "el"));
		message.setType(CMMessage.Type.fromString(parser.getAttributeValue("", "e")));
		String time = parser.getAttributeValue("", "t");
		if (time != null) {
			message.setMessageTime(Long.valueOf(time));
			message.setHistoryTimeStamp(time);
		} else {
			message.setMessageTime(System.currentTimeMillis());
		}
		if (message.getType() == CMMessage.Type.f) {
			String member = StringUtils.parseResource(message.getMessageFrom());
			if (member != null && !member.isEmpty()) {
				message.setGroupUserName(member);
			}
		}
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("s")) {
				String content = parser.nextText();
				message.setMessageContent(content);
				message.setRaster(content);
			} else if (parser.getName().equals("error")) {
				message.setError(parseError(parser));
			} else {
				PacketExtension extension = parseExtension(parser);
				if (extension != null) {
					message.addExtension(extension);
				}
			}
		}
		return message;
	}

	/**
	 * The child goes to the IQProvider registered for its element and namespace (for a child
	 * without xmlns, its "ns" attribute). Without a provider, or when it returns null, a plain IQ
	 * carries the attributes.
	 */
	public static IQ parseIQ(XmlPullParser parser) throws Exception {
		String id = parser.getAttributeValue("", "d");
		String to = parser.getAttributeValue("", "c");
		String from = parser.getAttributeValue("", "a");
		IQ.Type type = IQ.Type.fromString(parser.getAttributeValue("", "e"));
		IQ iq = null;
		XMPPError error = null;
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("error")) {
				error = parseError(parser);
				continue;
			}
			String namespace = parser.getNamespace();
			if (namespace.isEmpty() && parser.getAttributeValue("", "ns") != null) {
				namespace = parser.getAttributeValue("", "ns");
			}
			IQProvider provider = ProviderManager.getIQProvider(parser.getName(), namespace);
			int childDepth = parser.getDepth();
			if (provider != null) {
				iq = provider.parseIQ(parser);
			}
			skipTo(parser, childDepth);
		}
		if (iq == null) {
			iq = new IQ() {
				@Override
				public String getChildElementXML() {
					return null;
				}
			};
		}
		iq.setMessageID(id);
		iq.setMessageTo(to);
		iq.setMessageFrom(from);
		iq.setType(type);
		iq.setError(error);
		return iq;
	}

	/**
	 * A missing "e" is w; "md" gives the mode.
	 */
	public static Presence parsePresence(XmlPullParser parser) throws Exception {
		Presence presence = new Presence(Presence.Type.fromString(parser.getAttributeValue("", "e")));
		presence.setMessageID(parser.getAttributeValue("", "d"));
		presence.setMessageTo(parser.getAttributeValue("", "c"));
		presence.setMessageFrom(parser.getAttributeValue("", "a"));
		if ("o".equals(parser.getAttributeValue("", "md"))) {
			presence.setMode(Presence.Mode.o);
		}
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("error")) {
				presence.setError(parseError(parser));
			} else {
				PacketExtension extension = parseExtension(parser);
				if (extension != null) {
					presence.addExtension(extension);
				}
			}
		}
		return presence;
	}

	/**
	 * Unknown extensions are skipped.
	 */
	private static PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		PacketExtensionProvider provider = ProviderManager.getExtensionProvider(parser.getName(), parser.getNamespace());
		int depth = parser.getDepth();
		PacketExtension extension = null;
		if (provider != null) {
			extension = provider.parseExtension(parser);
		}
		skipTo(parser, depth);
		return extension;
	}

	private static XMPPError parseError(XmlPullParser parser) throws Exception {
		String code = parser.getAttributeValue("", "code");
		String message = parser.nextText();
		return new XMPPError(code == null ? 0 : Integer.parseInt(code), message);
	}

	/**
	 * Moves on to the end tag of the element at this depth, unless already there.
	 */
	private static void skipTo(XmlPullParser parser, int depth) throws Exception {
		while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			parser.next();
		}
	}
}

package org.jivesoftware.smack.util;

import com.quasatec.cooee.ApplicationLoader;

import java.util.Random;

import org.jivesoftware.smack.packet.CMMessage.MessageType;

/**
 * Address parsing, XML escaping and the display texts of message types.
 */
public class StringUtils {

	private static final Random randGen = new Random();
	private static final char[] numbersAndLetters = ("0123456789abcdefghijklmnopqrstuvwxyz"
			+ "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();

	/**
	 * The text before the last "@", or the whole address when it has none. "447911@a.chat.example/a"
	 * gives "447911", and a bare "447911" stays as it is.
	 */
	public static String parseName(String XMPPAddress) {
		if (XMPPAddress == null) {
			return null;
		}
		int atIndex = XMPPAddress.lastIndexOf("@");
		if (atIndex < 0) {
			return XMPPAddress;
		}
		return XMPPAddress.substring(0, atIndex);
	}

	/**
	 * The text between "@" and "/"; the whole address when it has no "@".
	 */
	public static String parseServer(String XMPPAddress) {
		if (XMPPAddress == null) {
			return null;
		}
		int atIndex = XMPPAddress.lastIndexOf("@");
		int slashIndex = XMPPAddress.indexOf("/");
		if (slashIndex > 0 && slashIndex > atIndex) {
			return XMPPAddress.substring(atIndex + 1, slashIndex);
		}
		return XMPPAddress.substring(atIndex + 1);
	}

	/**
	 * The text after the first "/", or "".
	 */
	public static String parseResource(String XMPPAddress) {
		if (XMPPAddress == null) {
			return null;
		}
		int slashIndex = XMPPAddress.indexOf("/");
		if (slashIndex + 1 > XMPPAddress.length() || slashIndex < 0) {
			return "";
		}
		return XMPPAddress.substring(slashIndex + 1);
	}

	/**
	 * The address without its "/resource".
	 */
	public static String parseBareAddress(String XMPPAddress) {
		if (XMPPAddress == null) {
			return null;
		}
		int slashIndex = XMPPAddress.indexOf("/");
		if (slashIndex < 0) {
			return XMPPAddress;
		}
		return XMPPAddress.substring(0, slashIndex);
	}

	/**
	 * True for a user, whose node is digits; false for a group id (creator + "g" + number) and
	 * for a broadcast list ("br_...").
	 */
	public static boolean isindivisualJid(String jid) {
		String node = parseName(jid);
		return node != null && !node.isEmpty() && !node.startsWith("br_") && !node.contains("g");
	}

	/**
	 * False for a group the user has left.
	 */
	public static boolean isValidGroupUser(String jid) {
		return !ApplicationLoader.getTinyDB().getListString("left").contains(jid);
	}

	public static String escapeForXML(String string) {
		if (string == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(string.length());
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Undoes escapeForXML.
	 */
	public static String performReplacementToNormal(String string) {
		if (string == null) {
			return null;
		}
		return string.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/**
	 * The lines of the text joined into one line.
	 */
	public static String getStringByLineArray(String string) {
		if (string == null) {
			return null;
		}
		return string.replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
	}

	/**
	 * A stored notification, "NAME@//#/./#//@TEXT", as "NAME : TEXT".
	 */
	public static String parseMessageContent(String message) {
		if (message == null) {
			return null;
		}
		return message.replace("@//#/./#//@", " : ");
	}

	/**
	 * What a chat list shows for a message of this type.
	 */
	public static String parseMType(MessageType type) {
		if (type == null) {
			return "";
		}
		switch (type) {
			case i: return "Image";
			case v: return "Video";
			case ao:
			case au:
			case af: return "Audio";
			case fl: return "File";
			case lc: return "Location";
			case cn: return "Contact";
			case st: return "Cooee message";
			case gn: return "changed the group name";
			case gv: return "changed the group icon";
			case ma: return "added a member";
			case md: return "removed a member";
			case na: return "made a new admin";
			case ml:
			case al: return "left";
			default: return "";
		}
	}

	/**
	 * As parseMType, naming the member or the new name that the content holds.
	 */
	public static String parseMType(MessageType type, String content) {
		if (type == null || content == null) {
			return parseMType(type);
		}
		switch (type) {
			case t:
			case st: return content;
			case gn: return "changed the group name to " + content;
			case ma: return "added " + parseName(content);
			case md: return "removed " + parseName(content);
			case na: return "made " + parseName(content) + " an admin";
			default: return parseMType(type);
		}
	}

	public static String randomString(int length) {
		if (length < 1) {
			return null;
		}
		char[] randBuffer = new char[length];
		for (int i = 0; i < randBuffer.length; i++) {
			randBuffer[i] = numbersAndLetters[randGen.nextInt(numbersAndLetters.length)];
		}
		return new String(randBuffer);
	}
}

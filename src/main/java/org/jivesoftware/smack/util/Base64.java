package org.jivesoftware.smack.util;

/**
 * Base64 without line breaks; decoding skips line breaks and other characters outside the
 * alphabet.
 */
public class Base64 {

	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}

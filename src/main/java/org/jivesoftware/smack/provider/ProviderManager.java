/*
 * Holds the IQ and extension providers that PacketParserUtils looks up for each child element.
 * Both maps are static and shared across the process, and they are ConcurrentHashMaps, so
 * registration and lookup may happen on different threads.
 */
package org.jivesoftware.smack.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The providers, keyed by element name and namespace.
 */
public class ProviderManager {

	private static final Map<String, IQProvider> iqProviders = new ConcurrentHashMap<String, IQProvider>();
	private static final Map<String, PacketExtensionProvider> extensionProviders = new ConcurrentHashMap<String, PacketExtensionProvider>();

	/**
	 * Joins name and namespace with "/", so "qr" and "gm" give "qr/gm". A null namespace becomes
	 * the text "null".
	 */
	private static String getKey(String elementName, String namespace) {
		return elementName + "/" + namespace;
	}

	public static void addIQProvider(String elementName, String namespace, IQProvider provider) {
		// A second registration for the same key replaces the first. A null provider makes
		// ConcurrentHashMap.put throw.
		iqProviders.put(getKey(elementName, namespace), provider);
	}

	public static IQProvider getIQProvider(String elementName, String namespace) {
		// Null when nothing is registered, which makes PacketParserUtils.parseIQ fall back to a
		// plain IQ.
		return iqProviders.get(getKey(elementName, namespace));
	}

	public static void addExtensionProvider(String elementName, String namespace, PacketExtensionProvider provider) {
		extensionProviders.put(getKey(elementName, namespace), provider);
	}

	public static PacketExtensionProvider getExtensionProvider(String elementName, String namespace) {
		return extensionProviders.get(getKey(elementName, namespace));
	}
}

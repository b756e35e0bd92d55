package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the child element of an iq, starting on its start tag. A null result gives a plain IQ.
 */
public interface IQProvider {

	IQ parseIQ(XmlPullParser parser) throws Exception;
}

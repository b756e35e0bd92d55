/*
 * Reads the allocated group id from the <gid> child into a MUCName. A reply without that child
 * gives a MUCName with no gid set.
 */
package org.jivesoftware.smackx;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.MUCName;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the group id the server allocated: <qr xmlns="gid"><gid>GID</gid></qr>.
 */
public class MUCNameProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MUCName mucName = new MUCName();
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("gid")) {
				// nextText leaves the parser on </gid>, which is deeper than the start, so the
				// loop goes on to </qr>.
				mucName.setGid(parser.nextText());
			}
		}
		return mucName;
	}
}

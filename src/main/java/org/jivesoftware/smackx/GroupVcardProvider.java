/*
 * Reads a group's profile reply into a GroupVcard, taking the group id and the profile JSON text
 * from their children. Other children are passed over.
 */
package org.jivesoftware.smackx;

import org.jivesoftware.smack.packet.GroupVcard;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a group's profile: <qr xmlns="gp"><groupid>GID</groupid><vc>JSON</vc></qr>.
 */
public class GroupVcardProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		GroupVcard groupVcard = new GroupVcard();
		int depth = parser.getDepth();
		// Stops at the end tag of <qr>. A missing child leaves its field unset.
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("groupid")) {
				groupVcard.setGroupID(parser.nextText());
			} else if (parser.getName().equals("vc")) {
				groupVcard.setvCard(parser.nextText());
			}
		}
		return groupVcard;
	}
}

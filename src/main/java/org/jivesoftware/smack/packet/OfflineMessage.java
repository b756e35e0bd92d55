/*
 * An IQ whose request child is an empty qr element in the oc namespace; its provider reads the
 * integer from the reply's count element.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Asks for the user's credit balance: <qr xmlns="oc"/>. The reply carries <count>N</count>.
 */
public class OfflineMessage extends IQ {

	private int count;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public String getChildElementXML() {
		return "<qr xmlns=\"oc\"/>";
	}

	public static class Provider implements IQProvider {

		public IQ parseIQ(XmlPullParser parser) throws Exception {
			OfflineMessage offlineMessage = new OfflineMessage();
			int depth = parser.getDepth();
			// Runs to the end tag at the starting depth, the qr element's close; a missing count
			// leaves 0, and a non-integer one throws.
			while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("count")) {
					offlineMessage.setCount(Integer.parseInt(parser.nextText().trim()));
				}
			}
			return offlineMessage;
		}
	}
}

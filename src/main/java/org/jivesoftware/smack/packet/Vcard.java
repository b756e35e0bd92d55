/*
 * Builds the profile request for one jid, optionally limited to the given fields, and Provider
 * reads the reply into a new Vcard whose jid and vcardItems come from the <jid> and <items>
 * children. A null jid or fields is left out of the request.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Asks for a user's profile: <qr xmlns="vc"><jid>J</jid><f>fields</f></qr>. The reply carries the
 * profile as JSON text in <items>.
 */
public class Vcard extends IQ {

	private String jid;
	private String fields;
	private String vcardItems;

	public Vcard(String jid) {
		this.jid = jid;
	}

	public Vcard(String jid, String fields) {
		this.jid = jid;
		this.fields = fields;
	}

	public String getVcardItems() {
		return vcardItems;
	}

	public void setVcardItems(String vcardItems) {
		this.vcardItems = vcardItems;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<qr xmlns=\"vc\">");
		if (jid != null) {
			buf.append("<jid>").append(StringUtils.escapeForXML(jid)).append("</jid>");
		}
		if (fields != null) {
			buf.append("<f>").append(StringUtils.escapeForXML(fields)).append("</f>");
		}
		buf.append("</qr>");
		return buf.toString();
	}

	public static class Provider implements IQProvider {

		public IQ parseIQ(XmlPullParser parser) throws Exception {
			// The jid stays null until a <jid> child sets it, so a reply without one keeps it
			// null.
			Vcard vcard = new Vcard(null);
			int depth = parser.getDepth();
			// Reads until the end tag at the start depth, which is that of <qr>. End tags of
			// nested children sit deeper and do not stop the loop.
			while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equals("jid")) {
						vcard.jid = parser.nextText();
					} else if (parser.getName().equals("items")) {
						vcard.setVcardItems(parser.nextText());
					}
				}
			}
			return vcard;
		}
	}
}

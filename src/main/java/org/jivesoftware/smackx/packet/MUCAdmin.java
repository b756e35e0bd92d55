/*
 * Builds a request that lists items in the order they were added. Each item is written as an item
 * element with an escaped affiliation and an optional role and jid.
 */
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Removes members or hands over the room: <qr xmlns="ja"><item affiliation role jid/></qr>. A null
 * role is left out.
 */
public class MUCAdmin extends IQ {

	/**
	 * With no items, the request is an empty <qr xmlns="ja"></qr>.
	 */
	private final List<Item> items = new ArrayList<Item>();

	public void addItem(Item item) {
		items.add(item);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<qr xmlns=\"ja\">");
		for (Item item : items) {
			buf.append(item.toXML());
		}
		buf.append("</qr>");
		return buf.toString();
	}

	public static class Item {
		private final String affiliation;
		private final String role;
		private String jid;

		public Item(String affiliation, String role) {
			this.affiliation = affiliation;
			this.role = role;
		}

		public void setJid(String jid) {
			this.jid = jid;
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder();
			// The affiliation is always written. A null affiliation escapes to null, which
			// StringBuilder appends as the text "null".
			buf.append("<item affiliation=\"").append(StringUtils.escapeForXML(affiliation)).append("\"");
			if (role != null) {
				buf.append(" role=\"").append(StringUtils.escapeForXML(role)).append("\"");
			}
			// The jid is optional. For example, new Item("none", null) without setJid gives <item
			// affiliation="none"/>.
			if (jid != null) {
				buf.append(" jid=\"").append(StringUtils.escapeForXML(jid)).append("\"");
			}
			buf.append("/>");
			return buf.toString();
		}
	}
}

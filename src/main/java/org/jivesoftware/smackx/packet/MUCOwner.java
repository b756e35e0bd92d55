/*
 * Builds an owner request whose items carry an affiliation and an optional jid. Items are written
 * in the order they were added, with values escaped for XML.
 */
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Sets members' affiliations as the room owner: <qr xmlns="jo"><item affiliation jid/></qr>.
 */
public class MUCOwner extends IQ {

	/**
	 * With no items, the request is an empty <qr xmlns="jo"></qr>.
	 */
	private final List<Item> items = new ArrayList<Item>();

	public void addItem(Item item) {
		items.add(item);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<qr xmlns=\"jo\">");
		for (Item item : items) {
			buf.append(item.toXML());
		}
		buf.append("</qr>");
		return buf.toString();
	}

	public static class Item {
		private final String affiliation;
		private String jid;

		public Item(String affiliation) {
			this.affiliation = affiliation;
		}

		public void setJid(String jid) {
			this.jid = jid;
		}

		/**
		 * For example, affiliation "owner" with jid "a&b" gives <item affiliation="owner"
		 * jid="a&amp;b"/>.
		 */
		public String toXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<item affiliation=\"").append(StringUtils.escapeForXML(affiliation)).append("\"");
			if (jid != null) {
				buf.append(" jid=\"").append(StringUtils.escapeForXML(jid)).append("\"");
			}
			buf.append("/>");
			return buf.toString();
		}
	}
}

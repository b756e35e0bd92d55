package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The request carries only the group jid. Member entries and names are kept on the packet and are
 * never written to its XML.
 */
public class LoadGroupMember extends IQ {

	/**
	 * Returned by reference, so callers append to it directly. Unlike memberItems, access to it is
	 * not synchronized.
	 */
	private StringBuilder allMemberNames = new StringBuilder();

	private String groupJid;

	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<qr xmlns='gm'>");
		// With no jid set, an empty qr element is sent.
		if (groupJid != null) {
			buf.append("<z>" + StringUtils.escapeForXML(groupJid)

			+ "</z>");
		}

		buf.append("</qr>");
		return buf.toString();
	}

	public String getGroupJid() {
		return groupJid;
	}

	public void setGroupJid(String groupJid) {
		this.groupJid = groupJid;
	}

	/**
	 * Every access locks on this list itself; keep that for any new method so concurrent adds stay
	 * consistent.
	 */
	private ArrayList<Item> memberItems = new ArrayList<Item>();

	public static class Item {
		private String memberJid;
		private String role;
		private String name;
		private String status;

		public String getMemberJid() {
			return memberJid;
		}

		public void setMemberJid(String memberJid) {
			this.memberJid = memberJid;
		}

		public String getRole() {
			return role;
		}

		public void setRole(String role) {
			this.role = role;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

	}

	public void addMemberItem(LoadGroupMember.Item item) {
		synchronized (memberItems) {
			memberItems.add(item);
		}
	}

	/**
	 * Returns the number of member items this IQ contains.
	 * 
	 * @return the number of member items this IQ contains.
	 */
	public int getMemberItemCount() {
		synchronized (memberItems) {
			return memberItems.size();
		}
	}

	/**
	 * Returns an unmodifiable copy of the member items contained in the
	 * packet.
	 * 
	 * @return an unmodifiable Collection of the member items contained in the
	 *         packet.
	 */
	public Collection<LoadGroupMember.Item> getMemberItems() {
		synchronized (memberItems) {
			// The copy is taken under the lock, so callers can iterate it freely. Later adds do
			// not appear in it.
			return Collections.unmodifiableList(new ArrayList<Item>(
					memberItems));
		}
	}

	public StringBuilder getAllMemberNames() {

		return this.allMemberNames;
	}

}

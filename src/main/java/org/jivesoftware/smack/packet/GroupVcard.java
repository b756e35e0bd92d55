/*
 * Holds group card fields set through plain setters and writes them as child elements of a qr
 * element in the gp namespace, on an IQ whose type is fixed to se at construction. A null field is
 * left out, an empty string gives a self-closing element, and any other value becomes escaped
 * element text.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class GroupVcard extends IQ {

	private String groupID = null;
	private String vCard = null;
	private String updated = null;
	private String updatedBy = null;

	private String error = null;

	public GroupVcard() {
		setType(IQ.Type.se);
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public String getvCard() {
		return vCard;
	}

	public void setvCard(String vCard) {
		this.vCard = vCard;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<qr xmlns=\"gp\">");
		if (groupID != null) {
			// Example: setGroupID("") emits <groupid/>, while setGroupID("g&1") emits
			// <groupid>g&amp;1</groupid> after escaping.
			if (groupID.equals("")) {
				buf.append("<groupid/>");
			} else {
				buf.append("<groupid>").append(StringUtils.escapeForXML(groupID))
						.append("</groupid>");
			}
		}
		if (vCard != null) {
			if (vCard.equals("")) {
				buf.append("<vc/>");
			} else {
				buf.append("<vc>").append(StringUtils.escapeForXML(vCard))
						.append("</vc>");
			}
		}
		if (updated != null) {
			if (updated.equals("")) {
				buf.append("<updatedon/>");
			} else {
				buf.append("<updatedon>").append(StringUtils.escapeForXML(updated))
						.append("</updatedon>");
			}
		}
		if (updatedBy != null) {
			if (updatedBy.equals("")) {
				buf.append("<updatedby/>");
			} else {
				buf.append("<updatedby>").append(StringUtils.escapeForXML(updatedBy))
						.append("</updatedby>");
			}
		}
		if (error != null) {
			if (error.equals("")) {
				buf.append("<j/>");
			} else {
				buf.append("<j>").append(StringUtils.escapeForXML(updatedBy)).append("</j>");
			}
		}
		// The closing tag is added whatever is set, so with every field null the result is an
		// empty qr element.
		buf.append("</qr>");
		return buf.toString();
	}

}

/*
 * Wraps a group id, XML-escaped, in a gid element inside a qr element in the gid namespace; with
 * no id set, the qr element comes back empty.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class MUCName extends IQ {

	private String gid;

	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<qr xmlns='gid'>");

		if (getGid() != null) {
			buf.append("<gid>").append(StringUtils.escapeForXML(getGid()))
					.append("</gid>");

		}

		buf.append("</qr>");

		return buf.toString();
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}
}

/*
 * Builds an IQ child element that carries a group name, XML-escaped, as the n attribute of a d
 * element inside a qr element in the gc namespace.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

public class CreateGroupIQ extends IQ {

	public CreateGroupIQ(String groupName, ArrayList<String> jidList) {

		this.groupName = groupName;
		this.jidList = jidList;
	}

	private String groupName;
	private ArrayList<String> jidList;

	@Override
	public String getChildElementXML() {

		// A null for either constructor argument yields null rather than an element.
		if (jidList == null || groupName == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		buf.append("<qr xmlns='gc'>");
		
		if (!jidList.isEmpty()) {
			
			for (String jid : jidList) {
			}
		}

		buf.append("<d n='" + StringUtils.escapeForXML(groupName)
				+ "'/>");

		buf.append("</qr>");
		return buf.toString();

	}

}

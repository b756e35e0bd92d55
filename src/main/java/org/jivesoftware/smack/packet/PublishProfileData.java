/*
 * Returns a fixed pb element in the jp namespace where only the d attribute of the nested info
 * element varies, taking the constructor's type string, XML-escaped.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class PublishProfileData extends IQ {

	private String type;

	public PublishProfileData(String type) {
		this.type = type;
	}

	@Override
	public String getChildElementXML() {

		return "<pb xmlns='jp'>"
				+ "<pl nd='um'>"
				+ "<z>"
				+ "<mt xmlns='um'>"
				+ "<info byte='2222' d='"
				+ StringUtils.escapeForXML(type)
				+ "' e='image/png'/>"
				+ "</mt>"
				+ "</z>"
				+ "</pl>"
				+ "</pb>";
	}
}

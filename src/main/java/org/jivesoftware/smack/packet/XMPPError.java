/*
 * Holds a numeric error code and optional text, and writes them back as an error element with the
 * text escaped.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Written as <error code="NNN">text</error>.
 */
public class XMPPError {

	private final int code;
	private final String message;

	public XMPPError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<error code=\"").append(code).append("\">");
		if (message != null) {
			buf.append(StringUtils.escapeForXML(message));
		}
		buf.append("</error>");
		return buf.toString();
	}

	@Override
	public String toString() {
		// A null message gives the bare code. For example, 500 and "busy" give "500 busy".
		return code + (message != null ? " " + message : "");
	}
}

/*
 * Defines a packet extension that carries no data; toXML always renders the self-closing element
 * <p xmlns="jpc"/>, with no attributes beyond the namespace and no children.
 */
package org.jivesoftware.smackx;

import org.jivesoftware.smack.packet.PacketExtension;

public class Chat implements PacketExtension {
    public static final String en = "p";
    public static final String ns = "jpc";
	@Override
	public String getElementName() {
		return en;
	}

	@Override
	public String getNamespace() {
		 return ns;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
        buf.append("<").append(en).append(" xmlns=\"")
                .append(ns).append("\"");
        buf.append("/>");
        return buf.toString();
	}
}

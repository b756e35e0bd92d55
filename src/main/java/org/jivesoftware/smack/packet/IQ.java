package org.jivesoftware.smack.packet;

/**
 * Request and reply stanza, written as <iq d c a e>child error</iq>. The type defaults to ge.
 */
public abstract class IQ extends Packet {

	private Type type = Type.ge;

	public Type getType() {
		return type;
	}

	/**
	 * Null goes back to ge.
	 */
	public void setType(Type type) {
		this.type = type == null ? Type.ge : type;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<iq");
		appendAttributes(buf, type.toString());
		buf.append(">");
		// A null child writes no element.
		String childElement = getChildElementXML();
		if (childElement != null) {
			buf.append(childElement);
		}
		buf.append(getExtensionsXML());
		if (getError() != null) {
			buf.append(getError().toXML());
		}
		buf.append("</iq>");
		return buf.toString();
	}

	/**
	 * The child element as XML, or null for none.
	 */
	public abstract String getChildElementXML();

	/**
	 * get, set, result and error.
	 */
	public enum Type {
		ge, se, rs, j;

		/**
		 * Unknown or missing names give ge.
		 */
		public static Type fromString(String name) {
			try {
				return valueOf(name);
			} catch (Exception e) {
				return ge;
			}
		}
	}
}

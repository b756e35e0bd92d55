package org.jivesoftware.smack.packet;

/**
 * Written as <presence d c a e md>extensions</presence>. The type defaults to w (available); md is
 * written only when a mode is set.
 */
public class Presence extends Packet {

	private Type type = Type.w;
	private Mode mode = null;

	public Presence() {
	}

	public Presence(Type type) {
		setType(type);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type == null ? Type.w : type;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<presence");
		appendAttributes(buf, type.toString());
		if (mode != null) {
			buf.append(" md=\"").append(mode).append("\"");
		}
		buf.append(">");
		buf.append(getExtensionsXML());
		if (getError() != null) {
			buf.append(getError().toXML());
		}
		buf.append("</presence>");
		return buf.toString();
	}

	/**
	 * w available, r unavailable or leave, scd subscribe.
	 */
	public enum Type {
		w, r, scd;

		/**
		 * Unknown or missing names give w.
		 */
		public static Type fromString(String name) {
			try {
				return valueOf(name);
			} catch (Exception e) {
				return w;
			}
		}
	}

	/**
	 * o away.
	 */
	public enum Mode {
		o
	}
}

package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Updates the profile of the user or of a group:
 * <qr xmlns="op" isnew><jid/><nickname/><ss/><data/><link/></qr>. A null field is left out and ""
 * is written as an empty element, which clears it. isnew is written into the tag as given.
 */
public class SetOwnProfile extends IQ {

	private String jid;
	private String nickName;
	private String status;
	private String imageData;
	private String url;
	private String isnew;

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setImageData(String imageData) {
		this.imageData = imageData;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setIsnew(String isnew) {
		this.isnew = isnew;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<qr xmlns=\"op\"");
		if (isnew != null) {
			buf.append(" ").append(isnew);
		}
		buf.append(">");
		appendElement(buf, "jid", jid);
		appendElement(buf, "nickname", nickName);
		appendElement(buf, "ss", status);
		appendElement(buf, "data", imageData);
		appendElement(buf, "link", url);
		buf.append("</qr>");
		return buf.toString();
	}

	private static void appendElement(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append("<").append(name).append(">").append(StringUtils.escapeForXML(value))
					.append("</").append(name).append(">");
		}
	}
}

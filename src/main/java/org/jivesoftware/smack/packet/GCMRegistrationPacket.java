/*
 * Wraps a device registration token, XML-escaped, in a token element beside a fixed devicetype
 * value, all inside a qr element in the dt namespace.
 */
package org.jivesoftware.smack.packet;

import android.text.TextUtils;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Update device token.
 * 
 */
public class GCMRegistrationPacket extends IQ {

	private String registrationId;

	/**
	 * @param registrationId
	 *            the device registration token.
	 */
	public GCMRegistrationPacket(String registrationId) {
		this.registrationId = registrationId;
	}

	@Override
	public String getChildElementXML() {
		// A null or empty token yields null, since TextUtils.isEmpty checks both.
		if (!TextUtils.isEmpty(registrationId)) {
			return "<qr xmlns='dt'>" + "<token>"
					+ StringUtils.escapeForXML(registrationId)
					+ "</token>" + "<devicetype>2</devicetype>"
					+ "</qr>";
		}
		return null;
	}
}

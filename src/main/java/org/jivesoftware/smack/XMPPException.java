/*
 * A checked exception for connection and login failures, built from a message or a cause.
 */
package org.jivesoftware.smack;

public class XMPPException extends Exception {

	public XMPPException(String message) {
		super(message);
	}

	public XMPPException(Throwable cause) {
		super(cause);
	}
}

package com.ralnevan.asmack.org.jivesoftware.smack;

import org.jivesoftware.smack.packet.XMPPError;

/** Stand-in for asmack's renamed XMPPException: Smack 3.2.1's. */
public class XMPPException extends org.jivesoftware.smack.XMPPException {

	public XMPPException(String message, Throwable cause) {
		super(message, cause);
	}

	/** The message is the error's text, which holds its code, e.g. "not-authorized(401)". */
	public XMPPException(XMPPError error) {
		super(error);
	}
}

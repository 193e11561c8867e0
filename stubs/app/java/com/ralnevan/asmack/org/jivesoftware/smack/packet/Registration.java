package com.ralnevan.asmack.org.jivesoftware.smack.packet;

import java.util.Map;

/** Stand-in for asmack's renamed Registration (jabber:iq:register): the child XML is Smack 3.2.1's Registration's. */
public class Registration extends IQ {
	private final org.jivesoftware.smack.packet.Registration registration = new org.jivesoftware.smack.packet.Registration();

	public void setAttributes(Map<String, String> attributes) {
		registration.setAttributes(attributes);
	}

	@Override
	public String a() {
		return registration.getChildElementXML();
	}
}

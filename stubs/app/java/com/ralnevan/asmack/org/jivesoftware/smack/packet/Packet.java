package com.ralnevan.asmack.org.jivesoftware.smack.packet;

import org.jivesoftware.smack.packet.XMPPError;

/** Stand-in for asmack's renamed Packet: the stanza accessors under their renamed names (implemented by IQ on Smack 3.2.1's packets). */
public interface Packet {
	/** The packet id. */
	String u();

	/** Sets the packet id. */
	void m(String id);

	/** Sets the recipient. */
	void n(String to);

	/** Sets the sender. */
	void o(String from);

	/** The recipient. */
	String v();

	/** The sender. */
	String w();

	/** The error, whose text holds its code, or null. */
	XMPPError x();

	/** The stanza as XML. */
	String s();
}

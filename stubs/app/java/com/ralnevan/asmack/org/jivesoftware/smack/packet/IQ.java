package com.ralnevan.asmack.org.jivesoftware.smack.packet;

import org.jivesoftware.smack.packet.XMPPError;

/** Stand-in for asmack's renamed IQ: Smack 3.2.1's IQ, with its members under the renamed names. */
public abstract class IQ extends org.jivesoftware.smack.packet.IQ implements Packet {

	/** a get, b set, c result, d error. */
	public static enum Type {
		a(org.jivesoftware.smack.packet.IQ.Type.GET), b(org.jivesoftware.smack.packet.IQ.Type.SET),
		c(org.jivesoftware.smack.packet.IQ.Type.RESULT), d(org.jivesoftware.smack.packet.IQ.Type.ERROR);

		final org.jivesoftware.smack.packet.IQ.Type type;

		Type(org.jivesoftware.smack.packet.IQ.Type type) {
			this.type = type;
		}
	}

	/** The child element XML. */
	public abstract String a();

	@Override
	public String getChildElementXML() {
		return a();
	}

	public Type r() {
		for (Type t : Type.values())
			if (t.type == getType())
				return t;
		return null;
	}

	public void setType(Type type) {
		setType(type.type);
	}

	public String u() {
		return getPacketID();
	}

	public void m(String id) {
		setPacketID(id);
	}

	public void n(String to) {
		setTo(to);
	}

	public void o(String from) {
		setFrom(from);
	}

	public String v() {
		return getTo();
	}

	public String w() {
		return getFrom();
	}

	public XMPPError x() {
		return getError();
	}

	public String s() {
		return toXML();
	}
}

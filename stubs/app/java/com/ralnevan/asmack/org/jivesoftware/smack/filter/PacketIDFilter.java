package com.ralnevan.asmack.org.jivesoftware.smack.filter;

/** Stand-in for asmack's renamed PacketIDFilter: Smack 3.2.1's. */
public class PacketIDFilter extends org.jivesoftware.smack.filter.PacketIDFilter implements PacketFilter {

	public PacketIDFilter(String packetId) {
		super(packetId);
	}
}

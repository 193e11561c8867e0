package com.ralnevan.asmack.org.jivesoftware.smack.filter;

/** Stand-in for asmack's renamed PacketTypeFilter: Smack 3.2.1's. */
public class PacketTypeFilter extends org.jivesoftware.smack.filter.PacketTypeFilter implements PacketFilter {

	public PacketTypeFilter(Class<?> packetType) {
		super(packetType);
	}
}

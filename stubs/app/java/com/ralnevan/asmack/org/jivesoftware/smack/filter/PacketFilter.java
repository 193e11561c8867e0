package com.ralnevan.asmack.org.jivesoftware.smack.filter;

/** Stand-in for asmack's renamed PacketFilter: Smack 3.2.1's packet filter. */
public interface PacketFilter extends org.jivesoftware.smack.filter.PacketFilter {
}

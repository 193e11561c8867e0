package com.ralnevan.asmack.org.jivesoftware.smack.filter;

/** Stand-in for asmack's renamed AndFilter: Smack 3.2.1's. */
public class AndFilter extends org.jivesoftware.smack.filter.AndFilter implements PacketFilter {

	public AndFilter(PacketFilter filter1, PacketFilter filter2) {
		super(filter1, filter2);
	}
}

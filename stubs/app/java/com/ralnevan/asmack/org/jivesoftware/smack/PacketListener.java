package com.ralnevan.asmack.org.jivesoftware.smack;

import com.ralnevan.asmack.org.jivesoftware.smack.packet.Packet;

/** Stand-in for asmack's renamed PacketListener; XMPPConnection hands it the packets Smack 3.2.1 reads. */
public interface PacketListener {
	void processPacket(Packet packet);
}

package com.ralnevan.android.sdk;

import com.ralnevan.asmack.org.jivesoftware.smack.PacketListener;
import com.ralnevan.asmack.org.jivesoftware.smack.packet.IQ;
import com.ralnevan.asmack.org.jivesoftware.smack.packet.Packet;

/**
 * Answers each notification IQ pushed by the server with a result IQ and hands the notification
 * to the service.
 */
class NotificationPacketListener implements PacketListener {
	private final XmppManager manager;

	NotificationPacketListener(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet instanceof NotificationPacket) {
			NotificationPacket notification = (NotificationPacket) packet;
			// only a request (set or get) is answered and shown
			if (notification.r() == IQ.Type.a || notification.r() == IQ.Type.b) {
				manager.connection.sendPacket(XmppManager.createResultIq(notification));
				((MainService) manager.context).showNotification(notification);
			}
		}
	}
}

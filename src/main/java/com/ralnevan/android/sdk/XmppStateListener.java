package com.ralnevan.android.sdk;

/**
 * The manager's default connection callback: once logged in it listens for pushed notifications
 * and ends a running reconnect thread, since every send is skipped while one is alive. A failed
 * login starts that thread, which tries again with this callback after its back-off.
 */
class XmppStateListener implements XmppManager.ConnectionCallback {
	private final XmppManager manager;

	XmppStateListener(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public void onConnected() {
		manager.registerPacketListener();
		synchronized (manager.lock) {
			if (manager.reconnectThread.isAlive())
				manager.reconnectThread.interrupt();
		}
	}

	@Override
	public void onConnectionFailed(Exception e) {
		manager.startReconnectThread();
	}

	@Override
	public void onAlreadyConnected() {
		onConnected();
	}
}

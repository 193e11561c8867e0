package com.ralnevan.android.sdk;

import com.ralnevan.asmack.org.jivesoftware.smack.ConnectionListener;

/**
 * Watches the logged-in connection: a connection closed on an error starts the manager's
 * reconnect thread, which retries with its back-off.
 */
class XmppConnectionListener implements ConnectionListener {
	private final XmppManager manager;

	XmppConnectionListener(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public void connectionClosed() {
		// closed on purpose (runWhenConnected, disconnect): nothing to retry
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		manager.startReconnectThread();
	}

	@Override
	public void reconnectingIn(int seconds) {
	}

	@Override
	public void reconnectionSuccessful() {
	}

	@Override
	public void reconnectionFailed(Exception e) {
	}
}

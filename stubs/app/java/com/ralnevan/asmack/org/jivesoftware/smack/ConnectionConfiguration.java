package com.ralnevan.asmack.org.jivesoftware.smack;

/** Stand-in for asmack's renamed ConnectionConfiguration: Smack 3.2.1's, with its two setters under the renamed names. */
public class ConnectionConfiguration extends org.jivesoftware.smack.ConnectionConfiguration {

	public ConnectionConfiguration(String host, int port) {
		super(host, port);
	}

	/** Reconnection allowed. */
	public void b(boolean reconnectionAllowed) {
		setReconnectionAllowed(reconnectionAllowed);
	}

	/** Roster loaded at login. */
	public void c(boolean rosterLoadedAtLogin) {
		setRosterLoadedAtLogin(rosterLoadedAtLogin);
	}
}

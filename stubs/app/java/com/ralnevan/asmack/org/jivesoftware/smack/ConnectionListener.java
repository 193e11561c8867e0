package com.ralnevan.asmack.org.jivesoftware.smack;

/** Stand-in for asmack's renamed ConnectionListener: Smack 3.2.1's connection listener. */
public interface ConnectionListener extends org.jivesoftware.smack.ConnectionListener {
}

package com.ralnevan.asmack.org.apache.harmony.javax.security.auth.callback;

/** Stand-in for asmack's harmony CallbackHandler: the JDK's javax.security.auth.callback.CallbackHandler. */
public interface CallbackHandler extends javax.security.auth.callback.CallbackHandler {
}

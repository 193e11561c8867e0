package com.ralnevan.asmack.org.apache.harmony.javax.security.sasl;

/** Stand-in for asmack's harmony SaslClient: the JDK's javax.security.sasl.SaslClient. */
public interface SaslClient extends javax.security.sasl.SaslClient {
}

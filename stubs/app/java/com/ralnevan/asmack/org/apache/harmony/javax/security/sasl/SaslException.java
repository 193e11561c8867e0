package com.ralnevan.asmack.org.apache.harmony.javax.security.sasl;

/** Stand-in for asmack's harmony SaslException: the JDK's javax.security.sasl.SaslException. */
public class SaslException extends javax.security.sasl.SaslException {

	public SaslException(String detail, Throwable cause) {
		super(detail, cause);
	}
}

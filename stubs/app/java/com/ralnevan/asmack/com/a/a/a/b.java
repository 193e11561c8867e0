package com.ralnevan.asmack.com.a.a.a;

import com.ralnevan.asmack.org.apache.harmony.javax.security.auth.callback.CallbackHandler;
import com.ralnevan.asmack.org.apache.harmony.javax.security.sasl.SaslClient;
import com.ralnevan.asmack.org.apache.harmony.javax.security.sasl.SaslException;

import java.util.Map;

/** Stand-in for asmack's renamed SASL DIGEST-MD5 client factory: the JDK's DIGEST-MD5 client. */
public class b {

	/** Creates the DIGEST-MD5 client. */
	public static SaslClient a(String authorizationId, String protocol, String serverName, Map<String, ?> props,
			CallbackHandler cbh) throws SaslException {
		return new com.ralnevan.asmack.org.apache.a.a.a.a.a(com.ralnevan.asmack.org.apache.a.a.a.a.a.create("DIGEST-MD5",
				authorizationId, protocol, serverName, props, cbh));
	}
}

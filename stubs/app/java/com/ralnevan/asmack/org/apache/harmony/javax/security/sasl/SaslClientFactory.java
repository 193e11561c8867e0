package com.ralnevan.asmack.org.apache.harmony.javax.security.sasl;

import com.ralnevan.asmack.org.apache.harmony.javax.security.auth.callback.CallbackHandler;

import java.util.Map;

/** Stand-in for asmack's harmony SaslClientFactory (the javax.security.sasl factory over the harmony types). */
public interface SaslClientFactory {
	SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol, String serverName,
			Map<String, ?> props, CallbackHandler cbh) throws SaslException;

	String[] getMechanismNames(Map<String, ?> props);
}

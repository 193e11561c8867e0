package com.ralnevan.asmack.com.a.a.a;

import com.ralnevan.asmack.org.apache.harmony.javax.security.auth.callback.CallbackHandler;
import com.ralnevan.asmack.org.apache.harmony.javax.security.sasl.SaslClient;
import com.ralnevan.asmack.org.apache.harmony.javax.security.sasl.SaslException;

import java.util.Map;

import javax.security.sasl.Sasl;

/** Stand-in for asmack's renamed SASL DIGEST-MD5 client: the JDK's DIGEST-MD5 client. */
public class b implements SaslClient {
	private final javax.security.sasl.SaslClient client;

	private b(javax.security.sasl.SaslClient client) {
		this.client = client;
	}

	/** Creates the DIGEST-MD5 client. */
	public static SaslClient a(String authorizationId, String protocol, String serverName, Map<String, ?> props,
			CallbackHandler cbh) throws SaslException {
		javax.security.sasl.SaslClient client;
		try {
			client = Sasl.createSaslClient(new String[] { "DIGEST-MD5" }, authorizationId, protocol, serverName, props, cbh);
		} catch (javax.security.sasl.SaslException e) {
			throw new SaslException(e.getMessage(), e);
		}
		if (client == null)
			throw new SaslException("no DIGEST-MD5 client", null);
		return new b(client);
	}

	public String getMechanismName() {
		return client.getMechanismName();
	}

	public boolean hasInitialResponse() {
		return client.hasInitialResponse();
	}

	public byte[] evaluateChallenge(byte[] challenge) throws javax.security.sasl.SaslException {
		return client.evaluateChallenge(challenge);
	}

	public boolean isComplete() {
		return client.isComplete();
	}

	public byte[] unwrap(byte[] incoming, int offset, int len) throws javax.security.sasl.SaslException {
		return client.unwrap(incoming, offset, len);
	}

	public byte[] wrap(byte[] outgoing, int offset, int len) throws javax.security.sasl.SaslException {
		return client.wrap(outgoing, offset, len);
	}

	public Object getNegotiatedProperty(String propName) {
		return client.getNegotiatedProperty(propName);
	}

	public void dispose() throws javax.security.sasl.SaslException {
		client.dispose();
	}
}

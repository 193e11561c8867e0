package com.ralnevan.asmack.org.apache.a.a.a.a;

import com.ralnevan.asmack.org.apache.harmony.javax.security.auth.callback.CallbackHandler;
import com.ralnevan.asmack.org.apache.harmony.javax.security.sasl.SaslClient;
import com.ralnevan.asmack.org.apache.harmony.javax.security.sasl.SaslException;

import java.util.Map;

import javax.security.sasl.Sasl;

/** Stand-in for asmack's renamed SASL PLAIN client: the JDK's PLAIN client (and the wrapper of the DIGEST-MD5 one). */
public class a implements SaslClient {
	private final javax.security.sasl.SaslClient client;

	public a(String authorizationId, CallbackHandler cbh) throws SaslException {
		this(create("PLAIN", authorizationId, "xmpp", "", null, cbh));
	}

	/** Wraps a JDK client; the DIGEST-MD5 stand-in hands its client out through this. */
	public a(javax.security.sasl.SaslClient client) {
		this.client = client;
	}

	/** The JDK's client for the mechanism; a SaslException when the JDK has none. */
	public static javax.security.sasl.SaslClient create(String mechanism, String authorizationId, String protocol,
			String serverName, Map<String, ?> props, CallbackHandler cbh) throws SaslException {
		javax.security.sasl.SaslClient client;
		try {
			client = Sasl.createSaslClient(new String[] { mechanism }, authorizationId, protocol, serverName, props, cbh);
		} catch (javax.security.sasl.SaslException e) {
			throw new SaslException(e.getMessage(), e);
		}
		if (client == null)
			throw new SaslException("no " + mechanism + " client", null);
		return client;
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

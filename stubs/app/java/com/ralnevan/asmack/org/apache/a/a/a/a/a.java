package com.ralnevan.asmack.org.apache.a.a.a.a;

import com.ralnevan.asmack.org.apache.harmony.javax.security.auth.callback.CallbackHandler;
import com.ralnevan.asmack.org.apache.harmony.javax.security.sasl.SaslClient;
import com.ralnevan.asmack.org.apache.harmony.javax.security.sasl.SaslException;

import javax.security.sasl.Sasl;

/** Stand-in for asmack's renamed SASL PLAIN client: the JDK's PLAIN client. */
public class a implements SaslClient {
	private final javax.security.sasl.SaslClient client;

	public a(String authorizationId, CallbackHandler cbh) throws SaslException {
		try {
			client = Sasl.createSaslClient(new String[] { "PLAIN" }, authorizationId, "xmpp", "", null, cbh);
		} catch (javax.security.sasl.SaslException e) {
			throw new SaslException(e.getMessage(), e);
		}
		if (client == null)
			throw new SaslException("no PLAIN client", null);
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

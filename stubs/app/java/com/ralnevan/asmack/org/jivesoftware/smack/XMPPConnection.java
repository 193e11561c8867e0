package com.ralnevan.asmack.org.jivesoftware.smack;

import com.ralnevan.asmack.org.apache.harmony.javax.security.auth.callback.CallbackHandler;
import com.ralnevan.asmack.org.jivesoftware.smack.filter.PacketFilter;
import com.ralnevan.asmack.org.jivesoftware.smack.packet.IQ;
import com.ralnevan.asmack.org.jivesoftware.smack.packet.Packet;
import com.ralnevan.asmack.sasl.SaslClients;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.SASLMechanism;

/**
 * Stand-in for asmack's renamed XMPPConnection: Smack 3.2.1's, with the renamed members. The
 * PLAIN and DIGEST-MD5 logins take their SASL client from asmack's SaslClients.
 */
public class XMPPConnection extends org.jivesoftware.smack.XMPPConnection {

	static {
		SASLAuthentication.registerSASLMechanism("PLAIN", Plain.class);
		SASLAuthentication.registerSASLMechanism("DIGEST-MD5", DigestMd5.class);
	}

	private final Map<PacketListener, org.jivesoftware.smack.PacketListener> listeners = new HashMap<PacketListener, org.jivesoftware.smack.PacketListener>();

	public XMPPConnection(ConnectionConfiguration config) {
		super(config);
	}

	/** Connects. */
	public void u() throws XMPPException {
		try {
			connect();
		} catch (org.jivesoftware.smack.XMPPException e) {
			throw new XMPPException(e.getMessage(), e);
		}
	}

	/** Connected. */
	public boolean e() {
		return isConnected();
	}

	/** Authenticated. */
	public boolean o() {
		return isAuthenticated();
	}

	/** Disconnects. */
	public void i() {
		disconnect();
	}

	/**
	 * Smack 3.2.1's packet writer can miss the wake-up of its shutdown and then never ends the
	 * stream; the server keeps it open, the reader thread keeps the stream's lock and closing the
	 * reader waits for ever. Once the shutdown has had a second to end by itself, the socket is
	 * closed under it (its reader and writer are already told they are done, so no error is
	 * reported).
	 */
	@Override
	protected void shutdown(Presence unavailablePresence) {
		final CountDownLatch finished = new CountDownLatch(1);
		Thread closer = new Thread("XMPPConnection shutdown") {
			public void run() {
				try {
					if (!finished.await(1, TimeUnit.SECONDS)) {
						java.lang.reflect.Field field = org.jivesoftware.smack.XMPPConnection.class.getDeclaredField("socket");
						field.setAccessible(true);
						Socket socket = (Socket) field.get(XMPPConnection.this);
						if (socket != null)
							socket.close();
					}
				} catch (Exception e) {
				}
			}
		};
		closer.setDaemon(true);
		closer.start();
		try {
			super.shutdown(unavailablePresence);
		} finally {
			finished.countDown();
		}
	}

	public void a(ConnectionListener listener) {
		addConnectionListener(listener);
	}

	/** A refused login throws an XMPPException whose message is "not-authorized(401)". */
	@Override
	public void login(String username, String password, String resource) throws XMPPException {
		try {
			super.login(username, password, resource);
		} catch (org.jivesoftware.smack.XMPPException e) {
			if (e.getMessage() != null && e.getMessage().contains("not-authorized")) {
				// Smack 3.2.1 keeps the failed SASL state on this stream, so the stream is closed.
				disconnect();
				throw new XMPPException(new XMPPError(XMPPError.Condition.not_authorized));
			}
			throw new XMPPException(e.getMessage(), e);
		}
	}

	public void addPacketListener(final PacketListener listener, final PacketFilter filter) {
		org.jivesoftware.smack.PacketListener wrapper = new org.jivesoftware.smack.PacketListener() {
			public void processPacket(org.jivesoftware.smack.packet.Packet packet) {
				listener.processPacket(adapt(packet));
			}
		};
		removePacketListener(listener);
		synchronized (listeners) {
			listeners.put(listener, wrapper);
		}
		addPacketListener(wrapper, new org.jivesoftware.smack.filter.PacketFilter() {
			public boolean accept(org.jivesoftware.smack.packet.Packet packet) {
				Packet p = adapt(packet);
				// Only IQs get through here, while Smack's own listeners get every packet the
				// filter accepts; presence and messages never reach a renamed listener.
				return p != null && (filter == null || filter.accept((org.jivesoftware.smack.packet.Packet) p));
			}
		});
	}

	public void removePacketListener(PacketListener listener) {
		org.jivesoftware.smack.PacketListener wrapper;
		synchronized (listeners) {
			wrapper = listeners.remove(listener);
		}
		if (wrapper != null)
			removePacketListener(wrapper);
	}

	/** An IQ Smack parsed into its own type (no provider, e.g. an empty result) as a renamed IQ; other stanzas are not packets here. */
	private static Packet adapt(org.jivesoftware.smack.packet.Packet packet) {
		if (packet instanceof Packet)
			return (Packet) packet;
		if (!(packet instanceof org.jivesoftware.smack.packet.IQ))
			return null;
		final org.jivesoftware.smack.packet.IQ iq = (org.jivesoftware.smack.packet.IQ) packet;
		IQ copy = new IQ() {
			public String a() {
				return iq.getChildElementXML();
			}
		};
		copy.setPacketID(iq.getPacketID());
		copy.setTo(iq.getTo());
		copy.setFrom(iq.getFrom());
		copy.setType(iq.getType());
		copy.setError(iq.getError());
		return copy;
	}

	/** A SASL mechanism whose client comes from SaslClients.createSaslClient. */
	public abstract static class SaslClientsMechanism extends SASLMechanism implements CallbackHandler {

		public SaslClientsMechanism(SASLAuthentication saslAuthentication) {
			super(saslAuthentication);
		}

		@Override
		public void authenticate(String username, String host, String password) throws IOException,
				org.jivesoftware.smack.XMPPException {
			authenticationId = username;
			this.password = password;
			hostname = host;
			sc = SaslClients.createSaslClient(new String[] { getName() }, username, "xmpp", host,
					new HashMap<String, Object>(), this);
			authenticate();
		}
	}

	public static class Plain extends SaslClientsMechanism {
		public Plain(SASLAuthentication saslAuthentication) {
			super(saslAuthentication);
		}

		protected String getName() {
			return "PLAIN";
		}
	}

	public static class DigestMd5 extends SaslClientsMechanism {
		public DigestMd5(SASLAuthentication saslAuthentication) {
			super(saslAuthentication);
		}

		protected String getName() {
			return "DIGEST-MD5";
		}
	}
}

package com.selreno.soundeffects.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the SDK's push server (host side, test scope): a small plain XMPP server on
 * {@code <address>:5222} without TLS. It opens the stream, offers SASL DIGEST-MD5 (the JDK's
 * SaslServer) and PLAIN (checked against the stored password), in-band registration
 * (jabber:iq:register, 409 for a taken name), resource bind and session, and answers the SDK's
 * registration, locationupdate, notificationstatistics and devicestatistics IQs from what they
 * carry. Every IQ it receives is kept for the run; {@link #pushNotification} sends a notification
 * IQ to the connected devices. Use {@code start(System.getProperty("push.host", "127.0.0.1"))}.
 */
public class PushServer {
	public static final int PORT = 5222;
	private static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final Pattern V4_UUID = Pattern.compile(
			"[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}", Pattern.CASE_INSENSITIVE);

	private final String domain;
	private final ServerSocket serverSocket;
	private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	private final List<String> received = new CopyOnWriteArrayList<String>();
	private final List<String> logins = new CopyOnWriteArrayList<String>();
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final AtomicInteger ids = new AtomicInteger();

	private PushServer(String address) throws IOException {
		domain = address;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName(address), PORT));
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Session s = new Session(serverSocket.accept());
						sessions.add(s);
						Thread t = new Thread(s, "push-session");
						t.setDaemon(true);
						t.start();
					}
				} catch (IOException closed) {
				}
			}
		}, "push-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Starts the server on address:5222. */
	public static PushServer start(String address) {
		try {
			return new PushServer(address);
		} catch (IOException e) {
			throw new IllegalStateException("push server cannot listen on " + address + ":" + PORT, e);
		}
	}

	/** Closes the listening socket and every client connection (the client sees a dropped connection). */
	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		for (Session s : sessions)
			s.close();
		sessions.clear();
	}

	/** Raw XML of every IQ received, in order. */
	public List<String> received() {
		return new ArrayList<String>(received);
	}

	/** "MECHANISM:username" of every successful SASL login, in order. */
	public List<String> logins() {
		return new ArrayList<String>(logins);
	}

	/** Account name to password, as registered in-band. */
	public Map<String, String> accounts() {
		return new HashMap<String, String>(accounts);
	}

	/** Forgets every account: the next login with an old pair is refused (401). */
	public void forgetAccounts() {
		accounts.clear();
	}

	/** Sends an IQ set with the given child element to every bound client. */
	public void pushNotification(String childXml) {
		for (Session s : sessions) {
			if (s.jid != null)
				s.send("<iq type='set' id='push" + ids.incrementAndGet() + "' to='" + s.jid + "' from='" + domain
						+ "'>" + childXml + "</iq>");
		}
	}

	/**
	 * Waits until an IQ holding an element of that name (e.g. "locationupdate") has been received
	 * and returns its raw XML, or null after millis.
	 */
	public String waitFor(String elementName, long millis) {
		long end = System.currentTimeMillis() + millis;
		Pattern p = Pattern.compile("<" + Pattern.quote(elementName) + "[\\s/>]");
		while (true) {
			for (String iq : received)
				if (p.matcher(iq).find())
					return iq;
			if (System.currentTimeMillis() > end)
				return null;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return null;
			}
		}
	}

	/** One client connection. */
	private class Session implements Runnable {
		private final Socket socket;
		private Reader in;
		private Writer out;
		private String user;
		private volatile String jid;
		private SaslServer digest;
		private boolean digestDone;

		Session(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				String item;
				while ((item = nextItem()) != null) {
					if (item.startsWith("<stream:stream"))
						openStream();
					else if (item.startsWith("</stream:stream"))
						break;
					else
						handle(item);
				}
			} catch (Exception e) {
				// connection dropped or a stanza this stand-in can't read: end the session
			} finally {
				close();
				sessions.remove(this);
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		synchronized void send(String xml) {
			try {
				out.write(xml);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		private void openStream() {
			String features = user == null
					? "<mechanisms xmlns='" + SASL_NS + "'><mechanism>DIGEST-MD5</mechanism><mechanism>PLAIN</mechanism>"
							+ "</mechanisms><register xmlns='http://jabber.org/features/iq-register'/>"
					: "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>";
			send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
					+ " id='" + UUID.randomUUID() + "' from='" + domain + "' version='1.0'>"
					+ "<stream:features>" + features + "</stream:features>");
		}

		private void handle(String xml) throws Exception {
			Element e = parse(xml);
			String name = e.getLocalName();
			if ("auth".equals(name)) {
				String mech = e.getAttribute("mechanism");
				if ("PLAIN".equals(mech)) {
					String[] parts = new String(decode(e.getTextContent()), StandardCharsets.UTF_8).split("\0", -1);
					// Only the authentication id and password are checked; the authorization id in
					// parts[0] is ignored, where RFC 4616 has the server check it. A message that
					// is not exactly three NUL-separated fields is refused.
					String password = parts.length == 3 ? accounts.get(parts[1]) : null;
					authResult(mech, password != null && password.equals(parts[2]) ? parts[1] : null);
				} else if ("DIGEST-MD5".equals(mech)) {
					digest = Sasl.createSaslServer(mech, "xmpp", domain, null, new PasswordLookup());
					digestDone = false;
					challenge(digest.evaluateResponse(new byte[0]));
				} else
					send("<failure xmlns='" + SASL_NS + "'><invalid-mechanism/></failure>");
			} else if ("response".equals(name) && digest != null) {
				if (digestDone) {
					authResult("DIGEST-MD5", digest.getAuthorizationID());
					return;
				}
				try {
					byte[] next = digest.evaluateResponse(decode(e.getTextContent()));
					digestDone = digest.isComplete();
					challenge(next);
				} catch (SaslException refused) {
					authResult("DIGEST-MD5", null);
				}
			} else if ("iq".equals(name)) {
				received.add(xml);
				iq(e);
			}
			// presence and anything else is ignored
		}

		private void challenge(byte[] data) {
			send("<challenge xmlns='" + SASL_NS + "'>" + Base64.getEncoder().encodeToString(data == null ? new byte[0] : data)
					+ "</challenge>");
		}

		private void authResult(String mech, String authenticated) {
			digest = null;
			if (authenticated == null) {
				send("<failure xmlns='" + SASL_NS + "'><not-authorized/></failure>");
			} else {
				user = authenticated;
				logins.add(mech + ":" + authenticated);
				send("<success xmlns='" + SASL_NS + "'/>");
			}
		}

		private void iq(Element iq) {
			String type = iq.getAttribute("type");
			String id = iq.getAttribute("id");
			if ("result".equals(type) || "error".equals(type))
				return;
			Element child = firstChild(iq);
			String ns = child == null ? "" : child.getNamespaceURI();
			String head = "<iq type='result' id='" + id + "' from='" + (iq.hasAttribute("to") ? iq.getAttribute("to") : domain)
					+ "'" + (jid != null ? " to='" + jid + "'" : "") + ">";
			// Only a set registers. A get, which XEP-0077 answers with the registration form, gets
			// 401 before login and 501 after it.
			if ("jabber:iq:register".equals(ns) && "set".equals(type)) {
				String name = text(child, "username"), password = text(child, "password");
				if (name == null || password == null)
					error(id, child, 400, "modify", "bad-request");
				else if (accounts.putIfAbsent(name, password) != null)
					error(id, child, 409, "cancel", "conflict");
				else
					send(head + "</iq>");
			} else if (user == null) {
				error(id, child, 401, "auth", "not-authorized");
			} else if ("urn:ietf:params:xml:ns:xmpp-bind".equals(ns)) {
				String resource = text(child, "resource");
				jid = user + "@" + domain + "/" + (resource == null ? "device" : resource);
				send(head + "<bind xmlns='" + ns + "'><jid>" + jid + "</jid></bind></iq>");
			} else if ("urn:ietf:params:xml:ns:xmpp-session".equals(ns)) {
				send(head + "</iq>");
			} else if ("ralnevan:iq:registration".equals(ns)) {
				String cpId = text(child, "cpId"), userKey = text(child, "userKey");
				int code = cpId == null || !V4_UUID.matcher(cpId).matches() ? 2003
						: userKey == null || userKey.trim().isEmpty() ? 2004 : 0;
				String message = code == 2003 ? "Unknown cp id: " + cpId : code == 2004 ? "The user key is empty" : "";
				send(head + "<registration xmlns='" + ns + "'><registrationSuccesful>" + (code == 0)
						+ "</registrationSuccesful><errorCode>" + code + "</errorCode><errorMessage>" + message
						+ "</errorMessage></registration></iq>");
			} else if ("ralnevan:iq:locationupdate".equals(ns)) {
				String data = text(child, "locationData"), hash = text(child, "ralnevanHash");
				if (data == null || data.trim().isEmpty() || hash == null)
					error(id, child, 400, "modify", "bad-request");
				else
					answer(head, child, "stored " + data.length() + " chars of location data for " + hash);
			} else if ("ralnevan:iq:notificationstatistics".equals(ns)) {
				int n = child.getTextContent().split("<notification>", -1).length - 1;
				answer(head, child, n + " notifications recorded");
			} else if ("ralnevan:iq:devicestatistics".equals(ns)) {
				answer(head, child, child.getElementsByTagNameNS("*", "app").getLength() + " apps recorded");
			} else {
				error(id, child, 501, "cancel", "feature-not-implemented");
			}
		}

		private void answer(String head, Element child, String response) {
			send(head + "<" + child.getLocalName() + " xmlns='" + child.getNamespaceURI() + "'><response>" + response
					+ "</response></" + child.getLocalName() + "></iq>");
		}

		private void error(String id, Element child, int code, String type, String condition) {
			send("<iq type='error' id='" + id + "' from='" + domain + "'><error code='" + code + "' type='" + type + "'><"
					+ condition + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
		}

		/**
		 * Reads the next top-level item of the stream: a stream open or close tag, or one whole
		 * stanza as raw text. Returns null at the end of the input.
		 */
		private String nextItem() throws IOException {
			StringBuilder stanza = new StringBuilder();
			int depth = 0;
			int c;
			while ((c = in.read()) >= 0) {
				if (c != '<') {
					if (depth > 0)
						stanza.append((char) c);
					continue;
				}
				String tag = readTag();
				if (tag == null)
					return null;
				if (tag.startsWith("<?") || tag.startsWith("<!--"))
					continue;
				if (tag.startsWith("<stream:stream") || tag.startsWith("</stream:stream"))
					return tag;
				stanza.append(tag);
				if (tag.startsWith("<![CDATA["))
					continue;
				depth += tag.startsWith("</") ? -1 : tag.endsWith("/>") ? 0 : 1;
				if (depth <= 0)
					return stanza.toString();
			}
			return null;
		}

		/** Reads one markup item after its '<': a tag (quotes respected), a CDATA section or a comment. */
		private String readTag() throws IOException {
			StringBuilder sb = new StringBuilder("<");
			String end = null;
			char quote = 0;
			int c;
			while ((c = in.read()) >= 0) {
				sb.append((char) c);
				if (end == null && (sb.length() == 4 || sb.length() == 9)) {
					String s = sb.toString();
					end = "<!--".equals(s) ? "-->" : "<![CDATA[".equals(s) ? "]]>" : null;
				}
				if (end != null) {
					if (c == '>' && sb.length() >= 7 && sb.substring(sb.length() - 3).equals(end))
						return sb.toString();
				} else if (quote != 0) {
					if (c == quote)
						quote = 0;
				} else if (c == '"' || c == '\'') {
					quote = (char) c;
				} else if (c == '>') {
					return sb.toString();
				}
			}
			return null;
		}
	}

	/** Answers the JDK's DIGEST-MD5 SaslServer with the stored password of the named account. */
	private class PasswordLookup implements CallbackHandler {
		private String name;

		public void handle(Callback[] callbacks) {
			for (Callback cb : callbacks) {
				if (cb instanceof RealmCallback)
					((RealmCallback) cb).setText(((RealmCallback) cb).getDefaultText());
				else if (cb instanceof NameCallback)
					name = ((NameCallback) cb).getDefaultName();
				else if (cb instanceof PasswordCallback) {
					String password = accounts.get(name);
					// an unknown account gets a password nobody knows, so the digest check fails
					((PasswordCallback) cb).setPassword((password != null ? password : UUID.randomUUID().toString()).toCharArray());
				} else if (cb instanceof AuthorizeCallback) {
					AuthorizeCallback ac = (AuthorizeCallback) cb;
					ac.setAuthorized(ac.getAuthorizationID() == null || ac.getAuthorizationID().equals(ac.getAuthenticationID()));
					if (ac.isAuthorized())
						ac.setAuthorizedID(ac.getAuthenticationID());
				}
			}
		}
	}

	private static Element parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	private static Element firstChild(Element e) {
		for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && !"error".equals(n.getLocalName()))
				return (Element) n;
		return null;
	}

	/** Text of the first descendant element of that name, or null when there is none. */
	private static String text(Element parent, String name) {
		NodeList list = parent == null ? null : parent.getElementsByTagNameNS("*", name);
		return list == null || list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	private static byte[] decode(String base64) {
		String s = base64 == null ? "" : base64.trim();
		return "=".equals(s) ? new byte[0] : Base64.getDecoder().decode(s);
	}
}

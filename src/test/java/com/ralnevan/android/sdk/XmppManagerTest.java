package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import com.ralnevan.asmack.org.jivesoftware.smack.XMPPConnection;
import com.selreno.soundeffects.host.PushServer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jivesoftware.smack.SASLAuthentication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The XMPP session: XmppManager of a created MainService against the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {
	/**
	 * Same value as SettingsScreensTest.KEY; it goes into pushed messages and registration
	 * requests.
	 */
	static final String CP_ID = "55b31136-da5d-44de-b864-ecd9543cbce8";

	private PushServer server;
	private SharedPreferences prefs;
	private ServiceController<MainService> controller;

	@Before
	public void setUp() {
		String host = System.getProperty("push.host", "127.0.0.1");
		server = PushServer.start(host);
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE);
		prefs.edit().putString("HOST", host).commit();
		HostConfig.setHost(host); // HostConfig caches the host statically across tests of this JVM
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.destroy();
		server.stop();
	}

	private MainService startService() {
		// Only create runs here. Each test opens the session with connectManually or through the
		// request it sends.
		controller = Robolectric.buildService(MainService.class).create();
		return controller.get();
	}

	/** Runs the main looper (without moving its clock) until the condition holds. */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 20 s. Only idle() is used, so delayed main-looper posts such
		// as timeouts and retries never fire early.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
		}
		fail("timed out waiting for " + what);
	}

	/** Pushes a notification and waits for the device's answer and its SHOW_NOTIFICATION broadcast. */
	private Intent pushIsAnsweredAndShown(final String id) throws Exception {
		// The message travels as text inside messageContent. & is escaped first so that the &lt;
		// and &gt; added afterwards are not turned into &amp;lt;.
		String message = "<messageXml><notificationId>" + id + "</notificationId><cpId>" + CP_ID + "</cpId>"
				+ "<promotionSubject>Sale</promotionSubject><promotionBody>Half price</promotionBody><groupId>7</groupId>"
				+ "<onClick><url>http://example.com/sale</url></onClick></messageXml>";
		server.pushNotification("<notification xmlns='ralnevan:iq:notification'><messageContent>"
				+ message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</messageContent></notification>");
		final List<Intent> shown = new ArrayList<Intent>();
		await("the answer and the broadcast", () -> {
			for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
				if ("com.ralnevan.android.sdk.SHOW_NOTIFICATION".equals(i.getAction()) && id.equals(i.getStringExtra("NOTIFICATION_ID")))
					shown.add(i);
			// Both must be seen: the broadcast for this id and a result IQ whose id starts with
			// "push".
			return !shown.isEmpty() && server.received().stream()
					.anyMatch(iq -> iq.contains("id=\"push") && iq.contains("type=\"result\""));
		});
		return shown.get(0);
	}

	@Test
	public void accountIsRegisteredInBandReusedAndSetUpAgainAfter401() throws Exception {
		final XmppManager first = startService().xmppManager;
		first.connectManually();
		await("first login", first::isAuthenticated);
		String user = prefs.getString("XMPP_USERNAME", null);
		// Registration stored the username and password in SdkPreferences, and the server holds
		// the same pair.
		assertEquals(prefs.getString("XMPP_PASSWORD", null), server.accounts().get(user));
		assertEquals(Collections.singletonList("DIGEST-MD5:" + user), server.logins());
		// the mechanism Smack picked is the one whose client comes from SaslClients.createSaslClient
		assertTrue(SASLAuthentication.getRegisterSASLMechanisms().contains(XMPPConnection.DigestMd5.class));
		// A fresh service is then built to show that the stored pair is reused.
		controller.destroy();

		final XmppManager second = startService().xmppManager;
		second.connectManually();
		await("second login", second::isAuthenticated);
		// Still one account, and a second login under the same user, so no new registration took
		// place.
		assertEquals(1, server.accounts().size());
		assertEquals(2, server.logins().size());
		assertEquals("DIGEST-MD5:" + user, server.logins().get(1));
		controller.destroy();

		// With its accounts forgotten, the server refuses the stored pair.
		server.forgetAccounts();
		final XmppManager third = startService().xmppManager;
		third.connectManually();
		// the refused pair is dropped and the login's task ends at once: the new setup runs behind it
		await("a new account", () -> prefs.contains("XMPP_USERNAME") && !user.equals(prefs.getString("XMPP_USERNAME", null)));
		String newUser = prefs.getString("XMPP_USERNAME", null);
		assertNotEquals(user, newUser);
		assertEquals(prefs.getString("XMPP_PASSWORD", null), server.accounts().get(newUser));
		// no call of its own: the failed default login's retry logs in with the default callback
		await("login with the new account", third::isAuthenticated);
		assertEquals("DIGEST-MD5:" + newUser, server.logins().get(2));
		pushIsAnsweredAndShown("n-401");
		// Once the retry has ended, losing the server must start a reconnect thread again.
		await("the retry ended", () -> !third.reconnectThread.isAlive());
		server.stop();
		await("the reconnect thread", () -> third.reconnectThread.isAlive());
	}

	@Test
	public void registerUserKeyGetsTheServersVerdictAnd4504WhenTheServerIsDown() throws Exception {
		XmppManager manager = startService().xmppManager;
		final List<String> results = new CopyOnWriteArrayList<String>();
		XmppManager.SdkAppRegistrationCompletedListener listener = (cpId, userKey, deviceId, ok, code, message) -> results
				.add(userKey + "|" + ok + "|" + code + "|" + message);

		// A null connection callback is passed; only the listener's verdict is checked.
		manager.registerUserKey(CP_ID, "key-1", "device-1", false, listener, null);
		await("valid key", () -> results.size() == 1);
		assertEquals("key-1|true|0|null", results.get(0));
		assertTrue(server.waitFor("registration", 0).contains("<cpId>" + CP_ID + "</cpId>"));

		// An empty key is answered with 2004 and its own message.
		manager.registerUserKey(CP_ID, "", "device-1", false, listener, null);
		await("empty key", () -> results.size() == 2);
		assertEquals("|false|2004|The user key is empty", results.get(1));

		// With the server gone, the answer is 4504 for an offline device.
		server.stop();
		manager.registerUserKey(CP_ID, "key-2", "device-1", false, listener, null);
		// the failed login releases the queue without waiting for the task timeout
		await("server down", () -> results.size() == 3);
		assertEquals("key-2|false|4504|Could not register the user key because the device is offline", results.get(2));
	}

	@Test
	public void statisticsArriveAndTheDeviceStatisticsListenerRuns() throws Exception {
		MainService service = startService();
		// One notification with a single display action at timestamp 1234.
		NotificationRecord record = new NotificationRecord("n-1", CP_ID);
		ActionRecord display = new ActionRecord();
		display.setName("display");
		display.setTimestamp(1234L);
		record.addAction(display);
		// No connectManually first: these sends have to open the session themselves.
		service.xmppManager.sendNotificationStatistics(Collections.singletonList(record));
		DeviceStatistics statistics = new DeviceStatistics();
		AppInfo removed = new AppInfo();
		removed.setPackageName("com.example.gone");
		removed.setUninstalledTime(99L);
		statistics.addApp(removed);
		service.xmppManager.sendDeviceStatistics(statistics, service.sendDeviceStatisticsListener);

		// This key is written only once the device statistics are answered, through the service's
		// listener.
		await("device statistics answered", () -> prefs.contains("LAST_DEVICE_STATISTICS_TIMESTAMP"));
		String sent = server.waitFor("notificationstatistics", 0);
		assertTrue(sent, sent.contains("<id>n-1</id>") && sent.contains("<name>display</name>"));
		sent = server.waitFor("devicestatistics", 0);
		assertTrue(sent, sent.contains("<packageName>com.example.gone</packageName>") && sent.contains("<uninstalled>99</uninstalled>"));
	}

	@Test
	public void pushedNotificationIsAnsweredAndShownAndADroppedConnectionStartsReconnecting() throws Exception {
		final XmppManager manager = startService().xmppManager;
		manager.connectManually();
		await("login", manager::isAuthenticated);

		Intent intent = pushIsAnsweredAndShown("n-42");
		assertEquals("n-42", intent.getStringExtra("NOTIFICATION_ID"));
		assertEquals("Sale", intent.getStringExtra("NOTIFICATION_TITLE"));
		assertEquals("Half price", intent.getStringExtra("NOTIFICATION_DETAILS"));
		assertEquals(7, intent.getIntExtra("NOTIFICATION_GROUP_ID", 0));
		assertEquals("http://example.com/sale", intent.getStringExtra("NOTIFICATION_URL"));

		// No reconnect thread runs while the session is up.
		assertFalse(manager.reconnectThread.isAlive());
		server.stop();
		await("the reconnect thread", () -> manager.reconnectThread.isAlive());
	}
}

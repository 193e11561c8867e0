package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import com.selreno.soundeffects.MainActivity;
import com.selreno.soundeffects.host.PushServer;
import com.selreno.soundeffects.host.ServiceHost;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The service with the manager and the receiver, against the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	/**
	 * Must equal the app key in the manifest metadata, since registration reports it back as
	 * REGISTERED_CP_ID.
	 */
	static final String KEY = "55b31136-da5d-44de-b864-ecd9543cbce8";

	private Application app;
	private PushServer server;
	private SharedPreferences appPrefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The push.host property can override the host. It is saved under HOST before any manager
		// starts, so the service connects to this server.
		String host = System.getProperty("push.host", "127.0.0.1");
		server = PushServer.start(host);
		// commit writes synchronously, so the host is stored before a service can read it.
		app.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE).edit().putString("HOST", host).commit();
		appPrefs = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		// Running the host after stopSelf lets the stop complete before the server closes and
		// before the next test starts.
		MainService service = ServiceHost.get(MainService.class);
		if (service != null) {
			service.stopSelf();
			ServiceHost.run(app);
		}
		server.stop();
	}

	/** Runs the host's part for services until the condition holds. */
	private void await(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 20 s. The host runs before each check because service work
		// only advances when it runs, so even a condition that is already true costs one run.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			ServiceHost.run(app);
			if (condition.call())
				return;
		}
		fail("timed out waiting for " + what);
	}

	private int count(String element) {
		int n = 0;
		for (String iq : server.received())
			if (iq.contains("<" + element + " "))
				n++;
		return n;
	}

	private String last(String element) {
		String found = null;
		for (String iq : server.received())
			if (iq.contains("<" + element + " "))
				found = iq;
		return found;
	}

	/** Starts the manager as an app does and waits until its user key is confirmed. */
	private PersistentLocationManager registeredManager() throws Exception {
		PersistentLocationManager manager = new PersistentLocationManager(app);
		await("USER_KEY", new Callable<Boolean>() {
			public Boolean call() {
				// Constructing the manager starts registration; USER_KEY appears only once the
				// server has confirmed it.
				return appPrefs.getString("USER_KEY", null) != null;
			}
		});
		return manager;
	}

	@Test
	public void mainActivityRegistersCpIdAndUserKeyThroughTheService() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		await("USER_KEY and REGISTERED_CP_ID", new Callable<Boolean>() {
			public Boolean call() {
				return appPrefs.getString("USER_KEY", null) != null && appPrefs.getString("REGISTERED_CP_ID", null) != null;
			}
		});
		assertEquals(KEY, appPrefs.getString("REGISTERED_CP_ID", null));
		String userKey = appPrefs.getString("USER_KEY", null);
		// A key the app never set is generated as a random, version 4 UUID.
		assertEquals(4, UUID.fromString(userKey).version());
		String registration = last("registration");
		assertTrue(registration, registration.contains(KEY) && registration.contains(userKey));
		assertNotNull(ServiceHost.get(MainService.class));
	}

	@Test
	public void apiKeyMissingOrNotVersion4IsRefused() throws Exception {
		// The metadata is changed in place, so the next constructor call reads the altered key.
		Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		metaData.putString("RALNEVAN_SDK_APP_KEY", "9a5e4f1c-2b3d-11ee-be56-0242ac120002");
		try {
			new PersistentLocationManager(app);
			fail("a version 1 UUID was accepted");
		} catch (InvalidFormatException expected) {
		}
		metaData.remove("RALNEVAN_SDK_APP_KEY");
		try {
			new PersistentLocationManager(app);
			fail("a missing key was accepted");
		} catch (InvalidFormatException expected) {
		}
	}

	@Test
	public void settersAreSavedAndReachTheServiceRegistry() throws Exception {
		final PersistentLocationManager manager = registeredManager();
		manager.setAppStatisticsSending(true);
		manager.setGpsUsage(true);
		assertTrue(manager.setGpsUsageFrequency(7));
		assertTrue(manager.setLocationTrackingFrequency(9));
		// Both setters refuse 4 and return false, which leaves 7 and 9 in place; the wait below
		// depends on that.
		assertFalse(manager.setGpsUsageFrequency(4));
		assertFalse(manager.setLocationTrackingFrequency(4));
		manager.setLocationTracking(false);
		manager.setNotificationsDelivery(true);
		await("the settings in the service", new Callable<Boolean>() {
			public Boolean call() {
				// The settings reach the service asynchronously, so they are polled from its store
				// entry for this key.
				SdkSettings s = ServiceHost.get(MainService.class).settingsStore.findAppByCpId(KEY).getSettings();
				return s.isSendAppStatistics() && s.isUseGpsProvider() && s.getGpsProviderFrequency() == 7
						&& s.getLocationUpdatesFrequency() == 9 && !s.isDoLocationUpdates() && s.isDeliverNotifications();
			}
		});
		assertEquals(7, manager.getGpsUsageFrequency());
		assertEquals(9, appPrefs.getInt("LOCATION_UPDATES_FREQUENCY", 0));
		assertFalse(appPrefs.getBoolean("DO_LOCATION_UPDATES", true));
		assertTrue(appPrefs.getBoolean("SEND_APP_STATISTICS", false));
	}

	@Test
	public void setUserKeyReportsTheServersVerdictAndKeepsAnInvalidKeyPending() throws Exception {
		final PersistentLocationManager manager = registeredManager();
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		PersistentLocationManager.SetUserKeyListener listener = new PersistentLocationManager.SetUserKeyListener() {
			public void onUserKeySet(String userKey) {
				calls.add("set " + userKey);
			}

			public void onUserKeyRegistered(String userKey, boolean valid, String reason) {
				calls.add("registered " + userKey + " " + valid + (valid ? "" : " " + reason));
			}
		};
		Callable<Boolean> twoMore = new Callable<Boolean>() {
			public Boolean call() {
				// Each setUserKey produces a "set" call and then a "registered" call. An odd count
				// means the answer is still outstanding; clearing the list restarts the count at
				// zero.
				return calls.size() % 2 == 0 && calls.size() > 0;
			}
		};
		manager.setUserKey("alice", listener);
		await("the answer for alice", twoMore);
		assertEquals("[set alice, registered alice true]", calls.toString());
		assertEquals("alice", appPrefs.getString("USER_KEY", null));

		calls.clear();
		manager.setUserKey("", listener);
		await("the answer for the empty key", twoMore);
		// An invalid key has its reason appended after a second space, so the empty key yields a
		// double space.
		assertEquals("[set , registered  false The user key is empty]", calls.toString());
		assertEquals("alice", manager.getUserKey());
		// The refused key stays pending while USER_KEY and getUserKey keep "alice".
		assertEquals("", appPrefs.getString("PENDING_USER_KEY", null));
	}

	@Test
	public void notificationEventsGoOutWithEachTerminalAction() throws Exception {
		registeredManager();
		PersistentLocationManager.sendRequestWithKey(app, "n-stats", KEY, "display", 1L);
		ServiceHost.run(app);
		// A send that should not happen can only be ruled out by waiting a fixed time.
		Thread.sleep(500);
		assertEquals("held back until a terminal action", 0, count("notificationstatistics"));

		// "view" ends the notification, so it goes out together with the held "display".
		PersistentLocationManager.sendRequestWithKey(app, "n-stats", KEY, "view", 2L);
		await("the view's send", new Callable<Boolean>() {
			public Boolean call() {
				return count("notificationstatistics") == 1;
			}
		});
		String iq = last("notificationstatistics");
		assertTrue(iq, iq.contains("<name>display</name>") && iq.contains("<name>view</name>"));

		PersistentLocationManager.sendRequestWithKeys(app, "n-stats", KEY, "open", "Details", 3L);
		PersistentLocationManager.sendRequestWithKeys(app, "n-stats", KEY, "close", "Details", 4L);
		await("the close's send", new Callable<Boolean>() {
			public Boolean call() {
				return count("notificationstatistics") == 2;
			}
		});
		iq = last("notificationstatistics");
		// The second send carries only the new events; "view" was already sent and is not
		// repeated.
		assertTrue(iq, iq.contains("<name>open</name>") && iq.contains("<name>close</name>") && !iq.contains("<name>view</name>"));
	}

	@Test
	public void receiverEventsReachTheService() throws Exception {
		final PersistentLocationManager manager = registeredManager();
		// a notification shown, not yet acted on, when the device reboots
		PersistentLocationManager.sendRequestWithKey(app, "n-boot", KEY, "display", 5L);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ServiceHost.run(app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm must be set between about one and three minutes ahead. The lower bound of
		// 55000 ms leaves slack for time spent since scheduling.
		long delay = alarm.triggerAtTime - System.currentTimeMillis();
		assertTrue("delay " + delay, delay > 55000 && delay <= 180000);
		// Broadcasting the alarm's saved intent plays the part of the alarm going off.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		app.sendBroadcast(fired);
		await("the reboot event", new Callable<Boolean>() {
			public Boolean call() {
				String iq = last("notificationstatistics");
				return iq != null && iq.contains("n-boot") && iq.contains("reboot");
			}
		});

		// device statistics: none while app statistics are off, then once a day
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone"));
		// Robolectric's manifest receivers get no data filter: addressed to the receiver as the system would
		removed.setClass(app, MainReceiver.class);
		// The removal happens while app statistics are off; it must still be recorded and show up
		// in the later send.
		app.sendBroadcast(removed);
		// Power events send no device statistics while app statistics are off.
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		ServiceHost.run(app);
		manager.setAppStatisticsSending(true);
		await("app statistics on", new Callable<Boolean>() {
			public Boolean call() {
				return ServiceHost.get(MainService.class).settings.isSendAppStatistics();
			}
		});
		// Counted first, because a device statistics send must bring exactly one more
		// registration.
		final int registrations = count("registration");
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		await("device statistics and the key registered again", new Callable<Boolean>() {
			public Boolean call() {
				return count("devicestatistics") == 1 && count("registration") == registrations + 1
						&& app.getSharedPreferences("SdkPreferences", 0).contains("LAST_DEVICE_STATISTICS_TIMESTAMP");
			}
		});
		String statistics = last("devicestatistics");
		assertTrue(statistics, statistics.contains("com.example.gone") && statistics.contains("uninstalled"));
		// LAST_DEVICE_STATISTICS_TIMESTAMP now holds today, so this power event must not send
		// again.
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		ServiceHost.run(app);
		Thread.sleep(500);
		assertEquals("at most once a day", 1, count("devicestatistics"));

		app.sendBroadcast(new Intent("SEND_RUNNING_SDK_VERSION"));
		ServiceHost.run(app);
		Intent answer = null;
		// Keeps the last matching broadcast if several were sent.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if ("RECEIVE_RUNNING_SDK_VERSION".equals(sent.getAction()))
				answer = sent;
		assertEquals(1050, answer.getIntExtra("SDK_VERSION", 0));
	}

	@Test
	public void serviceStopsWhenNoAppWantsNotificationsOrTracking() throws Exception {
		PersistentLocationManager manager = registeredManager();
		manager.setNotificationsDelivery(false);
		ServiceHost.run(app);
		// Two host runs with a pause give the service a chance to stop; tracking still wanted must
		// keep it running.
		Thread.sleep(300);
		ServiceHost.run(app);
		assertNotNull("tracking still wanted", ServiceHost.get(MainService.class));
		manager.setLocationTracking(false);
		await("the service to stop", new Callable<Boolean>() {
			public Boolean call() {
				return ServiceHost.get(MainService.class) == null;
			}
		});
	}
}

package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import com.selreno.soundeffects.host.PushServer;
import com.selreno.soundeffects.host.ServiceHost;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Location updates from the device's fixes to the push server stand-in. The SDK's classes are
 * instrumented so that the wall clock they read (System.currentTimeMillis) moves with the looper
 * clock the service's handler runs on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralnevan.android.sdk")
public class LocationUpdatesTest {
	static final String KEY = "55b31136-da5d-44de-b864-ecd9543cbce8";

	private Application app;
	private PushServer server;
	private ShadowLocationManager locations;
	private PersistentLocationManager manager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// a device's clock is far past the start of its epoch
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		String host = System.getProperty("push.host", "127.0.0.1");
		server = PushServer.start(host);
		app.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE).edit().putString("HOST", host).commit();
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		setNetwork(true);
	}

	@After
	public void tearDown() {
		MainService service = ServiceHost.get(MainService.class);
		if (service != null) {
			service.stopSelf();
			ServiceHost.run(app);
		}
		server.stop();
	}

	private void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.DetailedState state = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_MOBILE, 0, true, connected));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
	}

	/** A fix taken at the given time of the device's wall clock (ShadowSystem's, as the SDK reads it). */
	private static Location fix(String provider, double lat, double lon, float accuracy, long time) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(time);
		return location;
	}

	private MainService service() {
		return ServiceHost.get(MainService.class);
	}

	/** Runs the host's part for services and waits (in real time) until the condition holds. */
	private void await(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			ServiceHost.run(app);
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** Moves the device's clock on in steps, letting the service's background work finish each time. */
	private void advance(long seconds) throws Exception {
		for (long s = 0; s < seconds; s += 5) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			Thread.sleep(30);
			ServiceHost.run(app);
		}
	}

	/** Location updates received by the server that carry the given text. */
	private List<String> updatesWith(String text) {
		List<String> found = new ArrayList<String>();
		for (String iq : server.received())
			if (iq.contains("<locationupdate ") && iq.contains(text))
				found.add(iq);
		return found;
	}

	private Callable<Boolean> updateWith(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return !updatesWith(text).isEmpty();
			}
		};
	}

	/** Starts the manager as the app does and waits until the service tracks the app's location. */
	private void startTracking() throws Exception {
		manager = new PersistentLocationManager(app);
		manager.startService();
		final SharedPreferences appPrefs = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		// the user key confirmed: the service is logged in to the push server
		await("location updates requested", new Callable<Boolean>() {
			public Boolean call() {
				return appPrefs.getString("USER_KEY", null) != null && service() != null && service().settingsStore.findAppByCpId(KEY) != null
						&& !locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty();
			}
		});
	}

	@Test
	public void networkFixIsSentWithDeviceAndCpIdAndALaterFixOnlyAfterTheInterval() throws Exception {
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
				fix(LocationManager.NETWORK_PROVIDER, 52.5163, 13.3777, 800f, ShadowSystem.currentTimeMillis()));
		startTracking();
		assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		advance(20);
		await("the first locationupdate", updateWith("<latitude>52.5163</latitude>"));
		String update = updatesWith("<latitude>52.5163</latitude>").get(0);
		assertTrue(update, update.contains("<longitude>13.3777</longitude>"));
		assertTrue(update, update.contains("<DeviceId>" + service().deviceId + "</DeviceId>"));
		assertTrue(update, update.contains("<cpId>" + KEY + "</cpId>"));
		assertTrue(update, update.contains("<ralnevanHash>" + service().deviceId + "</ralnevanHash>"));

		// the cycle's own sends settle; a fix a minute later waits for the tracking interval (5 min)
		advance(40);
		locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 48.8584, 2.2945, 600f, ShadowSystem.currentTimeMillis()));
		advance(200);
		Thread.sleep(300);
		assertEquals("sent before the interval", 0, updatesWith("<latitude>48.8584</latitude>").size());
		advance(90);
		await("the later fix", updateWith("<latitude>48.8584</latitude>"));
	}

	@Test
	public void gpsSettingDecidesGpsRequestsAndTheAccurateGpsFixIsPreferred() throws Exception {
		startTracking();
		assertTrue("GPS requested while off", locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

		manager.setGpsUsage(true);
		await("GPS updates requested", new Callable<Boolean>() {
			public Boolean call() {
				return !locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
			}
		});
		long now = ShadowSystem.currentTimeMillis();
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.6892, -74.0445, 8f, now));
		locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40.7000, -74.0000, 900f, now + 60000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("gps", service().locationInfo.getBestProvider());
		advance(360);
		await("the GPS fix", updateWith("<gps><latitude>40.6892</latitude>"));
		assertTrue(updatesWith("<Provider>gps</Provider>").size() > 0);
	}

	@Test
	public void withoutNetworkNothingIsSentUntilAConnectivityBroadcast() throws Exception {
		setNetwork(false);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
				fix(LocationManager.NETWORK_PROVIDER, 35.6586, 139.7454, 700f, ShadowSystem.currentTimeMillis()));
		startTracking();
		advance(660);
		Thread.sleep(300);
		assertEquals("sent without network", 0, updatesWith("<latitude>35.6586</latitude>").size());
		assertTrue("the connection check stopped repeating", service().handler.hasMessages(MainService.MESSAGE_CHECK_CONNECTION));

		setNetwork(true);
		Intent broadcast = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		broadcast.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
		app.sendBroadcast(broadcast);
		advance(20);
		await("the update after the broadcast", updateWith("<latitude>35.6586</latitude>"));
	}

	@Test
	public void trackingOffForEveryAppRequestsNoUpdates() throws Exception {
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
				fix(LocationManager.NETWORK_PROVIDER, 51.5007, -0.1246, 700f, ShadowSystem.currentTimeMillis()));
		startTracking();
		manager.setLocationTracking(false);
		await("tracking off in the service", new Callable<Boolean>() {
			public Boolean call() {
				return !service().settings.isDoLocationUpdates();
			}
		});
		advance(360);
		Thread.sleep(300);
		assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
		assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertEquals(0, updatesWith("<latitude>51.5007</latitude>").size());
	}
}

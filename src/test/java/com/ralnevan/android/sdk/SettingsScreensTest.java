package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import com.selreno.soundeffects.host.PushServer;
import com.selreno.soundeffects.host.ServiceHost;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The notification settings and the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/**
	 * The cp id looked up in the service's settings store; XmppManagerTest's CP_ID holds the same
	 * value.
	 */
	static final String KEY = "55b31136-da5d-44de-b864-ecd9543cbce8";

	private Application app;
	private SharedPreferences appPrefs;
	private PushServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The app's own preference file; the tests read REGISTERED_CP_ID and
		// LOCATION_UPDATES_FREQUENCY straight from it.
		appPrefs = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		// Null when no test started the service. ServiceHost.run after stopSelf lets the host act
		// on the stop within this test.
		MainService service = ServiceHost.get(MainService.class);
		if (service != null) {
			service.stopSelf();
			ServiceHost.run(app);
		}
		// Only startService sets server; the frequency test never starts one.
		if (server != null)
			server.stop();
	}

	/**
	 * Polls every 50 ms for up to 20 s and runs the host each round so the service's work moves
	 * on. A timeout fails the test instead of returning.
	 */
	private void await(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			ServiceHost.run(app);
			if (condition.call())
				return;
		}
		fail("timed out waiting for " + what);
	}

	/** The service running with this app registered, against the push server stand-in. */
	private void startService() throws Exception {
		// The push.host system property picks the address, with loopback as the default.
		String host = System.getProperty("push.host", "127.0.0.1");
		server = PushServer.start(host);
		// HOST is written before PersistentLocationManager is created so that the service connects
		// to this server.
		app.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE).edit().putString("HOST", host).commit();
		// This is the only step here that can bring up the service and the registration awaited
		// below; the instance is not kept.
		new PersistentLocationManager(app);
		await("the app in the service", new Callable<Boolean>() {
			public Boolean call() {
				// Both must hold: the service knows the app under KEY, and the app has stored its
				// registered cp id.
				return service() != null && appPrefs.contains("REGISTERED_CP_ID");
			}
		});
	}

	/**
	 * Null while no service runs or it holds no app under KEY.
	 */
	private static SdkSettings service() {
		MainService service = ServiceHost.get(MainService.class);
		ConfiguredApp registered = service == null ? null : service.settingsStore.findAppByCpId(KEY);
		return registered == null ? null : registered.getSettings();
	}

	/**
	 * Idling the main looper runs the work the click posted, such as change listeners and dialogs,
	 * before the test checks results.
	 */
	private static void click(PreferenceActivity activity, String key) {
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the text into the preference's dialog and presses OK. */
	private static void enter(PreferenceActivity activity, String key, String text) {
		// The click opens the preference's dialog, and its edit text is filled next.
		click(activity, key);
		((EditTextPreference) activity.findPreference(key)).getEditText().setText(text);
		// The latest dialog is the one this click just opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsScreenShowsTheManagersValuesAndUncheckingReachesTheService() throws Exception {
		startService();
		// 12 is stored through another manager before the activity is built, so the screen must
		// show the manager's stored value.
		new PersistentLocationManager(app, false).setLocationTrackingFrequency(12);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		assertTrue(((CheckBoxPreference) activity.findPreference("DELIVER_NOTIFICATIONS")).isChecked());
		CheckBoxPreference tracking = (CheckBoxPreference) activity.findPreference("DO_LOCATION_UPDATES");
		assertTrue(tracking.isChecked());
		assertEquals("12", ((EditTextPreference) activity.findPreference("LOCATION_UPDATES_FREQUENCY_PREFS")).getText());
		// Neither GPS value is set by this test, so these are the values before any change.
		assertFalse(((CheckBoxPreference) activity.findPreference("USE_GPS_PROVIDER")).isChecked());
		assertEquals("20", ((EditTextPreference) activity.findPreference("GPS_PROVIDER_FREQUENCY_PREFS")).getText());

		// Unchecking must reach the local manager, which is checked at once, and the service,
		// which is polled because the change arrives there later.
		click(activity, "DO_LOCATION_UPDATES");
		assertFalse(tracking.isChecked());
		assertFalse(new PersistentLocationManager(app, false).isTrackingLocation());
		await("tracking off in the service", new Callable<Boolean>() {
			public Boolean call() {
				return !service().isDoLocationUpdates();
			}
		});
	}

	@Test
	public void notificationSettingsUncheckingReachesManagerAndService() throws Exception {
		startService();
		PreferenceActivity activity = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
		CheckBoxPreference deliver = (CheckBoxPreference) activity.findPreference("DELIVER_NOTIFICATIONS");
		assertTrue(deliver.isChecked());

		click(activity, "DELIVER_NOTIFICATIONS");
		assertFalse(deliver.isChecked());
		assertFalse(new PersistentLocationManager(app, false).isDeliveringNotifications());
		await("notifications off in the service", new Callable<Boolean>() {
			public Boolean call() {
				return !service().isDeliverNotifications();
			}
		});

		// turned on again by the app: the screen shows the manager's value, not its own last one
		new PersistentLocationManager(app, false).setNotificationsDelivery(true);
		// A new activity is built, and it must show the manager's true instead of the false it
		// last wrote.
		activity = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
		assertTrue(((CheckBoxPreference) activity.findPreference("DELIVER_NOTIFICATIONS")).isChecked());
	}

	@Test
	public void frequencyUnderFiveBecomesFiveAndTextIsRefused() {
		// No service here; only local validation and storage are checked.
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		// Values under 5 are raised to 5 in both the stored int and the field text: 2 becomes 5.
		enter(activity, "LOCATION_UPDATES_FREQUENCY_PREFS", "2");
		assertEquals(5, appPrefs.getInt("LOCATION_UPDATES_FREQUENCY", 0));
		assertEquals("5", ((EditTextPreference) activity.findPreference("LOCATION_UPDATES_FREQUENCY_PREFS")).getText());

		// Non-numeric text is refused and the earlier 20 stays. A valid 7 is then accepted.
		enter(activity, "GPS_PROVIDER_FREQUENCY_PREFS", "ten");
		assertEquals(20, new PersistentLocationManager(app, false).getGpsUsageFrequency());
		assertEquals("20", ((EditTextPreference) activity.findPreference("GPS_PROVIDER_FREQUENCY_PREFS")).getText());
		enter(activity, "GPS_PROVIDER_FREQUENCY_PREFS", "7");
		assertEquals(7, new PersistentLocationManager(app, false).getGpsUsageFrequency());
	}
}

package com.ralnevan.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import com.selreno.soundeffects.host.PushServer;
import com.selreno.soundeffects.host.ServiceHost;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** A pushed notification in the status bar, tapped and cleared. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFlowTest {
	/**
	 * Must match the app key the service registers, because pushed messages and intents use it as
	 * the cp id.
	 */
	static final String KEY = "55b31136-da5d-44de-b864-ecd9543cbce8";

	private Application app;
	private PushServer server;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Robolectric registers a manifest receiver under its actions only; the filters that take
		// data (notif://) are registered here as the system would match them.
		ComponentName receiver = new ComponentName(app, MainReceiver.class);
		for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(receiver))
			if (filter.countDataSchemes() > 0)
				app.registerReceiver(new MainReceiver(), filter);
	}

	@After
	public void tearDown() {
		MainService service = ServiceHost.get(MainService.class);
		if (service != null) {
			service.stopSelf();
			ServiceHost.run(app);
		}
		// Only the push test starts a server.
		if (server != null)
			server.stop();
	}

	private void await(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			ServiceHost.run(app);
			if (condition.call())
				return;
		}
		// The packets received are appended so a timeout shows what did arrive.
		fail("timed out waiting for " + what + (server != null ? " " + server.received() : ""));
	}

	private String statisticsWith(String text) {
		for (String iq : server.received())
			if (iq.contains("<notificationstatistics ") && iq.contains(text))
				return iq;
		return null;
	}

	private static String escape(String xml) {
		// & is replaced first so the entities added afterwards are not escaped again. For example,
		// "<b>" becomes "&lt;b&gt;", and escaping the enclosing message again turns that into
		// "&amp;lt;b&amp;gt;".
		return xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A SHOW_NOTIFICATION broadcast as the service sends it. */
	private void show(String id, String component, String url, String action) {
		Intent intent = new Intent("com.ralnevan.android.sdk.SHOW_NOTIFICATION",
				Uri.parse("notif://notification.ralnevan.com/" + KEY + "/" + id));
		intent.putExtra("NOTIFICATION_ID", id);
		intent.putExtra("NOTIFICATION_CP_ID", KEY);
		intent.putExtra("NOTIFICATION_TICKER", "Ticker " + id);
		intent.putExtra("NOTIFICATION_TITLE", "Title " + id);
		intent.putExtra("NOTIFICATION_DETAILS", "Details " + id);
		intent.putExtra("NOTIFICATION_URL", url);
		intent.putExtra("NOTIFICATION_ACTION_COMPONENT", component);
		intent.putExtra("NOTIFICATION_ACTION_NAME", action);
		app.sendBroadcast(intent);
		// Idling the main looper runs the receiver before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification posted(String id) {
		for (Notification n : notifications.getAllNotifications())
			if (("Title " + id).equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()))
				return n;
		return null;
	}

	@Test
	public void pushedNotificationShowsTapsAndClears() throws Exception {
		String host = System.getProperty("push.host", "127.0.0.1");
		server = PushServer.start(host);
		app.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE).edit().putString("HOST", host).commit();
		new PersistentLocationManager(app);
		await("the user key", new Callable<Boolean>() {
			public Boolean call() {
				return app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).contains("USER_KEY");
			}
		});
		// These settings must be in place before the push arrives, because the posted notification
		// is checked against them.
		Notifier.setGroupingMode(app, Notifier.GroupingMode.GROUP_ALL);
		Notifier.setSound(app, Uri.parse("content://media/internal/audio/media/7"));
		Notifier.setVibrationPattern(app, new long[] {0, 150, 100});
		Notifier.setLedColor(app, 0xFF00FF00);
		// The pattern arguments run off then on: 600 becomes ledOffMS and 400 becomes ledOnMS, as
		// asserted below.
		Notifier.setLedPattern(app, 600, 400);

		String message = "<messageXml><notificationId>n1</notificationId><cpId>" + KEY + "</cpId>"
				+ "<promotionSubject>" + escape("<b>Big</b> sale") + "</promotionSubject>"
				+ "<promotionBody>" + escape("<p>All <i>half</i> price</p>") + "</promotionBody>"
				+ "<showThumbs>true</showThumbs><onClick><url>http://shop.example/sale</url></onClick></messageXml>";
		server.pushNotification("<notification xmlns='ralnevan:iq:notification'><messageContent>" + escape(message)
				+ "</messageContent></notification>");
		await("the notification", new Callable<Boolean>() {
			public Boolean call() {
				return notifications.size() == 1;
			}
		});

		// GROUP_ALL posts every notification under the fixed id -2.
		Notification shown = notifications.getNotification(-2);
		assertNotNull("GROUP_ALL posts under one id", shown);
		// The ticker is the stripped body, not the subject.
		assertEquals("All half price", shown.tickerText.toString());
		assertEquals("Big sale", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("All half price", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Uri.parse("content://media/internal/audio/media/7"), shown.sound);
		assertArrayEquals(new long[] {0, 150, 100}, shown.vibrate);
		assertEquals(0xFF00FF00, shown.ledARGB);
		assertEquals(400, shown.ledOnMS);
		assertEquals(600, shown.ledOffMS);
		// Once sound, vibration and lights are set explicitly, no system defaults remain.
		assertEquals(0, shown.defaults);

		shown.contentIntent.send();
		ServiceHost.run(app);
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(NotificationDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details screen receives the subject still in HTML; it does the stripping itself.
		assertEquals("<b>Big</b> sale", details.getStringExtra("NOTIFICATION_TITLE"));
		assertEquals("http://shop.example/sale", details.getStringExtra("NOTIFICATION_URL"));
		assertTrue(details.getBooleanExtra("NOTIFICATION_SHOW_THUMBS", false));

		// Clearing must be reported as "clear" for the same notification id.
		shown.deleteIntent.send();
		// the tap's view goes out with the display, the clear in a send of its own
		await("display and view, then clear, at the server", new Callable<Boolean>() {
			public Boolean call() {
				String view = statisticsWith("<name>view</name>");
				String clear = statisticsWith("<name>clear</name>");
				return view != null && view.contains("<id>n1</id>") && view.contains("<name>display</name>")
						&& clear != null && clear.contains("<id>n1</id>");
			}
		});
	}

	@Test
	public void groupingModeDecidesTheIdAndDefaultsApplyWhenNothingIsSet() {
		show("a", null, "http://one.example", null);
		show("b", null, "http://one.example", null);
		assertEquals("NO_GROUPING keeps each one", 2, notifications.size());
		// With nothing set, all three system defaults apply.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS,
				posted("a").defaults);

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		Notifier.setGroupingMode(app, Notifier.GroupingMode.GROUP_BY_INTENT);
		show("c", null, "http://one.example", null);
		show("d", null, "http://one.example", null);
		show("e", null, "http://two.example", null);
		assertEquals("one per intent", 2, notifications.size());
		// "d" replaces "c" because both hash the same concatenation, in which null fields appear
		// as "null". "e" differs only by its URL.
		assertEquals("Title d", notifications.getNotification(("null" + false + "null" + "null" + "http://one.example")
				.hashCode()).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void notificationsOffShowNothing() {
		// Notifications are turned off through AppPreferences alone, before any show.
		app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit().putBoolean("DELIVER_NOTIFICATIONS", false)
				.commit();
		show("off", null, "http://one.example", null);
		assertEquals(0, notifications.size());
	}

	@Test
	public void tapOfANotificationComponentOpensTheUrlOrTheAction() throws Exception {
		// With the "notification" component and a URL, a tap opens the URL in a view intent.
		show("url", "notification", "http://shop.example/", null);
		posted("url").contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("http://shop.example/"), opened.getData());

		// Without a URL, the tap starts the named action instead.
		show("action", "notification", null, "com.example.OPEN_DEAL");
		posted("action").contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.example.OPEN_DEAL", shadowOf(app).getNextStartedActivity().getAction());
	}
}

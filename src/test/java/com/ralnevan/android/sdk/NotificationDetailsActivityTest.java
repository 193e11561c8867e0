package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.selreno.soundeffects.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The notification details screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDetailsActivityTest {
	static final String KEY = "55b31136-da5d-44de-b864-ecd9543cbce8";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Title and body carry HTML, so the tests can check where tags are stripped and where they are
	 * kept.
	 */
	private ActivityController<NotificationDetailsActivity> details(String id, String url) {
		Intent intent = new Intent(app, NotificationDetailsActivity.class);
		intent.putExtra("NOTIFICATION_ID", id);
		intent.putExtra("NOTIFICATION_CP_ID", KEY);
		intent.putExtra("NOTIFICATION_TITLE", "<b>Big</b> sale");
		intent.putExtra("NOTIFICATION_DETAILS", "<p>All <i>half</i> price</p>");
		intent.putExtra("NOTIFICATION_URL", url);
		intent.putExtra("NOTIFICATION_SHOW_THUMBS", true);
		return Robolectric.buildActivity(NotificationDetailsActivity.class, intent).setup();
	}

	private static View view(Activity activity, int id) {
		return activity.findViewById(id);
	}

	private static Intent browse(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
	}

	private void browserFor(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.browser";
		info.activityInfo.name = "com.example.browser.Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** The action names the screen handed to the service for that notification. */
	private List<String> reported(String id) {
		List<String> names = new ArrayList<String>();
		Intent started;
		// getNextStartedService consumes the queue, so each call sees only services started since
		// the previous call.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (!"SERVICE_ACTION_NOTIFICATION_STATISTICS".equals(started.getStringExtra("SERVICE_ACTION")))
				continue;
			// Only notification statistics starts are read; their records are filtered to this
			// notification's id.
			for (NotificationRecord record : MainService.StatisticsSender.read(started.getBundleExtra("NOTIFICATION_RECORDS")))
				if (id.equals(record.getNotificationId()))
					for (ActionRecord action : record.getActions())
						names.add(action.getName());
		}
		return names;
	}

	@Test
	public void showsTheNotificationAndReportsWhatTheUserDoes() {
		ActivityController<NotificationDetailsActivity> controller = details("d1", "http://shop.example/sale");
		NotificationDetailsActivity activity = controller.get();

		// The title is shown with its tags stripped.
		assertEquals("Big sale", ((TextView) view(activity, 1921051)).getText().toString());
		String body = shadowOf((WebView) view(activity, 1921052)).getLastLoadDataWithBaseURL().data;
		// The body is loaded as raw HTML after some leading content, so only its end is compared.
		assertTrue(body, body.endsWith("<p>All <i>half</i> price</p>"));
		assertEquals(R.drawable.icon, shadowOf(((ImageView) view(activity, 1921053)).getDrawable()).getCreatedFromResId());

		PixelFrameView up = (PixelFrameView) view(activity, 1921055);
		PixelFrameView down = (PixelFrameView) view(activity, 1921057);
		up.performClick();
		assertEquals(1, up.getFrame());
		down.performClick();
		assertEquals("thumb down resets thumb up", 0, up.getFrame());
		assertEquals(1, down.getFrame());
		// Both the tap that sets thumb down and the tap that clears it are reported as "thumb
		// down".
		down.performClick();
		assertEquals("a second tap toggles it off", 0, down.getFrame());

		view(activity, 1921060).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Big sale", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared text is the body with its tags stripped.
		assertEquals("All half price", share.getStringExtra(Intent.EXTRA_TEXT));

		view(activity, 1921050).performClick();
		assertEquals(NotificationSettingsActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Pausing and resuming reports "background" then "foreground"; finishing and then pausing
		// reports "close".
		controller.pause().resume();
		activity.finish();
		controller.pause();
		List<String> names = reported("d1");
		assertEquals("[open, thumb up, thumb down, thumb down, share, settings, background, foreground, close]",
				names.toString());
	}

	@Test
	public void moreInfoHidesWithoutAHandlerAndShowsRequestErrorWhenTheStartFails() {
		// More Info is hidden when no activity resolves the browsable view intent for the URL.
		assertEquals(View.GONE, view(details("d2", "http://nobrowser.example/").get(), 1921059).getVisibility());
		assertEquals("neither action nor URL", View.GONE, view(details("d5", null).get(), 1921059).getVisibility());

		browserFor(browse("http://shop.example/"));
		NotificationDetailsActivity activity = details("d3", "http://shop.example/").get();
		Button moreInfo = (Button) view(activity, 1921059);
		assertEquals(View.VISIBLE, moreInfo.getVisibility());
		assertEquals("More Info", moreInfo.getText().toString());
		moreInfo.performClick();
		assertEquals(Uri.parse("http://shop.example/"), shadowOf(app).getNextStartedActivity().getData());

		// the browser is gone by the time the user taps
		shadowOf(app.getPackageManager()).removeResolveInfosForIntent(browse("http://shop.example/"), "com.example.browser");
		// With activity checking on, starting an intent that nothing resolves fails, which the
		// screen must answer with the error dialog.
		shadowOf(app).checkActivities(true);
		moreInfo.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Request error", shadowOf(dialog).getTitle().toString());
		dialog.dismiss();

		// links in the body: a phone number without a dialer shows the error, a secure link opens the browser
		WebView body = (WebView) view(activity, 1921052);
		WebViewClient links = shadowOf(body).getWebViewClient();
		// The link handler returns true even when the start fails, so the WebView never loads the
		// link itself.
		assertTrue(links.shouldOverrideUrlLoading(body, "tel:5550100"));
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		browserFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/terms")));
		assertTrue(links.shouldOverrideUrlLoading(body, "https://shop.example/terms"));
		assertEquals(Uri.parse("https://shop.example/terms"), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void staticSettersChangeWhatItShows() {
		// The setters are called before the screen is built and must be applied when it is
		// created.
		NotificationDetailsActivity.setMessageSubjectColor(app, Color.RED);
		// The value has no alpha byte; the body's style must still show it as color:#336699.
		NotificationDetailsActivity.setMessageBodyTextColor(app, 0x336699);
		NotificationDetailsActivity.setThumbsTextColor(app, Color.YELLOW);
		NotificationDetailsActivity.setSettingsButtonTextColor(app, Color.GREEN);
		NotificationDetailsActivity.setButtonTextColor(app, Color.MAGENTA);
		NotificationDetailsActivity.setBackgroundDrawable(app, android.R.color.black);
		NotificationDetailsActivity activity = details("d4", "http://shop.example/").get();

		assertEquals(Color.RED, ((TextView) view(activity, 1921051)).getCurrentTextColor());
		assertTrue(shadowOf((WebView) view(activity, 1921052)).getLastLoadDataWithBaseURL().data.contains("color:#336699"));
		assertEquals(Color.YELLOW, ((TextView) view(activity, 1921056)).getCurrentTextColor());
		assertEquals(Color.GREEN, ((TextView) view(activity, 1921050)).getCurrentTextColor());
		assertEquals(Color.MAGENTA, ((Button) view(activity, 1921060)).getCurrentTextColor());
		View root = ((View) view(activity, 1921050).getParent());
		// The background is set on the parent of the settings button.
		assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());
	}
}

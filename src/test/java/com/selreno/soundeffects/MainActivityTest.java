package com.selreno.soundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.selreno.soundeffects.host.UpdateServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home screen and the update check, through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The update server listens on the same push.host address.
     */
    static final String HOST = System.getProperty("push.host", "127.0.0.1");
    static final String LINK = "market://details?id=com.selreno.soundeffects";

    private UpdateServer updates;

    @Before
    public void setUp() throws Exception {
        // These static fields outlive a test in the same JVM, so they are reset before each one.
        MainActivity.doWeNeedUpdate = false;
        MainActivity.updateLink = "";
        updates = UpdateServer.start(HOST);
        // Routes HTTP through this server so that the version check reaches it.
        updates.useAsHttpProxy();
    }

    @After
    public void tearDown() {
        updates.stop();
    }

    /** Starts the home screen and waits for its version check to be answered. */
    static MainActivity startHome() throws InterruptedException {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The version check runs on threads named AsyncRunner. Joining each for up to 10 s waits
        // for its answer, and threads that have already ended return at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("AsyncRunner")) {
                t.join(10000);
            }
        }
        return home;
    }

    @Test
    public void homeScreenGoRateAndBack() throws Exception {
        MainActivity home = startHome();
        Button go = (Button) home.findViewById(R.id.go);
        assertEquals("Go", go.getText().toString());
        go.performClick();
        assertEquals(Sbtabs.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.rate).performClick();
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(LINK, rate.getDataString());

        home.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.dialog_message_exit), shadowOf(exit).getMessage().toString());
        // Negative closes the box and leaves the activity running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void newerVersionShowsUpdateBoxOnTabsScreen() throws Exception {
        // 1.2 is above the app's version, so an update is flagged with this link.
        updates.setLatest("soundeffects", "1.2", LINK);
        startHome();
        assertTrue(MainActivity.doWeNeedUpdate);
        assertEquals(LINK, MainActivity.updateLink);

        Sbtabs tabs = Robolectric.buildActivity(Sbtabs.class).setup().get();
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update Available", shadowOf(box).getTitle().toString());
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(LINK, open.getDataString());
    }

    /** An error reply, a reply that is not JSON, no server, the same version: no update box, no crash. */
    @Test
    public void noUpdateWithoutNewerVersionOrUsableReply() throws Exception {
        startHome(); // the stand-in knows no release of the app: {"error": ...}

        HttpServer html = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        html.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] page = "<html>Service unavailable</html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        html.start();
        // Points the proxy port at this server, so the next check gets HTML instead of JSON.
        System.setProperty("http.proxyPort", String.valueOf(html.getAddress().getPort()));
        startHome();
        html.stop(0);

        startHome(); // nothing listens there any more
        // None of the three failing checks changes the reset values.
        assertFalse(MainActivity.doWeNeedUpdate);
        assertEquals("", MainActivity.updateLink);

        // 1.1 is the app's own version. The link is stored, no update is flagged, and the tabs
        // screen shows no box.
        updates.setLatest("soundeffects", "1.1", LINK);
        updates.useAsHttpProxy();
        startHome();
        assertEquals(LINK, MainActivity.updateLink);
        assertFalse(MainActivity.doWeNeedUpdate);
        Robolectric.buildActivity(Sbtabs.class).setup();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}

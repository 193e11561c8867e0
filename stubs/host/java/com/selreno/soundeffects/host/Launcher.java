package com.selreno.soundeffects.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.selreno.soundeffects.GridActivity;
import com.selreno.soundeffects.MainActivity;
import com.selreno.soundeffects.Sbtabs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start (host side, test scope), run by the README's start command:
 * mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the push and update stand-ins, points the SDK (SdkPreferences HOST) and the JVM's HTTP
 * proxy at them, starts MainActivity in Robolectric, runs the services it starts (ServiceHost) and
 * prints what each screen shows as a user goes through it. -Dupdate.latest sets the latest version
 * the update stand-in knows (default 1.1, the app's own).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        String host = System.getProperty("push.host", "127.0.0.1");
        Application app = RuntimeEnvironment.getApplication();
        PushServer push = PushServer.start(host);
        UpdateServer updates = UpdateServer.start(host);
        try {
            updates.setLatest("soundeffects", System.getProperty("update.latest", "1.1"),
                    "market://details?id=com.selreno.soundeffects");
            updates.useAsHttpProxy();
            app.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE).edit().putString("HOST", host).commit();
            MediaStoreHost.install();
            final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
            ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
                public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                    return new ShadowMediaPlayer.MediaInfo(150, 0);
                }
            });
            ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
                public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                    players.add(player);
                }
            });

            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("== Home screen (" + home.getString(com.selreno.soundeffects.R.string.app_name) + ")");
            System.out.println("buttons: " + texts(home.getWindow().getDecorView()));

            SharedPreferences sdk = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                    && (sdk.getString("USER_KEY", null) == null || runnerAlive()); Thread.sleep(50)) {
                ServiceHost.run(app);
            }
            System.out.println("update check: doWeNeedUpdate=" + MainActivity.doWeNeedUpdate + " updateLink=" + MainActivity.updateLink);
            System.out.println("push SDK: registered cp id " + sdk.getString("REGISTERED_CP_ID", null)
                    + ", user key " + sdk.getString("USER_KEY", null) + " (push server at " + host + ":" + PushServer.PORT + ")");

            System.out.println("-- tap Go");
            home.findViewById(com.selreno.soundeffects.R.id.go).performClick();
            Intent go = shadowOf(home).getNextStartedActivity();
            Sbtabs tabs = Robolectric.buildActivity(Sbtabs.class, go).setup().get();
            System.out.println("== Tabs screen (" + go.getComponent().getShortClassName().substring(1) + ")");
            Dialog box = ShadowDialog.getLatestDialog();
            if (box instanceof AlertDialog && box.isShowing()) {
                System.out.println("dialog \"" + shadowOf((AlertDialog) box).getTitle() + "\": "
                        + shadowOf((AlertDialog) box).getMessage() + " [" + ((AlertDialog) box).getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
            }
            TabHost tabHost = tabs.getTabHost();
            System.out.println("banner: " + ((TextView) tabs.findViewById(com.selreno.soundeffects.R.id.adView)).getText());
            GridActivity firstTab = null;
            for (String tag : new String[] { "tab1", "tab2", "tab3" }) {
                TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tag);
                GridActivity grid = Robolectric.buildActivity(GridActivity.class, shadowOf(spec).getContentAsIntent()).setup().get();
                GridView view = (GridView) grid.findViewById(com.selreno.soundeffects.R.id.grid);
                List<String> titles = new ArrayList<String>();
                for (int i = 0; i < view.getAdapter().getCount(); i++) {
                    titles.add(((Button) view.getAdapter().getView(i, null, view)).getText().toString());
                }
                System.out.println("tab " + shadowOf(spec).getIndicatorLabel() + ": " + titles.size() + " buttons " + titles);
                if (firstTab == null) {
                    firstTab = grid;
                }
            }

            GridView grid = (GridView) firstTab.findViewById(com.selreno.soundeffects.R.id.grid);
            Button first = (Button) grid.getChildAt(0);
            System.out.println("-- tap " + first.getText());
            first.performClick();
            MediaPlayer player = players.get(players.size() - 1);
            System.out.println("playing: " + player.isPlaying() + " (raw resource "
                    + app.getResources().getResourceEntryName(shadowOf(player).getSourceResId()) + ")");

            System.out.println("-- long press " + first.getText());
            first.performLongClick();
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            List<String> items = new ArrayList<String>();
            for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
                items.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
            }
            System.out.println("menu \"" + shadowOf(menu).getTitle() + "\": " + items);
            System.out.println("-- pick " + items.get(0));
            shadowOf(menu).clickOnItem(0);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("default ringtone: " + android.media.RingtoneManager.getActualDefaultRingtoneUri(
                    firstTab, android.media.RingtoneManager.TYPE_RINGTONE));

            System.out.println("-- Back on the home screen");
            home.onBackPressed();
            AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("dialog: " + shadowOf(exit).getMessage() + " [" + exit.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                    + "] [" + exit.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
            exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("home screen finished: " + home.isFinishing());
        } finally {
            updates.stop();
            push.stop();
        }
    }

    private static boolean runnerAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("AsyncRunner")) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the buttons under a view, in order. */
    private static List<String> texts(View view) {
        List<String> found = new ArrayList<String>();
        if (view instanceof Button) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}

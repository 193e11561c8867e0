package com.selreno.soundeffects.host;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selreno.soundeffects.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (host side, test scope), run by the README's start command:
 * mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the push and update stand-ins, points the SDK (SdkPreferences HOST) and the JVM's HTTP
 * proxy at them, starts MainActivity in Robolectric, runs the services it starts (ServiceHost) until
 * the SDK has registered, and prints the home screen, the update check's outcome and the
 * registration. -Dupdate.latest sets the latest version the update stand-in knows (default 1.1, the
 * app's own); -Dpush.host the push server's loopback address.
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

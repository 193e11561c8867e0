package com.selreno.soundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The tabs screen as Go opens it. */
@RunWith(RobolectricTestRunner.class)
public class SbtabsTest {

    @Test
    public void threeGridTabsAdBannerAndAbout() {
        // The flag is static, so it is set before Sbtabs is built rather than left at whatever
        // value it holds.
        MainActivity.doWeNeedUpdate = false;
        Sbtabs tabs = Robolectric.buildActivity(Sbtabs.class).setup().get();
        TabHost host = tabs.getTabHost();
        String[] labels = { "Ringtones", "Notifications", "Alarms" };
        // Tags count from one, the tabindex extra from zero: "tab2" is Notifications and carries
        // tabindex 1.
        for (int i = 0; i < 3; i++) {
            TabHost.TabSpec spec = shadowOf(host).getSpecByTag("tab" + (i + 1));
            assertEquals(labels[i], shadowOf(spec).getIndicatorLabel());
            Intent content = shadowOf(spec).getContentAsIntent();
            assertEquals(GridActivity.class.getName(), content.getComponent().getClassName());
            // The default -1 makes a missing extra fail here instead of passing as index 0.
            assertEquals(i, content.getIntExtra("tabindex", -1));
        }
        // AdView.loadAd sets this text, so the check shows loadAd ran.
        assertEquals("Ad banner", ((TextView) tabs.findViewById(R.id.adView)).getText().toString());

        assertTrue(shadowOf(tabs).clickMenuItem(R.id.about));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(tabs.getString(R.string.about), shadowOf(about).getTitle().toString());
    }
}

package com.selreno.soundeffects.host;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;

/**
 * Host shadow of TabActivity (test scope), listed under shadows= in robolectric.properties.
 * Robolectric's own shadow hands out a detached TabHost, on which Sbtabs' setup() fails; this one
 * returns the TabHost of the activity's layout (android:id/tabhost), as the device does.
 */
@Implements(TabActivity.class)
public class ShadowHostTabActivity extends ShadowTabActivity {

    @RealObject
    private TabActivity realTabActivity;

    @Implementation
    @Override
    protected TabHost getTabHost() {
        return (TabHost) realTabActivity.findViewById(android.R.id.tabhost);
    }
}

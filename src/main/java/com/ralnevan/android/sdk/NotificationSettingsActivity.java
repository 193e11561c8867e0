package com.ralnevan.android.sdk;

import android.content.Context;
import android.preference.PreferenceScreen;

/**
 * This is an Ralnevan SDK inside component!
 * 
 * Settings activity for the Ralnevan notifications; it shows the preference screen built by its base class.
 */
public final class NotificationSettingsActivity
        extends NotificationPreferenceActivity {
    @Override
    protected PreferenceScreen buildPreferenceScreen(Context context) {
        return super.buildPreferenceScreen(context);
    }
}

package com.ralnevan.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

/**
 * Base of the SDK's settings screens. It builds the notification preferences; subclasses add
 * their own categories after them.
 */
public class NotificationPreferenceActivity extends PreferenceActivity {

  protected PersistentLocationManager locationManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    locationManager = new PersistentLocationManager(this, false);

    // The preferences are stored beside the manager's own settings, under the same keys where a
    // preference shows one of them.
    getPreferenceManager().setSharedPreferencesName("AppPreferences");
    setPreferenceScreen(buildPreferenceScreen(this));
  }

  protected PreferenceScreen buildPreferenceScreen(Context context) {
    PreferenceScreen pScreen = getPreferenceManager().createPreferenceScreen(context);

    String categoryTitle = ResourceLookup.getStringByName(context, "notificationsCategoryTitle",
        "Notifications");

    PreferenceCategory notificationsCategory = new PreferenceCategory(context);
    notificationsCategory.setTitle(categoryTitle);
    pScreen.addPreference(notificationsCategory);

    String tempTitle = ResourceLookup.getStringByName(context, "notificationsTitle",
        "Enable notifications");
    String tempSummary = ResourceLookup.getStringByName(context, "notificationsSummary",
        "Shows the notifications sent to this device");

    CheckBoxPreference deliverNotificationsPreference = new CheckBoxPreference(context);
    deliverNotificationsPreference.setKey("DELIVER_NOTIFICATIONS");
    deliverNotificationsPreference.setTitle(tempTitle);
    deliverNotificationsPreference.setSummary(tempSummary);
    deliverNotificationsPreference.setChecked(locationManager.isDeliveringNotifications());
    notificationsCategory.addPreference(deliverNotificationsPreference);
    deliverNotificationsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean doDeliver = (Boolean) newValue;
        locationManager.setNotificationsDelivery(doDeliver.booleanValue());
        return true;
      }
    });

    return pScreen;
  }
}

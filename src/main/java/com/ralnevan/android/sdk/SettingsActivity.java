/*
 * Extends the inherited preference screen with two categories, location updates and GPS. Each
 * category has a checkbox and, unless the launching intent turns them off, a minutes field. Each
 * control starts from the value in the inherited locationManager. Each change is forwarded to the
 * matching PersistentLocationManager setter, which persists it and pushes it to the service.
 * Titles and summaries come from ResourceLookup by resource name, with the given English text used
 * as the fallback.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

/**
 * Extends the notification preferences screen with location tracking and gps
 * configuration options.
 */
public final class SettingsActivity extends NotificationPreferenceActivity {

  @Override
  protected PreferenceScreen buildPreferenceScreen(final Context context) {

    // Defaults to true when the extra is missing; showSettingsActivity always sets it.
    boolean editFrequencies = getIntent().getBooleanExtra("SHOW_FREQUENCY_SETTINGS", true);

    // The parent screen is built first, so these categories appear after its entries.
    PreferenceScreen pScreen = super.buildPreferenceScreen(context);

    
        /* location tracking settings */

    String categoryTitle = ResourceLookup.getStringByName(context, "locationTrackingCategoryTitle",
        "Location Updates");

    PreferenceCategory locationTrackingCategory = new PreferenceCategory(context);
    locationTrackingCategory.setTitle(categoryTitle);
    pScreen.addPreference(locationTrackingCategory);

    String tempTitle = ResourceLookup.getStringByName(context, "locationTrackingTitle",
        "Enable location updates");
    String tempSummary = ResourceLookup.getStringByName(context, "locationTrackingSummary",
        "Sends location updates to the server for more relevant notifications");

    CheckBoxPreference doLocationUpdatesPreference = new CheckBoxPreference(context);
    // This key string matches the one PersistentLocationManager uses for the same setting.
    doLocationUpdatesPreference.setKey("DO_LOCATION_UPDATES");
    doLocationUpdatesPreference.setTitle(tempTitle);
    doLocationUpdatesPreference.setSummary(tempSummary);
    doLocationUpdatesPreference.setChecked(locationManager.isTrackingLocation());
    locationTrackingCategory.addPreference(doLocationUpdatesPreference);
    doLocationUpdatesPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean doUpdate = (Boolean) newValue;
        // Returning true lets the checkbox keep its new state.
        locationManager.setLocationTracking(doUpdate.booleanValue());
        return true;
      }
    });

    if (editFrequencies) {
      tempTitle = ResourceLookup.getStringByName(context, "locationTrackingFrequencyTitle",
          "Updates frequency");
      tempSummary = ResourceLookup.getStringByName(context, "locationTrackingFrequencySummary",
          "Specify the number of minutes.");

      final EditTextPreference locationTrackingFrequency = new EditTextPreference(context);
      locationTrackingFrequency.setDialogTitle(tempTitle);
      locationTrackingFrequency.setDialogMessage(tempSummary);
      // The _PREFS suffix keeps this text field's key apart from the manager's integer key of the
      // same setting.
      locationTrackingFrequency.setKey("LOCATION_UPDATES_FREQUENCY_PREFS");
      locationTrackingFrequency.setTitle(tempTitle);
      locationTrackingFrequency.setSummary(tempSummary);
      int minutes = locationManager.getLocationTrackingFrequency();
      locationTrackingFrequency.setText(Integer.toString(minutes));
      locationTrackingCategory.addPreference(locationTrackingFrequency);
      locationTrackingFrequency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          // Text that is not an integer leaves minutes null. Nothing is sent, and false rejects
          // the edit.
          boolean result = false;

          String string = (String) newValue;
          Integer minutes = null;
          try {
            minutes = Integer.valueOf(string);
          } catch (NumberFormatException exception) {
          }

          if (minutes != null) {
            // Values below the minimum are clamped, not rejected. For example, "3" shows "5",
            // sends 5 and returns false so the raw entry is not kept. "12" returns true and sends
            // 12.
            if (minutes < PersistentLocationManager.MIN_UPDATES_FREQUENCY) {
              minutes = PersistentLocationManager.MIN_UPDATES_FREQUENCY;
              locationTrackingFrequency.setText(Integer.toString(minutes));
            } else {
              result = true;
            }

            // Reached for both clamped and accepted values, so the manager always receives a value
            // at or above the minimum.
            locationManager.setLocationTrackingFrequency(minutes.intValue());
          }

          return result;
        }
      });
    }

        /* GPS Settings */

    categoryTitle = ResourceLookup.getStringByName(context, "gpsUsageCategoryTitle", "GPS");

    PreferenceCategory gpsUsageCategory = new PreferenceCategory(context);
    gpsUsageCategory.setTitle(categoryTitle);
    pScreen.addPreference(gpsUsageCategory);

    tempTitle = ResourceLookup.getStringByName(context, "gpsUsageTitle", "Use GPS when available");
    tempSummary = ResourceLookup.getStringByName(context, "gpsUsageSummary",
        "Uses GPS  when more accurate location updates are necessary");

    CheckBoxPreference gpsEnabledPreference = new CheckBoxPreference(context);
    gpsEnabledPreference.setKey("USE_GPS_PROVIDER");
    gpsEnabledPreference.setTitle(tempTitle);
    gpsEnabledPreference.setSummary(tempSummary);
    gpsEnabledPreference.setChecked(locationManager.isUsingGps());
    gpsUsageCategory.addPreference(gpsEnabledPreference);
    gpsEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean doUseGps = (Boolean) newValue;
        // Auto-unboxing turns the Boolean into the boolean the setter takes.
        locationManager.setGpsUsage(doUseGps);
        return true;
      }
    });

    if (editFrequencies) {

      tempTitle = ResourceLookup.getStringByName(context, "gpsUsageFrequencyTitle",
          "Usage frequency");
      tempSummary = ResourceLookup.getStringByName(context, "gpsUsageFrequencySummary",
          "Specify the number of minutes.");

      final EditTextPreference gpsFrequencyPreference = new EditTextPreference(context);
      gpsFrequencyPreference.setDialogTitle(tempTitle);
      gpsFrequencyPreference.setDialogMessage(tempSummary);
      gpsFrequencyPreference.setKey("GPS_PROVIDER_FREQUENCY_PREFS");
      gpsFrequencyPreference.setTitle(tempTitle);
      gpsFrequencyPreference.setSummary(tempSummary);
      int minutes = locationManager.getGpsUsageFrequency();
      gpsFrequencyPreference.setText(Integer.toString(minutes));
      gpsUsageCategory.addPreference(gpsFrequencyPreference);
      gpsFrequencyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          boolean result = false;

          String string = (String) newValue;
          Integer minutes = null;
          try {
            minutes = Integer.valueOf(string);
          } catch (NumberFormatException exception) {
          }

          // Same parse-and-clamp rule as the location field, checked against MIN_GPS_FREQUENCY.
          // For example, "2" becomes 5.
          if (minutes != null) {
            if (minutes < PersistentLocationManager.MIN_GPS_FREQUENCY) {
              minutes = PersistentLocationManager.MIN_GPS_FREQUENCY;
              gpsFrequencyPreference.setText(Integer.toString(minutes));
            } else {
              result = true;
            }

            locationManager.setGpsUsageFrequency(minutes.intValue());
          }

          return result;
        }
      });
    }

    // Returned to the parent activity, which shows it.
    return pScreen;
  }

}

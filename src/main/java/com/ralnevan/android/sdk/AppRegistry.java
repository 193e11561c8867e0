/*
 * Keeps the list of configured apps stored in the "SdkPreferences" preferences file and combines
 * their settings into one effective SdkSettings. The constructor reads the app count and loads
 * each app from its numeric slot. persistApp later writes an app back, on the dispatcher, to the
 * slot equal to its position in the list. A static first-launch flag, also stored, decides whether
 * mergeSettings combines the apps' settings or runs the first-launch task instead.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

class AppRegistry {

	/**
	 * Static, so every instance shares it; each constructor overwrites it from the stored
	 * "HAS_APPS_SETTINGS" value, with the current value as the default.
	 */
	private static boolean hasAppsSettings = false;

	private List<ConfiguredApp> apps = new ArrayList<ConfiguredApp>();
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private MainService.TaskRunner dispatcher;

	public AppRegistry(Context context, MainService.TaskRunner dispatcher) {
		preferences = context.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE);
		editor = preferences.edit();
		// Apps are stored in slots "0" up to SDK_APPS_COUNT minus one; with no stored count the
		// list starts empty.
		apps = loadApps(preferences);
		hasAppsSettings = preferences.getBoolean("HAS_APPS_SETTINGS", hasAppsSettings);
		this.dispatcher = dispatcher;
	}

	private List<ConfiguredApp> loadApps(SharedPreferences preferences) {
		int appsCount = preferences.getInt("SDK_APPS_COUNT", 0);
		List<ConfiguredApp> apps = new ArrayList<ConfiguredApp>();
		for (int i = 0; i < appsCount; i++) {
			ConfiguredApp configuredApp = ConfiguredApp.load(preferences, Integer.toString(i));
			if (configuredApp != null)
				apps.add(configuredApp);
		}
		return apps;
	}

	ConfiguredApp findAppByCpId(String cpId) {
		return findAppBy(cpId, 0);
	}

	// type 0 matches the cp id, type 1 the package name
	ConfiguredApp findAppBy(String str, int type) {
		// A null or empty key never matches. With a type other than 0 or 1 the comparator stays
		// empty, so a non-empty key matches nothing and null is returned.
		if (str != null && str.length() > 0) {
			for (ConfiguredApp app : apps) {
				String comparator = "";
				if (type == 0)
					comparator = app.getCpId();
				else if (type == 1)
					comparator = app.getPackageName();
				if (str.equals(comparator))
					return app;
			}
		}
		return null;
	}

	public SdkSettings mergeSettings(Runnable firstLaunchTask) {
		boolean deliverNotifications = false;
		boolean doLocationUpdates = false;
		boolean usesGpsProvider = false;
		int locationUpdateFrequency = Integer.MAX_VALUE;
		boolean sendAppStats = false;
		int gpsFrequency = Integer.MAX_VALUE;

		// Flags are ORed over valid apps only. Frequencies take the minimum over valid apps that
		// track location, so for two such apps with 10 and 3 the result is 3. The GPS frequency
		// counts only apps that also use the GPS provider.
		if (hasAppsSettings) {
			if (apps != null && apps.size() > 0) {
				for (ConfiguredApp configuredApp : apps) {
					SdkSettings sdkSettings = configuredApp.getSettings();
					deliverNotifications = deliverNotifications || (configuredApp.isValid() && sdkSettings.isDeliverNotifications());
					doLocationUpdates = doLocationUpdates || (configuredApp.isValid() && sdkSettings.isDoLocationUpdates());
					if (configuredApp.isValid() && configuredApp.getSettings().isDoLocationUpdates()) {
						locationUpdateFrequency = Math.min(locationUpdateFrequency, configuredApp.getSettings().getLocationUpdatesFrequency());
						usesGpsProvider = usesGpsProvider || configuredApp.getSettings().isUseGpsProvider();
						if (configuredApp.getSettings().isUseGpsProvider())
							gpsFrequency = Math.min(gpsFrequency, configuredApp.getSettings().getGpsProviderFrequency());
					}
					sendAppStats = sendAppStats || (configuredApp.isValid() && sdkSettings.isSendAppStatistics());
				}
			}
		} else if (firstLaunchTask != null) {
			firstLaunchTask.run();
			hasAppsSettings = true;
			editor.putBoolean("HAS_APPS_SETTINGS", true);
			editor.commit();
		}
		// Integer.MAX_VALUE means no app supplied a value, so 5 is used.
		if (locationUpdateFrequency == Integer.MAX_VALUE)
			locationUpdateFrequency = 5;
		if (gpsFrequency == Integer.MAX_VALUE)
			gpsFrequency = 5;

		SdkSettings settings = new SdkSettings();
		settings.setDeliverNotifications(deliverNotifications);
		settings.setDoLocationUpdates(doLocationUpdates);
		settings.setLocationUpdatesFrequency(locationUpdateFrequency);
		settings.setUseGpsProvider(usesGpsProvider);
		settings.setGpsProviderFrequency(gpsFrequency);
		settings.setSendAppStatistics(sendAppStats);
		return settings;
	}

	public List<ConfiguredApp> getApps() {
		return apps;
	}

	public boolean addApp(ConfiguredApp configuredApp) {
		boolean b = false;
		// Membership is decided by ConfiguredApp.equals, which compares cp ids, so a second app
		// with the same cp id is rejected and false is returned.
		if (!apps.contains(configuredApp)){
			b = apps.add(configuredApp);
			persistApp(configuredApp);
		}
		return b;
	}

	public List<String> getRegisteredCpIds() {
		List<String> cpIds = new ArrayList<String>();
		for (ConfiguredApp app : apps) {
			// Selects apps by the location-update setting alone; validity is not checked.
			if (app.getSettings().isDoLocationUpdates())
				cpIds.add(app.getCpId());
		}
		return cpIds;
	}

	public void persistApp(final ConfiguredApp configuredApp) {
		// The slot index comes from indexOf when the task runs, so it reflects the list order at
		// that moment, and the stored count is set to the current list size.
		dispatcher.submit(new Runnable() {
			@Override public void run() {
				configuredApp.save(editor, Integer.toString(apps.indexOf(configuredApp)));
				editor.putInt("SDK_APPS_COUNT", apps.size());
				editor.commit();
			}
		});
	}
}

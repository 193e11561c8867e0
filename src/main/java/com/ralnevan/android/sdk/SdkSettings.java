/*
 * Holds one app's notification, location and statistics options with their defaults, and maps them
 * to preference keys. load and save share key names. Most keys carry the app's slot index as a
 * suffix, but the two icon keys do not, so all apps share one stored pair of icon values and the
 * last save wins. Instances are built through the setters, both when loading and when AppRegistry
 * merges apps.
 */
package com.ralnevan.android.sdk;

import android.content.SharedPreferences;

class SdkSettings {

	/**
	 * Field defaults match the fallbacks in load, so a new instance and one loaded from an empty
	 * slot hold the same values.
	 */
	private boolean deliverNotifications = true;
	private boolean doLocationUpdates = true;
	private int locationUpdatesFrequency = 5;
	private boolean useGpsProvider = false;
	/**
	 * Defaults to 20 here, while AppRegistry.mergeSettings falls back to 5 when no app uses GPS.
	 */
	private int gpsProviderFrequency = 20;
	private boolean sendAppStatistics = false;
	/**
	 * Android framework drawable ids, used unless the stored icon keys give other values.
	 */
	private int notificationIcon = android.R.drawable.ic_menu_myplaces;
	private int notificationDetailsIcon = android.R.drawable.sym_def_app_icon;

	public SdkSettings() {
	}

	/**
	 * Each lookup falls back to the same default as the field initializer. With index "2", the
	 * location frequency is read from "LOCATION_UPDATES_FREQUENCY2".
	 */
	public static SdkSettings load(SharedPreferences sharedPreferences, String index) {
		String deliverNotificationsKey = "DELIVER_NOTIFICATIONS";
		String doLocationUpdatesKey = "DO_LOCATION_UPDATES";
		String locationUpdateFrequencyKey = "LOCATION_UPDATES_FREQUENCY";
		String usesGpsProviderKey = "USE_GPS_PROVIDER";
		String gpsProviderFrequencyKey = "GPS_PROVIDER_FREQUENCY";
		String sendAppStatsKey = "SEND_APP_STATISTICS";
		String notificationIconKey = "NOTIFICATION_ICON";
		String notificationDetailsIconKey = "NOTIFICATION_DETAILS_ICON";

		boolean deliverNotifications = true;
		boolean doLocationUpdates = true;
		int locationUpdatesFrequency = 5;
		boolean useGpsProvider = false;
		int gpsProviderFrequency = 20;
		boolean sendAppStatistics = false;
		int notificationIcon = android.R.drawable.ic_menu_myplaces;
		int notificationDetailsIcon = android.R.drawable.sym_def_app_icon;

		deliverNotifications = sharedPreferences.getBoolean(deliverNotificationsKey + index, deliverNotifications);
		doLocationUpdates = sharedPreferences.getBoolean(doLocationUpdatesKey + index, doLocationUpdates);
		locationUpdatesFrequency = sharedPreferences.getInt(locationUpdateFrequencyKey + index, locationUpdatesFrequency);
		useGpsProvider = sharedPreferences.getBoolean(usesGpsProviderKey + index, useGpsProvider);
		gpsProviderFrequency = sharedPreferences.getInt(gpsProviderFrequencyKey + index, gpsProviderFrequency);
		sendAppStatistics = sharedPreferences.getBoolean(sendAppStatsKey + index, sendAppStatistics);
		// The icon keys have no index suffix, so every app reads the same values.
		notificationIcon = sharedPreferences.getInt(notificationIconKey, notificationIcon);
		notificationDetailsIcon = sharedPreferences.getInt(notificationDetailsIconKey, notificationDetailsIcon);

		SdkSettings settings = new SdkSettings();
		settings.setDeliverNotifications(deliverNotifications);
		settings.setDoLocationUpdates(doLocationUpdates);
		settings.setLocationUpdatesFrequency(locationUpdatesFrequency);
		settings.setUseGpsProvider(useGpsProvider);
		settings.setGpsProviderFrequency(gpsProviderFrequency);
		settings.setSendAppStatistics(sendAppStatistics);
		settings.setNotificationIcon(notificationIcon);
		settings.setNotificationDetailsIcon(notificationDetailsIcon);
		return settings;
	}

    public void setLocationUpdatesFrequency(int locationUpdatesFrequency) {
        this.locationUpdatesFrequency = locationUpdatesFrequency;
    }

    /**
     * Keys match load, so a saved instance reads back unchanged. The editor is committed here, and
     * callers such as ConfiguredApp.save commit it again.
     */
    public void save(SharedPreferences.Editor editor, String index) {
		String deliverNotificationsKey = "DELIVER_NOTIFICATIONS";
		String doLocationUpdatesKey = "DO_LOCATION_UPDATES";
		String locationUpdateFrequencyKey = "LOCATION_UPDATES_FREQUENCY";
		String usesGpsProviderKey = "USE_GPS_PROVIDER";
		String gpsProviderFrequencyKey = "GPS_PROVIDER_FREQUENCY";
		String sendAppStatsKey = "SEND_APP_STATISTICS";
		String notificationIconKey = "NOTIFICATION_ICON";
		String notificationDetailsIconKey = "NOTIFICATION_DETAILS_ICON";

		editor.putBoolean(deliverNotificationsKey + index, deliverNotifications);
		editor.putBoolean(doLocationUpdatesKey + index, doLocationUpdates);
		editor.putInt(locationUpdateFrequencyKey + index, locationUpdatesFrequency);
		editor.putBoolean(usesGpsProviderKey + index, useGpsProvider);
		editor.putInt(gpsProviderFrequencyKey + index, gpsProviderFrequency);
		editor.putBoolean(sendAppStatsKey + index, sendAppStatistics);
		// Unsuffixed, so this overwrites the icons saved for every other app.
		editor.putInt(notificationIconKey, notificationIcon);
		editor.putInt(notificationDetailsIconKey, notificationDetailsIcon);

		editor.commit();
	}

	public void setDeliverNotifications(boolean deliverNotifications) {
		this.deliverNotifications = deliverNotifications;
	}

	public boolean isDeliverNotifications() {
		return deliverNotifications;
	}

	public void setGpsProviderFrequency(int gpsProviderFrequency) {
		this.gpsProviderFrequency = gpsProviderFrequency;
	}

	void setDoLocationUpdates(boolean doLocationUpdates) {
		this.doLocationUpdates = doLocationUpdates;
	}

	boolean isDoLocationUpdates() {
		return doLocationUpdates;
	}

	public int getLocationUpdatesFrequency() {
		return locationUpdatesFrequency;
	}

	public void setNotificationIcon(int notificationIcon) {
		this.notificationIcon = notificationIcon;
	}

	void setUseGpsProvider(boolean useGpsProvider) {
		this.useGpsProvider = useGpsProvider;
	}

    public void setNotificationDetailsIcon(int notificationDetailsIcon) {
        this.notificationDetailsIcon = notificationDetailsIcon;
    }

    public void setSendAppStatistics(boolean sendAppStatistics) {
        this.sendAppStatistics = sendAppStatistics;
    }

	boolean isUseGpsProvider() {
		return useGpsProvider;
	}

	public int getGpsProviderFrequency() {
		return gpsProviderFrequency;
	}

	public boolean isSendAppStatistics() {
		return sendAppStatistics;
	}

	public int getNotificationIcon() {
		return notificationIcon;
	}

	public int getNotificationDetailsIcon() {
		return notificationDetailsIcon;
	}

	/**
	 * Returns the same value as isDeliverNotifications.
	 */
	public boolean isNotificationsEnabled() {
		return isDeliverNotifications();
	}

	/**
	 * True when notifications or location updates are on; app statistics are not considered.
	 */
	public boolean isAnyEnabled() {
		return isDeliverNotifications() || isDoLocationUpdates();
	}
}

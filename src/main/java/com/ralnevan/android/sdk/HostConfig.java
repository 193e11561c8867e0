/*
 * Supplies the server host and the topic names derived from it, cached in static fields. Each
 * getter first loads the host from the "HOST" preference, with a fixed default, but only while the
 * host is null. The setters overwrite the cached values directly.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

class HostConfig {

	private static SharedPreferences preferences;

	private static String host = null;
	private static String registrationTopic = null;
	private static String locationUpdateTopic = null;
	private static String statsTopic = null;
	private static String statisticsTopic = null;

	public static String getHost(Context context) {
		ensureLoaded(context);
		return host;
	}

	public static void setHost(String host) {
		HostConfig.host = host;
	}

	public static String getRegistrationTopic(Context context) {
		ensureLoaded(context);
		return registrationTopic;
	}

	public static void setRegistrationTopic(String registrationTopic) {
		HostConfig.registrationTopic = registrationTopic;
	}

	public static String getLocationUpdateTopic(Context context) {
		ensureLoaded(context);
		return locationUpdateTopic;
	}

	public static void setLocationUpdateTopic(String locationUpdateTopic) {
		HostConfig.locationUpdateTopic = locationUpdateTopic;
	}

	public static String getStatsTopic(Context context) {
		ensureLoaded(context);
		return statsTopic;
	}

	public static void setStatsTopic(String statsTopic) {
		HostConfig.statsTopic = statsTopic;
	}

	public static String getStatisticsTopic(Context context) {
		ensureLoaded(context);
		return statisticsTopic;
	}

	public static void setStatisticsTopic(String statisticsTopic) {
		HostConfig.statisticsTopic = statisticsTopic;
	}

	private static void ensureLoaded(Context context) {
		// Loading happens only while the host is null, so setting the host to null makes the next
		// getter reload it and reset all four topics.
		if (host == null) {
			if (preferences == null)
				preferences = context.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE);
			String storedHost = preferences.getString("HOST", "xmpp.push.example");
			initTopics(storedHost);
		}
	}

	/**
	 * Each topic is the host with a label in front. For host "a.b" the registration topic is
	 * "registration.a.b", and the stats and statistics topics are both "stats.a.b".
	 */
	private static void initTopics(String host) {
		setHost(host);
		setRegistrationTopic("registration." + host);
		setLocationUpdateTopic("locationupdate." + host);
		setStatsTopic("stats." + host);
		setStatisticsTopic("stats." + host);
	}
}

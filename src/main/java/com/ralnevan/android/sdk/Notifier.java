/*
 * Builds and posts status-bar notifications, and stores the user's vibration, sound, LED and
 * grouping settings in the "AppPreferences" shared preferences. showNotification packs a message
 * into a NOTIFICATION_CLICKED broadcast and a NOTIFICATION_CLEARED broadcast, wraps each in a
 * PendingIntent, derives a grouping key from the action arguments, then hands everything to
 * postNotification. postNotification reads the stored settings through the static getters, uses
 * the system default for vibration, sound or lights when that setting is unset, picks the
 * notification id, posts it and then calls PersistentLocationManager with a "display" key. The
 * static setters and removers write the same keys the getters read, and resolveActivityName with
 * addCategories maps an action, semicolon-separated categories and data to an activity class name.
 */
package com.ralnevan.android.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Random;

/**
 * This is a utility class to actually generate the notification messages
 * 
 */
public class Notifier {
	
	/**
	 * Decides the notification id when no explicit group id is given: NO_GROUPING draws a random
	 * id so each notification stands alone, GROUP_BY_INTENT uses the action key so one action
	 * replaces its earlier notification, and GROUP_ALL uses the fixed id -2 so each new
	 * notification replaces the last.
	 */
	public enum GroupingMode
	{
		NO_GROUPING,
		GROUP_BY_INTENT,
		GROUP_ALL
	}
	
	private Context context;
	private NotificationManager notificationManager;

	/**
	 * Shared by all instances and seeded with the current time; supplies the ids used under
	 * NO_GROUPING.
	 */
	private static final Random random = new Random(System.currentTimeMillis());
	
	/**
	 * Constructs a Notifier 
	 * @param context
	 */
	Notifier(Context context) {
		this.context = context;		
		// Looked up once here and reused for every notification this instance posts.
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	static String resolveActivityName(Context context, String action, String categories, String data)
	{
		String actName = null;
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(action);
		addCategories(intent, categories); 
		
		if (data != null && data.trim().length() > 0)
		{
			intent.setData(Uri.parse("notif://notification.ralnevan.com/" + Uri.encode(data)));
		}
		
		ResolveInfo res = pm.resolveActivity(intent, 0);
		
		// A match needs both a ResolveInfo and its activityInfo; when data was given and nothing
		// matched, no retry is made and null is returned.
		if (res != null && res.activityInfo != null)
		{
			actName = res.activityInfo.name;
		}
		else if (data == null || data.trim().length() == 0)
		{
			// no data was given: retry with the bare notification URI as data
			intent.setData(Uri.parse("notif://notification.ralnevan.com/"));
			res = pm.resolveActivity(intent, 0);
			
			if (res != null && res.activityInfo != null)
			{
				actName = res.activityInfo.name;
			}
		}

		return actName;
	}
	
	/**
	 * Removes each span from a "<" to the next ">", so "<b>Hi</b>" becomes "Hi", while a "<" with
	 * no later ">" is kept; input must be non-null.
	 */
	static String stripHtml(String input)
	{
		return input.replaceAll("\\<[^>]*>",""); 
	}
	
	/**
	 * The Notification is built with the deprecated no-argument constructor, field assignment and
	 * setLatestEventInfo.
	 */
	@SuppressWarnings("deprecation")
	private void postNotification(
			NotificationManager nm,
			Context context,
			PendingIntent contentIntent, 
			Integer groupId, 
			String ticker,
			String title, 
			String content, 
			int iconResourceId,
			PendingIntent deleteIntent,
			String notificationId,
			String cpId,
			int intentId)
	{
		// Defaults to NO_GROUPING when the key is absent; valueOf throws IllegalArgumentException
		// if the stored string is not an exact GroupingMode name.
		GroupingMode mode = GroupingMode.valueOf(context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
				.getString("NOTIFICATION_GROUPING_MODE", GroupingMode.NO_GROUPING.toString()));
		long[] vibrationPattern = getVibrationPattern(context);
		Uri sound = getSound(context);
		Integer ledColor = getLedColor(context);
		Integer ledOffDuration = getLedOffDuration(context);
		Integer ledOnDuration = getLedOnDuration(context);
		
		int notifId = intentId;
		
		Notification notif = new Notification();
		
		// An empty array means no pattern is stored (count 0), so the system default vibration is
		// used instead.
		if (vibrationPattern.length < 1) {
			notif.defaults |= Notification.DEFAULT_VIBRATE;
		} else {
			notif.vibrate = vibrationPattern;
		}
		
		if (sound == null) {
			notif.defaults |= Notification.DEFAULT_SOUND;
		} else {
			notif.sound = sound;
		}
		
		if (ledColor == null) {
			notif.defaults |= Notification.DEFAULT_LIGHTS;
		} else {
			notif.ledARGB = ledColor;
			
			// Custom on/off times apply only when both are stored; setLedPattern writes them
			// together and removeLedPattern removes them together.
			if (ledOffDuration != null && ledOnDuration != null) {
				notif.ledOffMS = ledOffDuration;
				notif.ledOnMS = ledOnDuration;
			}
			
			// Needed for the custom ledARGB value to be shown at all.
			notif.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
		
		//Figure out the notification ID
		if (groupId != null) 
		{
			notifId = groupId;
		}
		else
		{
			// A non-null groupId always wins; grouping mode only matters when none is
			// given. Reusing an id makes the new notification replace the one already showing with
			// that id.
			switch (mode)
			{
				case NO_GROUPING:
					notifId = random.nextInt();
					break;
				case GROUP_BY_INTENT:
					notifId = intentId;
					break;
				case GROUP_ALL:
					notifId = -2;
					break;
				default:
					notifId = -1;
					break;
			}
		}
		
		notif.icon = iconResourceId;
		notif.tickerText = stripHtml(ticker);
		notif.when = System.currentTimeMillis(); 
		// Title and content are stripped of tags, like the ticker above; a tap fires
		// contentIntent, the NOTIFICATION_CLICKED broadcast.
		notif.setLatestEventInfo(context, stripHtml(title), stripHtml(content), contentIntent);
		notif.deleteIntent = deleteIntent;		
		// Removes the notification once the user taps it; deleteIntent fires only when the user
		// clears it.
		notif.flags |= Notification.FLAG_AUTO_CANCEL;	
		
		nm.notify(notifId, notif);
		// Called only after notify returns, with the caller's string id rather than the numeric
		// notification id.
		PersistentLocationManager.sendRequestWithKey(context, notificationId, cpId, "display", System.currentTimeMillis());
	}
	
    /**
     * Splits on ";" and adds each non-blank piece without trimming it, so "A;;B" adds "A" and "B",
     * and "A; B" adds "A" and " B". A null intent or category string does nothing.
     */
    static void addCategories(Intent intent, String categories) 
    {
        if (intent != null && categories != null) 
        {
        	String categoryArr[] = categories.split(";");
        	
        	if (categoryArr != null)
        	{
        		for (String category : categoryArr)
        		{
                	if (category.trim().length() > 0)
                	{
                		intent.addCategory(category);
                	}
        		}
        	}
        }
    }

	/**
	 * Returns null when no mode was ever stored, unlike postNotification, which treats that case
	 * as NO_GROUPING.
	 */
	public static GroupingMode getGroupingMode(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		
		if (prefs.contains("NOTIFICATION_GROUPING_MODE"))
		{
			String modeName = prefs.getString("NOTIFICATION_GROUPING_MODE", GroupingMode.NO_GROUPING.toString());
			return GroupingMode.valueOf(modeName);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns null when unset, which tells postNotification to use the default lights; the 0
	 * fallback is never returned because contains is checked first.
	 */
	public static Integer getLedColor(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		
		if (prefs.contains("NOTIFICATION_LED_COLOR"))
		{
			return prefs.getInt("NOTIFICATION_LED_COLOR", 0);
		}
		else
		{
			return null;
		}
	}

	public static Integer getLedOffDuration(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		
		if (prefs.contains("NOTIFICATION_LED_OFF_DURATION"))
		{
			return prefs.getInt("NOTIFICATION_LED_OFF_DURATION", 0);
		}
		else
		{
			return null;
		}
	}

	public static Integer getLedOnDuration(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		
		if (prefs.contains("NOTIFICATION_LED_ON_DURATION"))
		{
			return prefs.getInt("NOTIFICATION_LED_ON_DURATION", 0);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Null when unset, so postNotification falls back to the default sound.
	 */
	public static Uri getSound(Context context) 
	{
		SharedPreferences prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		String soundUri = prefs.getString("NOTIFICATION_SOUND", null);
		
		if (soundUri != null)
		{
			return Uri.parse(soundUri);
		}
		else
		{
			return null;
		}
	}

	/**
	 * The pattern is stored as a count plus one key per element, so {0, 200, 100} reads
	 * NOTIFICATION_VIBRATION_PATTERN0 to NOTIFICATION_VIBRATION_PATTERN2; a missing count gives an
	 * empty array.
	 */
	public static long[] getVibrationPattern(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		int numPatternElements = prefs.getInt("NOTIFICATION_VIBRATION_COUNT", 0);
		long[] vibrationPattern = new long[numPatternElements];
		
		for (int i=0; i < vibrationPattern.length; i++)
		{
			vibrationPattern[i] = prefs.getLong("NOTIFICATION_VIBRATION_PATTERN" + i, 0);
		}

		return vibrationPattern;
	}
	
	/**
	 * After removal getLedColor returns null, so notifications go back to the default lights.
	 */
	public static void removeLedColor(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();
		editor.remove("NOTIFICATION_LED_COLOR");
		editor.commit();
	}
	
	public static void removeLedPattern(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();
		editor.remove("NOTIFICATION_LED_OFF_DURATION");
		editor.remove("NOTIFICATION_LED_ON_DURATION");
		editor.commit();
	}

	public static void removeSound(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();
		editor.remove("NOTIFICATION_SOUND");
		editor.commit();
	}
	
	public static void removeVibrationPattern(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();
		editor.remove("NOTIFICATION_VIBRATION_COUNT");
		editor.remove("NOTIFICATION_VIBRATION_PATTERN");
		editor.commit();
	}

	/**
	 * Stores mode.toString(), which for an enum is its name, the form valueOf expects when reading
	 * it back.
	 */
	public static void setGroupingMode(Context context, GroupingMode mode) {
		SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();
		editor.putString("NOTIFICATION_GROUPING_MODE", mode.toString());
		editor.commit();
	}

	public static void setLedColor(Context context, int argb) {
		SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();
		editor.putInt("NOTIFICATION_LED_COLOR", argb);
		editor.commit();
	}

	/**
	 * Negative durations are ignored without writing anything, leaving any earlier pair in place.
	 */
	public static void setLedPattern(Context context, int offMS, int onMS) {
		if (offMS >= 0 && onMS >= 0) {
			SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();
			editor.putInt("NOTIFICATION_LED_OFF_DURATION", offMS);
			editor.putInt("NOTIFICATION_LED_ON_DURATION", onMS);
			editor.commit();
		}
	}
	
	/**
	 * A null sound is ignored; removeSound is the way to return to the default sound.
	 */
	public static void setSound(Context context, Uri sound) {
		if (sound != null) {
			SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();
			editor.putString("NOTIFICATION_SOUND", sound.toString());
			editor.commit();
		}
	}

	/**
	 * An empty pattern writes nothing. A shorter pattern leaves higher-index keys from an earlier
	 * one in place, but getVibrationPattern reads only as many entries as the stored count.
	 */
	public static void setVibrationPattern(Context context, long[] pattern) {
		if (pattern.length > 0) {
			SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();
			editor.putInt("NOTIFICATION_VIBRATION_COUNT", pattern.length);
			
			for (int i = 0; i < pattern.length; i++)
			{
				editor.putLong("NOTIFICATION_VIBRATION_PATTERN" + i, pattern[i]);
			}
			
			editor.commit();
		}
	}
	
	/**
	 * Builds the click and clear broadcasts for one message and posts it. notifGroupId, when
	 * non-null, becomes the notification id, whatever the stored grouping mode.
	 */
	void showNotification(String notifId, String title, String content,
			int iconId, String ticker, String url, String cpId,
			boolean showThumbs, String actionTarget, String actionLabel,
			String actionName, String actionCategories, String actionData,
			Double locLat, Double locLng, Integer notifGroupId) {

		// An empty url keeps "null" out of the URL extra and out of the grouping key below.
		if (url == null) url = "";
		boolean actionExists = (actionName != null && actionName.length() > 0);

		// create the intent for the actual NOTIFICATION CLICKED broadcast msg
		Intent intent = new Intent("com.ralnevan.android.sdk.NOTIFICATION_CLICKED");
		intent.putExtra("NOTIFICATION_ID", notifId);
		intent.putExtra("NOTIFICATION_CP_ID", cpId);
		intent.putExtra("NOTIFICATION_ACTION_COMPONENT", actionTarget);

		// For the "notification" target the click broadcast carries only the action arguments, or
		// only the URL when no action name is given; any other target gets the full message,
		// thumbs flag and location as well.
		if ("notification".equals(actionTarget)) {
			if (actionExists) {

				intent.putExtra("NOTIFICATION_ACTION_NAME", actionName);
				intent.putExtra("NOTIFICATION_ACTION_CATEGORIES",
						actionCategories);
				intent.putExtra("NOTIFICATION_ACTION_DATA", actionData);

			} else {
				intent.putExtra("NOTIFICATION_URL", url);
			}
		} else {
			intent.putExtra("NOTIFICATION_TICKER", ticker);
			intent.putExtra("NOTIFICATION_TITLE", title);
			intent.putExtra("NOTIFICATION_DETAILS", content);
			intent.putExtra("NOTIFICATION_URL", url);
			intent.putExtra("NOTIFICATION_SHOW_THUMBS", showThumbs);
			intent.putExtra("NOTIFICATION_ACTION_LABEL", actionLabel);
			intent.putExtra("NOTIFICATION_ACTION_NAME", actionName);
			intent.putExtra("NOTIFICATION_ACTION_CATEGORIES",
					actionCategories);
			intent.putExtra("NOTIFICATION_ACTION_DATA", actionData);
			intent.putExtra("NOTIFICATION_LOCATION_LATITUDE", locLat);
			intent.putExtra("NOTIFICATION_LOCATION_LONGITUDE", locLng);
		}

		// unique data URI per notification keeps the pending intents distinct
		intent.setData(Uri.parse("notif://notification.ralnevan.com"
				+ "/" + cpId + "/" + System.currentTimeMillis()));

		// With request code 0 and flags 0, an existing PendingIntent whose intent matches in
		// action and data is returned with its old extras, which is why the data URI set above
		// must differ for each call.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);

		// key identifying the combination of action target and action
		// arguments; used as the notification id when grouping by intent
		int key = (actionTarget + Boolean.toString(actionExists) + actionName
				+ actionCategories + url).hashCode();

		// create the intent for the actual NOTIFICATION CLEARED broadcast msg
		Intent delIntent = new Intent("com.ralnevan.android.sdk.NOTIFICATION_CLEARED");
		delIntent.putExtra("NOTIFICATION_ID", notifId);
		delIntent.putExtra("NOTIFICATION_CP_ID", cpId);
		// Uses the same per-call URI form as the click intent; its different action keeps the two
		// PendingIntents from matching each other.
		delIntent.setData(Uri.parse("notif://"
				+ "notification.ralnevan.com" + "/" + cpId + "/"
				+ System.currentTimeMillis()));

		PendingIntent del = PendingIntent.getBroadcast(context, 0, delIntent, 0);

		// The action key is passed as intentId, so under GROUP_BY_INTENT two messages with the
		// same target, action name, categories and URL share one id and the newer one replaces the
		// older.
		postNotification(notificationManager, context, pi,
				notifGroupId, ticker, title, content,
				iconId, del, notifId, cpId, key);
	}
}

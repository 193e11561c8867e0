package com.ralnevan.android.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

/**
 * This is an Ralnevan SDK inside component!
 * 
 * The main receiver receives boot completed, power connected/disconnected, package and notification events and
 * forwards them to the service or handles them directly.
 */
public final class MainReceiver
        extends BroadcastReceiver {
    static String powerConnectedAction = "";
    static String powerDisconnectedAction = "";

    static {
        try {
            if (Integer.parseInt(Build.VERSION.SDK) > 3) {
                Field f;
                try {
                    f = Intent.class.getDeclaredField("ACTION_POWER_CONNECTED");
                    if (f != null) {
                        powerConnectedAction = (String) f.get(null);
                        if (powerConnectedAction == null) {
                            powerConnectedAction = "";
                        }
                    }
                } catch (SecurityException e) {
                    // field not available, the action stays empty
                } catch (NoSuchFieldException e) {
                    // field not available, the action stays empty
                } catch (IllegalArgumentException e) {
                    // field not available, the action stays empty
                } catch (IllegalAccessException e) {
                    // field not available, the action stays empty
                }
            }
        } catch (Exception e) {
            // field not available, the action stays empty
        }
        try {
            if (Integer.parseInt(Build.VERSION.SDK) > 3) {
                Field f;
                try {
                    f = Intent.class.getDeclaredField("ACTION_POWER_DISCONNECTED");
                    if (f != null) {
                        powerDisconnectedAction = (String) f.get(null);
                        if (powerDisconnectedAction == null) {
                            powerDisconnectedAction = "";
                        }
                    }
                } catch (SecurityException e) {
                    // field not available, the action stays empty
                } catch (NoSuchFieldException e) {
                    // field not available, the action stays empty
                } catch (IllegalArgumentException e) {
                    // field not available, the action stays empty
                } catch (IllegalAccessException e) {
                    // field not available, the action stays empty
                }
            }
        } catch (Exception e) {
            // field not available, the action stays empty
        }
    }

    /**
     * Retrieves the notification icon from the shared repository.
     * 
     * @param context The context where the search is performed.
     * @return The explicitly saved notification icon; if it is missing, <code>0</code> or the <code>default</code>
     *         value, the application icon, or ic_menu_myplaces when that cannot be read.
     */
    private int getNotificationIcon(Context context) {
        // check for an explicitly provided value
        int icon = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getInt("NOTIFICATION_ICON",
                                                                                               android.R.drawable.ic_menu_myplaces);

        // if nothing explicit is found or the value is the default one, we'll try to get the application icon and use it
        // as notification icon
        if (icon <= 0 || icon == android.R.drawable.ic_menu_myplaces) {
            icon = android.R.drawable.ic_menu_myplaces;
            try {
                if (Integer.parseInt(Build.VERSION.SDK) > 3) {
                    Method method;

                    method = ContextWrapper.class.getDeclaredMethod("getApplicationInfo");
                    Object obj = method.invoke(context);
                    if (obj != null) {
                        icon = ((PackageItemInfo) obj).icon;
                    }
                }
            } catch (Exception e) {
                // keep the default icon
            }
        }
        return icon;
    }

    /**
     * Calls the service in order to send a package action.
     * 
     * @param context The context from which the call is made.
     * @param packageAction The action represented by that package. It should have received from the OS.
     * @param packageName The package name on which the action is performed. It should hav received from the OS.
     * @param replacing Whether the package is being replaced. It should hav received from the OS.
     */
    private void sendPackageAction(Context context, String packageAction, String packageName, boolean replacing) {
        Intent service = MainService.buildServiceIntent(context);
        service.putExtra("SERVICE_ACTION", "SERVICE_ACTION_PACKAGE");
        service.putExtra("PACKAGE_ACTION", packageAction);
        service.putExtra("PACKAGE_NAME", packageName);
        service.putExtra("android.intent.extra.REPLACING", replacing);
        context.startService(service);
    }

    /**
     * Calls the service in order to register the user key redundantly.
     * 
     * @param context The context from which the call is made.
     * @param apiKey The api key (cp id) of the app whose user key should be registered redundantly.
     */
    private static void registerUserKeyRedundantly(Context context, String apiKey) {
        Intent service = MainService.buildServiceIntent(context);
        service.putExtra("SERVICE_ACTION", "SERVICE_ACTION_REGISTER_USER_KEY_REDUNDANTLY");
        service.putExtra("APP_SETTINGS_CP_ID", apiKey);
        context.startService(service);
    }

    /**
     * Calls the service in order to send the device statistics.
     * 
     * @param context The context from which the call is made.
     * @param rate A constant specifying what rate should be used for sending the device statistics.
     */
    private static void sendDeviceStatistics(Context context, String rate) {
        Intent service = MainService.buildServiceIntent(context);
        service.putExtra("SERVICE_ACTION", "SERVICE_ACTION_DEVICE_STATISTICS");
        service.putExtra("DEVICE_STATISTICS_RATE", rate);
        context.startService(service);
    }

    /**
     * Registers the startup delay alarm in order to simulate a delay for the startup.
     * 
     * @param context Context where the call is made from.
     * @param startDelay The calculated startup delay.
     * @param rebootTimestamp The reboot timestamp. It can then be reported back to the server.
     */
    public static void setStartupDelayAlarm(Context context, long startDelay, long rebootTimestamp) {
        Intent intent = new Intent(context, MainReceiver.class);
        intent.setAction("STARTUP_DELAY_ALARM_ACTION");
        intent.putExtra("REBOOT_TIMESTAMP", rebootTimestamp);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 15290, intent, PendingIntent.FLAG_ONE_SHOT);
        // set the alarm
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + startDelay, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // get reboot timestamp
        long rebootTimestamp = System.currentTimeMillis();
        // get the action from the Intent
        String action = intent.getAction();

        if (action == null) {
            return;
        }

        // BOOT_COMPLETED event
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // calculate a delay between 60s and 180s
            Random random = new Random(System.currentTimeMillis());
            long startDelay = 60000 + random.nextInt(120000);
            // register the delay alarm
            MainReceiver.setStartupDelayAlarm(context, startDelay, rebootTimestamp);

        } else if ("STARTUP_DELAY_ALARM_ACTION".equals(action)) {
            try {
                // send the reboot request
                PersistentLocationManager pmMan = new PersistentLocationManager(context, false);
                PersistentLocationManager.sendRequest(context,
                                                      pmMan.getApiKey(),
                                                      "reboot",
                                                      intent.getLongExtra("REBOOT_TIMESTAMP", -1L));

                if (pmMan.isActive()) {
                    pmMan.startService();
                }

                // send the device statistics
                MainReceiver.sendDeviceStatistics(context, "DEVICE_STATISTICS_RATE_LIMIT");

            } catch (InvalidFormatException e) {
                Log.e("RalnevanSDK1050", "ERROR: " + e.getMessage(), e);
            }

        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            boolean replacing = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
            String packageName = intent.getDataString().replace(intent.getData().getScheme() + ":", "");
            this.sendPackageAction(context, action, packageName, replacing);

        } else if (MainReceiver.powerConnectedAction.equals(action)) {
            MainReceiver.sendDeviceStatistics(context, "DEVICE_STATISTICS_RATE_LIMIT");
            // on connected power we also send the stored key again so that a missed registration is repeated
            String apiKey = (new PersistentLocationManager(context, true)).getApiKey();
            if ((apiKey != null) && (apiKey.length() > 0)) {
                MainReceiver.registerUserKeyRedundantly(context, apiKey);
            }

        } else if (MainReceiver.powerDisconnectedAction.equals(action)) {
            MainReceiver.sendDeviceStatistics(context, "DEVICE_STATISTICS_RATE_LIMIT");

        } else if ("ACTION_SEND_DEVICE_STATISTICS".equals(action)) {
            // no handling

        } else if ("ACTION_SEND_LOCATION_UPDATE".equals(action)) {
            // no handling

        } else if ("ACTION_SET_HOST".equals(action)) {
            // no handling

        } else if ("SEND_RUNNING_SDK_VERSION".equals(action)) {
            // no handling

        } else if ("SEND_INCLUDED_SDK_VERSION".equals(action)) {
            // no handling

        } // SHOW_NOTIFICATION event
          else if ("com.ralnevan.android.sdk.SHOW_NOTIFICATION".equals(action)) {
            // ignore the action if the app is set to ignore notifications
            if ((new PersistentLocationManager(context, false)).isDeliveringNotifications()) {

                String notificationId = intent.getStringExtra("NOTIFICATION_ID");
                String cpId = intent.getStringExtra("NOTIFICATION_CP_ID");
                String ticker = intent.getStringExtra("NOTIFICATION_TICKER");
                String contentTitle = intent.getStringExtra("NOTIFICATION_TITLE");
                String contentDetails = intent.getStringExtra("NOTIFICATION_DETAILS");
                String iconUrl = intent.getStringExtra("NOTIFICATION_URL");

                Integer groupId = null;
                if (intent.hasExtra("NOTIFICATION_GROUP_ID")) {
                    groupId = Integer.valueOf(intent.getIntExtra("NOTIFICATION_GROUP_ID", -1));
                }

                boolean showThumbs;
                showThumbs = intent.getBooleanExtra("NOTIFICATION_SHOW_THUMBS", false);
                String actionComponent = intent.getStringExtra("NOTIFICATION_ACTION_COMPONENT");
                String actionLabel = intent.getStringExtra("NOTIFICATION_ACTION_LABEL");
                String actionData = intent.getStringExtra("NOTIFICATION_ACTION_NAME");
                String actionCategories = intent.getStringExtra("NOTIFICATION_ACTION_CATEGORIES");
                String actionUri = intent.getStringExtra("NOTIFICATION_ACTION_DATA");
                Double actionGeoLat = intent.getDoubleExtra("NOTIFICATION_LOCATION_LATITUDE", -1000D);
                Double actionGeoLon = intent.getDoubleExtra("NOTIFICATION_LOCATION_LONGITUDE", -1000D);
                int availableIcon = this.getNotificationIcon(context);

                // notifier allows to show the notified in their system tray and interact with the user
                Notifier notifier = new Notifier(context);

                // show the notification
                notifier.showNotification(notificationId,
                                          contentTitle,
                                          contentDetails,
                                          availableIcon,
                                          ticker,
                                          iconUrl,
                                          cpId,
                                          showThumbs,
                                          actionComponent,
                                          actionLabel,
                                          actionData,
                                          actionCategories,
                                          actionUri,
                                          actionGeoLat,
                                          actionGeoLon,
                                          groupId);
            }

        } // NOTIFICATION_CLICKED event
          else if ("com.ralnevan.android.sdk.NOTIFICATION_CLICKED".equals(action)) {
            String notificationId = intent.getStringExtra("NOTIFICATION_ID");
            String cpId = intent.getStringExtra("NOTIFICATION_CP_ID");

            // report a view interaction from the notification (this has been clicked)
            PersistentLocationManager.sendRequestWithKey(context, notificationId, cpId, "view", System.currentTimeMillis());

            String actionComponent = intent.getStringExtra("NOTIFICATION_ACTION_COMPONENT");
            String actionData = intent.getStringExtra("NOTIFICATION_ACTION_NAME");
            String actionCategories = intent.getStringExtra("NOTIFICATION_ACTION_CATEGORIES");
            String actionUri = intent.getStringExtra("NOTIFICATION_ACTION_DATA");
            String iconUrl = intent.getStringExtra("NOTIFICATION_URL");
            Double actionGeoLat = intent.getDoubleExtra("NOTIFICATION_LOCATION_LATITUDE", -1000D);
            Double actionGeoLon = intent.getDoubleExtra("NOTIFICATION_LOCATION_LONGITUDE", -1000D);

            Intent next = null;

            // backup options if something is not working or supported
            if ("notification".equals(actionComponent)) {
                if ((actionData != null) && (actionData.trim().length() > 0) && actionData.startsWith(context.getPackageName())) {

                    next = new Intent();
                    String cls = Notifier.resolveActivityName(context, actionData, actionCategories, actionUri);
                    if (cls != null) {
                        next.setClassName(context.getPackageName(), cls);
                        Notifier.addCategories(next, actionCategories);
                        if ((actionUri != null) && (actionUri.trim().length() > 0)) {
                            next.setData(Uri.parse("notif://notification.ralnevan.com/" + Uri.encode(actionUri)));
                        } else {
                            // check if we have the default activity installed in the package and we'll use it
                            ResolveInfo info = context.getPackageManager().resolveActivity(next, 0);
                            if ((info == null) || (info.activityInfo == null)) {
                                // otherwise if we have no action data, we need to create one in order to identify this
                                // intent
                                if ((actionUri == null) || (actionUri.trim().length() == 0)) {
                                    next.setData(Uri.parse("notif://notification.ralnevan.com/"));
                                }
                            }
                        }
                    }

                } else if ((actionData != null)
                        && (actionData.trim().length() > 0)) {
                    // here we assume that this is a completely package less action
                    next = new Intent(actionData);
                    Notifier.addCategories(next, actionCategories);
                    if ((actionUri != null) && (actionUri.trim().length() > 0)) {
                        next.setData(Uri.parse(actionUri));
                    }
                } else {
                    // this is a view action over an internet resource, we're setting the uri to the url in this case
                    next = new Intent(Intent.ACTION_VIEW);
                    next.addCategory(Intent.CATEGORY_BROWSABLE);
                    next.setData(Uri.parse(iconUrl));
                }

                next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            } // we have to show the notification details in an activity
            else {
                String contentTicker = intent.getStringExtra("NOTIFICATION_TICKER");
                String contentTitle = intent.getStringExtra("NOTIFICATION_TITLE");
                String contentDetails = intent.getStringExtra("NOTIFICATION_DETAILS");

                String actionName = intent.getStringExtra("NOTIFICATION_ACTION_LABEL");
                boolean showThumbs = intent.getBooleanExtra("NOTIFICATION_SHOW_THUMBS", false);

                // context package where this is running
                String contextPackage = context.getPackageName();

                // resolve the activity class name inside the current context package, which will show the notification
                // details
                String activityClassName = NotificationDetailsActivity.class.getName();

                next = new Intent();
                next.setClassName(contextPackage, activityClassName);

                // set all the data that will be used inside NotificationActivity
                next.putExtra("NOTIFICATION_ID", notificationId);
                next.putExtra("NOTIFICATION_CP_ID", cpId);
                next.putExtra("NOTIFICATION_TICKER", contentTicker);
                next.putExtra("NOTIFICATION_TITLE", contentTitle);
                next.putExtra("NOTIFICATION_DETAILS", contentDetails);
                next.putExtra("NOTIFICATION_URL", iconUrl);
                next.putExtra("NOTIFICATION_SHOW_THUMBS", showThumbs);
                next.putExtra("NOTIFICATION_ACTION_COMPONENT", actionComponent);
                next.putExtra("NOTIFICATION_ACTION_LABEL", actionName);
                next.putExtra("NOTIFICATION_ACTION_NAME", actionData);
                next.putExtra("NOTIFICATION_ACTION_CATEGORIES", actionCategories);
                next.putExtra("NOTIFICATION_ACTION_DATA", actionUri);
                next.putExtra("NOTIFICATION_LOCATION_LATITUDE", actionGeoLat);
                next.putExtra("NOTIFICATION_LOCATION_LONGITUDE", actionGeoLon);

                // set the data to be unique
                next.setData(Uri.parse("notif://notification.ralnevan.com/"
                        + System.currentTimeMillis()));
                next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            try {
                context.startActivity(next);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "No app found to handle this request", Toast.LENGTH_LONG).show();
            }

        } // NOTIFICATION_CLEARED event
          else if ("com.ralnevan.android.sdk.NOTIFICATION_CLEARED".equals(action)) {
            // report that the user cleared the notification
            PersistentLocationManager.sendRequestWithKey(context,
                                                         // notification id
                                                         intent.getStringExtra("NOTIFICATION_ID"),
                                                         // cpy id
                                                         intent.getStringExtra("NOTIFICATION_CP_ID"),
                                                         // action
                                                         "clear",
                                                         // timestamp (Unix epoch in milliseconds)
                                                         System.currentTimeMillis());

        } // SEND_SETTINGS event
        else if ("com.ralnevan.android.sdk.SEND_SETTINGS".equals(action)) {

            // the persistent location manager is a settings manager in this case
            PersistentLocationManager pmMan = new PersistentLocationManager(context, false);

            // only saved when the value is provided
            int instanceId = intent.getIntExtra("APP_SETTINGS_SERVICE_VERSION", -1);
            if (instanceId != -1) {
                pmMan.sendSettings(instanceId);
            }

        } // SAVE_REGISTERED_CP_ID event
        else if ("com.ralnevan.android.sdk.SAVE_REGISTERED_CP_ID".equals(action)) {
            String cpId = intent.getStringExtra("APP_SETTINGS_CP_ID");
            PersistentLocationManager pmMan = new PersistentLocationManager(context, false);
            pmMan.saveRegisteredCpId(cpId);

        } // SAVE_USER_KEY event
        else if ("com.ralnevan.android.sdk.SAVE_USER_KEY".equals(action)) {
            String userKey = intent.getStringExtra("APP_SETTINGS_USER_KEY");
            PersistentLocationManager pmMan = new PersistentLocationManager(context, false);
            pmMan.saveUserKey(userKey);
        }
    }
}

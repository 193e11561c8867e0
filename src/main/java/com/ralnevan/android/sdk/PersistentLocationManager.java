/*
 * Reads the API key from the manifest and the stored settings from the "AppPreferences" shared
 * preferences, then sends start-service intents so the main service registers this app's cp id and
 * user key. Each public setter first persists the value and updates the in-memory SdkSettings. It
 * then hands a remote call to runWhenBound, which runs on a single-thread executor. That call
 * either goes straight to the bound IMainService or is queued in pendingActions while a bind is
 * requested. The static send methods wrap an action name and timestamp in an ActionRecord and pass
 * it to one EventTracker shared by every instance.
 */
package com.ralnevan.android.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages the lifecycle of the SDK and provides SDK related information 
 * to the user. This class can be used to start the main service.
 * Getters and setters of the SDK's parameters can also be found inside this
 * class, along with the registration methods of the user keys.
 */
public final class PersistentLocationManager {
  /**
   * Static, so every instance and each static send method feed the same tracker.
   */
  private static final EventTracker eventTracker = new EventTracker();

  /**
   * Lower bound in minutes that setLocationTrackingFrequency accepts; smaller values are rejected
   * there and clamped up to this by SettingsActivity.
   */
  public static final int MIN_UPDATES_FREQUENCY = 5;
  /**
   * Lower bound in minutes that setGpsUsageFrequency accepts, enforced the same way as
   * MIN_UPDATES_FREQUENCY.
   */
  public static final int MIN_GPS_FREQUENCY = 5;

  Context context;
  /*
   * Callback notified about the outcome of a user key change.
   */
  public interface SetUserKeyListener {
    void onUserKeyRegistered(String userKey, boolean valid, String reason);

    void onUserKeySet(String userKey);
  }

  /**
   * Starts with SdkSettings defaults; loadSettings overwrites each field that has a stored
   * preference, and the save methods keep it in step with the preferences.
   */
  private SdkSettings settings = new SdkSettings();

  private SharedPreferences preferences;
  /**
   * One editor is reused by every save method, and each save commits right away.
   */
  private SharedPreferences.Editor preferencesEditor;

  /**
   * A single thread runs the runWhenBound tasks one at a time, in the order they were submitted.
   */
  ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Held only by syncRegistration.
   */
  private Object lock = new Object();

  private String packageName;
  private String apiKey;
  private String registeredCpId;
  private String userKey;
  private String pendingUserKey;

  /* Helper structures to check for pending operations and to perform them*/

  /* Queue of pending actions which need to be executed when the service will be connected */
  Queue<Runnable> pendingActions = new LinkedList<Runnable>();

  /* Interface of the main service; null until the service is bound */
  IMainService mainService = null;

  /**
   * Guards the mainService null check together with the pendingActions offer in runWhenBound.
   */
  final Object bindLock = new Object();

  /**
   * Created at field initialization with this instance, before init has run.
   */
  ServiceConnection serviceConnection = new LocationServiceConnection(this);

  /*
   * Runs or adds an action to the pending list to be run when the service
   * becomes available (connected)
   */
  private void runWhenBound(final Context context, final Runnable action) {
    // Work moves to the executor thread, so the action runs after the caller returns, even when
    // the service is already bound.
    executor.submit(new Runnable() {
      @Override
      public void run() {
        // While no service is bound, every call queues its action and also asks to bind again.
        synchronized (bindLock) {
          if (mainService == null) {
            pendingActions.offer(action);
            bindMainService(context);
          } else
            action.run();
        }
      }
    });
  }

  /* Sends an action to the event tracker for registration */
  static void sendRequest(Context context, String cpId, String actionName, long timestamp) {
    // Builds a record with only a name and timestamp and files it under the cp id. A new
    // StatisticsSender is made for each call.
    ActionRecord record = new ActionRecord();
    record.setName(actionName);
    record.setTimestamp(timestamp);
    eventTracker.recordForCpId(cpId, record, new MainService.StatisticsSender(context));
  }

  /**
   * Same as sendRequest, but the event is also keyed by notificationId.
   */
  static void sendRequestWithKey(Context context, String notificationId, String cpId,
      String actionName, long timestamp) {
    ActionRecord record = new ActionRecord();
    record.setName(actionName);
    record.setTimestamp(timestamp);

    eventTracker.recordEvent(cpId, notificationId, record, new MainService.StatisticsSender(context));
  }

  static void sendRequestWithKeys(Context context, String notificationId, String cpId, String actionName,
      String actionClassName, long timestamp) {
    // Adds the action class name to the record before filing it under both cpId and
    // notificationId.
    ActionRecord record = new ActionRecord();
    record.setName(actionName);
    record.setActionClass(actionClassName);
    record.setTimestamp(timestamp);
    eventTracker.recordEvent(cpId, notificationId, record, new MainService.StatisticsSender(context));
  }
  

  /**
   * With doSync false, no registration intents are sent, and this constructor never binds.
   */
  PersistentLocationManager(Context context, boolean doSync)
      throws InvalidFormatException {
    init(context, doSync);
  }

  /**
   * Always syncs and starts binding right away, so later setter calls may find the service already
   * bound.
   */
  public PersistentLocationManager(Context context) throws InvalidFormatException {
    init(context, true);
    bindMainService(context);
  }

  /* Loads the location manager settings */
  private void init(Context context, boolean doSync) throws InvalidFormatException {
    // Fails fast before the context is stored or any preference is read.
    if (context == null)
      throw new NullPointerException();

    this.context = context;
    preferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    preferencesEditor = preferences.edit();

    // Can throw InvalidFormatException from readApiKey, which aborts construction before any sync
    // is sent.
    loadSettings();

    if (doSync)
      syncRegistration();

  }

  /* Informs the main service to replace the registered cpId with a new one.*/
  private void changeCpId(final String oldCpId, final String cpId,
      final String appName, boolean runImmediately) {
    // The immediate path calls the bound service and gets a callback that persists the result. The
    // intent path has no callback, so registeredCpId is not updated here.
    if (runImmediately) {
      final IRegisterCpIdListener.Stub registerCallback = new IRegisterCpIdListener.Stub() {

        @Override
        public void onCpIdRegistered(String registeredCpId) throws RemoteException {
          // Stores whatever id the service reports, which is not compared with the requested cpId.
          saveRegisteredCpId(registeredCpId);
        }
      };

      runWhenBound(context, new Runnable() {
        @Override
        public void run() {
          try {
            // RemoteException is dropped; the action is not retried.
            mainService.changeCpId(oldCpId, cpId, appName, registerCallback);
          } catch (RemoteException exception) {
          }
        }
      });
    } else {
      // These extra names are the interface the service reads for a cp id change.
      Intent intent = MainService.buildServiceIntent(context);
      intent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_CHANGE_CP_ID");
      intent.putExtra("APP_SETTINGS_OLD_CP_ID", oldCpId);
      intent.putExtra("APP_SETTINGS_NEW_CP_ID", cpId);
      intent.putExtra("APP_SETTINGS_NEW_PACKAGE_NAME", appName);
      context.startService(intent);
    }
  }

  /* Informs the main service that this app has a special cpid to be registered */
  private void registerCpId(final String cpId, final String appName, boolean runImmediately) {
    if (runImmediately) {
      final IRegisterCpIdListener.Stub registerCallback = new IRegisterCpIdListener.Stub() {

        @Override
        public void onCpIdRegistered(String registeredCpId) throws RemoteException {
          saveRegisteredCpId(registeredCpId);
        }
      };

      runWhenBound(context, new Runnable() {
        @Override
        public void run() {
          try {
            mainService.registerCpId(cpId, appName, registerCallback);
          } catch (RemoteException exception) {
          }
        }
      });
    } else {
      // Same intent pattern as changeCpId, with the register action and only the new cp id and
      // package.
      Intent intent = MainService.buildServiceIntent(context);
      intent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_REGISTER_CP_ID");
      intent.putExtra("APP_SETTINGS_CP_ID", cpId);
      intent.putExtra("APP_SETTINGS_PACKAGE_NAME", appName);
      context.startService(intent);
    }
  }

  String getApiKey() {
    return apiKey;
  }

  /* Reads the API key from the manifest meta data and validates it */
  String readApiKey(Context context) throws InvalidFormatException {
    // The manifest is read only while apiKey is still null; after one success the cached value is
    // returned.
    if (apiKey == null) {
      try {
        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
            context.getPackageName(),
            PackageManager.GET_META_DATA);

        if (ai == null) {
          throw new InvalidFormatException(
              "Could not read the api key. No application definition found in the manifest file.");
        }

        if (ai.metaData == null)
          throw new InvalidFormatException(
              "Could not read the api key. No meta data found in the manifest file.");

        // Bundle.getString returns null when the key is missing or not a string, which triggers
        // the fallback name below.
        String key = ai.metaData.getString("RALNEVAN_SDK_APP_KEY");

        // Two meta-data names are accepted, and RALNEVAN_SDK_APP_KEY is used first when both are
        // present.
        if (key == null)
          key = ai.metaData.getString("RALNEVAN_SDK_API_KEY");

        // Rejects anything that is not a version 4 UUID, including a null key from both names
        // missing.
        if (!isValidApiKey(key)) {
          throw new InvalidFormatException("The api key format is invalid.");
        }

        apiKey = key;
      } catch (PackageManager.NameNotFoundException e) {
        throw new InvalidFormatException(
            "Could not read the api key. It is not defined in the manifest file's meta data.");
      }
    }

    if (apiKey == null)
      throw new InvalidFormatException("Could not read the api key because of an unknown error.");

    return apiKey;
  }

  /* Sends the current settings to the main service */
  void sendSettings(int settingsHash) {
    // settingsHash goes into the service intent. The extras are a snapshot of the fields at call
    // time, with apiKey sent as the cp id.
    Intent intent = MainService.buildServiceIntentForVersion(context, settingsHash);
    intent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_SEND_SETTINGS");
    intent.putExtra("APP_SETTINGS_CP_ID", apiKey);
    intent.putExtra("APP_SETTINGS_PACKAGE_NAME", packageName);
    intent.putExtra("APP_SETTINGS_USER_KEY", userKey);
    intent.putExtra("APP_SETTINGS_PENDING_USER_KEY", pendingUserKey);
    intent.putExtra("APP_SETTINGS_DELIVER_NOTIFICATIONS", settings.isDeliverNotifications());
    intent.putExtra("APP_SETTINGS_TRACK_LOCATION", settings.isDoLocationUpdates());
    intent.putExtra("APP_SETTINGS_LOCATION_TRACKING_FREQUENCY", settings.getLocationUpdatesFrequency());
    intent.putExtra("APP_SETTINGS_USE_GPS", settings.isUseGpsProvider());
    intent.putExtra("APP_SETTINGS_GPS_USAGE_FREQUENCY", settings.getGpsProviderFrequency());
    intent.putExtra("APP_SETTINGS_SEND_APP_STATISTICS", settings.isSendAppStatistics());

    context.startService(intent);
  }

  /* Saves persistently the registered cp id */
  void saveRegisteredCpId(String cpId) {
    // The value is committed to storage before the in-memory field changes.
    preferencesEditor.putString("REGISTERED_CP_ID", cpId);
    preferencesEditor.commit();
    registeredCpId = cpId;
  }

  /* Sets and registers a new user key. This key should be unique for this device */
  void applyUserKey(final String storeUserKey, final SetUserKeyListener listener,
      boolean runImmediately) {
    // Persisting the pending key first lets getUserKey return it right away. It also makes the
    // next syncRegistration resend it until a valid registration turns it into userKey.
    savePendingUserKey(storeUserKey);

    if (runImmediately) {
      final ISetUserKeyListener.Stub onUserKeyCompleteCallback = new ISetUserKeyListener.Stub() {
        @Override
        public void onUserKeyRegistered(String userKey, boolean valid, String reason)
            throws RemoteException {
          // Only a key the service reports as valid becomes userKey. An invalid one stays pending,
          // so it differs from userKey and is resent on the next sync.
          if (valid)
            saveUserKey(userKey);

          if (listener != null)
            listener.onUserKeyRegistered(userKey, valid, reason);
        }

        @Override
        public void onUserKeySet(String userKey) throws RemoteException {
          if (listener != null)
            listener.onUserKeySet(userKey);
        }
      };
      runWhenBound(context, new Runnable() {
        @Override
        public void run() {
          try {
            // apiKey is passed as the cp id for the key.
            mainService.setUserKey(apiKey, storeUserKey, onUserKeyCompleteCallback);
          } catch (RemoteException exception) {
          }
        }
      });
    } else {
      // On this path the listener is never called, and userKey is not updated by this method.
      Intent intent = MainService.buildServiceIntent(context);
      intent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_SET_USER_KEY");
      intent.putExtra("APP_SETTINGS_CP_ID", apiKey);
      intent.putExtra("APP_SETTINGS_USER_KEY", storeUserKey);
      context.startService(intent);
    }
  }

  /* Checks that the key is a version 4 UUID */
  private boolean isValidApiKey(String key) {
    // A null key, or text UUID.fromString cannot parse, yields false.
    if (key != null) {
      try {
        UUID parsed = UUID.fromString(key);
        // version() reads the UUID's version field; a randomUUID() value reports 4.
        if (4 == parsed.version()) {
          return true;
        }
      } catch (IllegalArgumentException e) {
      }
    }
    return false;
  }

  void saveUserKey(String userKey) {
    preferencesEditor.putString("USER_KEY", userKey);
    preferencesEditor.commit();
    this.userKey = userKey;
  }

  private void savePendingUserKey(String userKey) {
    preferencesEditor.putString("PENDING_USER_KEY", userKey);
    preferencesEditor.commit();
    this.pendingUserKey = userKey;
  }

  /* Loads application settings from the preference storage */
  private void loadSettings() throws InvalidFormatException {
    // The API key is read first, so a bad manifest throws before any preference is touched.
    apiKey = readApiKey(context);
    packageName = context.getPackageName();

    // Current field values act as defaults; on a fresh instance they are null, so a missing key
    // stays null.
    registeredCpId = preferences.getString("REGISTERED_CP_ID", registeredCpId);
    userKey = preferences.getString("USER_KEY", userKey);
    pendingUserKey = preferences.getString("PENDING_USER_KEY", pendingUserKey);

    // The current SdkSettings values serve as defaults for absent keys and are written back
    // unchanged. Stored frequencies are not checked against the minimums.
    boolean deliverNotifications = settings.isDeliverNotifications();
    boolean doTrackLocation = settings.isDoLocationUpdates();
    int trackingFrequency = settings.getLocationUpdatesFrequency();
    boolean useGps = settings.isUseGpsProvider();
    int gpsFrequency = settings.getGpsProviderFrequency();
    boolean sendAppStatistics = settings.isSendAppStatistics();
    int notificationIcon = settings.getNotificationIcon();
    int notificationDetailsIcon = settings.getNotificationDetailsIcon();

    deliverNotifications = preferences.getBoolean("DELIVER_NOTIFICATIONS",
        deliverNotifications);
    doTrackLocation = preferences.getBoolean("DO_LOCATION_UPDATES", doTrackLocation);
    trackingFrequency = preferences.getInt("LOCATION_UPDATES_FREQUENCY", trackingFrequency);
    gpsFrequency = preferences.getInt("GPS_PROVIDER_FREQUENCY", gpsFrequency);
    sendAppStatistics = preferences.getBoolean("SEND_APP_STATISTICS", sendAppStatistics);
    useGps = preferences.getBoolean("USE_GPS_PROVIDER", useGps);
    notificationIcon = preferences.getInt("NOTIFICATION_ICON", notificationIcon);
    notificationDetailsIcon = preferences.getInt("NOTIFICATION_DETAILS_ICON",
        notificationDetailsIcon);

    settings.setDeliverNotifications(deliverNotifications);
    settings.setDoLocationUpdates(doTrackLocation);
    settings.setLocationUpdatesFrequency(trackingFrequency);
    settings.setUseGpsProvider(useGps);
    settings.setGpsProviderFrequency(gpsFrequency);
    settings.setSendAppStatistics(sendAppStatistics);
    settings.setNotificationIcon(notificationIcon);
    settings.setNotificationDetailsIcon(notificationDetailsIcon);
  }

  /* When all is configured performs the synchronization with the stored settings */
  private void syncRegistration() {
    synchronized (lock) {
      // readApiKey has already rejected null and non-UUID keys, so in normal construction this
      // guard does not return.
      if (apiKey == null || apiKey.length() <= 0) {
        return;
      }

      // No stored id means a first registration. A stored id unlike apiKey means the manifest key
      // changed, so the old id is sent along for replacement. A matching id sends nothing.
      if (registeredCpId == null)
        registerCpId(apiKey, packageName, false);
      else if (!registeredCpId.equals(apiKey))
        changeCpId(registeredCpId, apiKey, packageName, false);

      // First run, with both keys null, creates a random UUID as the pending key. A pending key
      // that userKey does not match is resent. A userKey equal to pendingUserKey sends nothing.
      if (userKey == null && pendingUserKey == null)
        applyUserKey(UUID.randomUUID().toString(), null, false);
      else if (userKey == null || !userKey.equals(pendingUserKey))
        applyUserKey(pendingUserKey, null, false);
    }
  }

  /* Binds to the main service */
  void bindMainService(Context context) {
    Intent intent = MainService.buildServiceIntent(context);
    // BIND_AUTO_CREATE creates the service if it is not already running.
    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }

  /* Enables or disables the app statistics sending */
  private void saveSendAppStatistics(boolean sendAppStatistics) {
    // Every save method below follows the same order: put, commit, then update SdkSettings.
    preferencesEditor.putBoolean("SEND_APP_STATISTICS", sendAppStatistics);
    preferencesEditor.commit();
    settings.setSendAppStatistics(sendAppStatistics);
  }

  /**
   * The icon setters only persist locally; no service call follows.
   */
  private void saveNotificationIcon(int notificationIcon) {
    preferencesEditor.putInt("NOTIFICATION_ICON", notificationIcon);
    preferencesEditor.commit();
    settings.setNotificationIcon(notificationIcon);
  }

  private void saveNotificationDetailsIcon(int notificationDetailsIcon) {
    preferencesEditor.putInt("NOTIFICATION_DETAILS_ICON", notificationDetailsIcon);
    preferencesEditor.commit();
    settings.setNotificationDetailsIcon(notificationDetailsIcon);
  }

  /* Enables or disables the location updates */
  private void saveDoLocationUpdates(boolean doLocationUpdates) {
    preferencesEditor.putBoolean("DO_LOCATION_UPDATES", doLocationUpdates);
    preferencesEditor.commit();
    settings.setDoLocationUpdates(doLocationUpdates);
  }

  private void setDeliverNotifications(boolean deliverNotifications) {
    preferencesEditor.putBoolean("DELIVER_NOTIFICATIONS", deliverNotifications);
    preferencesEditor.commit();
    settings.setDeliverNotifications(deliverNotifications);
  }

  /* Enables or disables the use of gps updates */
  private void saveUseGpsProvider(boolean useGps) {
    preferencesEditor.putBoolean("USE_GPS_PROVIDER", useGps);
    preferencesEditor.commit();
    settings.setUseGpsProvider(useGps);
  }

  /* Sets a new frequency at which to retrieve gps locations */
  private void saveGpsProviderFrequency(int newFrequency) {
    preferencesEditor.putInt("GPS_PROVIDER_FREQUENCY", newFrequency);
    preferencesEditor.commit();
    settings.setGpsProviderFrequency(newFrequency);
  }

  /* Sets a new frequency at which to retrieve locations */
  private void saveLocationUpdatesFrequency(int newFrequency) {
    preferencesEditor.putInt("LOCATION_UPDATES_FREQUENCY", newFrequency);
    preferencesEditor.commit();
    settings.setLocationUpdatesFrequency(newFrequency);
  }

  /* Returns true if notifications delivery or location tracking is enabled */
  boolean isActive() {
    // Either notifications or location tracking on counts as active; GPS and statistics settings
    // are ignored.
    return isDeliveringNotifications() || isTrackingLocation();
  }

  /* Getters and setters for the SDK settings relevant to the user of this SDK */

  public int getGpsUsageFrequency() {
    return settings.getGpsProviderFrequency();
  }

  public int getLocationTrackingFrequency() {
    return settings.getLocationUpdatesFrequency();
  }

  public String getUserKey() {
    // Before the service confirms a key, the pending one is returned. For example, after the first
    // sync this is the random UUID from syncRegistration.
    return userKey != null ? userKey : pendingUserKey;
  }

  public boolean isDeliveringNotifications() {
    return settings.isDeliverNotifications();
  }

  public boolean isSendingAppStatistics() {
    return settings.isSendAppStatistics();
  }

  public boolean isTrackingLocation() {
    return settings.isDoLocationUpdates();
  }

  public boolean isUsingGps() {
    return settings.isUseGpsProvider();
  }

  /**
   * The local value changes at once; the service call follows asynchronously and its failure is
   * ignored.
   */
  public void setAppStatisticsSending(final boolean newSendAppStatistics) {
    saveSendAppStatistics(newSendAppStatistics);

    runWhenBound(context, new Runnable() {
      @Override
      public void run() {
        try {
          mainService.setAppStatisticsSending(apiKey, newSendAppStatistics);
        } catch (RemoteException e) {
        }
      }
    });
  }

  public void setGpsUsage(final boolean newUseGpsProvider) {
    saveUseGpsProvider(newUseGpsProvider);
    runWhenBound(context, new Runnable() {
      @Override
      public void run() {
        try {
          mainService.setGpsUsage(apiKey, newUseGpsProvider);
        } catch (RemoteException e) {
        }
      }
    });
  }

  /**
   * Returns false and changes nothing below the minimum. For example, 4 returns false, while 5 is
   * saved, sent and returns true.
   */
  public boolean setGpsUsageFrequency(final int minutes) {
    boolean result = false;
    if (minutes >= MIN_GPS_FREQUENCY) {
      saveGpsProviderFrequency(minutes);
      runWhenBound(context, new Runnable() {
        @Override
        public void run() {
          try {
            mainService.setGpsUsageFrequency(apiKey, minutes);
          } catch (RemoteException e) {
          }
        }
      });
      result = true;
    }
    return result;
  }

  /**
   * The value is persisted first, then the service call is queued through runWhenBound.
   */
  public void setLocationTracking(final boolean newDoLocationUpdates) {
        saveDoLocationUpdates(newDoLocationUpdates);
      runWhenBound(context, new Runnable() {
        @Override
        public void run() {
          try {
            mainService.setLocationTracking(apiKey, newDoLocationUpdates, 0);
          } catch (RemoteException e) {
          }
        }
      });

  }

  /**
   * Same rule as setGpsUsageFrequency, checked against MIN_UPDATES_FREQUENCY.
   */
  public boolean setLocationTrackingFrequency(final int minutes) {
    boolean result = false;
    if (minutes >= MIN_UPDATES_FREQUENCY) {
      saveLocationUpdatesFrequency(minutes);
      runWhenBound(context, new Runnable() {
        @Override
        public void run() {
          try {
            mainService.setLocationTrackingFrequency(apiKey, minutes);
          } catch (RemoteException e) {
          }
        }
      });
      result = true;
    }
    return result;
  }

  public void setNotificationDetailsIcon(int drawable) {
    saveNotificationDetailsIcon(drawable);
  }

  public void setNotificationIcon(int drawable) {
    saveNotificationIcon(drawable);
  }

  /**
   * Follows the same persist-then-queue order as the other setters.
   */
  public void setNotificationsDelivery(final boolean doDeliverNotifications) {
        setDeliverNotifications(doDeliverNotifications);
        runWhenBound(context, new Runnable() {
          @Override
          public void run() {
            try {
              mainService.setNotificationsDelivery(apiKey, doDeliverNotifications);
            } catch (RemoteException e) {
            }
          }
        });
  }

  /* Sets a new user key for the user of this device */
  public void setUserKey(String userKey, SetUserKeyListener listener) {
    // Uses the bound-service path, so the listener gets both the set and the registered callbacks.
    applyUserKey(userKey, listener, true);
  }

  public void showSettingsActivity(Context callerContext, boolean editFrequency) {
    String packageName = callerContext.getPackageName();
    String settingsActivity = SettingsActivity.class.getName();
    Intent intent = new Intent(Intent.ACTION_MAIN);
    // The explicit component uses the caller's package, so the activity must be declared in that
    // app.
    intent.setComponent(new ComponentName(packageName, settingsActivity));
    intent.putExtra("SHOW_FREQUENCY_SETTINGS", editFrequency);
    callerContext.startActivity(intent);
  }

  public void startService() {
    // Starts the service with no SERVICE_ACTION extra.
    Intent intent = MainService.buildServiceIntent(context);
    context.startService(intent);
  }
}

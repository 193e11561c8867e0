package com.ralnevan.android.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The SDK's service. It keeps the settings of every app that uses the SDK (AppRegistry), holds the
 * connection to the push server (XmppManager), registers the apps' user keys (UserKeyRegistrar),
 * sends statistics and drives the location cycle (ServiceHandler). Apps reach it through intents
 * carrying a SERVICE_ACTION and through the bound IMainService (ServiceBinder); it answers them
 * with broadcasts that MainReceiver handles.
 */
public class MainService extends Service {

	/** The SDK version, sent with the settings request and answered to SEND_RUNNING_SDK_VERSION. */
	static final int SDK_VERSION = 1050;

	/** Message codes of ServiceHandler; the values must match the ones it dispatches. */
	static final int MESSAGE_UPDATE_LOCATION = 0;
	static final int MESSAGE_CHECK_MOVEMENT = 1;
	static final int MESSAGE_SEND_COARSE_LOCATIONS = 2;
	static final int MESSAGE_RESTART = 3;
	static final int MESSAGE_CHECK_CONNECTION = 4;

	private static final long ONE_DAY = 24L * 60L * 60L * 1000L;

	/**
	 * Runs the service's background work: XMPP tasks, location lookups and the persisting of the
	 * app settings.
	 */
	interface TaskRunner {
		Future<?> submit(Runnable task);

		/** Queues the idle check behind the work already submitted. */
		void start();

		void stop();

		void init();

		void shutdown();
	}

	/** Receives the collected device statistics. */
	interface ResultCallback {
		void onResult(DeviceStatistics statistics);
	}

	/** Told when an app's validity changed, with that app's own settings. */
	interface SettingsListener {
		void onTrackingChanged(String cpId, boolean isOn, int freq);

		void onNotificationsChanged(String cpId, boolean isOn);
	}

	/**
	 * Hands notification statistics from the app's process to the service: the records are written
	 * to a bundle and sent with a start intent.
	 */
	static class StatisticsSender {
		private final Context context;

		StatisticsSender(Context context) {
			this.context = context;
		}

		public void send(List<NotificationRecord> records) {
			Bundle bundle = new Bundle();
			bundle.putInt("RECORD_COUNT", records.size());
			for (int i = 0; i < records.size(); i++) {
				records.get(i).writeToBundle(bundle, Integer.toString(i));
			}
			Intent intent = buildServiceIntent(context);
			intent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_NOTIFICATION_STATISTICS");
			intent.putExtra("NOTIFICATION_RECORDS", bundle);
			context.startService(intent);
		}

		static List<NotificationRecord> read(Bundle bundle) {
			List<NotificationRecord> records = new ArrayList<NotificationRecord>();
			int count = bundle.getInt("RECORD_COUNT");
			for (int i = 0; i < count; i++) {
				records.add(new NotificationRecord().readFromBundle(bundle, Integer.toString(i)));
			}
			return records;
		}
	}

	public static Intent buildServiceIntent(Context context) {
		return new Intent(context, MainService.class);
	}

	/** A service intent answering the settings request of the service of the given version. */
	public static Intent buildServiceIntentForVersion(Context context, int version) {
		Intent intent = buildServiceIntent(context);
		intent.putExtra("APP_SETTINGS_SERVICE_VERSION", version);
		return intent;
	}

	AppRegistry settingsStore;
	XmppManager xmppManager;
	UserKeyRegistrar registrationManager;
	String deviceId;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	XmppManager.SendDeviceStatisticsListener sendDeviceStatisticsListener;
	ConnectivityManager connectivityManager;
	ServiceHandler handler;
	TaskRunner taskRunner;
	ExecutorService executor;
	/** The apps' settings merged; null until the first merge in onCreate. */
	SdkSettings settings;
	boolean pendingRestart = false;

	private ServiceBinder binder;
	private ResultCallback deviceStatisticsForwarder;
	private ConnectivityReceiver connectivityReceiver;
	private SdkVersionReceiver sdkVersionReceiver;
	private PhoneStateListener phoneStateMonitor;
	private TelephonyManager telephonyManager;
	/** Packages removed since the last device statistics were collected. */
	private final List<AppInfo> removedApps = new ArrayList<AppInfo>();

	/** Run by AppRegistry the first time the settings are merged: asks every app for its settings. */
	private final Runnable firstLaunchTask = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent("com.ralnevan.android.sdk.SEND_SETTINGS");
			intent.putExtra("APP_SETTINGS_SERVICE_VERSION", SDK_VERSION);
			sendBroadcast(intent);
		}
	};

	private final SettingsListener settingsListener = new SettingsListener() {
		@Override
		public void onTrackingChanged(String cpId, boolean isOn, int freq) {
			setLocationTrackingFor(cpId, isOn, freq);
		}

		@Override
		public void onNotificationsChanged(String cpId, boolean isOn) {
			setMessagesSetting(cpId, isOn);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		deviceId = prefs.getString("DEVICE_ID", null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			prefsEditor.putString("DEVICE_ID", deviceId);
			prefsEditor.commit();
		}
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		executor = Executors.newSingleThreadExecutor();
		taskRunner = new TaskExecutor(this);
		taskRunner.init();
		handler = new ServiceHandler(this);
		settingsStore = new AppRegistry(this, taskRunner);
		sendDeviceStatisticsListener = new DeviceStatisticsListener(this);
		deviceStatisticsForwarder = new PacketForwarder(this);
		xmppManager = new XmppManager(this, new UserKeyConnectionCallback(this), taskRunner);
		registrationManager = new UserKeyRegistrar(xmppManager, settingsStore, deviceId, handler, settingsListener);
		binder = new ServiceBinder(this);
		initLocation();

		connectivityReceiver = new ConnectivityReceiver(this);
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		sdkVersionReceiver = new SdkVersionReceiver(this);
		registerReceiver(sdkVersionReceiver, new IntentFilter("SEND_RUNNING_SDK_VERSION"));
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateMonitor = new PhoneStateMonitor(this);
		telephonyManager.listen(phoneStateMonitor, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		refreshSettings();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			try {
				handleServiceAction(intent);
			} catch (RemoteException e) {
			}
		}
		taskRunner.start();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(sdkVersionReceiver);
		telephonyManager.listen(phoneStateMonitor, PhoneStateListener.LISTEN_NONE);
		stopLocationUpdates();
		xmppManager.disconnect();
		taskRunner.stop();
		taskRunner.shutdown();
		executor.shutdown();
		super.onDestroy();
	}

	private void handleServiceAction(Intent intent) throws RemoteException {
		String action = intent.getStringExtra("SERVICE_ACTION");
		if ("SERVICE_ACTION_REGISTER_CP_ID".equals(action)) {
			binder.registerCpId(intent.getStringExtra("APP_SETTINGS_CP_ID"),
					intent.getStringExtra("APP_SETTINGS_PACKAGE_NAME"), cpIdSaver);
		} else if ("SERVICE_ACTION_CHANGE_CP_ID".equals(action)) {
			binder.changeCpId(intent.getStringExtra("APP_SETTINGS_OLD_CP_ID"),
					intent.getStringExtra("APP_SETTINGS_NEW_CP_ID"),
					intent.getStringExtra("APP_SETTINGS_NEW_PACKAGE_NAME"), cpIdSaver);
		} else if ("SERVICE_ACTION_SET_USER_KEY".equals(action)) {
			String cpId = intent.getStringExtra("APP_SETTINGS_CP_ID");
			setUserKey(cpId, intent.getStringExtra("APP_SETTINGS_USER_KEY"), false, userKeySaver(cpId));
		} else if ("SERVICE_ACTION_REGISTER_USER_KEY_REDUNDANTLY".equals(action)) {
			String cpId = intent.getStringExtra("APP_SETTINGS_CP_ID");
			ConfiguredApp app = settingsStore.findAppByCpId(cpId);
			if (app != null) {
				String userKey = app.getPendingUserKey() != null ? app.getPendingUserKey() : app.getUserKey();
				if (userKey != null)
					setUserKey(cpId, userKey, false, userKeySaver(cpId));
			}
		} else if ("SERVICE_ACTION_SEND_SETTINGS".equals(action)) {
			saveAppSettings(intent);
		} else if ("SERVICE_ACTION_PACKAGE".equals(action)) {
			// A replaced package stays installed; only real removals are kept for the statistics.
			if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getStringExtra("PACKAGE_ACTION"))
					&& !intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
				AppInfo info = new AppInfo();
				info.setPackageName(intent.getStringExtra("PACKAGE_NAME"));
				info.setUninstalledTime(System.currentTimeMillis());
				synchronized (removedApps) {
					removedApps.add(info);
				}
			}
		} else if ("SERVICE_ACTION_DEVICE_STATISTICS".equals(action)) {
			sendDeviceStatistics("DEVICE_STATISTICS_RATE_LIMIT".equals(intent.getStringExtra("DEVICE_STATISTICS_RATE")));
		} else if ("SERVICE_ACTION_NOTIFICATION_STATISTICS".equals(action)) {
			Bundle records = intent.getBundleExtra("NOTIFICATION_RECORDS");
			if (records != null)
				xmppManager.sendNotificationStatistics(StatisticsSender.read(records));
		}
	}

	/** Tells the app whose cp id was registered through an intent to store it. */
	private final IRegisterCpIdListener cpIdSaver = new IRegisterCpIdListener.Stub() {
		@Override
		public void onCpIdRegistered(String cpId) throws RemoteException {
			Intent intent = new Intent("com.ralnevan.android.sdk.SAVE_REGISTERED_CP_ID");
			intent.putExtra("APP_SETTINGS_CP_ID", cpId);
			sendToApp(cpId, intent);
		}
	};

	/** Tells the app whose user key was set through an intent to store it once confirmed. */
	private ISetUserKeyListener userKeySaver(final String cpId) {
		return new ISetUserKeyListener.Stub() {
			@Override
			public void onUserKeyRegistered(String userKey, boolean registered, String details) throws RemoteException {
				if (registered) {
					Intent intent = new Intent("com.ralnevan.android.sdk.SAVE_USER_KEY");
					intent.putExtra("APP_SETTINGS_USER_KEY", userKey);
					sendToApp(cpId, intent);
				}
			}

			@Override
			public void onUserKeySet(String userKey) throws RemoteException {
			}
		};
	}

	private void sendToApp(String cpId, Intent intent) {
		ConfiguredApp app = settingsStore.findAppByCpId(cpId);
		if (app != null && app.getPackageName() != null)
			intent.setPackage(app.getPackageName());
		sendBroadcast(intent);
	}

	/** Takes an app's answer to the settings request. */
	private void saveAppSettings(Intent intent) {
		String cpId = intent.getStringExtra("APP_SETTINGS_CP_ID");
		if (cpId == null || cpId.length() == 0)
			return;
		ConfiguredApp app = settingsStore.findAppByCpId(cpId);
		if (app == null) {
			app = new ConfiguredApp();
			app.setCpId(cpId);
		}
		app.setPackageName(intent.getStringExtra("APP_SETTINGS_PACKAGE_NAME"));
		if (intent.getStringExtra("APP_SETTINGS_USER_KEY") != null)
			app.setUserKey(intent.getStringExtra("APP_SETTINGS_USER_KEY"));
		if (intent.getStringExtra("APP_SETTINGS_PENDING_USER_KEY") != null)
			app.setPendingUserKey(intent.getStringExtra("APP_SETTINGS_PENDING_USER_KEY"));
		SdkSettings s = app.getSettings();
		s.setDeliverNotifications(intent.getBooleanExtra("APP_SETTINGS_DELIVER_NOTIFICATIONS", s.isDeliverNotifications()));
		s.setDoLocationUpdates(intent.getBooleanExtra("APP_SETTINGS_TRACK_LOCATION", s.isDoLocationUpdates()));
		s.setLocationUpdatesFrequency(intent.getIntExtra("APP_SETTINGS_LOCATION_TRACKING_FREQUENCY", s.getLocationUpdatesFrequency()));
		s.setUseGpsProvider(intent.getBooleanExtra("APP_SETTINGS_USE_GPS", s.isUseGpsProvider()));
		s.setGpsProviderFrequency(intent.getIntExtra("APP_SETTINGS_GPS_USAGE_FREQUENCY", s.getGpsProviderFrequency()));
		s.setSendAppStatistics(intent.getBooleanExtra("APP_SETTINGS_SEND_APP_STATISTICS", s.isSendAppStatistics()));
		if (!settingsStore.addApp(app))
			settingsStore.persistApp(app);
		refreshSettings();
	}

	/**
	 * Sends the device statistics when an app wants app statistics; a limited rate sends them at
	 * most once a day, counted from the last send the server answered.
	 */
	private void sendDeviceStatistics(boolean rateLimited) {
		if (!settings.isSendAppStatistics())
			return;
		long last = prefs.getLong("LAST_DEVICE_STATISTICS_TIMESTAMP", 0L);
		if (rateLimited && System.currentTimeMillis() - last < ONE_DAY)
			return;
		taskRunner.submit(new Runnable() {
			@Override
			public void run() {
				DeviceStatistics statistics = new DeviceStatistics();
				for (PackageInfo pkg : getPackageManager().getInstalledPackages(0)) {
					AppInfo info = new AppInfo();
					info.setPackageName(pkg.packageName);
					info.setInstalledTime(pkg.firstInstallTime);
					statistics.addApp(info);
				}
				synchronized (removedApps) {
					for (AppInfo info : removedApps)
						statistics.addApp(info);
					removedApps.clear();
				}
				deviceStatisticsForwarder.onResult(statistics);
			}
		});
	}

	/** Re-merges the apps' settings and starts or stops what the change asks for. */
	void refreshSettings() {
		boolean wasTracking = settings != null && settings.isDoLocationUpdates();
		boolean wasDelivering = settings != null && settings.isDeliverNotifications();
		settings = settingsStore.mergeSettings(firstLaunchTask);
		if (settings.isDoLocationUpdates() && !wasTracking)
			dispatchStartSetLocation(true);
		else if (!settings.isDoLocationUpdates() && wasTracking)
			stopLocationUpdates();
		if (settings.isDeliverNotifications() && !wasDelivering)
			xmppManager.connectManually();
		else if (!settings.isDeliverNotifications() && wasDelivering)
			xmppManager.resumeConnection(null);
		if ((wasTracking || wasDelivering) && !settings.isAnyEnabled())
			taskRunner.start();
	}

	/** Stops the service when no app wants notifications or location tracking. */
	void stopIfIdle() {
		if (settings != null && !settings.isAnyEnabled()) {
			registrationManager.onIdle();
			stopSelf();
		}
	}

	/** Run when a data connection comes up: resumes the location cycle a lost network stopped. */
	void runPeriodicCheck() {
		if (pendingRestart && settings.isDoLocationUpdates()) {
			pendingRestart = false;
			handler.removeMessages(MESSAGE_CHECK_CONNECTION);
			dispatchStartSetLocation(true);
		}
	}

	/**
	 * Schedules the next step of the location cycle after delay ms: an update check, preceded by a
	 * send of the providers' last known locations when withCoarseLocations is set.
	 */
	void scheduleSync(boolean withCoarseLocations, long delay) {
		handler.removeMessages(MESSAGE_SEND_COARSE_LOCATIONS);
		handler.removeMessages(MESSAGE_UPDATE_LOCATION);
		if (withCoarseLocations)
			handler.sendEmptyMessageDelayed(MESSAGE_SEND_COARSE_LOCATIONS, delay);
		handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_LOCATION, delay);
	}

	/** (Re)requests the device's location updates; with startCycle the update cycle starts at once. */
	void dispatchStartSetLocation(boolean startCycle) {
		handler.sendEmptyMessage(MESSAGE_RESTART);
		if (startCycle)
			scheduleSync(false, 0);
	}

	private void stopLocationUpdates() {
		for (int what = MESSAGE_UPDATE_LOCATION; what <= MESSAGE_CHECK_CONNECTION; what++)
			handler.removeMessages(what);
		if (locationManager != null && locationListener != null)
			locationManager.removeUpdates(locationListener);
	}

	/** Sets the app statistics sending of an app (ServiceBinder.setAppStatisticsSending). */
	void setAppStatisticsSetting(String cpId, boolean isOn) {
		ConfiguredApp app = settingsStore.findAppByCpId(cpId);
		if (app != null) {
			app.getSettings().setSendAppStatistics(isOn);
			settingsStore.persistApp(app);
			refreshSettings();
		}
	}

	/** Turns an app's location tracking on or off; a frequency under 5 leaves the stored one. */
	void setLocationTrackingFor(String cpId, boolean isOn, int freq) {
		ConfiguredApp app = settingsStore.findAppByCpId(cpId);
		if (app != null) {
			app.getSettings().setDoLocationUpdates(isOn);
			if (freq >= PersistentLocationManager.MIN_UPDATES_FREQUENCY)
				app.getSettings().setLocationUpdatesFrequency(freq);
			settingsStore.persistApp(app);
			refreshSettings();
		}
	}

	void setMessagesSetting(String cpId, boolean isOn) {
		ConfiguredApp app = settingsStore.findAppByCpId(cpId);
		if (app != null) {
			app.getSettings().setDeliverNotifications(isOn);
			settingsStore.persistApp(app);
			refreshSettings();
		}
	}

	void setUserKey(String cpId, String userKey, boolean relocation, ISetUserKeyListener listener) throws RemoteException {
		registrationManager.setUserKey(cpId, userKey, relocation, listener);
	}

	LocationManager locationManager;
	LocationListener locationListener;
	LocationRecord locationInfo;
	LocationHistory locationHistory;
	long lastLocationTime;
	long lastLocationSentTime;
	int movementState;

	interface LocationCallback {
		void onLocationSent(LocationRecord locationInfo);
	}

	void initLocation() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationHistory = LocationHistory.getInstance();
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// A fix only renews the record; the update cycle sends it at the tracking interval.
				lastLocationTime = System.currentTimeMillis();
				locationInfo = buildLocationInfo(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
	}

	/**
	 * A new record holding the fix in its provider's lookup (a network fix counts as a wifi lookup
	 * while wifi is connected, else as a cell lookup), the other lookups of the current record, and
	 * the cell tower and wifi networks the device sees now.
	 */
	private LocationRecord buildLocationInfo(Location fix) {
		LocationRecord record = new LocationRecord();
		LocationRecord previous = locationInfo;
		if (previous != null) {
			record.setCellLookup(previous.getCellLookup());
			record.setWifiLookup(previous.getWifiLookup());
			record.setGpsLookup(previous.getGpsLookup());
		}
		LocationData lookup = new LocationData(fix);
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (LocationManager.GPS_PROVIDER.equals(fix.getProvider()))
			record.setGpsLookup(lookup);
		else if (wifiInfo != null && wifiInfo.isConnected())
			record.setWifiLookup(lookup);
		else
			record.setCellLookup(lookup);
		record.setDeviceId(deviceId);
		record.setProvider(record.getBestProvider());

		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		CellLocation cell = phone.getCellLocation();
		if (cell instanceof GsmCellLocation) {
			CellTower tower = new CellTower();
			String operator = phone.getNetworkOperator();
			if (operator != null && operator.length() > 3) {
				tower.setMcc(Integer.parseInt(operator.substring(0, 3)));
				tower.setMnc(Integer.parseInt(operator.substring(3)));
			}
			tower.setLac(((GsmCellLocation) cell).getLac());
			tower.setCellId(((GsmCellLocation) cell).getCid());
			tower.setPrimary(true);
			record.getCellTowers().add(tower);
		}
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo connection = wifi.getConnectionInfo();
		List<ScanResult> scanResults = wifi.getScanResults();
		if (scanResults != null) {
			for (ScanResult result : scanResults) {
				boolean connected = connection != null && result.BSSID != null && result.BSSID.equals(connection.getBSSID());
				record.getWifiNetworks().add(new WifiAccessPoint(result.BSSID, result.SSID, result.level, connected));
			}
		}
		return record;
	}

	void scheduleLocationMessage(long delay) {
		handler.removeMessages(MESSAGE_UPDATE_LOCATION);
		handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_LOCATION, delay);
	}

	/** The next update check comes after the tracking interval. */
	void scheduleNextLocation() {
		scheduleLocationMessage(settings.getLocationUpdatesFrequency() * 60L * 1000L);
	}

	/** Sends the record, for the apps that track the location, as a locationupdate. */
	void sendLocationInfo(LocationRecord locationInfo) {
		locationInfo.setSubscribedCpIds(settingsStore.getRegisteredCpIds());
		locationInfo.setClientTimestamp(System.currentTimeMillis());
		xmppManager.sendClientInfo(locationInfo.describe(), deviceId);
		lastLocationSentTime = System.currentTimeMillis();
		locationHistory.addLocation(locationInfo);
	}

	/** Builds the record from the last known network fix, and GPS fix when GPS is on. */
	void sendCurrentLocation(LocationCallback callback) {
		List<String> providers = new ArrayList<String>();
		providers.add(LocationManager.NETWORK_PROVIDER);
		if (settings.isUseGpsProvider())
			providers.add(LocationManager.GPS_PROVIDER);
		for (String provider : providers) {
			Location fix = locationManager.isProviderEnabled(provider) ? locationManager.getLastKnownLocation(provider) : null;
			if (fix != null)
				locationInfo = buildLocationInfo(fix);
		}
		if (locationInfo != null)
			callback.onLocationSent(locationInfo);
		else
			scheduleLocationMessage(5L * 60L * 1000L);
	}

	/** Takes the fix into the record and sends it. */
	void sendLocation(Location location, LocationCallback callback) {
		locationInfo = buildLocationInfo(location);
		sendLocationInfo(locationInfo);
		callback.onLocationSent(locationInfo);
	}

	/**
	 * Requests network fixes at the tracking frequency and, when GPS is on, GPS fixes at the GPS
	 * frequency; nothing while no app tracks the location.
	 */
	void requestGpsUpdates() {
		if (!settings.isDoLocationUpdates())
			return;
		List<String> available = locationManager.getAllProviders();
		if (available.contains(LocationManager.NETWORK_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					settings.getLocationUpdatesFrequency() * 60L * 1000L, 0f, locationListener);
		if (settings.isUseGpsProvider() && available.contains(LocationManager.GPS_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					settings.getGpsProviderFrequency() * 60L * 1000L, 0f, locationListener);
	}

	/**
	 * Hands a pushed notification to the app of its cp id as the SHOW_NOTIFICATION broadcast that
	 * MainReceiver turns into a status bar notification.
	 */
	void showNotification(NotificationPacket packet) {
		// NotificationProvider keeps the message's notificationId as the name; the body also fills
		// the summary, which is the ticker.
		String cpId = packet.getCpId();
		Intent intent = new Intent("com.ralnevan.android.sdk.SHOW_NOTIFICATION");
		intent.putExtra("NOTIFICATION_ID", packet.getNotificationName());
		intent.putExtra("NOTIFICATION_CP_ID", cpId);
		intent.putExtra("NOTIFICATION_TICKER", packet.getPromotionSummary());
		intent.putExtra("NOTIFICATION_TITLE", packet.getPromotionSubject());
		intent.putExtra("NOTIFICATION_DETAILS", packet.getPromotionBody());
		intent.putExtra("NOTIFICATION_URL", packet.getUrl());
		if (packet.getGroupId() != null)
			intent.putExtra("NOTIFICATION_GROUP_ID", packet.getGroupId().intValue());
		intent.putExtra("NOTIFICATION_SHOW_THUMBS", packet.getShowThumbs());
		intent.putExtra("NOTIFICATION_ACTION_COMPONENT", packet.getComponent());
		intent.putExtra("NOTIFICATION_ACTION_LABEL", packet.getLabel());
		intent.putExtra("NOTIFICATION_ACTION_NAME", packet.getAction());
		intent.putExtra("NOTIFICATION_ACTION_CATEGORIES", packet.getCategories());
		intent.putExtra("NOTIFICATION_ACTION_DATA", packet.getData());
		if (packet.getLatitude() != null)
			intent.putExtra("NOTIFICATION_LOCATION_LATITUDE", packet.getLatitude().doubleValue());
		if (packet.getLongitude() != null)
			intent.putExtra("NOTIFICATION_LOCATION_LONGITUDE", packet.getLongitude().doubleValue());
		// MainReceiver's filter for the notification broadcasts takes notif:// data only.
		intent.setData(Uri.parse("notif://notification.ralnevan.com/" + cpId + "/" + System.currentTimeMillis()));
		sendToApp(cpId, intent);
	}
}

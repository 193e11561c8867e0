package com.ralnevan.android.sdk;

import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

/**
 * This class provides a handler for the location and connection messages of
 * the main service.
 * 
 */
class ServiceHandler extends Handler {
	/**
	 * Message codes dispatched by handleMessage; the same values are used with service.handler, so
	 * they must stay distinct.
	 */
	private static final int MESSAGE_UPDATE_LOCATION = 0;
	private static final int MESSAGE_CHECK_MOVEMENT = 1;
	private static final int MESSAGE_SEND_COARSE_LOCATIONS = 2;
	private static final int MESSAGE_RESTART = 3;
	private static final int MESSAGE_CHECK_CONNECTION = 4;

	private static final int MOVEMENT_STATE_STOPPING = 1;

	/**
	 * Delays in milliseconds, e.g. 15000 ms is a quarter minute and 300000 ms is five minutes.
	 */
	private static final long MINUTES_0_25 = 15000L;
	private static final long MINUTES_5 = 300000L;
	private static final long MINUTES_10 = 600000L;
	private static final long MINUTES_30 = 1800000L;

	private final MainService service;

	ServiceHandler(final MainService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(final Message msg) {
		// Each branch either does its work or reschedules itself, so the service keeps cycling
		// through these messages.
		switch (msg.what) {
			case MESSAGE_UPDATE_LOCATION:
				// Get the current network connections
				final NetworkInfo mobNetInfo = service.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				final NetworkInfo wifiNetInfo = service.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// Check if the connection exists
				final boolean connected = (wifiNetInfo != null && wifiNetInfo.isConnected()) || (mobNetInfo != null && mobNetInfo.isConnected());
				// With no network, pending location work is dropped and only a connection check
				// stays queued, with a restart marked as pending.
				if (!connected) {
					// Cancel the pending location work and check the
					// connection again in five minutes.
					service.handler.removeMessages(MESSAGE_SEND_COARSE_LOCATIONS);
					service.handler.removeMessages(MESSAGE_UPDATE_LOCATION);
					service.pendingRestart = true;

					// Removing first keeps at most one connection check queued.
					service.handler.removeMessages(MESSAGE_CHECK_CONNECTION);
					service.handler.sendEmptyMessageDelayed(MESSAGE_CHECK_CONNECTION, MINUTES_5);

				} else if ((System.currentTimeMillis() - service.lastLocationSentTime) > (service.settings.getLocationUpdatesFrequency() * 60L * 1000L)) {
					// If it has been too long, check if the location is allowed
					// before trying to send.
					final boolean isAllowed = (service.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
							|| (service.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

					// Sync interval has elapsed: retry in 30 minutes when neither GPS nor network
					// location is enabled, otherwise in 15 seconds.
					if (!isAllowed) {
						service.scheduleSync(true, MINUTES_30);
					} else {
						service.scheduleSync(true, MINUTES_0_25);
					}

				} else {
					// Time since the last location fix; within 15 seconds of it the update is
					// deferred until the window ends.
					final long diffLastUpdate = System.currentTimeMillis() - service.lastLocationTime;
					if (diffLastUpdate > MINUTES_0_25) {
						// Starts just over ten minutes so that, with no best lookup, the
						// ten-minute test below fails and the message is rescheduled.
						long lastLookupAt = MINUTES_10 + 1;

						if (service.locationInfo != null) {
							final LocationData bestLookup = service.locationInfo.getBestLookup();
							if (bestLookup != null) {
								lastLookupAt = System.currentTimeMillis() - bestLookup.getTimestamp();
							}
						}

						if ((lastLookupAt) > MINUTES_10) {
							service.scheduleLocationMessage(MINUTES_5);
						} else {
							// Location sending runs on the task runner, not on the handler's
							// thread.
							service.taskRunner.submit(new Runnable() {
								@Override
								public void run() {
									final MainService.LocationCallback locationInfoTracker = new MainService.LocationCallback() {

										@Override
										public void onLocationSent(final LocationRecord locationInfo) {
											// Send the current location info
											service.sendLocationInfo(locationInfo);
											service.scheduleNextLocation();
										}
									};

									// Without cached location info a fresh lookup is made;
									// otherwise the cached record is sent straight away.
									if (service.locationInfo == null) {
										service.sendCurrentLocation(locationInfoTracker);
									} else {
										locationInfoTracker.onLocationSent(service.locationInfo);
									}
								}
							});
						}
					} else {
						// Waits out the rest of the 15-second window plus one second; e.g. 5000 ms
						// since the last fix gives 11000 ms.
						service.scheduleLocationMessage(MINUTES_0_25 - diffLastUpdate + 1000);
					}
				}
				break;
			case MESSAGE_CHECK_MOVEMENT:
				// Syncs only if there was no fix for five minutes and the device is not stopping
				// or the record has changed since the last one sent.
				if (((System.currentTimeMillis() - service.lastLocationTime) > MINUTES_5) && ((service.movementState != MOVEMENT_STATE_STOPPING)
						|| (!Comparer.areEqual(service.locationInfo, service.locationHistory.getLastLocation())))) {
					// 15000 / 3 gives a 5-second delay.
					service.scheduleSync(false, MINUTES_0_25 / 3);
				}
				break;
			case MESSAGE_SEND_COARSE_LOCATIONS:
				// Each enabled provider with a last known fix sends it, so up to two sends and two
				// sync schedules can follow.
				service.taskRunner.submit(new Runnable() {

					@Override
					public void run() {
						final MainService.LocationCallback scheduleSyncLocCb = new MainService.LocationCallback() {

							@Override
							public void onLocationSent(final LocationRecord locationInfo) {
								service.scheduleSync(false, MINUTES_0_25 / 3);
							}
						};

						// Get the last gps location and send it.
						if (service.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							final Location location = service.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (location != null) {
								service.sendLocation(location, scheduleSyncLocCb);
							}
						}

						// Get the last network location and send it.
						if (service.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							final Location location = service.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if (location != null) {
								service.sendLocation(location, scheduleSyncLocCb);
							}
						}
					}
				});
				break;
			case MESSAGE_RESTART:
				// Listener is removed before GPS updates are requested again.
				service.locationManager.removeUpdates(service.locationListener);
				service.requestGpsUpdates();
				break;
			case MESSAGE_CHECK_CONNECTION:
				// Get the current network connection
				final NetworkInfo mobNetInfoConn = service.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				final NetworkInfo wifiNetInfoConn = service.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				final boolean connectedMsg = (wifiNetInfoConn != null && wifiNetInfoConn.isConnected())
						|| (mobNetInfoConn != null && mobNetInfoConn.isConnected());

				// Once connected again, the normal cycle resumes via scheduleSync; until then the
				// check repeats every five minutes.
				if (connectedMsg) {
					// Re-enter the update cycle.
					service.scheduleSync(false, MINUTES_0_25);
				} else {
					// Check again in five minutes.
					service.handler.sendEmptyMessageDelayed(MESSAGE_CHECK_CONNECTION, MINUTES_5);
				}
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}
}

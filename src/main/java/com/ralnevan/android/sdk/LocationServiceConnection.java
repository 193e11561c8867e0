/*
 * Binds PersistentLocationManager to the main service. Once connected, it runs the manager's
 * queued actions on the executor and unbinds when the queue is empty. On disconnection it clears
 * the service handle and binds again if actions remain.
 */
package com.ralnevan.android.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class LocationServiceConnection implements ServiceConnection {

    final PersistentLocationManager locationManager;

    LocationServiceConnection(PersistentLocationManager persistentLocationManager) {
        locationManager = persistentLocationManager;
    }

	private void clearService() {
	    synchronized (locationManager.bindLock) {
	    	locationManager.mainService = null;
	    }
	}

	@Override
	public void onServiceConnected(ComponentName className, final IBinder service) {
	    // The service handle is set without bindLock, before the drain task is queued on the
	    // executor.
	    locationManager.mainService = IMainService.Stub.asInterface(service);
	    locationManager.executor.submit(new Runnable() {
			@Override public void run() {
				// Each pass holds bindLock for one action only, so other threads can queue actions
				// between passes. A null handle means the connection was lost, and draining stops.
				do {
					synchronized (locationManager.bindLock) {
						if (locationManager.mainService == null)
							return;
						if (locationManager.pendingActions.size() > 0) {
							Runnable r = locationManager.pendingActions.poll();
							if (r != null) {
								r.run();
							}
						}
						// The handle is cleared and the service unbound while the lock is still
						// held, so no newly queued action can see a handle that is about to go
						// away.
						if (locationManager.pendingActions.size() == 0) {
							LocationServiceConnection.this.clearService();
							locationManager.context.unbindService(locationManager.serviceConnection);
							return;
						}
					}
				} while (locationManager.pendingActions.size() > 0);
			}
	    });
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		synchronized (locationManager.bindLock) {
			locationManager.mainService = null;
		}
		locationManager.executor.submit(new Runnable() {
			@Override public void run() {
				synchronized (locationManager.bindLock) {
					// Binding again only when actions are still waiting means no connection is
					// kept with nothing to run.
					if (locationManager.pendingActions.size() > 0)
						locationManager.bindMainService(locationManager.context);
				}
			}
		});
	}
}

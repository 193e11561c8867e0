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
	    synchronized (locationManager.serviceLock) {
	    	locationManager.mainService = null;
	    }
	}

	@Override
	public void onServiceConnected(ComponentName className, final IBinder service) {
		System.currentTimeMillis();
	    // The service handle is set without serviceLock, before the drain task is queued on the
	    // executor.
	    locationManager.mainService = IMainService.Stub.asInterface(service);
	    // Runs one pending task per lock hold until the queue is empty, then drops the handle and
	    // unbinds. A disconnect that nulls mainService stops the drain early.
	    locationManager.executor.submit(new Runnable() {
			@Override public void run() {
				do {
					synchronized (locationManager.serviceLock) {
						if (locationManager.mainService == null)
							return;
						if (locationManager.pendingTasks.size() > 0) {
							Runnable r = locationManager.pendingTasks.poll();
							if (r != null) {
								r.run();
							}
						}
						if (locationManager.pendingTasks.size() == 0) {
							LocationServiceConnection.this.clearService();
							locationManager.context.unbindService(locationManager.serviceConnection);
							return;
						}
					}
				} while (locationManager.pendingTasks.size() > 0);
			}
	    });
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		System.currentTimeMillis();
		// Nulling the handle under the lock makes a running drain loop return at its next check.
		synchronized (locationManager.serviceLock) {
			locationManager.mainService = null;
		}
		// Rebinds only if tasks are still waiting, so an idle disconnect does not restart the
		// service.
		locationManager.executor.submit(new Runnable() {
			@Override public void run() {
				synchronized (locationManager.serviceLock) {
					if (locationManager.pendingTasks.size() > 0)
						locationManager.bindToService(locationManager.context);
				}
			}
		});
	}
}

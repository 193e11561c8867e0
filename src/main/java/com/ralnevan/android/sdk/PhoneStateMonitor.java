/*
 * Triggers the service's periodic check each time the mobile data connection reports the connected
 * state; after the default handling runs, other data states do nothing.
 */
package com.ralnevan.android.sdk;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class PhoneStateMonitor extends PhoneStateListener {
    final MainService service;

    PhoneStateMonitor(MainService service) {
        this.service = service;
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
        super.onDataConnectionStateChanged(state);

        if (state == TelephonyManager.DATA_CONNECTED) {
            service.runPeriodicCheck();
        }

    }
}

package com.ralnevan.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;

/**
 * Listens for changes to the network connectivity status and runs the service's periodic check
 * once a connection is available.
 */
class ConnectivityReceiver extends BroadcastReceiver {
    final MainService service;

    ConnectivityReceiver(MainService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        /*
         * Only a change to a connected state matters here. When the broadcast carries no
         * network info, the wifi connection is checked instead.
         */
        boolean isConnected = false;
        // A missing extra comes back as null, which fails the instanceof test and falls through to
        // the wifi check.
        Parcelable networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (networkInfo instanceof NetworkInfo) {
            NetworkInfo.State connState = ((NetworkInfo) networkInfo).getState();
            isConnected = connState != null && NetworkInfo.State.CONNECTED.equals(connState);
        } else {
            // Without network info, only the wifi state decides, so a mobile-only connection does
            // not trigger the check from here.
            NetworkInfo wifiInfo = service.connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo.isConnected()) isConnected = true;
        }
        if (isConnected) {
            service.runPeriodicCheck();
        }
    }
}

package com.ralnevan.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Answers a broadcast request for the running SDK version by broadcasting this SDK's version
 * code back.
 */
class SdkVersionReceiver extends BroadcastReceiver {
    final MainService service;

    SdkVersionReceiver(MainService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent broadcastIntent) {
        // Other actions are ignored.
        if ("SEND_RUNNING_SDK_VERSION".equals(broadcastIntent.getAction())) {
            Intent recvIntent = new Intent("RECEIVE_RUNNING_SDK_VERSION");
            // The reply carries MainService.SDK_VERSION under SDK_VERSION and is sent as a new
            // broadcast, not as a result of this one.
            recvIntent.putExtra("SDK_VERSION", MainService.SDK_VERSION);
            context.sendBroadcast(recvIntent);
        }
    }
}

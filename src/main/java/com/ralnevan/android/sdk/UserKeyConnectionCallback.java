package com.ralnevan.android.sdk;

import java.util.List;

class UserKeyConnectionCallback implements XmppManager.ConnectionCallback {
    final MainService service;

    UserKeyConnectionCallback(MainService service) {
        this.service = service;
    }

    @Override
    public void onConnected() {
        if (service.registrationManager != null) {
            service.registrationManager.onConnected();
        }
    }

    @Override
    public void onAlreadyConnected() {
    }

    @Override
    public void onConnectionFailed(Exception ex) {
        String errMsg = ex.getMessage();
        // an authorization failure: register the user keys of all stored apps again
        if (errMsg != null && errMsg.contains("401")) {
            List<ConfiguredApp> unRegApps = service.settingsStore.getApps();
            if (unRegApps != null) {
                for (ConfiguredApp app : unRegApps) {
                    final String userKey = app.getUserKey();
                    final String cpId = app.getCpId();
                    service.xmppManager.registerUserKey(cpId, userKey, service.deviceId, false, null, null);
                }
            }
        }
    }
}

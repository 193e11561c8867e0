/*
 * Hands each DeviceStatistics result to service.xmppManager for sending, with the service's shared
 * sendDeviceStatisticsListener receiving the outcome.
 */
package com.ralnevan.android.sdk;

/**
 * Sends collected device statistics through the XMPP manager.
 */
class PacketForwarder implements MainService.ResultCallback {
    final MainService service;

    PacketForwarder(MainService service) {
        this.service = service;
    }

    @Override
    public void onResult(DeviceStatistics statistics) {
        service.xmppManager.sendDeviceStatistics(statistics, service.sendDeviceStatisticsListener);
    }
}

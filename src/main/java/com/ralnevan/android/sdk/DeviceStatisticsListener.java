package com.ralnevan.android.sdk;

/**
 * Saves the timestamp of the last successful sending of device statistics.
 */
class DeviceStatisticsListener implements XmppManager.SendDeviceStatisticsListener {
    final MainService service;

    DeviceStatisticsListener(MainService service) {
        this.service = service;
    }

    @Override
    public void onSuccess() {
        // Wall-clock milliseconds.
        service.prefsEditor.putLong("LAST_DEVICE_STATISTICS_TIMESTAMP", System.currentTimeMillis());
        // commit() writes synchronously, so the timestamp is stored before onSuccess returns.
        service.prefsEditor.commit();
    }
}

/*
 * Serves the binder interface through which client apps, each identified by a cpId, register and
 * change their per-app settings in service.settingsStore. Queries read the matching
 * ConfiguredApp's SdkSettings and fall back to fixed defaults when the cpId is unknown. Setters
 * persist the app and then call service.refreshSettings so the service's combined settings pick up
 * the change, while several setters hand the work to MainService directly.
 */
package com.ralnevan.android.sdk;

import android.os.RemoteException;

class ServiceBinder extends IMainService.Stub {
    final MainService service;

    ServiceBinder(MainService service) {
        this.service = service;
    }

    @Override
    public void changeCpId(String oldCpId, String newCpId, String packageName, IRegisterCpIdListener listener) throws RemoteException {

        // Both ids must be non-empty, otherwise nothing happens and the listener is not called. If
        // no app has oldCpId, nothing is stored and the listener still receives the old id, so the
        // id passed back shows whether the rename took place.
        if (oldCpId != null && oldCpId.length() > 0 && newCpId != null && newCpId.length() > 0) {
            ConfiguredApp app = service.settingsStore.findAppByCpId(oldCpId);
            String registeredApp = oldCpId;
            if (app != null) {
                registeredApp = newCpId;
                app.setCpId(newCpId);
                app.setPackageName(packageName);
                service.settingsStore.persistApp(app);
            }
            if (listener != null) listener.onCpIdRegistered(registeredApp);
        }
    }

    @Override
    public int getGpsUsageFrequency(String cpId) throws RemoteException {
        ConfiguredApp app = service.settingsStore.findAppByCpId(cpId);
        if (app != null) {
            SdkSettings settings = app.getSettings();
            return settings.getGpsProviderFrequency();
        } else {
            // Defaults for an unknown cpId across these queries: GPS frequency 20, tracking
            // frequency 5, notifications on, app statistics off, tracking on, GPS off and a null
            // user key.
            return 20;
        }
    }

    @Override
    public int getLocationTrackingFrequency(String cpId) throws RemoteException {
        ConfiguredApp app = service.settingsStore.findAppByCpId(cpId);
        if (app != null) {
            SdkSettings settings = app.getSettings();
            return settings.getLocationUpdatesFrequency();
        } else {
            return 5;
        }
    }

    @Override
    public String getUserKey(String cpId) throws RemoteException {
        String userKey = null;
        ConfiguredApp app = service.settingsStore.findAppByCpId(cpId);
        if (app != null) {
            userKey = app.getUserKey();
        }
        return userKey;
    }

    @Override
    public boolean isDeliveringNotifications(String cpId) throws RemoteException {
        ConfiguredApp app = service.settingsStore.findAppByCpId(cpId);
        if (app != null) {
            SdkSettings settings = app.getSettings();
            return settings.isDeliverNotifications();
        } else {
            return true;
        }
    }

    @Override
    public boolean isSendingAppStatistics(String cpId) throws RemoteException {
        ConfiguredApp app = service.settingsStore.findAppByCpId(cpId);
        if (app != null) {
            SdkSettings settings = app.getSettings();
            return settings.isSendAppStatistics();
        } else {
            return false;
        }
    }

    @Override
    public boolean isTrackingLocation(String cpId) throws RemoteException {
        ConfiguredApp app = service.settingsStore.findAppByCpId(cpId);
        if (app != null) {
            SdkSettings settings = app.getSettings();
            return settings.isDoLocationUpdates();
        } else {
            return true;
        }
    }

    @Override
    public boolean isUsingGps(String cpId) throws RemoteException {
        ConfiguredApp app = service.settingsStore.findAppByCpId(cpId);
        if (app != null) {
            SdkSettings settings = app.getSettings();
            return settings.isUseGpsProvider();
        } else {
            return false;
        }
    }

    @Override
    public void registerCpId(String cpId, String packageName, IRegisterCpIdListener listener) throws RemoteException {
        // A null or empty cpId is ignored. The app is stored before its current settings are
        // replayed through this binder's setters, because each setter looks the app up by cpId;
        // the replay passes 0 as the tracking frequency, and the listener is told only after it
        // finishes.
        if (cpId != null && cpId.length() > 0) {
            ConfiguredApp app = service.settingsStore.findAppByCpId(cpId);
            if (app == null) app = new ConfiguredApp();
            app.setCpId(cpId);
            app.setPackageName(packageName);
            service.settingsStore.addApp(app);
            SdkSettings settings = app.getSettings();
            setNotificationsDelivery(cpId, settings.isDeliverNotifications());
            setLocationTracking(cpId, settings.isDoLocationUpdates(), 0);
            setLocationTrackingFrequency(cpId, settings.getLocationUpdatesFrequency());
            setGpsUsage(cpId, settings.isUseGpsProvider());
            setGpsUsageFrequency(cpId, settings.getGpsProviderFrequency());
            if (listener != null) listener.onCpIdRegistered(cpId);
        }
    }

    @Override
    public void setAppStatisticsSending(String cpId, boolean isOn) throws RemoteException {
        // Statistics, tracking, notification and user key changes are handled entirely by
        // MainService; this binder does not look the app up first.
        service.setAppStatisticsSetting(cpId, isOn);
    }

    @Override
    public void setGpsUsage(String cpId, boolean isOn) throws RemoteException {
        // The combined GPS flag must be read before refreshSettings, because the location start is
        // dispatched only when that flag turns from off to on while tracking is enabled; if it was
        // already on, nothing new starts. An unknown cpId changes nothing.
        boolean prevGpsProvOn = service.settings.isUseGpsProvider();
        ConfiguredApp app = service.settingsStore.findAppByCpId(cpId);
        if (app != null) {
            app.getSettings().setUseGpsProvider(isOn);
            service.settingsStore.persistApp(app);
            service.refreshSettings();
            if (service.settings.isDoLocationUpdates() && !prevGpsProvOn && service.settings.isUseGpsProvider()) {
                service.dispatchStartSetLocation(false);
            }
        }
    }

    @Override
    public boolean setGpsUsageFrequency(String cpId, int freq) throws RemoteException {
        boolean ok = false;
        // A value below PersistentLocationManager.MIN_GPS_FREQUENCY, or an unknown cpId, returns
        // false and stores nothing; true means the value was persisted.
        if (freq >= PersistentLocationManager.MIN_GPS_FREQUENCY) {
            ConfiguredApp app = service.settingsStore.findAppByCpId(cpId);
            if (app != null) {
                app.getSettings().setGpsProviderFrequency(freq);
                service.settingsStore.persistApp(app);
                ok = true;
                service.refreshSettings();
            }
        }
        return ok;
    }

    @Override
    public void setLocationTracking(String cpId, boolean isOn, int freq) throws RemoteException {
        service.setLocationTrackingFor(cpId, isOn, freq);
    }

    @Override
    public boolean setLocationTrackingFrequency(String cpId, int freq) throws RemoteException {
        boolean ok = false;
        // Same rule as setGpsUsageFrequency, with MIN_UPDATES_FREQUENCY as the lower bound.
        if (freq >= PersistentLocationManager.MIN_UPDATES_FREQUENCY) {
            ConfiguredApp app = service.settingsStore.findAppByCpId(cpId);
            if (app != null) {
                app.getSettings().setLocationUpdatesFrequency(freq);
                service.settingsStore.persistApp(app);
                ok = true;
                service.refreshSettings();
            }
        }
        return ok;
    }

    @Override
    public void setNotificationsDelivery(String cpId, boolean isOn) throws RemoteException {
        service.setMessagesSetting(cpId, isOn);
    }

    @Override
    public void setUserKey(String cpId, String userKey, ISetUserKeyListener listener) throws RemoteException {
        service.setUserKey(cpId, userKey, false, listener);
    }
}

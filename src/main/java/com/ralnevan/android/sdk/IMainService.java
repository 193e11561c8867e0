package com.ralnevan.android.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of the bound MainService (implemented by ServiceBinder). The service runs in the host
 * app's process, so the binder returned from onBind is the local Stub and asInterface hands it back
 * as it is.
 */
public interface IMainService
        extends IInterface {
    public abstract void changeCpId(String oldCpId, String newCpId, String packageName, IRegisterCpIdListener listener)
            throws RemoteException;

    public abstract int getGpsUsageFrequency(String cpId)
            throws RemoteException;

    public abstract int getLocationTrackingFrequency(String cpId)
            throws RemoteException;

    public abstract String getUserKey(String cpId)
            throws RemoteException;

    public abstract boolean isDeliveringNotifications(String cpId)
            throws RemoteException;

    public abstract boolean isSendingAppStatistics(String cpId)
            throws RemoteException;

    public abstract boolean isTrackingLocation(String cpId)
            throws RemoteException;

    public abstract boolean isUsingGps(String cpId)
            throws RemoteException;

    public abstract void registerCpId(String cpId, String packageName, IRegisterCpIdListener listener)
            throws RemoteException;

    public abstract void setAppStatisticsSending(String cpId, boolean isOn)
            throws RemoteException;

    public abstract void setGpsUsage(String cpId, boolean isOn)
            throws RemoteException;

    public abstract boolean setGpsUsageFrequency(String cpId, int freq)
            throws RemoteException;

    public abstract void setLocationTracking(String cpId, boolean isOn, int freq)
            throws RemoteException;

    public abstract boolean setLocationTrackingFrequency(String cpId, int freq)
            throws RemoteException;

    public abstract void setNotificationsDelivery(String cpId, boolean isOn)
            throws RemoteException;

    public abstract void setUserKey(String cpId, String userKey, ISetUserKeyListener listener)
            throws RemoteException;

    public static abstract class Stub extends Binder
            implements IMainService {
        public Stub() {
            attachInterface(this, "com.ralnevan.android.sdk.IMainService");
        }

        public static IMainService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface localInterface = binder.queryLocalInterface("com.ralnevan.android.sdk.IMainService");
            if ((localInterface instanceof IMainService))
                return (IMainService) localInterface;
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}

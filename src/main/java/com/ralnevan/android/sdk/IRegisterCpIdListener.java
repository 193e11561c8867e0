package com.ralnevan.android.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback of registerCpId/changeCpId. The service runs in the host app's process, so the binder
 * handed over is always this local Stub.
 */
public interface IRegisterCpIdListener
        extends IInterface {
    public abstract void onCpIdRegistered(String cpId)
            throws RemoteException;

    public static abstract class Stub extends Binder
            implements IRegisterCpIdListener {
        public Stub() {
            attachInterface(this, "com.ralnevan.android.sdk.IRegisterCpIdListener");
        }

        public static IRegisterCpIdListener asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface localInterface = binder.queryLocalInterface("com.ralnevan.android.sdk.IRegisterCpIdListener");
            if ((localInterface instanceof IRegisterCpIdListener))
                return (IRegisterCpIdListener) localInterface;
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}

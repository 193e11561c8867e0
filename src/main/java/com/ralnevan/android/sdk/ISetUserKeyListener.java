package com.ralnevan.android.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISetUserKeyListener
        extends IInterface {
    public abstract void onUserKeyRegistered(String userKey, boolean registered, String details)
            throws RemoteException;

    public abstract void onUserKeySet(String userKey)
            throws RemoteException;

    public static abstract class Stub extends Binder
            implements ISetUserKeyListener {
        public Stub() {
            attachInterface(this, "com.ralnevan.android.sdk.ISetUserKeyListener");
        }

        public static ISetUserKeyListener asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface localInterface = binder.queryLocalInterface("com.ralnevan.android.sdk.ISetUserKeyListener");
            if (localInterface != null)
                if ((localInterface instanceof ISetUserKeyListener))
                    return (ISetUserKeyListener) localInterface;
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.ralnevan.android.sdk.ISetUserKeyListener");
                    return true;
                case 1:
                    data.enforceInterface("com.ralnevan.android.sdk.ISetUserKeyListener");
                    onUserKeySet(data.readString());
                    reply.writeNoException();
                    return true;
                case 2:
            }
            data.enforceInterface("com.ralnevan.android.sdk.ISetUserKeyListener");
            String userKey = data.readString();
            boolean registered = data.readInt() != 0;
            String details = data.readString();
            onUserKeyRegistered(userKey, registered, details);
            reply.writeNoException();
            return true;
        }

        private static class Proxy
                implements ISetUserKeyListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onUserKeySet(String userKey)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ralnevan.android.sdk.ISetUserKeyListener");
                    data.writeString(userKey);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onUserKeyRegistered(String userKey, boolean registered, String details)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ralnevan.android.sdk.ISetUserKeyListener");
                    data.writeString(userKey);
                    data.writeInt(registered ? 1 : 0);
                    data.writeString(details);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

/*
 * The binder interface through which the host tells a module of a host event (lock, access, role, links).
 * Written by hand in the shape the aidl tool generates for:
 *   oneway interface IHostListener { void onHostEvent(in Bundle event); }
 */
package com.quamevio.bastion.contract;

/**
 * Carries host events to a module as oneway binder calls. The module passes a Stub to
 * IBastionHost.registerListener, and the host wraps the received binder with asInterface and calls
 * onHostEvent for each event. Calls go without waiting and with no reply, so a slow module does
 * not hold up the host, and an exception in the module's onHostEvent stays in the module's
 * process.
 */
public interface IHostListener extends android.os.IInterface {
    public static final java.lang.String DESCRIPTOR = "com.quamevio.bastion.contract.IHostListener";

    public void onHostEvent(android.os.Bundle event) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements IHostListener {
        static final int TRANSACTION_onHostEvent = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a Stub in this process is returned directly so events reach it
         * synchronously, and any other binder gets a new Proxy.
         */
        public static IHostListener asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IHostListener) return (IHostListener) iin;
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Oneway calls bring no reply parcel, so nothing is written after onHostEvent runs.
            if (code == TRANSACTION_onHostEvent) {
                data.enforceInterface(DESCRIPTOR);
                this.onHostEvent(data.readTypedObject(android.os.Bundle.CREATOR));
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHostListener {
            private final android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onHostEvent(android.os.Bundle event) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedObject(event, 0);
                    // FLAG_ONEWAY lets transact return without waiting for the module; oneway
                    // calls to one binder are delivered in the order they were sent, so successive
                    // events keep their order. A dead module process can still make transact throw
                    // a RemoteException.
                    mRemote.transact(TRANSACTION_onHostEvent, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}

/*
 * The binder interface through which the host answers a module's on-screen request.
 * Written by hand in the shape the aidl tool generates for:
 *   oneway interface IHostCallback { void onResult(in Bundle result); }
 */
package com.quamevio.bastion.contract;

/**
 * Carries one Bundle result from the host back to a module as a oneway binder call. The module
 * creates a Stub and passes it along with its request, and the host wraps the received binder with
 * asInterface and calls onResult once it has an answer. The Proxy sends without waiting and with
 * no reply parcel, so the host is not held up by the module and learns nothing of what the module
 * does with the result.
 */
public interface IHostCallback extends android.os.IInterface {
    public static final java.lang.String DESCRIPTOR = "com.quamevio.bastion.contract.IHostCallback";

    public void onResult(android.os.Bundle result) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements IHostCallback {
        static final int TRANSACTION_onResult = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, and a Stub in this process is returned directly, so onResult then runs
         * at once on the calling thread; any other binder gets a new Proxy.
         */
        public static IHostCallback asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IHostCallback) return (IHostCallback) iin;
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
            // A oneway call comes with no reply to fill, so nothing is written back after
            // onResult, and an exception thrown there does not reach the host.
            if (code == TRANSACTION_onResult) {
                data.enforceInterface(DESCRIPTOR);
                this.onResult(data.readTypedObject(android.os.Bundle.CREATOR));
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHostCallback {
            private final android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(android.os.Bundle result) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedObject(result, 0);
                    // FLAG_ONEWAY makes transact return once the call is handed off, before
                    // onResult runs in the module; the null reply matches the Stub writing none.
                    mRemote.transact(TRANSACTION_onResult, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}

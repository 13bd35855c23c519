/*
 * The binder interface the host calls on a module (the module's service for action
 * com.quamevio.bastion.module.SERVICE). Written by hand in the shape the aidl tool generates for:
 *
 *   interface IBastionModule {
 *     Bundle describe();
 *     void onHostEvent(in Bundle event);
 *     Bundle listShareableItems(in Bundle request);
 *     Bundle exportData(in ParcelFileDescriptor out, in Bundle request);
 *     Bundle importData(in ParcelFileDescriptor in, in Bundle request);
 *     Bundle createPanel(in Bundle request);
 *     Bundle resizePanel(in Bundle request);
 *     void releasePanel(in Bundle request);
 *     Bundle panelBack(in Bundle request);
 *   }
 */
package com.quamevio.bastion.contract;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Defines the calls the host makes into a module and carries them across processes. The host gets
 * a Proxy from Stub.asInterface, and each Proxy method writes the token and its arguments in a
 * fixed order under a transaction code. The module's Stub.onTransact checks the token, reads the
 * arguments back in that order and calls the module's implementation. onHostEvent and releasePanel
 * return nothing, and every other call answers with a Bundle, which may be null. Codes and
 * argument order are shared by both sides and must change together.
 */
public interface IBastionModule extends android.os.IInterface {
    public static final java.lang.String DESCRIPTOR = "com.quamevio.bastion.contract.IBastionModule";

    public Bundle describe() throws RemoteException;
    public void onHostEvent(Bundle event) throws RemoteException;
    public Bundle listShareableItems(Bundle request) throws RemoteException;
    public Bundle exportData(ParcelFileDescriptor out, Bundle request) throws RemoteException;
    public Bundle importData(ParcelFileDescriptor in, Bundle request) throws RemoteException;
    public Bundle createPanel(Bundle request) throws RemoteException;
    public Bundle resizePanel(Bundle request) throws RemoteException;
    public void releasePanel(Bundle request) throws RemoteException;
    public Bundle panelBack(Bundle request) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements IBastionModule {
        /**
         * Codes run without gaps from FIRST_CALL_TRANSACTION, so describe is 1 and panelBack is 9;
         * the range check in onTransact uses the first and last, so a new method takes 10 and
         * becomes the new upper bound there.
         */
        static final int TRANSACTION_describe = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onHostEvent = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_listShareableItems = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_exportData = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_importData = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_createPanel = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_resizePanel = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_releasePanel = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_panelBack = IBinder.FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a Stub in this process is returned directly so its calls skip parcels,
         * and any other binder gets a new Proxy.
         */
        public static IBastionModule asInterface(IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBastionModule) return (IBastionModule) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 9 go to Binder.onTransact before any token check.
            if (code < TRANSACTION_describe || code > TRANSACTION_panelBack) {
                return super.onTransact(code, data, reply, flags);
            }
            // The token comes before all arguments, so it is checked before anything else is read.
            data.enforceInterface(DESCRIPTOR);
            Bundle result = null;
            switch (code) {
                case TRANSACTION_describe: result = this.describe(); break;
                // Unlike the oneway IHostListener.onHostEvent, this call is two-way: the host
                // blocks until the module returns, and an exception thrown here can come back to
                // the host through readException.
                case TRANSACTION_onHostEvent:
                    this.onHostEvent(data.readTypedObject(Bundle.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_listShareableItems:
                    result = this.listShareableItems(data.readTypedObject(Bundle.CREATOR));
                    break;
                case TRANSACTION_exportData: {
                    // The descriptor is read before the request, matching the Proxy's write order;
                    // the module gets a descriptor of its own for what the host passed.
                    ParcelFileDescriptor out = data.readTypedObject(ParcelFileDescriptor.CREATOR);
                    result = this.exportData(out, data.readTypedObject(Bundle.CREATOR));
                    break;
                }
                case TRANSACTION_importData: {
                    ParcelFileDescriptor in = data.readTypedObject(ParcelFileDescriptor.CREATOR);
                    result = this.importData(in, data.readTypedObject(Bundle.CREATOR));
                    break;
                }
                case TRANSACTION_createPanel: result = this.createPanel(data.readTypedObject(Bundle.CREATOR)); break;
                case TRANSACTION_resizePanel: result = this.resizePanel(data.readTypedObject(Bundle.CREATOR)); break;
                // Void like onHostEvent: only the no-exception header goes back, and the Proxy
                // passes answers false so it reads no Bundle.
                case TRANSACTION_releasePanel:
                    this.releasePanel(data.readTypedObject(Bundle.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_panelBack: result = this.panelBack(data.readTypedObject(Bundle.CREATOR)); break;
            }
            // Every Bundle case ends here; a null result is written as an absent marker and is
            // read back as null.
            reply.writeNoException();
            reply.writeTypedObject(result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            return true;
        }

        private static class Proxy implements IBastionModule {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            private interface Writer {
                void write(Parcel data);
            }

            /** One call: writes the token and the arguments, reads the Bundle answer (null for void). */
            private Bundle call(int code, Writer args, boolean answers) throws RemoteException {
                // Both parcels return to the pool in the finally block, even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (args != null) args.write(data);
                    // Flag 0 makes the host wait for the module to return; if the module's process
                    // has died, this surfaces as a RemoteException.
                    mRemote.transact(code, data, reply, 0);
                    // Consumes the header from writeNoException, or rethrows the exception the
                    // module side recorded, before any Bundle is read.
                    reply.readException();
                    return answers ? reply.readTypedObject(Bundle.CREATOR) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public Bundle describe() throws RemoteException {
                return call(TRANSACTION_describe, null, true);
            }

            @Override public void onHostEvent(Bundle event) throws RemoteException {
                call(TRANSACTION_onHostEvent, d -> d.writeTypedObject(event, 0), false);
            }

            @Override public Bundle listShareableItems(Bundle request) throws RemoteException {
                return call(TRANSACTION_listShareableItems, d -> d.writeTypedObject(request, 0), true);
            }

            @Override public Bundle exportData(ParcelFileDescriptor out, Bundle request) throws RemoteException {
                return call(TRANSACTION_exportData, d -> {
                    // Flag 0, not PARCELABLE_WRITE_RETURN_VALUE, means writing the descriptor does
                    // not close the host's own copy.
                    d.writeTypedObject(out, 0);
                    d.writeTypedObject(request, 0);
                }, true);
            }

            @Override public Bundle importData(ParcelFileDescriptor in, Bundle request) throws RemoteException {
                return call(TRANSACTION_importData, d -> {
                    d.writeTypedObject(in, 0);
                    d.writeTypedObject(request, 0);
                }, true);
            }

            @Override public Bundle createPanel(Bundle request) throws RemoteException {
                return call(TRANSACTION_createPanel, d -> d.writeTypedObject(request, 0), true);
            }

            @Override public Bundle resizePanel(Bundle request) throws RemoteException {
                return call(TRANSACTION_resizePanel, d -> d.writeTypedObject(request, 0), true);
            }

            @Override public void releasePanel(Bundle request) throws RemoteException {
                call(TRANSACTION_releasePanel, d -> d.writeTypedObject(request, 0), false);
            }

            @Override public Bundle panelBack(Bundle request) throws RemoteException {
                return call(TRANSACTION_panelBack, d -> d.writeTypedObject(request, 0), true);
            }
        }
    }
}

/*
 * The binder interface a module calls on the host (ModuleHostService, action
 * com.quamevio.bastion.host.SERVICE). Written by hand in the shape the aidl tool generates for:
 *
 *   interface IBastionHost {
 *     Bundle hostInfo();
 *     Bundle identity();
 *     Bundle themeTokens();
 *     Bundle resolve(in Bundle refs);
 *     Bundle open(in Bundle ref);
 *     Bundle setLinks(String recordId, in Bundle refs);
 *     Bundle forgetLinks();
 *     void registerListener(IHostListener listener);
 *     void unregisterListener(IHostListener listener);
 *     Bundle pickHostItem(String kind, IHostCallback callback);
 *     Bundle share(String text, String summary, IHostCallback callback);
 *     Bundle missingItemScreen(in Bundle ref, String title, boolean editable, IHostCallback callback);
 *     Bundle requestAccess(IHostCallback callback);
 *     Bundle reportOnScreen(IBinder token, boolean onScreen);
 *     Bundle panelBack();
 *     Bundle startFromPanel(in PendingIntent handle);
 *   }
 */
package com.quamevio.bastion.contract;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Defines the calls a module makes into the host and carries them across processes. A caller turns
 * a binder into an IBastionHost with Stub.asInterface and gets either the host's own object, when
 * it lives in the same process, or a Proxy. Each Proxy method packs its arguments into a Parcel in
 * a fixed order and sends it under a transaction code. Stub.onTransact on the host side checks the
 * interface token, unpacks the arguments in that same order and calls the host's implementation.
 * Every call except registerListener and unregisterListener answers with a Bundle, which may be
 * null, and both sides must agree on codes and argument order.
 */
public interface IBastionHost extends android.os.IInterface {
    /**
     * The token that every Proxy call writes first and that Stub.onTransact checks with
     * enforceInterface; a parcel carrying any other string is refused, so both processes must
     * build with the same value.
     */
    public static final java.lang.String DESCRIPTOR = "com.quamevio.bastion.contract.IBastionHost";

    public Bundle hostInfo() throws RemoteException;
    public Bundle identity() throws RemoteException;
    public Bundle themeTokens() throws RemoteException;
    public Bundle resolve(Bundle refs) throws RemoteException;
    public Bundle open(Bundle ref) throws RemoteException;
    public Bundle setLinks(String recordId, Bundle refs) throws RemoteException;
    public Bundle forgetLinks() throws RemoteException;
    public void registerListener(IHostListener listener) throws RemoteException;
    public void unregisterListener(IHostListener listener) throws RemoteException;
    public Bundle pickHostItem(String kind, IHostCallback callback) throws RemoteException;
    public Bundle share(String text, String summary, IHostCallback callback) throws RemoteException;
    public Bundle missingItemScreen(Bundle ref, String title, boolean editable, IHostCallback callback)
            throws RemoteException;
    public Bundle requestAccess(IHostCallback callback) throws RemoteException;
    public Bundle reportOnScreen(IBinder token, boolean onScreen) throws RemoteException;
    public Bundle panelBack() throws RemoteException;
    public Bundle startFromPanel(PendingIntent handle) throws RemoteException;

    /**
     * The host extends this class to serve these calls; it is itself the binder handed to modules,
     * and onTransact turns each incoming parcel back into a method call on it.
     */
    public static abstract class Stub extends android.os.Binder implements IBastionHost {
        /**
         * Codes run without gaps from FIRST_CALL_TRANSACTION, which is 1, so hostInfo is 1 and
         * startFromPanel is 16; the range check in onTransact relies on that unbroken run, and the
         * Proxy sends these same numbers, so a new method takes 17 and becomes the new upper bound
         * there.
         */
        static final int TRANSACTION_hostInfo = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_identity = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_themeTokens = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_resolve = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setLinks = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_forgetLinks = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_pickHostItem = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_share = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_missingItemScreen = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_requestAccess = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_reportOnScreen = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_panelBack = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_startFromPanel = IBinder.FIRST_CALL_TRANSACTION + 15;

        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface finds it, which is what
         * lets asInterface in the same process skip the Proxy.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is found, meaning the Stub
         * lives in this process, is returned as is, so its calls run directly with no parcels. Any
         * other binder is wrapped in a new Proxy, one per call of this method.
         */
        public static IBastionHost asInterface(IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBastionHost) return (IBastionHost) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks which interface this binder serves; it carries no token,
            // so it is answered before enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 16 go to Binder.onTransact before any token check, so only this
            // interface's own codes reach enforceInterface.
            if (code < TRANSACTION_hostInfo || code > TRANSACTION_startFromPanel) {
                return super.onTransact(code, data, reply, flags);
            }
            // The token sits ahead of every argument in the parcel, so it must be read and checked
            // before anything else is read.
            data.enforceInterface(DESCRIPTOR);
            // A method may return null; writeTypedObject then writes only an absent marker, and
            // the Proxy's readTypedObject gives null back.
            Bundle result = null;
            switch (code) {
                case TRANSACTION_hostInfo: result = this.hostInfo(); break;
                case TRANSACTION_identity: result = this.identity(); break;
                case TRANSACTION_themeTokens: result = this.themeTokens(); break;
                // readTypedObject reads a presence flag before the Bundle, matching
                // writeTypedObject in the Proxy, so a null sent by a module arrives here as null.
                case TRANSACTION_resolve: result = this.resolve(data.readTypedObject(Bundle.CREATOR)); break;
                case TRANSACTION_open: result = this.open(data.readTypedObject(Bundle.CREATOR)); break;
                // Arguments are read in the order the Proxy writes them, recordId then refs; a
                // change to either side alone would misread the parcel.
                case TRANSACTION_setLinks: {
                    String recordId = data.readString();
                    result = this.setLinks(recordId, data.readTypedObject(Bundle.CREATOR));
                    break;
                }
                case TRANSACTION_forgetLinks: result = this.forgetLinks(); break;
                // The two void calls write only the no-exception header and return early with no
                // Bundle, and the Proxy passes answers false so it reads none. Each call wraps the
                // module's binder in a fresh Proxy, so a register and a later unregister of the
                // same listener give different objects that only their asBinder() ties together.
                case TRANSACTION_registerListener:
                    this.registerListener(IHostListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterListener:
                    this.unregisterListener(IHostListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_pickHostItem: {
                    String kind = data.readString();
                    result = this.pickHostItem(kind, IHostCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_share: {
                    String text = data.readString();
                    String summary = data.readString();
                    result = this.share(text, summary, IHostCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_missingItemScreen: {
                    Bundle ref = data.readTypedObject(Bundle.CREATOR);
                    String title = data.readString();
                    // Booleans travel as an int, which the Proxy writes as 1 or 0; any nonzero
                    // value reads as true.
                    boolean editable = data.readInt() != 0;
                    result = this.missingItemScreen(
                            ref, title, editable, IHostCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_requestAccess:
                    result = this.requestAccess(IHostCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_reportOnScreen: {
                    // The token is passed through as a raw binder and is not wrapped in any
                    // interface.
                    IBinder token = data.readStrongBinder();
                    result = this.reportOnScreen(token, data.readInt() != 0);
                    break;
                }
                case TRANSACTION_panelBack: result = this.panelBack(); break;
                case TRANSACTION_startFromPanel:
                    result = this.startFromPanel(data.readTypedObject(PendingIntent.CREATOR));
                    break;
            }
            // Every Bundle-returning case ends here: the header tells the Proxy's readException
            // that there is nothing to rethrow, and the answer follows it.
            reply.writeNoException();
            reply.writeTypedObject(result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            return true;
        }

        /**
         * The client side a module uses: each method hands its argument writes to call, in the
         * same order the Stub reads them.
         */
        private static class Proxy implements IBastionHost {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * This is not a member of IBastionHost; it returns the same descriptor that the Stub
             * checks.
             */
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Lets each method pass its argument writes as a lambda; null means the call has no
             * arguments.
             */
            private interface Writer {
                void write(Parcel data);
            }

            /** One call: writes the token and the arguments, reads the Bundle answer (null for void). */
            private Bundle call(int code, Writer args, boolean answers) throws RemoteException {
                // Both parcels come from the system pool and go back to it in the finally block,
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (args != null) args.write(data);
                    // Flags 0 makes the call synchronous: it blocks until the host's onTransact
                    // returns, and it throws a RemoteException, such as DeadObjectException, if
                    // the host process has died.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception that the host side recorded in the reply; otherwise it
                    // consumes the header written by writeNoException, which has to be read before
                    // the Bundle.
                    reply.readException();
                    // answers must match the Stub: it is true only where the Stub writes a Bundle
                    // after the header.
                    return answers ? reply.readTypedObject(Bundle.CREATOR) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * A null listener or callback becomes a null binder, which the Stub's asInterface
             * turns back into null.
             */
            private static IBinder binderOf(android.os.IInterface i) {
                return i != null ? i.asBinder() : null;
            }

            @Override public Bundle hostInfo() throws RemoteException {
                return call(TRANSACTION_hostInfo, null, true);
            }

            @Override public Bundle identity() throws RemoteException {
                return call(TRANSACTION_identity, null, true);
            }

            @Override public Bundle themeTokens() throws RemoteException {
                return call(TRANSACTION_themeTokens, null, true);
            }

            @Override public Bundle resolve(Bundle refs) throws RemoteException {
                return call(TRANSACTION_resolve, d -> d.writeTypedObject(refs, 0), true);
            }

            @Override public Bundle open(Bundle ref) throws RemoteException {
                return call(TRANSACTION_open, d -> d.writeTypedObject(ref, 0), true);
            }

            @Override public Bundle setLinks(String recordId, Bundle refs) throws RemoteException {
                return call(TRANSACTION_setLinks, d -> {
                    d.writeString(recordId);
                    d.writeTypedObject(refs, 0);
                }, true);
            }

            @Override public Bundle forgetLinks() throws RemoteException {
                return call(TRANSACTION_forgetLinks, null, true);
            }

            @Override public void registerListener(IHostListener listener) throws RemoteException {
                call(TRANSACTION_registerListener, d -> d.writeStrongBinder(binderOf(listener)), false);
            }

            @Override public void unregisterListener(IHostListener listener) throws RemoteException {
                call(TRANSACTION_unregisterListener, d -> d.writeStrongBinder(binderOf(listener)), false);
            }

            @Override public Bundle pickHostItem(String kind, IHostCallback callback) throws RemoteException {
                return call(TRANSACTION_pickHostItem, d -> {
                    d.writeString(kind);
                    d.writeStrongBinder(binderOf(callback));
                }, true);
            }

            @Override public Bundle share(String text, String summary, IHostCallback callback)
                    throws RemoteException {
                return call(TRANSACTION_share, d -> {
                    d.writeString(text);
                    d.writeString(summary);
                    d.writeStrongBinder(binderOf(callback));
                }, true);
            }

            @Override public Bundle missingItemScreen(Bundle ref, String title, boolean editable, IHostCallback callback)
                    throws RemoteException {
                return call(TRANSACTION_missingItemScreen, d -> {
                    d.writeTypedObject(ref, 0);
                    d.writeString(title);
                    d.writeInt(editable ? 1 : 0);
                    d.writeStrongBinder(binderOf(callback));
                }, true);
            }

            @Override public Bundle requestAccess(IHostCallback callback) throws RemoteException {
                return call(TRANSACTION_requestAccess, d -> d.writeStrongBinder(binderOf(callback)), true);
            }

            @Override public Bundle reportOnScreen(IBinder token, boolean onScreen) throws RemoteException {
                return call(TRANSACTION_reportOnScreen, d -> {
                    d.writeStrongBinder(token);
                    d.writeInt(onScreen ? 1 : 0);
                }, true);
            }

            @Override public Bundle panelBack() throws RemoteException {
                return call(TRANSACTION_panelBack, null, true);
            }

            @Override public Bundle startFromPanel(PendingIntent handle) throws RemoteException {
                // The PendingIntent goes as a typed object, and the Stub reads it back with
                // PendingIntent.CREATOR.
                return call(TRANSACTION_startFromPanel, d -> d.writeTypedObject(handle, 0), true);
            }
        }
    }
}

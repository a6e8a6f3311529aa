/*
 * Defines a Binder callback contract that delivers session events across processes: state changes,
 * reserve and resolve results, accept requests, failures, revocations, cancellations and closure.
 * A holder of an IBinder turns it into this interface with Stub.asInterface, which gives the local
 * object when it lives in the same process and a Proxy otherwise. Each Proxy method writes the
 * interface token and its arguments into a Parcel and sends them under a transaction code. On the
 * receiving side, Stub.onTransact checks the token, reads the arguments back in the same order and
 * calls the matching method on the implementation. A process-wide fallback can be installed once
 * with setDefaultImpl, and Default is an implementation whose methods do nothing.
 */
package jp.co.telvezo.orsdp1.host.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import jp.co.telvezo.orsdp1.host.Orsdp1HostReserveResult;
import jp.co.telvezo.orsdp1.host.Orsdp1HostResolveResult;

public interface IOrsdp1HostSessionCallback extends IInterface {
    /**
     * Written first into every outgoing Parcel and checked by enforceInterface when the call
     * arrives; it is also the answer to INTERFACE_TRANSACTION, so both ends must use the same
     * string or every call is rejected.
     */
    String DESCRIPTOR = "jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback";

    void onAcceptFailed(int errorCode, int client_id, int resource_id) throws RemoteException;

    void onCancel(int err, int reserve_id, int resource_id) throws RemoteException;

    void onClosed() throws RemoteException;

    void onNeedAccept(String display_name) throws RemoteException;

    /**
     * A null result is allowed: Proxy sends it as a single zero int and Stub turns it back into
     * null.
     */
    void onReserve(Orsdp1HostReserveResult orsdp1HostReserveResult) throws RemoteException;

    void onReserveFailed(int errorCode, int client_id, int resource_id) throws RemoteException;

    void onResolve(Orsdp1HostResolveResult orsdp1HostResolveResult) throws RemoteException;

    void onResolveFailed(int errorCode, int client_id, int resource_id) throws RemoteException;

    void onRevoke(int err, int client_id, int resource_id) throws RemoteException;

    void onStateChanged(int state, int oldState) throws RemoteException;

    /**
     * Receiving side: an implementation extends Stub, overrides the ten callbacks and hands itself
     * out as a binder, and onTransact decodes incoming calls into those methods.
     */
    public static abstract class Stub extends Binder implements IOrsdp1HostSessionCallback {
        /**
         * Wire codes shared by Stub and Proxy; each method must keep the same number on both ends,
         * or calls are routed to the wrong handler. onStateChanged uses 1 and onClosed uses 10.
         */
        static final int TRANSACTION_onAcceptFailed = 9;
        static final int TRANSACTION_onCancel = 6;
        static final int TRANSACTION_onClosed = 10;
        static final int TRANSACTION_onNeedAccept = 3;
        static final int TRANSACTION_onReserve = 2;
        static final int TRANSACTION_onReserveFailed = 7;
        static final int TRANSACTION_onResolve = 4;
        static final int TRANSACTION_onResolveFailed = 8;
        static final int TRANSACTION_onRevoke = 5;
        static final int TRANSACTION_onStateChanged = 1;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface find
         * it, so callers in the same process skip parceling altogether.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When queryLocalInterface yields an object of this type,
         * the binder belongs to this process and that object is returned as is; otherwise calls go
         * through a new Proxy wrapping the binder.
         */
        public static IOrsdp1HostSessionCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check covers a local interface registered under the same descriptor
            // but of another type; such an object is wrapped in a Proxy rather than cast.
            if (iin == null || !(iin instanceof IOrsdp1HostSessionCallback)) {
                return new Proxy(obj);
            }
            return (IOrsdp1HostSessionCallback) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the system's descriptor query and is answered with
            // DESCRIPTOR alone; every other code goes through the switch.
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_onStateChanged /* 1 */:
                        // Each case first verifies the interface token, then reads arguments in
                        // exactly the order the matching Proxy method wrote them. Java evaluates
                        // arguments left to right, so here the first int becomes state and the
                        // second oldState.
                        data.enforceInterface(DESCRIPTOR);
                        onStateChanged(data.readInt(), data.readInt());
                        // Writing no exception is what the Proxy's readException sees as success.
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onReserve /* 2 */:
                        data.enforceInterface(DESCRIPTOR);
                        // A leading int says whether a result follows: nonzero means the
                        // parcelable is read through its CREATOR, and zero means null. This
                        // matches the marker Proxy writes.
                        onReserve(data.readInt() != 0 ? Orsdp1HostReserveResult.CREATOR.createFromParcel(data) : null);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onNeedAccept /* 3 */:
                        data.enforceInterface(DESCRIPTOR);
                        onNeedAccept(data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onResolve /* 4 */:
                        data.enforceInterface(DESCRIPTOR);
                        onResolve(data.readInt() != 0 ? Orsdp1HostResolveResult.CREATOR.createFromParcel(data) : null);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onRevoke /* 5 */:
                        data.enforceInterface(DESCRIPTOR);
                        // Three ints arrive as error code, id and resource id, read positionally
                        // in the order Proxy wrote them.
                        onRevoke(data.readInt(), data.readInt(), data.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onCancel /* 6 */:
                        data.enforceInterface(DESCRIPTOR);
                        // Same layout as onRevoke, but the middle int is a reserve_id rather than
                        // a client id.
                        onCancel(data.readInt(), data.readInt(), data.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onReserveFailed /* 7 */:
                        data.enforceInterface(DESCRIPTOR);
                        onReserveFailed(data.readInt(), data.readInt(), data.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onResolveFailed /* 8 */:
                        data.enforceInterface(DESCRIPTOR);
                        onResolveFailed(data.readInt(), data.readInt(), data.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onAcceptFailed /* 9 */:
                        data.enforceInterface(DESCRIPTOR);
                        onAcceptFailed(data.readInt(), data.readInt(), data.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onClosed /* 10 */:
                        data.enforceInterface(DESCRIPTOR);
                        // onClosed carries no payload, so only the token is checked before the
                        // call.
                        onClosed();
                        reply.writeNoException();
                        return true;
                    default:
                        // Unknown codes are handed to Binder, which reports them as unhandled; a
                        // false return is the case in which a Proxy turns to the default
                        // implementation.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        /**
         * Client side of the contract: each method serializes its arguments and sends a two-way
         * transaction to mRemote.
         */
        private static class Proxy implements IOrsdp1HostSessionCallback {
            /**
             * Process-wide fallback shared by every Proxy, set only through Stub.setDefaultImpl.
             */
            public static IOrsdp1HostSessionCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                // Returns the remote binder rather than this Proxy, so passing the interface
                // onward passes the underlying binder.
                return this.mRemote;
            }

            /**
             * Not part of the interface; it reports the same descriptor the Stub registers.
             */
            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
            public void onStateChanged(int state, int oldState) throws RemoteException {
                // Both Parcels come from the pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(state);
                    _data.writeInt(oldState);
                    // Flags 0 makes the call two-way, so the caller waits for the reply. If
                    // transact returns true, or returns false with no fallback installed,
                    // readException rethrows any exception recorded in the reply. Only a false
                    // return with a fallback set sends the call to the default implementation in
                    // this process.
                    if (this.mRemote.transact(Stub.TRANSACTION_onStateChanged, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onStateChanged(state, oldState);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
            public void onReserve(Orsdp1HostReserveResult result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (result != null) {
                        // The presence marker written here is TRANSACTION_onStateChanged, whose
                        // value 1 is nonzero, so Stub reads it as a result being present. A null
                        // result is sent as 0 with nothing after it.
                        _data.writeInt(Stub.TRANSACTION_onStateChanged);
                        // Flags 0 serializes the result with no special write flags; its layout is
                        // whatever writeToParcel produces and CREATOR reads back.
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_onReserve, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        // The fallback receives the caller's own result object, not one rebuilt
                        // from the Parcel.
                        Stub.getDefaultImpl().onReserve(result);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
            public void onNeedAccept(String display_name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // writeString also carries null, so a null display name arrives as null from
                    // readString on the Stub side.
                    _data.writeString(display_name);
                    if (this.mRemote.transact(Stub.TRANSACTION_onNeedAccept, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onNeedAccept(display_name);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
            public void onResolve(Orsdp1HostResolveResult result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (result != null) {
                        // Same presence scheme as onReserve: 1 followed by the parcelable, or 0
                        // alone for null.
                        _data.writeInt(Stub.TRANSACTION_onStateChanged);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_onResolve, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onResolve(result);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
            public void onRevoke(int err, int client_id, int resource_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Ints are written error code first, then client id, then resource id, the
                    // order Stub reads them back.
                    _data.writeInt(err);
                    _data.writeInt(client_id);
                    _data.writeInt(resource_id);
                    if (this.mRemote.transact(Stub.TRANSACTION_onRevoke, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onRevoke(err, client_id, resource_id);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
            public void onCancel(int err, int reserve_id, int resource_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(err);
                    // The middle slot carries reserve_id here. The receiver reads it purely by
                    // position, so swapping arguments would not be detected.
                    _data.writeInt(reserve_id);
                    _data.writeInt(resource_id);
                    if (this.mRemote.transact(Stub.TRANSACTION_onCancel, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onCancel(err, reserve_id, resource_id);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
            public void onReserveFailed(int errorCode, int client_id, int resource_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeInt(client_id);
                    _data.writeInt(resource_id);
                    if (this.mRemote.transact(Stub.TRANSACTION_onReserveFailed, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onReserveFailed(errorCode, client_id, resource_id);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
            public void onResolveFailed(int errorCode, int client_id, int resource_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeInt(client_id);
                    _data.writeInt(resource_id);
                    if (this.mRemote.transact(Stub.TRANSACTION_onResolveFailed, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onResolveFailed(errorCode, client_id, resource_id);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
            public void onAcceptFailed(int errorCode, int client_id, int resource_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeInt(client_id);
                    _data.writeInt(resource_id);
                    if (this.mRemote.transact(Stub.TRANSACTION_onAcceptFailed, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onAcceptFailed(errorCode, client_id, resource_id);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
            public void onClosed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // No arguments follow the token; the transaction code alone identifies the
                    // event.
                    if (this.mRemote.transact(Stub.TRANSACTION_onClosed, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onClosed();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Installs the fallback at most once per process. A second call after a successful one
         * throws IllegalStateException, and passing null returns false without changing anything,
         * so once set the fallback cannot be replaced or cleared.
         */
        public static boolean setDefaultImpl(IOrsdp1HostSessionCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        /**
         * Returns null until setDefaultImpl succeeds; Proxy methods read it on each call that
         * needs it.
         */
        public static IOrsdp1HostSessionCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Implementation whose methods all do nothing. It can serve as a base that overrides only the
     * events of interest, or as the argument to setDefaultImpl.
     */
    public static class Default implements IOrsdp1HostSessionCallback {
        @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
        public void onStateChanged(int state, int oldState) throws RemoteException {
        }

        @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
        public void onReserve(Orsdp1HostReserveResult result) throws RemoteException {
        }

        @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
        public void onNeedAccept(String display_name) throws RemoteException {
        }

        @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
        public void onResolve(Orsdp1HostResolveResult result) throws RemoteException {
        }

        @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
        public void onRevoke(int err, int client_id, int resource_id) throws RemoteException {
        }

        @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
        public void onCancel(int err, int reserve_id, int resource_id) throws RemoteException {
        }

        @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
        public void onReserveFailed(int errorCode, int client_id, int resource_id) throws RemoteException {
        }

        @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
        public void onResolveFailed(int errorCode, int client_id, int resource_id) throws RemoteException {
        }

        @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
        public void onAcceptFailed(int errorCode, int client_id, int resource_id) throws RemoteException {
        }

        @Override // jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
        public void onClosed() throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            // No binder backs this class, so asBinder returns null and the object cannot be handed
            // across processes.
            return null;
        }
    }
}

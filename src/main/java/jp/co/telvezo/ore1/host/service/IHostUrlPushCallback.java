/*
 * Declares a binder interface through which one process sends another three one-way notifications,
 * each tagged with an int request code: onCreate, onDestroy and onPush, which also carries a URL
 * string. Stub.asInterface hands a caller either the local object, when the binder lives in the
 * same process, or a Proxy that packs the arguments into a Parcel and sends them. On the receiving
 * side, Stub.onTransact unpacks the Parcel and calls the matching method. Proxy and onTransact
 * must write and read fields in the same order for each transaction code. A process-wide default
 * implementation can take a call when a transaction is not delivered.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHostUrlPushCallback extends IInterface
{
    /**
     * Token that each Proxy call writes first and onTransact checks, so both sides must use the
     * identical string.
     */
    String DESCRIPTOR = "jp.co.telvezo.ore1.host.service.IHostUrlPushCallback";

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IHostUrlPushCallback
    {
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it when the binder is in the same process, which avoids Parcel packing.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IHostUrlPushCallback
         * interface, generating a proxy if needed.
         */
        public static IHostUrlPushCallback asInterface(IBinder obj)
        {
            // A null binder yields null, so callers must check the result before use.
            if ((obj == null)) {
                return null;
            }
            // A non-null local interface means the binder is this process's own Stub, so it is
            // returned directly; any other binder is wrapped in a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IHostUrlPushCallback))) {
                return ((IHostUrlPushCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Dispatches on the transaction code and returns true for the three known codes without
         * writing to reply, because every call is one-way and has no result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException
        {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query with the interface name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onCreate: {
                    // Rejects a Parcel whose leading token does not match DESCRIPTOR before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int args0 = data.readInt();
                    this.onCreate(args0);
                    return true;
                }
                case TRANSACTION_onDestroy: {
                    data.enforceInterface(DESCRIPTOR);
                    int args0 = data.readInt();
                    this.onDestroy(args0);
                    return true;
                }
                case TRANSACTION_onPush: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the int and then the string, mirroring onPush in Proxy, which writes
                    // requestCode before url.
                    int arg1 = data.readInt();
                    String arg2 = data.readString();
                    this.onPush(arg1, arg2);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /** Proxy class forwarding calls to the remote binder. */
        private static class Proxy implements IHostUrlPushCallback
        {
            /**
             * Binder of the remote process; every call is sent through it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void onCreate(int requestCode) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(requestCode);
                    // FLAG_ONEWAY returns without waiting for the receiver, so no reply Parcel is
                    // passed and a RemoteException from the remote method never reaches the
                    // caller.
                    boolean _status = mRemote.transact(TRANSACTION_onCreate, _data, null, IBinder.FLAG_ONEWAY);
                    // transact returns false when the call was not delivered; in that case the
                    // default implementation, if one is set, receives the same arguments instead.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onCreate(requestCode);
                        return;
                    }
                } finally {
                    // The Parcel comes from a pool and goes back in finally, on every path
                    // including the early return.
                    _data.recycle();
                }
            }
            public void onDestroy(int requestCode) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(requestCode);
                    boolean _status = mRemote.transact(TRANSACTION_onDestroy, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onDestroy(requestCode);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }
            public void onPush(int requestCode, String url) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(requestCode);
                    _data.writeString(url);
                    boolean _status = mRemote.transact(TRANSACTION_onPush, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onPush(requestCode, url);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }


            /**
             * Static, so a single default serves every Proxy in the process; it is set only
             * through Stub.setDefaultImpl.
             */
            public static IHostUrlPushCallback sDefaultImpl;
        }

        /**
         * Transaction codes start at FIRST_CALL_TRANSACTION; the sending and receiving sides must
         * agree on each number.
         */
        static final int TRANSACTION_onCreate = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDestroy = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onPush = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Accepts only one non-null default: a second call throws IllegalStateException, and
         * passing null returns false and leaves the field unset.
         */
        public static boolean setDefaultImpl(IHostUrlPushCallback impl) {
            // Only one default implementation may be set.
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IHostUrlPushCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    public void onCreate(int requestCode) throws RemoteException;
    public void onDestroy(int requestCode) throws RemoteException;
    public void onPush(int requestCode, String url) throws RemoteException;

    /**
     * No-op implementation whose asBinder returns null, usable wherever an object of this
     * interface is needed without a remote peer.
     */
    class Default implements IHostUrlPushCallback
    {
        @Override public IBinder asBinder()
        {
            return null;
        }

        @Override
        public void onCreate(int requestCode) throws RemoteException { }
        @Override
        public void onDestroy(int requestCode) throws RemoteException { }
        @Override
        public void onPush(int requestCode, String url) throws RemoteException { }
    }
}

/*
 * Defines a Binder IPC interface whose three calls each return another remote interface, for a
 * frame buffer, user input or power management. Stub is the service side: it answers descriptor
 * queries and dispatches each transaction code to the matching abstract method, writing the
 * returned object's binder into the reply. Proxy is the client side: it writes the interface
 * token, sends the code and wraps the binder it reads back with the other interface's asInterface.
 * asInterface returns the local object when caller and service share a process and a Proxy
 * otherwise. A single static default implementation, set at most once, answers calls that the
 * remote side does not handle.
 */
package jp.co.telvezo.oda.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteControlSession extends IInterface {
    /**
     * Every proxy call writes this string as the interface token and enforceInterface in
     * onTransact checks it, so both processes must use the same string.
     */
    java.lang.String DESCRIPTOR = "jp.co.telvezo.oda.remote.IRemoteControlSession";

    /** Default implementation for IRemoteControlSession. */
    class Default implements IRemoteControlSession {
        @Override
        public IBinder asBinder() {
            // Every method of Default returns null and makes no IPC, asBinder included.
            return null;
        }

        @Override
        public IRemoteFrameBuffer createFrameBuffer() throws RemoteException {
            return null;
        }

        @Override
        public IRemoteUserInput createUserInput() throws RemoteException {
            return null;
        }

        @Override
        public IRemotePowerManager createPowerManager() throws RemoteException {
            return null;
        }
    }

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IRemoteControlSession {
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it in the
            // same process, which is how asInterface avoids a Proxy there.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.oda.remote.IRemoteControlSession
         * interface, generating a proxy if needed.
         */
        public static IRemoteControlSession asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface of some other type fails the instanceof test and falls through to
            // a new Proxy.
            if (((iin != null) && (iin instanceof IRemoteControlSession))) {
                return ((IRemoteControlSession) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The codes follow the declaration order of the three methods, starting at
         * FIRST_CALL_TRANSACTION. Stub and Proxy on both sides must agree on them, so renumbering
         * or reordering breaks peers built with the old numbers.
         */
        static final int TRANSACTION_createFrameBuffer = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_createUserInput = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_createPowerManager = (IBinder.FIRST_CALL_TRANSACTION + 2);

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // INTERFACE_TRANSACTION is the platform's descriptor query, and it is answered before
            // any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_createFrameBuffer: {
                    // enforceInterface throws SecurityException when the caller's token differs
                    // from DESCRIPTOR, so a mismatched caller never reaches the method.
                    data.enforceInterface(descriptor);
                    IRemoteFrameBuffer _result = createFrameBuffer();
                    // The success marker must come before the result because the proxy calls
                    // readException before it reads the binder.
                    reply.writeNoException();
                    // A null result is sent as a null binder, which the proxy's asInterface turns
                    // back into null.
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_createUserInput: {
                    data.enforceInterface(descriptor);
                    IRemoteUserInput _result = createUserInput();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_createPowerManager: {
                    data.enforceInterface(descriptor);
                    IRemotePowerManager _result = createPowerManager();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IRemoteControlSession {
            private IBinder mRemote;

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

            @Override
            public IRemoteFrameBuffer createFrameBuffer() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call that blocks until the reply parcel is
                    // filled.
                    boolean _status = mRemote.transact(TRANSACTION_createFrameBuffer, _data, _reply, 0);
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only if a default implementation is set, is the call answered
                    // locally. Without a default, the reply is read as usual.
                    if (_status == false && getDefaultImpl() != null) {
                        return getDefaultImpl().createFrameBuffer();
                    }
                    _reply.readException();
                    return IRemoteFrameBuffer.Stub.asInterface(_reply.readStrongBinder());
                }
                finally {
                    // Both parcels come from a pool and are returned in finally, even when
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IRemoteUserInput createUserInput() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_createUserInput, _data, _reply, 0);
                    if (_status == false && getDefaultImpl() != null) {
                        return getDefaultImpl().createUserInput();
                    }
                    _reply.readException();
                    return IRemoteUserInput.Stub.asInterface(_reply.readStrongBinder());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IRemotePowerManager createPowerManager() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_createPowerManager, _data, _reply, 0);
                    if (_status == false && getDefaultImpl() != null) {
                        return getDefaultImpl().createPowerManager();
                    }
                    _reply.readException();
                    return IRemotePowerManager.Stub.asInterface(_reply.readStrongBinder());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The field is static, so one default implementation serves every proxy in the
             * process.
             */
            public static IRemoteControlSession sDefaultImpl;
        }

        /** Sets the default implementation for IRemoteControlSession. */
        public static boolean setDefaultImpl(IRemoteControlSession impl) {
            // Once an implementation has been set, any further call throws, even with a null
            // argument. A null argument on the first call returns false and leaves the slot empty.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /** Returns an instance of iface for IRemoteControlSession. */
        public static IRemoteControlSession getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    public IRemoteFrameBuffer createFrameBuffer() throws RemoteException;

    public IRemoteUserInput createUserInput() throws RemoteException;

    public IRemotePowerManager createPowerManager() throws RemoteException;
}

/*
 * Defines a Binder contract for reading an integer state and registering or unregistering
 * IHostPointCallback listeners across processes. Callers obtain an implementation through
 * Stub.asInterface. They get the service object directly when it shares their process, and a
 * marshalling Proxy otherwise. Each Proxy call writes the interface token and arguments, transacts
 * synchronously, then reads an exception header and the result, mirroring what Stub.onTransact
 * writes on the service side. A default implementation, stored once through setDefaultImpl,
 * answers any call whose code the remote service does not handle.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IPCのインターフェース
 */
public interface IHostPoint extends IInterface {
    /** DESCRIPTOR */
    String DESCRIPTOR = "jp.co.telvezo.ore1.host.service.IHostPoint";

    /**
     * 状態を取得する
     * @return 状態
     * @throws RemoteException 異常時
     */
    int getState() throws RemoteException;

    /**
     * コールバック登録
     * @param cb コール
     * @throws RemoteException 異常時
     */
    boolean registerCallback(IHostPointCallback cb) throws RemoteException;

    /**
     * コールバック登録解除
     * @param cb コール
     * @throws RemoteException 異常時
     */
    boolean unregisterCallback(IHostPointCallback cb) throws RemoteException;

    /**
     * Base for the service object. Codes 0, 1 and 2 past FIRST_CALL_TRANSACTION identify getState,
     * registerCallback and unregisterCallback, and they must agree with the Proxy's.
     */
    abstract class Stub extends Binder implements IHostPoint {
        /** getState() */
        static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 0);
        /** registerCallback() */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        /** unregisterCallback() */
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /** コンストラクタ */
        public Stub() {
            // Attaching itself under DESCRIPTOR makes the object answer queryLocalInterface, which
            // is how asInterface recognises a same-process service.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * IHostPointにキャストするメソッド
         */
        public static IHostPoint asInterface(IBinder obj) {
            // Null in, null out: no Proxy is built around a missing binder.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IHostPoint))) {
                return ((IHostPoint) iin);
            }
            // Only a binder that is not a local IHostPoint reaches here, so calls on the result
            // are marshalled through transact.
            return new IHostPoint.Stub.Proxy(obj);
        }

        /** {@inheritDoc} */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /** {@inheritDoc} */
        /* suppress PMD */
        @SuppressWarnings({ "checkstyle:MissingSwitchDefault", "checkstyle:FallThrough" })
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            boolean ret;
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                ret = true;
                break;
            case TRANSACTION_getState:
                // Rejects a parcel whose leading token is not DESCRIPTOR, with a
                // SecurityException, before any method runs.
                data.enforceInterface(DESCRIPTOR);
                int _result = this.getState();
                // Header first, then the state, in the order the Proxy reads them back.
                reply.writeNoException();
                reply.writeInt(_result);
                ret = true;
                break;
            case TRANSACTION_registerCallback:
                data.enforceInterface(DESCRIPTOR);
                // A remote listener's binder becomes its IHostPointCallback Proxy here; a null
                // binder becomes null and is passed on as null.
                boolean ret1 = this.registerCallback(
                        IHostPointCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                // Encoded as 1 or 0; the Proxy decodes it with 0 != readInt().
                reply.writeInt((ret1 ? 1 : 0));
                ret = true;
                break;
            case TRANSACTION_unregisterCallback:
                data.enforceInterface(DESCRIPTOR);
                boolean ret2 = this.unregisterCallback(
                        IHostPointCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt((ret2 ? 1 : 0));
                ret = true;
                break;
            default:
                /* IPC用に親も呼ぶ */
                ret = super.onTransact(code, data, reply, flags);
                break;
            }
            /* 戻り値を返す */
            return ret;
        }

        /** デフォルトクラスの設定 */
        public static boolean setDefaultImpl(IHostPoint impl) {
            // A once-only slot: a second call throws regardless of impl, and a null impl on the
            // first call returns false and stores nothing.
            if (IHostPoint.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                IHostPoint.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /** デフォルトクラスの取得 */
        public static IHostPoint getDefaultImpl() {
            return IHostPoint.Stub.Proxy.sDefaultImpl;
        }

        /**
         * Client-side implementation around a remote binder; getInterfaceDescriptor returns the
         * local constant without asking the remote side.
         */
        private static class Proxy implements IHostPoint {
            /** コンストラクタ */
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /** {@inheritDoc} */
            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** {@inheritDoc} */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            private IBinder mRemote;

            /** {@inheritDoc} */
            /* suppress PMD */
            @SuppressWarnings("checkstyle:IllegalThrows")
            @Override
            public int getState() throws RemoteException {
                // Pooled parcels, both recycled in finally on every path, including the early
                // return to the default.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a blocking call that fills reply before returning.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getState, data, reply, 0);
                    // A false status means the service did not handle this code; a set default
                    // then supplies the state, otherwise the reply is decoded as usual.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getState();
                    }
                    // Rethrows an exception recorded in the reply by the service side, before the
                    // state is read.
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /** {@inheritDoc} */
            /* suppress PMD */
            @SuppressWarnings("checkstyle:IllegalThrows")
            @Override
            public boolean registerCallback(IHostPointCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder.
                    data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, data,
                            reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().registerCallback(cb);
                    }
                    reply.readException();
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /** {@inheritDoc} */
            /* suppress PMD */
            @SuppressWarnings("checkstyle:IllegalThrows")
            @Override
            public boolean unregisterCallback(IHostPointCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterCallback, data,
                            reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().unregisterCallback(cb);
                    }
                    reply.readException();
                    // Any nonzero int counts as success; the Stub writes 1 or 0.
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /** デフォルトクラス */
            public static IHostPoint sDefaultImpl;

        }

    }

    /* ダミー実装 */
    class Default implements IHostPoint {
        /** {@inheritDoc} */
        @Override public IBinder asBinder() {
            // Default has no binder and returns 0 or false from every call, so it can answer
            // locally when the service leaves a code unhandled.
            return null;
        }

        /* suppress PMD */
        @SuppressWarnings("checkstyle:IllegalThrows")
        @Override public int getState() throws RemoteException {
            return 0;
        }

        /* suppress PMD */
        @SuppressWarnings("checkstyle:IllegalThrows")
        @Override public boolean registerCallback(IHostPointCallback cb) throws RemoteException {
            return false;
        }

        /* suppress PMD */
        @SuppressWarnings("checkstyle:IllegalThrows")
        @Override public boolean unregisterCallback(IHostPointCallback cb) throws RemoteException {
            return false;
        }

    }

}

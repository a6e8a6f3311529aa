/*
 * Defines a Binder contract through which a client reads an integer state from a service and
 * registers or unregisters an IHostPaintCallback listener. Stub.asInterface turns an IBinder into
 * this interface. It yields the service object itself in the same process and a Proxy otherwise.
 * The Proxy writes DESCRIPTOR and the arguments into a Parcel under a per-method code. On the
 * service, Stub.onTransact reads them back in the same order, calls the concrete method and writes
 * the result. When the remote side leaves a code unhandled, the Proxy falls back to a default
 * implementation set once per process through setDefaultImpl.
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
public interface IHostPaint extends IInterface {
    /** DESCRIPTOR */
    String DESCRIPTOR = "jp.co.telvezo.ore1.host.service.IHostPaint";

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
    boolean registerCallback(IHostPaintCallback cb) throws RemoteException;

    /**
     * コールバック登録解除
     * @param cb コール
     * @throws RemoteException 異常時
     */
    boolean unregisterCallback(IHostPaintCallback cb) throws RemoteException;

    /**
     * A service extends this class and implements the three methods. The codes below are offsets
     * from FIRST_CALL_TRANSACTION and must match those the Proxy sends, since the code alone
     * selects the method on arrival.
     */
    abstract class Stub extends Binder implements IHostPaint {
        /** getState() */
        static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 0);
        /** registerCallback() */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        /** unregisterCallback() */
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * コンストラクタ
         */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object, so
            // asInterface in the same process returns it directly and no parceling occurs.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * IHostPaintにキャストするメソッド
         */
        public static IHostPaint asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only for a binder in this process that attached this descriptor; any other
            // binder is treated as remote and wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IHostPaint))) {
                return ((IHostPaint) iin);
            }
            return new IHostPaint.Stub.Proxy(obj);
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
                // Checks the interface token the Proxy wrote first, and throws a SecurityException
                // if the parcel was meant for another interface.
                data.enforceInterface(DESCRIPTOR);
                int state = this.getState();
                // The no-exception header goes before the value because the Proxy calls
                // readException before readInt.
                reply.writeNoException();
                reply.writeInt(state);
                ret = true;
                break;
            case TRANSACTION_registerCallback:
                data.enforceInterface(DESCRIPTOR);
                // The callback binder is unwrapped through IHostPaintCallback.Stub.asInterface, so
                // a remote listener arrives as its Proxy and a null binder arrives as null.
                boolean ret1 = this.registerCallback(
                        IHostPaintCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                // Booleans travel as ints, 1 for true and 0 for false; the Proxy treats any
                // nonzero value as true.
                reply.writeInt((ret1 ? 1 : 0));
                ret = true;
                break;
            case TRANSACTION_unregisterCallback:
                data.enforceInterface(DESCRIPTOR);
                boolean ret2 = this.unregisterCallback(
                        IHostPaintCallback.Stub.asInterface(data.readStrongBinder()));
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
        public static boolean setDefaultImpl(IHostPaint impl) {
            // The slot can be filled only once per process. Any later call throws, even with a
            // null impl, while a null first call returns false and leaves the slot empty.
            if (IHostPaint.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                IHostPaint.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /** デフォルトクラスの取得 */
        public static IHostPaint getDefaultImpl() {
            return IHostPaint.Stub.Proxy.sDefaultImpl;
        }

        private static class Proxy implements IHostPaint {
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
                // Both parcels are taken from Android's pool and returned in the finally block,
                // also when transact throws or the default answers.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getState, data, reply, 0);
                    // transact returns false when the remote side did not handle this code. Only
                    // then, and only with a default set, is the call answered locally; otherwise
                    // the reply is read as usual.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getState();
                    }
                    // Rethrows an exception the service side recorded in the reply, before the
                    // result is read.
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
            public boolean registerCallback(IHostPaintCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder and reaches the service as null.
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
            public boolean unregisterCallback(IHostPaintCallback cb) throws RemoteException {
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
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /** デフォルトクラス */
            public static IHostPaint sDefaultImpl;

        }

    }

    /* ダミー実装 */
    class Default implements IHostPaint {
        /** {@inheritDoc} */
        @Override public IBinder asBinder() {
            // With no binder behind it, this default answers only local calls, returning 0 from
            // getState and false from both registration methods.
            return null;
        }

        /* suppress PMD */
        @SuppressWarnings("checkstyle:IllegalThrows")
        @Override public int getState() throws RemoteException {
            return 0;
        }

        /* suppress PMD */
        @SuppressWarnings("checkstyle:IllegalThrows")
        @Override public boolean registerCallback(IHostPaintCallback cb) throws RemoteException {
            return false;
        }

        /* suppress PMD */
        @SuppressWarnings("checkstyle:IllegalThrows")
        @Override public boolean unregisterCallback(IHostPaintCallback cb) throws RemoteException {
            return false;
        }

    }

}

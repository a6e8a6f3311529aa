/*
 * Defines the Binder callback through which create, destroy, state-change, start and stop events,
 * each carrying int values, are delivered to a listener. The listener extends Stub, whose
 * onTransact reads the ints in order and calls the matching method. The sending side holds what
 * asInterface returns: the listener itself in the same process, or a Proxy otherwise. Every Proxy
 * method transacts with flag 1, so the sender gets no reply and no exception back from the
 * listener. Calls whose code the receiver leaves unhandled fall to a default implementation set
 * once per process through setDefaultImpl; Default is one whose methods do nothing.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IPCのコールバック定義
 */
/* suppress PMD */
@SuppressWarnings({ "checkstyle:JavadocType", "checkstyle:JavadocMethod" })
public interface IHostPaintCallback extends IInterface {
    /** DESCRIPTOR */
    String DESCRIPTOR = "jp.co.telvezo.ore1.host.service.IHostPaintCallback";

    /**
     * onCreate時に呼ばれる
     * @param value 値
     * @throws RemoteException 異常時
     */
    void onCreate(int value) throws RemoteException;

    /**
     * onDestroyに呼ばれる
     * @param value 値
     * @throws RemoteException 異常時
     */
    void onDestroy(int value) throws RemoteException;

    /**
     * ステート変化時に呼ばれる
     * @param oldState 変更前ステータス
     * @param newState 変更後ステータス
     * @param value 値
     * @throws RemoteException 異常時
     */
    void onStateChanged(int oldState, int newState, int value) throws RemoteException;

    /**
     * 開始時
     * @param value 値
     * @throws RemoteException 異常時
     */
    void onStarted(int value) throws RemoteException;

    /**
     * 停止時
     * @param value 値
     * @throws RemoteException 異常時
     */
    void onStopped(int value) throws RemoteException;

    // A listener extends this class. The five codes, 0 to 4 past FIRST_CALL_TRANSACTION, must
    // match the Proxy's, or an event would be dispatched to the wrong method.
    abstract class Stub extends Binder implements IHostPaintCallback {
        /** onCreate() */
        static final int TRANSACTION_onCreate = (IBinder.FIRST_CALL_TRANSACTION + 0);
        /** onDestroy() */
        static final int TRANSACTION_onDestroy = (IBinder.FIRST_CALL_TRANSACTION + 1);
        /** onStateChanged() */
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
        /** onStarted() */
        static final int TRANSACTION_onStarted = (IBinder.FIRST_CALL_TRANSACTION + 3);
        /** onStopped() */
        static final int TRANSACTION_onStopped = (IBinder.FIRST_CALL_TRANSACTION + 4);

        /** コンストラクタ */
        public Stub() {
            // Attaching under DESCRIPTOR makes a listener in the sender's own process reachable
            // through queryLocalInterface, so it is called directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * IHostPaintCallbackにキャストするメソッド
         * @param obj IBinder
         * @return IHostPaintCallback
         */
        public static IHostPaintCallback asInterface(IBinder obj) {
            // A null binder, as sent for a null callback, yields null rather than a Proxy.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A same-process object with this descriptor is returned as is; anything else is
            // reached through a new Proxy.
            if (((iin != null) && (iin instanceof IHostPaintCallback))) {
                return ((IHostPaintCallback) iin);
            }
            return new IHostPaintCallback.Stub.Proxy(obj);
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
            // INTERFACE_TRANSACTION is Binder's descriptor query; replying with DESCRIPTOR lets a
            // remote caller's getInterfaceDescriptor identify this interface.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                ret = true;
                break;
            case TRANSACTION_onCreate:
                data.enforceInterface(DESCRIPTOR);
                // Nothing is written to reply: the Proxy sends these calls one-way with a null
                // reply parcel, so there is no exception header either.
                this.onCreate(data.readInt());
                ret = true;
                break;
            case TRANSACTION_onDestroy:
                data.enforceInterface(DESCRIPTOR);
                this.onDestroy(data.readInt());
                ret = true;
                break;
            case TRANSACTION_onStateChanged:
                data.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so the reads match the Proxy's write
                // order. A change from state 1 to 2 with value 5 arrives as onStateChanged(1, 2,
                // 5).
                this.onStateChanged(data.readInt(), data.readInt(), data.readInt());
                ret = true;
                break;
            case TRANSACTION_onStarted:
                data.enforceInterface(DESCRIPTOR);
                this.onStarted(data.readInt());
                ret = true;
                break;
            case TRANSACTION_onStopped:
                data.enforceInterface(DESCRIPTOR);
                this.onStopped(data.readInt());
                ret = true;
                break;
            // Other codes, Binder's own system transactions among them, go to Binder.onTransact,
            // and its result is what this method returns.
            default:
                /* IPC用に親も呼ぶ */
                ret = super.onTransact(code, data, reply, flags);
                break;
            }
            /* 戻り値を返す */
            return ret;
        }

        /**
         * デフォルトクラスの設定
         * @param impl IHostPaintCallback
         * @return result true/false
         */
        public static boolean setDefaultImpl(IHostPaintCallback impl) {
            // As for the service interface, the default can be set only once. A second call throws
            // even with null, and null on the first call returns false without storing anything.
            if (IHostPaintCallback.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                IHostPaintCallback.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /** デフォルトクラスの取得 */
        public static IHostPaintCallback getDefaultImpl() {
            return IHostPaintCallback.Stub.Proxy.sDefaultImpl;
        }

        private static class Proxy implements IHostPaintCallback {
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
            public void onCreate(int value) throws RemoteException {
                // Only a request parcel is obtained, since a one-way call has no reply.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(value);
                    // Flag 1 is IBinder.FLAG_ONEWAY: transact returns without waiting for onCreate
                    // to run, so failures inside the listener never reach this caller.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onCreate, data, null, 1);
                    // A false status means the receiver did not handle the code; a set default
                    // then gets the event locally instead.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCreate(value);
                        return;
                    }
                } finally {
                    // The request parcel goes back to the pool on every path, including the early
                    // return above.
                    data.recycle();
                }
            }

            /** {@inheritDoc} */
            /* suppress PMD */
            @SuppressWarnings("checkstyle:IllegalThrows")
            @Override
            public void onDestroy(int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(value);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onDestroy, data, null, 1);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onDestroy(value);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            /** {@inheritDoc} */
            /* suppress PMD */
            @SuppressWarnings("checkstyle:IllegalThrows")
            @Override
            public void onStateChanged(int oldState, int newState, int value)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The three ints are written in the order Stub reads them; swapping two here
                    // would swap oldState and newState at the listener.
                    data.writeInt(oldState);
                    data.writeInt(newState);
                    data.writeInt(value);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onStateChanged, data, null,
                            1);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onStateChanged(oldState, newState, value);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            /** {@inheritDoc} */
            /* suppress PMD */
            @SuppressWarnings("checkstyle:IllegalThrows")
            @Override
            public void onStarted(int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(value);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onStarted, data, null, 1);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onStarted(value);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            /** {@inheritDoc} */
            /* suppress PMD */
            @SuppressWarnings("checkstyle:IllegalThrows")
            @Override
            public void onStopped(int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(value);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onStopped, data, null, 1);
                    // Same fallback as the other events: with no default set, a false status is
                    // ignored and the stop event goes nowhere.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onStopped(value);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            /** デフォルトクラス */
            public static IHostPaintCallback sDefaultImpl;

        }

    }

    /* ダミー実装 */
    class Default implements IHostPaintCallback {
        /** {@inheritDoc} */
        @Override public IBinder asBinder() {
            // A do-nothing listener with no binder, usable only as a local default; each event
            // method ignores its arguments.
            return null;
        }

        /* suppress PMD */
        @SuppressWarnings("checkstyle:IllegalThrows")
        @Override public void onCreate(int value) throws RemoteException {}

        /* suppress PMD */
        @SuppressWarnings("checkstyle:IllegalThrows")
        @Override public void onDestroy(int value) throws RemoteException {}

        /* suppress PMD */
        @SuppressWarnings("checkstyle:IllegalThrows")
        @Override public void onStateChanged(int oldState, int newState, int value)
                throws RemoteException {}

        /* suppress PMD */
        @SuppressWarnings("checkstyle:IllegalThrows")
        @Override public void onStarted(int value) throws RemoteException {}

        /* suppress PMD */
        @SuppressWarnings("checkstyle:IllegalThrows")
        @Override public void onStopped(int value) throws RemoteException {}

    }

}

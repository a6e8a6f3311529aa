/*
 * Defines a Binder interface whose five notifications carry int arguments between processes and
 * are sent without waiting for a reply. Stub is the receiving side: it registers itself under
 * DESCRIPTOR, and its onTransact unpacks each transaction code into the matching abstract method.
 * asInterface gives callers either that local Stub or a Proxy, which packs the arguments into a
 * Parcel and sends them with transact. When a send reports false, Proxy falls back to the single
 * process-wide default stored through setDefaultImpl. Default implements every method as a no-op.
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
public interface IHostPointCallback extends IInterface {
    /** DESCRIPTOR */
    String DESCRIPTOR = "jp.co.telvezo.ore1.host.service.IHostPointCallback";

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

    // Transaction codes count up from FIRST_CALL_TRANSACTION in declaration order, with onCreate
    // first and onStopped fifth. Proxy and onTransact must agree on these codes, so renumbering or
    // reordering them breaks any peer built against the current numbering.
    abstract class Stub extends Binder implements IHostPointCallback {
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
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, which is
            // how asInterface recognises an in-process Stub and skips parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * IHostPointCallbackにキャストするメソッド
         * @param obj IBinder
         * @return IHostPointCallback
         */
        public static IHostPointCallback asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy wrapped around nothing.
            if ((obj == null)) {
                return null;
            }
            // Non-null only when the binder is a local object attached under this same descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object registered under this descriptor but not implementing the interface
            // falls through and gets wrapped in a Proxy.
            if (((iin != null) && (iin instanceof IHostPointCallback))) {
                return ((IHostPointCallback) iin);
            }
            // Every other binder, including one from another process, is wrapped so that each call
            // is parceled and sent through transact.
            return new IHostPointCallback.Stub.Proxy(obj);
        }

        /** {@inheritDoc} */
        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, so handing it out passes this object itself.
            return this;
        }

        /** {@inheritDoc} */
        /* suppress PMD */
        @SuppressWarnings({ "checkstyle:MissingSwitchDefault", "checkstyle:FallThrough" })
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            boolean ret;
            // Dispatches on the code the sender passed to transact. Each handled case returns true
            // to mark the transaction as consumed.
            switch (code) {
            case INTERFACE_TRANSACTION:
                // INTERFACE_TRANSACTION is the framework's descriptor query, answered by writing
                // DESCRIPTOR into reply.
                reply.writeString(DESCRIPTOR);
                ret = true;
                break;
            case TRANSACTION_onCreate:
                // enforceInterface checks that data starts with the DESCRIPTOR token the Proxy
                // wrote and throws SecurityException otherwise, so a parcel meant for another
                // interface is not read as arguments.
                data.enforceInterface(DESCRIPTOR);
                // The int sits right after the token, where Proxy.onCreate wrote it.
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
                // Java evaluates arguments left to right, so the three reads yield oldState,
                // newState and value in the order Proxy.onStateChanged writes them. Moving them
                // into locals must keep that order.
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
            // Codes not listed here go to Binder.onTransact, which returns false for codes it does
            // not know.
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
         * @param impl IHostPointCallback
         * @return result true/false
         */
        public static boolean setDefaultImpl(IHostPointCallback impl) {
            // This check runs before the null test, so once a default is set any further call
            // throws, even with null.
            if (IHostPointCallback.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            // A null impl leaves the default unset and reports false.
            if ((impl != null)) {
                IHostPointCallback.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /** デフォルトクラスの取得 */
        public static IHostPointCallback getDefaultImpl() {
            // The default lives in a static field of Proxy, so every Proxy in the process shares
            // it and reads it afresh on each fallback.
            return IHostPointCallback.Stub.Proxy.sDefaultImpl;
        }

        /**
         * Client side for a binder that is not a local Stub. Each method writes DESCRIPTOR, then
         * its ints, into a pooled Parcel and sends it with the matching transaction code.
         */
        private static class Proxy implements IHostPointCallback {
            /** コンストラクタ */
            Proxy(IBinder remote) {
                // Assigned only here, so every transaction from this Proxy goes to the same remote
                // binder.
                mRemote = remote;
            }

            /** {@inheritDoc} */
            @Override
            public IBinder asBinder() {
                // Gives back the remote binder itself, so passing this Proxy on passes the
                // original remote object.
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
                // Parcel.obtain takes a Parcel from a pool. The finally block returns it with
                // recycle on every path, including the early return and a RemoteException from
                // transact.
                Parcel data = Parcel.obtain();
                try {
                    // The token must come first because Stub.onTransact checks it with
                    // enforceInterface before reading any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(value);
                    // Flag 1 is IBinder.FLAG_ONEWAY: the call returns without waiting for the
                    // receiver, and reply is null because nothing comes back.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onCreate, data, null, 1);
                    // Only a false status triggers the fallback. With no default set, a false
                    // status is ignored and the method returns normally.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCreate(value);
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
            public void onDestroy(int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(value);
                    // Same one-way send and fallback as onCreate, under TRANSACTION_onDestroy.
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
                    // The write order oldState, newState, value must match the three reads in
                    // onTransact.
                    data.writeInt(oldState);
                    data.writeInt(newState);
                    data.writeInt(value);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onStateChanged, data, null,
                            1);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        // The fallback receives the same three arguments that failed to send.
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
                    // Same one-way pattern as onCreate, under TRANSACTION_onStarted.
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
                    // Same one-way pattern as onCreate, under TRANSACTION_onStopped.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onStopped, data, null, 1);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onStopped(value);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            /** デフォルトクラス */
            public static IHostPointCallback sDefaultImpl;

        }

    }

    /* ダミー実装 */
    class Default implements IHostPointCallback {
        /** {@inheritDoc} */
        @Override public IBinder asBinder() {
            // No binder stands behind this implementation, so asBinder gives null, and each of its
            // five callbacks does nothing.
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

/*
 * Defines a Binder contract through which the upload service reports progress and refused files to
 * a listener, possibly in another process. Stub.asInterface turns an IBinder into this interface,
 * giving back the local object in the same process and a Stub.Proxy otherwise. Each Proxy method
 * writes its arguments into a Parcel in a fixed order under one transaction code and blocks for
 * the reply. Stub.onTransact on the listener's side reads them back in that order and calls the
 * matching method. Codes the listener does not handle fall back to one process-wide implementation
 * registered through setDefaultImpl.
 */
package jp.co.telvezo.redhorse.net;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * the callback interface of CacheUploadService.
 */
public interface ICacheUploadServiceCallback extends IInterface
{
	/**
	 * An upload is starting.
	 */
	void onStartToUpload(long numberOfFilesRemaining) throws RemoteException;

	/**
	 * A file was uploaded.
	 */
	void onSucceededToUpload(long numberOfFilesRemaining) throws RemoteException;

	/**
	 * An upload failed for want of the network (errorType 1) or by a time-out (4); it is retried.
	 */
	void onNetworkErrorOnUploading(long numberOfFilesRemaining, int errorType) throws RemoteException;

	/**
	 * The number of files still to upload.
	 */
	void onCurrentStatus(long numberOfFilesRemaining) throws RemoteException;

	/**
	 * The server refused a file with an HTTP status and its error_code.
	 */
	void onFileUploadError(int httpStatus, int errorCode) throws RemoteException;


    /**
     * Default no-op implementation.
     */
    class Default implements ICacheUploadServiceCallback
    {
        /**
         * Returns null because a Default is a plain object, not a Binder; it can be called
         * directly in-process but has no binder to send through a Parcel.
         */
        @Override
        public IBinder asBinder()
        {
            return null;
        }

        @Override
        public void onStartToUpload(long numberOfFilesRemaining) throws RemoteException
        {
        }

        @Override
        public void onSucceededToUpload(long numberOfFilesRemaining) throws RemoteException
        {
        }

        @Override
        public void onNetworkErrorOnUploading(long numberOfFilesRemaining, int errorType) throws RemoteException
        {
        }

        @Override
        public void onCurrentStatus(long numberOfFilesRemaining) throws RemoteException
        {
        }

        @Override
        public void onFileUploadError(int httpStatus, int errorCode) throws RemoteException
        {
        }
    }

    /**
     * Client-side base. Both ends must agree on DESCRIPTOR and the transaction codes.
     */
    abstract class Stub extends Binder implements ICacheUploadServiceCallback
    {
        /**
         * Sent as the interface token at the head of every Proxy call and checked by
         * enforceInterface before any argument is read; it is also the key under which
         * attachInterface registers the Stub and queryLocalInterface finds it. If the two ends
         * disagree, enforceInterface throws a SecurityException and no callback runs.
         */
        private static final String DESCRIPTOR = "jp.co.telvezo.redhorse.net.ICacheUploadServiceCallback";
        /**
         * Each code names one method on the wire, counted from 1, which is
         * IBinder.FIRST_CALL_TRANSACTION. A listener built with a different numbering could run
         * onCurrentStatus when onStartToUpload was sent without any error, because codes 1 and 4
         * both carry one long.
         */
        static final int TRANSACTION_onStartToUpload = 1;
        static final int TRANSACTION_onSucceededToUpload = 2;
        static final int TRANSACTION_onNetworkErrorOnUploading = 3;
        static final int TRANSACTION_onCurrentStatus = 4;
        static final int TRANSACTION_onFileUploadError = 5;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            // Registers this object under DESCRIPTOR, which is what lets asInterface in the same
            // process get it back through queryLocalInterface and call it directly instead of
            // through a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from this process yields the registered Stub, so
         * calls skip parceling and run on the caller's thread; any other binder is wrapped in a
         * new Proxy on each call of this method.
         */
        public static ICacheUploadServiceCallback asInterface(IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICacheUploadServiceCallback)))
            {
                return ((ICacheUploadServiceCallback) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Override the onTransact method as an entry point.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
              // Answers a request for the interface name by writing DESCRIPTOR into the reply,
              // without reading any arguments.
              case INTERFACE_TRANSACTION:
              {
                reply.writeString(DESCRIPTOR);
                return true;
              }
              case TRANSACTION_onStartToUpload:
              {
                // enforceInterface consumes the token the Proxy wrote first, so it must run before
                // the reads; the argument reads then start where the Proxy's argument writes
                // began.
                data.enforceInterface(DESCRIPTOR);
                long numberOfFilesRemaining = data.readLong();
                this.onStartToUpload(numberOfFilesRemaining);
                // Marks the reply as successful; the Proxy's readException reads this marker and
                // returns normally.
                reply.writeNoException();
                return true;
              }
              case TRANSACTION_onSucceededToUpload:
              {
                data.enforceInterface(DESCRIPTOR);
                long numberOfFilesRemaining = data.readLong();
                this.onSucceededToUpload(numberOfFilesRemaining);
                reply.writeNoException();
                return true;
              }
              case TRANSACTION_onNetworkErrorOnUploading:
              {
                // Arguments come back in the order the Proxy wrote them: the long, then the int.
                // Reading the int first would take part of the long as errorType.
                data.enforceInterface(DESCRIPTOR);
                long numberOfFilesRemaining = data.readLong();
                int errorType = data.readInt();
                this.onNetworkErrorOnUploading(numberOfFilesRemaining, errorType);
                reply.writeNoException();
                return true;
              }
              case TRANSACTION_onCurrentStatus:
              {
                data.enforceInterface(DESCRIPTOR);
                long numberOfFilesRemaining = data.readLong();
                this.onCurrentStatus(numberOfFilesRemaining);
                reply.writeNoException();
                return true;
              }
              case TRANSACTION_onFileUploadError:
              {
                data.enforceInterface(DESCRIPTOR);
                // httpStatus is read before errorCode, matching the Proxy's writes; both are plain
                // ints, so a swap on one side would go unnoticed and exchange the two values.
                int httpStatus = data.readInt();
                int errorCode = data.readInt();
                this.onFileUploadError(httpStatus, errorCode);
                reply.writeNoException();
                return true;
              }
            }
            // Codes not listed go to Binder.onTransact, which handles the system codes and returns
            // false for the rest; the caller's transact then returns false, which is what sends a
            // Proxy to the default implementation.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICacheUploadServiceCallback
        {
            /**
             * The binder of the remote listener; every call goes through it and the Proxy keeps no
             * other state.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Answers locally from the constant, without a transaction to the remote end.
             */
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void onStartToUpload(long numberOfFilesRemaining) throws RemoteException
            {
                // Both parcels come from the system pool and are recycled in finally, even when
                // transact throws, for example a DeadObjectException once the listener's process
                // has died; neither may be touched after recycling.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    // The token goes first and the arguments follow in the order onTransact reads
                    // them.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(numberOfFilesRemaining);
                    // Flag 0 makes this a two-way call: the calling thread waits until the
                    // listener's method has returned and the reply is written.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onStartToUpload, _data, _reply, 0);
                    // Only when the remote end reports the code as unhandled and a default
                    // implementation is set does the call go to it instead; otherwise the reply is
                    // read as usual.
                    if (! _status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().onStartToUpload(numberOfFilesRemaining);
                        return;
                    }
                    // Rethrows an exception the listener's side recorded in the reply, and returns
                    // normally after writeNoException.
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSucceededToUpload(long numberOfFilesRemaining) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(numberOfFilesRemaining);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onSucceededToUpload, _data, _reply, 0);
                    if (! _status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().onSucceededToUpload(numberOfFilesRemaining);
                        return;
                    }
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onNetworkErrorOnUploading(long numberOfFilesRemaining, int errorType) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(numberOfFilesRemaining);
                    // errorType follows the count, as onTransact expects.
                    _data.writeInt(errorType);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onNetworkErrorOnUploading, _data, _reply, 0);
                    if (! _status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().onNetworkErrorOnUploading(numberOfFilesRemaining, errorType);
                        return;
                    }
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCurrentStatus(long numberOfFilesRemaining) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(numberOfFilesRemaining);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onCurrentStatus, _data, _reply, 0);
                    if (! _status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().onCurrentStatus(numberOfFilesRemaining);
                        return;
                    }
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFileUploadError(int httpStatus, int errorCode) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // httpStatus goes first, errorCode second; onTransact reads them in this
                    // order.
                    _data.writeInt(httpStatus);
                    _data.writeInt(errorCode);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onFileUploadError, _data, _reply, 0);
                    if (! _status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().onFileUploadError(httpStatus, errorCode);
                        return;
                    }
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * One fallback shared by every Proxy of this interface in the process, read through
             * getDefaultImpl on each unhandled call.
             */
            public static ICacheUploadServiceCallback sDefaultImpl;
        }

        /**
         * Takes effect once per process. A non-null impl is stored and true returned; null returns
         * false and leaves the slot empty, so a later call may still set it. Once set, any further
         * call throws, even with null: setDefaultImpl(null) gives false, then setDefaultImpl(a)
         * gives true, then setDefaultImpl(b) throws IllegalStateException.
         */
        public static boolean setDefaultImpl(ICacheUploadServiceCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ICacheUploadServiceCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}

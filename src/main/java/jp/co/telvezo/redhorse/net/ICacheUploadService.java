/*
 * Defines the binder interface for the cache upload service, together with the classes that carry
 * its calls between processes. Stub is the service-side base: onTransact reads arguments from a
 * Parcel in a fixed order, calls the matching method and writes the reply. Proxy is the client
 * side: each method writes the interface token and the arguments in that same order, sends a
 * numbered transaction and reads the reply. asInterface chooses between the two, and a static
 * default implementation can answer when a transaction is not handled.
 */
package jp.co.telvezo.redhorse.net;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * the remote interface of CacheUploadService.
 */
public interface ICacheUploadService extends IInterface
{
	/**
	 * The boolean result crosses the binder as an int, with 1 meaning true.
	 */
	boolean registerForInformation(String apiKey, String companyCode, String uniqueId) throws RemoteException;

	void notifyUpdating() throws RemoteException;

	void shutdownUploading() throws RemoteException;

	/**
	 * The callback crosses the binder as a binder object, and null is sent as a null binder.
	 */
	void setCallback(ICacheUploadServiceCallback callback) throws RemoteException;


    /**
     * Default no-op implementation.
     */
    class Default implements ICacheUploadService
    {
        /**
         * Returning null means this object has no binder of its own; in Default every method does
         * nothing, and registerForInformation reports false.
         */
        @Override
        public IBinder asBinder()
        {
            return null;
        }

        @Override
        public boolean registerForInformation(String apiKey, String companyCode, String uniqueId) throws RemoteException
        {
            return false;
        }

        @Override
        public void notifyUpdating() throws RemoteException
        {
        }

        @Override
        public void shutdownUploading() throws RemoteException
        {
        }

        @Override
        public void setCallback(ICacheUploadServiceCallback callback) throws RemoteException
        {
        }
    }

    abstract class Stub extends Binder implements ICacheUploadService
    {
        /**
         * Proxy writes this as the interface token, and onTransact checks it with
         * enforceInterface, which throws when the two do not match.
         */
        private static final String DESCRIPTOR = "jp.co.telvezo.redhorse.net.ICacheUploadService";
        /**
         * Sender and receiver must use the same code for each method, so renumbering breaks a
         * client and service built with different numbers.
         */
        static final int TRANSACTION_registerForInformation = 1;
        static final int TRANSACTION_notifyUpdating = 2;
        static final int TRANSACTION_shutdownUploading = 3;
        static final int TRANSACTION_setCallback = 4;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface returns it to
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICacheUploadService asInterface(IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            // In the same process the binder is the Stub itself, so it is returned for direct
            // calls; otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICacheUploadService)))
            {
                return ((ICacheUploadService) iin);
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
              // This transaction asks for the descriptor and needs no interface check.
              case INTERFACE_TRANSACTION:
              {
                reply.writeString(DESCRIPTOR);
                return true;
              }
              case TRANSACTION_registerForInformation:
              {
                data.enforceInterface(DESCRIPTOR);

	            // Arguments are read in the order Proxy writes them: apiKey, companyCode, then
	            // uniqueId.
	            String apiKey = data.readString();
	            String companyCode = data.readString();
	            String uniqueId = data.readString();
                boolean _result = this.registerForInformation(apiKey, companyCode, uniqueId);
                // Written first so that Proxy's readException finds no error before it reads the
                // result.
                reply.writeNoException();
                reply.writeInt(((_result) ? (1) : (0)));
                return true;
              }
              case TRANSACTION_notifyUpdating:
              {
                data.enforceInterface(DESCRIPTOR);
                this.notifyUpdating();
                reply.writeNoException();
                return true;
              }
              case TRANSACTION_shutdownUploading:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.shutdownUploading();
                    reply.writeNoException();
                    return true;
                }
              case TRANSACTION_setCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    ICacheUploadServiceCallback _arg0;
                    // The received binder is wrapped as a callback, either local or as a proxy,
                    // and a null binder stays null.
                    _arg0 = ICacheUploadServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.setCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Any other code is left to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICacheUploadService
        {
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

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public boolean registerForInformation(
                String apiKey,
                String companyCode,
                String uniqueId) throws RemoteException
            {
                // Both Parcels come from a pool and are returned in the finally block on every
                // path, including the default-implementation return and exceptions.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(apiKey);
                    _data.writeString(companyCode);
                    _data.writeString(uniqueId);
                    // transact returns false when the remote side did not handle the code; in that
                    // case a registered default implementation answers instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerForInformation, _data, _reply, 0);
                    if (! _status && getDefaultImpl() != null)
                    {
                        return getDefaultImpl().registerForInformation(apiKey, companyCode, uniqueId);
                    }
                    // readException rethrows an exception that the service wrote into the reply,
                    // and only after that is the int result read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void notifyUpdating() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_notifyUpdating, _data, _reply, 0);
                    if (! _status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().notifyUpdating();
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
          public void shutdownUploading() throws RemoteException
          {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
              _data.writeInterfaceToken(DESCRIPTOR);
              boolean _status = mRemote.transact(Stub.TRANSACTION_shutdownUploading, _data, _reply, 0);
              if (!_status && getDefaultImpl() != null)
              {
                getDefaultImpl().shutdownUploading();
                return;
              }
              _reply.readException();
            } finally
            {
              _reply.recycle();
              _data.recycle();
            }
          }

            @Override
            public void setCallback(ICacheUploadServiceCallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder so the service receives a live reference, or
                    // null when there is no callback.
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setCallback, _data, _reply, 0);
                    if (! _status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().setCallback(callback);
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
             * A fallback shared by every Proxy, installed through setDefaultImpl.
             */
            public static ICacheUploadService sDefaultImpl;
        }

        /**
         * Once a default has been set, any further call throws IllegalStateException. Before that,
         * passing null returns false and leaves the default unset.
         */
        public static boolean setDefaultImpl(ICacheUploadService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ICacheUploadService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}

/*
 * Defines the Binder contract through which a client hands the push service a listener and asks it
 * to connect to its server. The service side implements Stub; a client turns the binder it
 * receives into an IPushService with Stub.asInterface, which returns the Stub itself in the same
 * process and a Proxy otherwise. setCallback carries the listener as a binder object, so the
 * service gets an IPushServiceCallback through which it can call back into the client's process,
 * while connectPushServer carries only the interface token. Proxy calls block until the service's
 * method returns.
 */
package jp.co.telvezo.redhorse.net;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * the remote interface of UniquePushService.
 */
public interface IPushService extends IInterface
{
	/**
	 * The listener travels as a binder, not as data; the service side receives it wrapped by
	 * IPushServiceCallback.Stub.asInterface.
	 */
	void setCallback(IPushServiceCallback callback) throws RemoteException;

	void connectPushServer() throws RemoteException;


    /**
     * Default no-op implementation.
     */
    class Default implements IPushService
    {
        @Override
        public IBinder asBinder()
        {
            return null;
        }

        @Override
        public void setCallback(IPushServiceCallback callback) throws RemoteException
        {
        }

        @Override
        public void connectPushServer() throws RemoteException
        {
        }
    }

    /**
     * Service-side base. Both ends must agree on DESCRIPTOR and the transaction codes.
     */
    abstract class Stub extends Binder implements IPushService
    {
        /**
         * Written as the interface token of each call and checked by enforceInterface; a client
         * and a service built with different values fail every call with a SecurityException.
         */
        private static final String DESCRIPTOR = "jp.co.telvezo.redhorse.net.IPushService";
        static final int TRANSACTION_setCallback = 1;
        /**
         * Codes 1 and 2 identify the two methods on the wire and must be numbered the same in the
         * client and the service.
         */
        static final int TRANSACTION_connectPushServer = 2;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPushService asInterface(IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPushService)))
            {
                return ((IPushService) iin);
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
              case INTERFACE_TRANSACTION:
              {
                reply.writeString(DESCRIPTOR);
                return true;
              }
              case TRANSACTION_setCallback:
              {
                data.enforceInterface(DESCRIPTOR);
                IPushServiceCallback _arg0;
                // readStrongBinder returns the listener's binder, or null if the client sent none;
                // asInterface passes null through, so setCallback may receive null, and gives a
                // Proxy for a listener in another process.
                _arg0 = IPushServiceCallback.Stub.asInterface(data.readStrongBinder());
                this.setCallback(_arg0);
                reply.writeNoException();
                return true;
              }
              case TRANSACTION_connectPushServer:
              {
                data.enforceInterface(DESCRIPTOR);
                // No arguments follow the token.
                this.connectPushServer();
                reply.writeNoException();
                return true;
              }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPushService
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
            public void setCallback(IPushServiceCallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is written as a null binder, which the service side turns
                    // back into null; a non-null one is written as its binder, so an
                    // IPushServiceCallback.Default, whose asBinder is null, would arrive as null
                    // too.
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setCallback, _data, _reply, 0);
                    // Falls back to the process-wide default only when the service reports the
                    // code as unhandled.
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

            @Override
            public void connectPushServer() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_connectPushServer, _data, _reply, 0);
                    if (! _status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().connectPushServer();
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
             * Shared by every IPushService Proxy in this process and set at most once through
             * setDefaultImpl.
             */
            public static IPushService sDefaultImpl;
        }

        /**
         * The first non-null impl is kept and true returned; null returns false and changes
         * nothing, and any call after an impl is stored throws IllegalStateException.
         */
        public static boolean setDefaultImpl(IPushService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IPushService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}

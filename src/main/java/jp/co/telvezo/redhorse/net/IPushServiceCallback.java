/*
 * Defines the one-method Binder contract through which the push service reports an error answer to
 * its subscribe request back to the client. The client implements Stub and passes it through
 * IPushService.setCallback; the service then holds the binder as wrapped by asInterface, a Proxy
 * when the client runs in another process. Calling onErrorResponse on it sends both ints to the
 * client's Stub, whose onTransact reads them back and runs the client's method, and the call waits
 * for that method to return.
 */
package jp.co.telvezo.redhorse.net;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * the callback interface of UniquePushService.
 */
public interface IPushServiceCallback extends IInterface
{
	/**
	 * The subscribe request was answered with an error status and an X-Oss-Error-Code.
	 */
	void onErrorResponse(int statusCode, int errorCode) throws RemoteException;


    /**
     * Default no-op implementation.
     */
    class Default implements IPushServiceCallback
    {
        @Override
        public IBinder asBinder()
        {
            return null;
        }

        @Override
        public void onErrorResponse(int statusCode, int errorCode) throws RemoteException
        {
        }
    }

    /**
     * Client-side base. Both ends must agree on DESCRIPTOR and the transaction codes.
     */
    abstract class Stub extends Binder implements IPushServiceCallback
    {
        /**
         * Token written first by each Proxy call and checked by enforceInterface; asInterface also
         * uses it to find a Stub living in the caller's process.
         */
        private static final String DESCRIPTOR = "jp.co.telvezo.redhorse.net.IPushServiceCallback";
        /**
         * The only method code; both ends must give onErrorResponse the same number.
         */
        static final int TRANSACTION_onErrorResponse = 1;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPushServiceCallback asInterface(IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPushServiceCallback)))
            {
                return ((IPushServiceCallback) iin);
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
              case TRANSACTION_onErrorResponse:
              {
                data.enforceInterface(DESCRIPTOR);
                // statusCode is read before errorCode, the order the Proxy writes them; as both
                // are ints, reading them in the other order would silently swap the values.
                int statusCode = data.readInt();
                int errorCode = data.readInt();
                this.onErrorResponse(statusCode, errorCode);
                reply.writeNoException();
                return true;
              }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPushServiceCallback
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
            public void onErrorResponse(int statusCode, int errorCode) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(statusCode);
                    _data.writeInt(errorCode);
                    // A two-way call: the calling thread waits here while the client's
                    // onErrorResponse runs, and failures such as a DeadObjectException when the
                    // client's process is gone surface here as a RemoteException.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onErrorResponse, _data, _reply, 0);
                    // A false return means the client did not handle the code; only then, and only
                    // if a default is set, does that default receive the values.
                    if (! _status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().onErrorResponse(statusCode, errorCode);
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

            public static IPushServiceCallback sDefaultImpl;
        }

        /**
         * At most one default per process: null returns false and stores nothing, the first
         * non-null impl returns true, and every later call throws IllegalStateException.
         */
        public static boolean setDefaultImpl(IPushServiceCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IPushServiceCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}

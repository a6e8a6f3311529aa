package jp.co.telvezo.oda.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder handle for the frame buffer of a remote-control session (see IRemoteControlSession).
 */
public interface IRemoteFrameBuffer extends IInterface {
    java.lang.String DESCRIPTOR = "jp.co.telvezo.oda.remote.IRemoteFrameBuffer";

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IRemoteFrameBuffer {
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.oda.remote.IRemoteFrameBuffer
         * interface, generating a proxy if needed.
         */
        public static IRemoteFrameBuffer asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteFrameBuffer))) {
                return ((IRemoteFrameBuffer) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteFrameBuffer {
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
        }
    }
}

/*
 * Adapts the ticket-server callback and the host callback into one ORLobby.IListener, calling it
 * synchronously on whatever thread delivers each event. Both callback objects are created with the
 * adaptor and wrap the same listener, so giving each getter's result to its source merges
 * reservations, accept requests, failures, connection and close into one stream. Failure codes
 * from the ticket server pass through unchanged, while host failures map to the negative ORLobby
 * constants. Both sources report onClosed, so the listener can see onDidClose twice.
 */
package jp.co.telvezo.orkit;

import jp.co.telvezo.ore1.host.Host;
import jp.co.telvezo.orsdp1.host.Orsdp1HostEngine;
import jp.co.telvezo.orsdp1.host.Orsdp1HostReserveResult;
import jp.co.telvezo.orsdp1.host.Orsdp1HostResolveResult;

/**
 * Turns the ticket server's and the host's callbacks into lobby listener calls, on the thread
 * they arrive on.
 */
public class ORLobbyListenerAdaptor {

    private final ORLobby.IListener mListener;

    public ORLobbyListenerAdaptor(ORLobby.IListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must be not null.");
        }
        mListener = listener;
    }

    public Orsdp1HostEngine.ICallback getSdpCallback() {
        return mSdpCallback;
    }

    public Host.ICallback getHostCallback() {
        return mHostCallback;
    }

    /**
     * State changes, resolve results and cancellations are not forwarded; only a reservation's
     * receipt number and a failure's error code reach the listener, with clientId and resourceId
     * dropped.
     */
    private final Orsdp1HostEngine.ICallback mSdpCallback = new Orsdp1HostEngine.ICallback() {
        @Override
        public void onStateChanged(int state, int oldState) {
        }

        @Override
        public void onReserve(Orsdp1HostReserveResult result) {
            mListener.onDidReserve(result.getReceiptNumber());
        }

        @Override
        public void onNeedAccept(String displayName) {
            mListener.onDidNeedAccept(displayName);
        }

        @Override
        public void onResolve(Orsdp1HostResolveResult result) {
        }

        // A revoke is reported as a failure with its err value, the same way as the three *Failed
        // callbacks below.
        @Override
        public void onRevoke(int err, int clientId, int resourceId) {
            mListener.onDidFail(err);
        }

        @Override
        public void onCancel(int err, int reserveId, int resourceId) {
        }

        @Override
        public void onReserveFailed(int errorCode, int clientId, int resourceId) {
            mListener.onDidFail(errorCode);
        }

        @Override
        public void onResolveFailed(int errorCode, int clientId, int resourceId) {
            mListener.onDidFail(errorCode);
        }

        @Override
        public void onAcceptFailed(int errorCode, int clientId, int resourceId) {
            mListener.onDidFail(errorCode);
        }

        @Override
        public void onClosed() {
            mListener.onDidClose();
        }
    };

    private final Host.ICallback mHostCallback = new Host.ICallback() {
        @Override
        public void onConnected() {
            mListener.onDidConnect();
        }

        @Override
        public void onDisconnected() {
            mListener.onDidFail(ORLobby.ERROR_HOST_DISCONNECTED);
        }

        @Override
        public void onExpired() {
            mListener.onDidFail(ORLobby.ERROR_HOST_EXPIRED);
        }

        @Override
        public void onClosed() {
            mListener.onDidClose();
        }
    };
}

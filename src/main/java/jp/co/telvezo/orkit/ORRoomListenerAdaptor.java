/*
 * Adapts a host callback into an ORRoom.IListener, one listener call per host event with no
 * filtering or state, run synchronously on the thread the host calls it on. Unlike the lobby
 * adaptor, a disconnect and an expiry reach the listener as separate calls rather than as error
 * codes.
 */
package jp.co.telvezo.orkit;

import jp.co.telvezo.ore1.host.Host;

/**
 * Turns the host's callbacks into room listener calls, on the thread they arrive on.
 */
public class ORRoomListenerAdaptor {

    private final ORRoom.IListener mListener;

    public ORRoomListenerAdaptor(ORRoom.IListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must be not null.");
        }
        mListener = listener;
    }

    public Host.ICallback getHostCallback() {
        return mHostCallback;
    }

    private final Host.ICallback mHostCallback = new Host.ICallback() {
        @Override
        public void onConnected() {
            mListener.onDidConnect();
        }

        @Override
        public void onDisconnected() {
            mListener.onDidDisconnect();
        }

        @Override
        public void onExpired() {
            mListener.onDidExpired();
        }

        @Override
        public void onClosed() {
            mListener.onDidClose();
        }
    };
}

/*
 * Forwards each of the four Host.ICallback events to the callback setCallback last stored, so the
 * receiver can be changed or removed at any time.
 */
package jp.co.telvezo.ore1.host;

/**
 * Hands every host event on to the callback currently set; with none set, events are dropped.
 */
public class HostCallbackProxy implements Host.ICallback {

    /**
     * Volatile, so a callback set on one thread is seen by the thread that delivers events.
     */
    private volatile Host.ICallback mCallback = null;

    public void setCallback(Host.ICallback callback) {
        mCallback = callback;
    }

    @Override
    public void onConnected() {
        // A single read of the field keeps the null check and the call on the same callback.
        final Host.ICallback cb = mCallback;
        if (cb != null) {
            cb.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        final Host.ICallback cb = mCallback;
        if (cb != null) {
            cb.onDisconnected();
        }
    }

    @Override
    public void onExpired() {
        final Host.ICallback cb = mCallback;
        if (cb != null) {
            cb.onExpired();
        }
    }

    @Override
    public void onClosed() {
        final Host.ICallback cb = mCallback;
        if (cb != null) {
            cb.onClosed();
        }
    }
}

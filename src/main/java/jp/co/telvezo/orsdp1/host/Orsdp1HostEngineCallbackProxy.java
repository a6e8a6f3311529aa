/*
 * Can serve as the fixed callback given to an Orsdp1HostEngine while the real receiver is swapped
 * or cleared as the session moves on. setCallback may be called from any thread; the volatile
 * field makes the new target visible to the thread that delivers events. Each method forwards its
 * arguments unchanged to the target read at entry.
 */
package jp.co.telvezo.orsdp1.host;

/**
 * Hands every call on to the callback currently set; with none set, calls are dropped.
 */
public class Orsdp1HostEngineCallbackProxy implements Orsdp1HostEngine.ICallback {

    /**
     * Null until setCallback is first called, so events arriving before that are dropped.
     */
    private volatile Orsdp1HostEngine.ICallback mCallback = null;

    public void setCallback(Orsdp1HostEngine.ICallback callback) {
        mCallback = callback;
    }

    @Override
    public void onStateChanged(int state, int oldState) {
        // Read once into a local so a concurrent setCallback(null) between the check and the call
        // cannot cause a NullPointerException; a callback replaced mid-call may still get this one
        // event.
        final Orsdp1HostEngine.ICallback cb = mCallback;
        if (cb != null) {
            cb.onStateChanged(state, oldState);
        }
    }

    @Override
    public void onReserve(Orsdp1HostReserveResult result) {
        final Orsdp1HostEngine.ICallback cb = mCallback;
        if (cb != null) {
            cb.onReserve(result);
        }
    }

    @Override
    public void onNeedAccept(String displayName) {
        final Orsdp1HostEngine.ICallback cb = mCallback;
        if (cb != null) {
            cb.onNeedAccept(displayName);
        }
    }

    @Override
    public void onResolve(Orsdp1HostResolveResult result) {
        final Orsdp1HostEngine.ICallback cb = mCallback;
        if (cb != null) {
            cb.onResolve(result);
        }
    }

    @Override
    public void onRevoke(int err, int clientId, int resourceId) {
        final Orsdp1HostEngine.ICallback cb = mCallback;
        if (cb != null) {
            cb.onRevoke(err, clientId, resourceId);
        }
    }

    @Override
    public void onCancel(int err, int reserveId, int resourceId) {
        final Orsdp1HostEngine.ICallback cb = mCallback;
        if (cb != null) {
            cb.onCancel(err, reserveId, resourceId);
        }
    }

    @Override
    public void onReserveFailed(int errorCode, int clientId, int resourceId) {
        final Orsdp1HostEngine.ICallback cb = mCallback;
        if (cb != null) {
            cb.onReserveFailed(errorCode, clientId, resourceId);
        }
    }

    @Override
    public void onResolveFailed(int errorCode, int clientId, int resourceId) {
        final Orsdp1HostEngine.ICallback cb = mCallback;
        if (cb != null) {
            cb.onResolveFailed(errorCode, clientId, resourceId);
        }
    }

    @Override
    public void onAcceptFailed(int errorCode, int clientId, int resourceId) {
        final Orsdp1HostEngine.ICallback cb = mCallback;
        if (cb != null) {
            cb.onAcceptFailed(errorCode, clientId, resourceId);
        }
    }

    @Override
    public void onClosed() {
        final Orsdp1HostEngine.ICallback cb = mCallback;
        if (cb != null) {
            cb.onClosed();
        }
    }
}

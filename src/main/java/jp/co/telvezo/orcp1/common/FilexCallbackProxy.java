/*
 * Hands Filex events on to a replaceable callback. The field is volatile, and each method reads it
 * into a local once. Because of that, a callback cleared on another thread cannot become null
 * between the check and the call.
 */
package jp.co.telvezo.orcp1.common;

/**
 * Hands every call on to the callback currently set; with none set, calls are dropped.
 */
public class FilexCallbackProxy implements Filex.ICallback {

    private volatile Filex.ICallback mCallback = null;

    public void setCallback(Filex.ICallback callback) {
        // Passing null drops all later events until a new callback is set.
        mCallback = callback;
    }

    @Override
    public void onCreate(Filex filex) {
        final Filex.ICallback cb = mCallback;
        if (cb != null) {
            cb.onCreate(filex);
        }
    }

    @Override
    public void onDestroy(Filex filex) {
        final Filex.ICallback cb = mCallback;
        if (cb != null) {
            cb.onDestroy(filex);
        }
    }

    @Override
    public void onRecvStateChanged(Filex filex, int id, int state) {
        final Filex.ICallback cb = mCallback;
        if (cb != null) {
            cb.onRecvStateChanged(filex, id, state);
        }
    }

    @Override
    public void onSendStateChanged(Filex filex, int id, int state) {
        final Filex.ICallback cb = mCallback;
        if (cb != null) {
            cb.onSendStateChanged(filex, id, state);
        }
    }

    @Override
    public void onRecvFileInfos(Filex filex, Filex.Info[] infos) {
        final Filex.ICallback cb = mCallback;
        if (cb != null) {
            cb.onRecvFileInfos(filex, infos);
        }
    }
}

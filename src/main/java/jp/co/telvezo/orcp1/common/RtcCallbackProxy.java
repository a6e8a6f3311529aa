/*
 * Hands Rtc lifecycle and state events on to a replaceable callback. The volatile field is read
 * once per call, so a concurrent setCallback(null) cannot slip in between the null check and the
 * call.
 */
package jp.co.telvezo.orcp1.common;

/**
 * Hands every call on to the callback currently set; with none set, calls are dropped.
 */
public class RtcCallbackProxy implements Rtc.ICallback {

    private volatile Rtc.ICallback mCallback = null;

    public void setCallback(Rtc.ICallback callback) {
        // Passing null drops later events.
        mCallback = callback;
    }

    @Override
    public void onCreate(Rtc rtc) {
        final Rtc.ICallback cb = mCallback;
        if (cb != null) {
            cb.onCreate(rtc);
        }
    }

    @Override
    public void onDestroy() {
        final Rtc.ICallback cb = mCallback;
        if (cb != null) {
            cb.onDestroy();
        }
    }

    @Override
    public void onStateChanged(int oldState, int newState) {
        final Rtc.ICallback cb = mCallback;
        if (cb != null) {
            cb.onStateChanged(oldState, newState);
        }
    }
}

package jp.co.telvezo.orcp1.host;

/**
 * Hands every call on to the callback currently set; with none set, calls are dropped.
 */
public class InputCallbackProxy implements Input.ICallback {

    private volatile Input.ICallback mCallback = null;

    public void setCallback(Input.ICallback callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Input input) {
        final Input.ICallback cb = mCallback;
        if (cb != null) {
            cb.onCreate(input);
        }
    }

    @Override
    public void onDestroy() {
        final Input.ICallback cb = mCallback;
        if (cb != null) {
            cb.onDestroy();
        }
    }
}

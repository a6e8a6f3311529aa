/*
 * Forwards each Textchat.ICallback call to whichever callback setCallback last stored, so the
 * target can be swapped or cleared after this proxy has been handed out.
 */
package jp.co.telvezo.orcp1.host;

/**
 * Hands every call on to the callback currently set; with none set, calls are dropped.
 */
public class TextchatCallbackProxy implements Textchat.ICallback {

    private volatile Textchat.ICallback mCallback = null;

    public void setCallback(Textchat.ICallback callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Textchat textchat) {
        // Reading the volatile field once keeps a concurrent setCallback(null) from clearing it
        // between the check and the call.
        final Textchat.ICallback cb = mCallback;
        if (cb != null) {
            cb.onCreate(textchat);
        }
    }

    @Override
    public void onDestroy() {
        final Textchat.ICallback cb = mCallback;
        if (cb != null) {
            cb.onDestroy();
        }
    }

    @Override
    public void onMessage(String message) {
        final Textchat.ICallback cb = mCallback;
        if (cb != null) {
            cb.onMessage(message);
        }
    }
}

// Stand-in for the SDK's native text chat channel (orcp1 host side). Not the real SDK: it runs in
// process, hands the operator's lines to the app's callback and keeps the lines the app sends
// for the operator side (ore1.host.Operator) to read. The nested contracts are the SDK's.
package jp.co.telvezo.orcp1.host;

import java.util.List;

public class Textchat {

    public interface IBuilder {
        ICallback getCallback();
        jp.co.telvezo.orcp1.common.Textchat.TextchatParam getParam();
    }

    public interface ICallback {
        void onCreate(Textchat textchat);
        void onDestroy();
        void onMessage(String message);
    }

    private final ICallback mCallback;
    private final List<String> mPeerInbox;
    private volatile boolean mOpen = true;

    /** peerInbox receives every line the app sends. */
    public Textchat(ICallback callback, List<String> peerInbox) {
        mCallback = callback;
        mPeerInbox = peerInbox;
    }

    public boolean sendMessageUTF8(String message) {
        if (!mOpen || message == null) {
            return false;
        }
        synchronized (mPeerInbox) {
            mPeerInbox.add(message);
        }
        return true;
    }

    /** A line from the operator; engine thread. */
    public void receive(String message) {
        if (mOpen) {
            mCallback.onMessage(message);
        }
    }

    public void close() {
        mOpen = false;
    }
}

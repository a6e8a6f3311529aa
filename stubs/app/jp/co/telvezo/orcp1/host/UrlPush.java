// Stand-in for the SDK's native URL push channel (orcp1 host side). Not the real SDK: the
// operator side (ore1.host.Operator) pushes through the session, which calls the app's callback.
// The nested contracts are the SDK's.
package jp.co.telvezo.orcp1.host;

public class UrlPush {

    public interface IBuilder {
        ICallback getCallback();
        Param getParam();
    }

    public interface ICallback {
        void onPush(String url);
    }

    public static class Param {
    }

    private final ICallback mCallback;

    public UrlPush(ICallback callback) {
        mCallback = callback;
    }

    /** A URL from the operator; engine thread. Only http and https URLs are passed on. */
    public boolean push(String url) {
        if (url == null || !url.matches("(?i)https?://.+")) {
            return false;
        }
        mCallback.onPush(url);
        return true;
    }
}

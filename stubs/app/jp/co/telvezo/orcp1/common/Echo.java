// Stand-in for the SDK's native echo (keep-alive) channel. Not the real SDK: it answers the
// operator's echo requests in process. The nested contracts are the SDK's.
package jp.co.telvezo.orcp1.common;

import java.util.Arrays;

import jp.co.telvezo.orkit.ORCoreEngine;

public class Echo {

    public interface IBuilder {
        ICallback getCallback();
        Param getParam();
    }

    public interface ICallback {
        void onEcho(int length);
    }

    public static class Param {
    }

    private final ICallback mCallback;
    private final ORCoreEngine mEngine;

    public Echo(ICallback callback, ORCoreEngine engine) {
        mCallback = callback;
        mEngine = engine;
    }

    /** Answers the operator's data; the app hears of it on the engine thread. */
    public byte[] echo(final byte[] data) {
        mEngine.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onEcho(data.length);
            }
        });
        return Arrays.copyOf(data, data.length);
    }
}

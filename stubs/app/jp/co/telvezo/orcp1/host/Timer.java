// Stand-in for the SDK's native session timer channel (orcp1 host side). Not the real SDK: while
// the session is open it reports the elapsed time every update span on the engine thread.
// The nested contracts are the SDK's.
package jp.co.telvezo.orcp1.host;

import android.os.SystemClock;

import jp.co.telvezo.orkit.ORCoreEngine;

public class Timer {

    public interface IBuilder {
        ICallback getCallback();
        long getUpdateSpanMillis();
    }

    public interface ICallback {
        void onUpdate(long elapsedMillis);
    }

    private final ICallback mCallback;
    private final long mSpanMillis;
    private final ORCoreEngine mEngine;
    private final long mStartMillis = SystemClock.uptimeMillis();
    private volatile boolean mRunning = false;

    public Timer(ICallback callback, long spanMillis, ORCoreEngine engine) {
        mCallback = callback;
        mSpanMillis = spanMillis;
        mEngine = engine;
    }

    public void start() {
        if (mSpanMillis > 0) {
            mRunning = true;
            mEngine.postDelayed(mTick, mSpanMillis);
        }
    }

    public void stop() {
        mRunning = false;
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                mCallback.onUpdate(SystemClock.uptimeMillis() - mStartMillis);
                mEngine.postDelayed(this, mSpanMillis);
            }
        }
    };
}

/*
 * Runs posted Runnables one at a time on a dedicated thread that has its own Looper. The
 * constructor starts the thread and waits until its Handler exists, so post works right after
 * construction. mReady, guarded by mStartLock, records whether the loop is running; quit stops it
 * only while it is.
 */
package jp.co.telvezo.redhorse.pdf;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

class WorkerThread {
    private static final String TAG = "WorkerThread";
    private final Object mStartLock = new Object();
    private boolean mReady = false;
    private Handler mHandler;
    private final Runnable mThreadRoutine = new Runnable() {
        @Override
        public void run() {
            Looper.prepare();
            // Created after Looper.prepare, so it is bound to this thread's looper.
            mHandler = new Handler();
            synchronized (mStartLock) {
                mReady = true;
                mStartLock.notify();
            }
            Log.d(TAG, "loop start.");
            Looper.loop();
            Log.d(TAG, "loop done.");
            synchronized (mStartLock) {
                mReady = false;
            }
        }
    };
    private final Thread mThread = new Thread(mThreadRoutine);

    public WorkerThread(String name) {
        if (name != null) {
            mThread.setName(name);
        }
        mThread.start();
        waitUntilReady();
    }

    public WorkerThread() {
        this(null);
    }

    public void quit() {
        synchronized (mStartLock) {
            if (mReady) {
                // After this, post goes to a dead looper and the task never runs.
                mHandler.getLooper().quit();
            }
        }
    }

    public void post(Runnable task) {
        mHandler.post(task);
    }

    private void waitUntilReady() {
        synchronized (mStartLock) {
            // The loop guards against spurious wakeups; an interrupt is printed and the wait
            // continues.
            while (!mReady) {
                try {
                    mStartLock.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}

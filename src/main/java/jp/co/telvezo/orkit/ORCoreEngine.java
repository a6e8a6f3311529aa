package jp.co.telvezo.orkit;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Engine thread shell. The connection set with setImpl does its work through post() on the engine
 * thread. While paused, tasks reaching the engine thread are held in order and run on resume().
 */
public abstract class ORCoreEngine {

    /**
     * The connection the engine runs. Its methods are called on the caller's thread and hand
     * their work to the engine thread themselves.
     */
    public interface IImpl {
        void attach(ORCoreEngine engine);
        boolean start();
        boolean stop();
        boolean cancel();
        boolean isRunning();
    }

    private final Handler mHandler;
    private final ArrayList<Runnable> mHeld = new ArrayList<Runnable>();
    private boolean mPaused = false;
    private volatile IImpl mImpl = null;

    protected ORCoreEngine(Looper looper) {
        mHandler = new Handler(looper);
    }

    public void setImpl(IImpl impl) {
        if (impl != null) {
            impl.attach(this);
        }
        mImpl = impl;
    }

    public boolean start() {
        final IImpl impl = mImpl;
        return impl != null && impl.start();
    }

    public boolean stop() {
        final IImpl impl = mImpl;
        return impl != null && impl.stop();
    }

    public boolean cancel() {
        final IImpl impl = mImpl;
        return impl != null && impl.cancel();
    }

    public boolean isRunning() {
        final IImpl impl = mImpl;
        return impl != null && impl.isRunning();
    }

    /**
     * Waits until the engine thread has handled everything posted before this call (held tasks
     * excepted). Returns false on timeout or when called on the engine thread.
     */
    public boolean progress(long waitMillis) {
        if (isEngineThread()) {
            return false;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        if (!mHandler.post(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        })) {
            return false;
        }
        try {
            return latch.await(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    public void pause() {
        synchronized (mHeld) {
            mPaused = true;
        }
    }

    public void resume() {
        synchronized (mHeld) {
            if (!mPaused) {
                return;
            }
            mPaused = false;
        }
        // Held tasks run before anything queued after them.
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        });
    }

    public boolean runOnEngineThread(Runnable runnable) {
        if (runnable != null && isEngineThread()) {
            execute(runnable);
            return true;
        }
        return post(runnable);
    }

    public boolean post(Runnable runnable) {
        return postDelayed(runnable, 0);
    }

    public boolean postDelayed(final Runnable runnable, long delayMillis) {
        if (runnable == null) {
            return false;
        }
        return mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                execute(runnable);
            }
        }, delayMillis);
    }

    private boolean isEngineThread() {
        return Looper.myLooper() == mHandler.getLooper();
    }

    private void execute(Runnable runnable) {
        synchronized (mHeld) {
            if (mPaused || !mHeld.isEmpty()) {
                mHeld.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    private void drain() {
        while (true) {
            final Runnable runnable;
            synchronized (mHeld) {
                if (mPaused || mHeld.isEmpty()) {
                    return;
                }
                runnable = mHeld.remove(0);
            }
            runnable.run();
        }
    }
}

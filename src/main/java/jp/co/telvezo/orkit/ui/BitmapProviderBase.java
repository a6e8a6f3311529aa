/*
 * Subclasses implement onDraw to render the activity's window onto a canvas, while the base class
 * throttles frames and moves drawing onto the UI thread. isDirty and draw share the last-draw
 * timestamp, which draw sets before drawing whether or not the draw succeeds. getSize reads the
 * decor view, so it is 0 by 0 until that view is laid out.
 */
package jp.co.telvezo.orkit.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import jp.co.telvezo.oda.inapp.IBitmapProvider;

/**
 * Provides the activity's window as frames. A new frame is due once the update interval has
 * passed since the last one. onDraw runs on the UI thread; a draw() from another thread waits
 * for it.
 */
public abstract class BitmapProviderBase implements IBitmapProvider {

    private static final long DRAW_WAIT_MILLIS = 1000;

    private final Activity mActivity;
    private final long mUpdateIntervalMillis;
    private volatile long mLastDrawMillis;

    public BitmapProviderBase(Activity activity, long updateIntervalMilliSeconds) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must be not null.");
        }
        mActivity = activity;
        // A negative interval is clamped to 0, which makes isDirty true on every call.
        mUpdateIntervalMillis = Math.max(0, updateIntervalMilliSeconds);
        // Backdated by one interval so isDirty is true at once; with 500 ms the first check sees
        // 500 >= 500.
        mLastDrawMillis = SystemClock.uptimeMillis() - mUpdateIntervalMillis;
    }

    @Override
    public Point getSize() {
        final View view = mActivity.getWindow().getDecorView();
        return new Point(view.getWidth(), view.getHeight());
    }

    @Override
    public boolean isDirty() {
        return SystemClock.uptimeMillis() - mLastDrawMillis >= mUpdateIntervalMillis;
    }

    @Override
    public boolean draw(final Canvas canvas) {
        mLastDrawMillis = SystemClock.uptimeMillis();
        // On the UI thread onDraw runs inline; posting and waiting here would block the thread
        // that has to run the task, so every such draw would time out as false.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return onDraw(canvas);
        }
        final FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return onDraw(canvas);
            }
        });
        mActivity.runOnUiThread(task);
        try {
            return task.get(DRAW_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            task.cancel(false);
            return false;
        }
    }

    protected abstract boolean onDraw(Canvas canvas);
}

/*
 * Exposes a set of bitmaps as an IBitmapProvider: setBitmap stores the images and marks them
 * dirty, and draw paints them once onto the consumer's canvas, stretched to the provider size,
 * then clears the flag. draw, setBitmap and destroy all hold one lock, and because Java monitors
 * are reentrant, setBitmap can call draw while holding it.
 */
package jp.co.telvezo.redhorse.or;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import jp.co.telvezo.oda.inapp.IBitmapProvider;
import jp.co.telvezo.oview.CanvasRenderer;

/**
 * {@link CanvasRenderer}を{@link IBitmapProvider}に変換するためのラッパークラスです。
 */
public class BitmapProviderWrapper implements IBitmapProvider {

    private final Object mLock = new Object();
    private Point mSize = new Point(0, 0);
    private Bitmap[] mBitmaps;
    /**
     * True from a setBitmap call until the next draw, so each stored set is painted at most once.
     */
    private boolean mIsDirty;

    /**
     * 指定された{@link CanvasRenderer}で{@link IBitmapProvider}のインスタンスを作成します。
     *
     * @param renderer CanvasRenderer
     */
    public BitmapProviderWrapper(CanvasRenderer renderer, long updateIntervalMilliSeconds, Point size) {

        // Only a null renderer is rejected; the images that get drawn come from setBitmap.
        if (renderer == null)
            throw new IllegalArgumentException("renderer must be not null.");

        updateSize(size);
    }

    @Override
    public Point getSize() {
        return mSize;
    }


    /**
     * {@link Canvas}に描画します。
     *
     * @param canvas Canvas
     * @return 新しい画像が描画されればtrue、描画されなければfalse
     */
    @Override
    public boolean draw(Canvas canvas) {
        synchronized (mLock) {
            if (!isDirty())
                return false;

            mIsDirty = false;

            // The dirty flag is already cleared at this point, so a missing or recycled first
            // bitmap drops the update instead of retrying it.
            if (mBitmaps[0] == null || mBitmaps[0].isRecycled()) {
                return false;
            }

            for (int i = 0; i < mBitmaps.length; i++) {
                if (mBitmaps[i] == null || mBitmaps[i].isRecycled()) {
                    continue;
                }
                // Each bitmap is stretched over the full target size, with later array entries
                // drawn over earlier ones; e.g. a 320x240 bitmap with a 640x480 size is scaled by
                // 2 on both axes.
                Rect rect1 = new Rect(0, 0, mBitmaps[i].getWidth(), mBitmaps[i].getHeight());
                Rect rect2 = new Rect(0, 0, mSize.x, mSize.y);
                canvas.drawBitmap(mBitmaps[i], rect1, rect2, null);

            }
            return true;
        }
    }

    @Override
    public boolean isDirty() {
        return mIsDirty;
    }

    public void updateSize(Point size) {
        // The caller's Point object is kept by reference, not copied.
        if (mSize.x != size.x || mSize.y != size.y) {
            mSize = size;
        }
    }

    /**
     * このインスタンスを破棄します。
     */
    public void destroy() {
        synchronized (mLock) {
            if (mBitmaps == null) {
                return;
            }
            mIsDirty = false;
            // Bitmaps handed in are recycled here, so callers must not use them after destroy.
            for (Bitmap bitmap : mBitmaps) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            mBitmaps = null;
        }
    }

    /**
     * 受け取る{@link Bitmap}を変更します
     *
     * @param bitmaps {@link Bitmap}
     */
    public void setBitmap(Bitmap... bitmaps) {

        synchronized (mLock) {
            mBitmaps = bitmaps;

            // This draw onto a Canvas with no backing bitmap paints only if an earlier update was
            // still pending, and it clears that flag; the flag is then set so the consumer's next
            // draw shows the new bitmaps.
            draw(new Canvas());

            mIsDirty = true;
        }
    }
}

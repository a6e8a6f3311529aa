package jp.co.telvezo.ocam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows the camera's preview frames. setBitmap copies each frame into a bitmap the view owns,
 * because the camera thread reuses its frame bitmap and recycles it when the preview stops.
 * The frame is drawn stretched over the whole view, whose size the preview is rendered at.
 * Pinch gestures go to the scale listener; a tap is a click.
 */
public class CameraBitmapView extends View {

    private final Object mLock = new Object();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mDestination = new Rect();
    private Bitmap mBitmap;
    private ScaleGestureDetector mScaleGestureDetector;

    public CameraBitmapView(Context context) {
        this(context, null);
    }

    public CameraBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleListener(ScaleGestureDetector.SimpleOnScaleGestureListener listener) {
        mScaleGestureDetector = (listener == null) ? null : new ScaleGestureDetector(getContext(), listener);
    }

    /**
     * @param bitmap the frame to show, or null to show nothing.
     */
    public void setBitmap(Bitmap bitmap) {
        synchronized (mLock) {
            if (bitmap == null || bitmap.isRecycled()) {
                releaseBitmap();
            } else {
                if (mBitmap == null || mBitmap.getWidth() != bitmap.getWidth()
                        || mBitmap.getHeight() != bitmap.getHeight()) {
                    releaseBitmap();
                    mBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                }
                new Canvas(mBitmap).drawBitmap(bitmap, 0, 0, null);
            }
        }
        postInvalidate();
    }

    /**
     * @return the frame shown now, or null.
     */
    public Bitmap getBitmap() {
        synchronized (mLock) {
            return mBitmap;
        }
    }

    /**
     * Drops the frame and the gesture listener; the view then shows nothing.
     */
    public void destroy() {
        synchronized (mLock) {
            releaseBitmap();
        }
        mScaleGestureDetector = null;
        postInvalidate();
    }

    private void releaseBitmap() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            if (mBitmap != null) {
                mDestination.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(mBitmap, null, mDestination, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ScaleGestureDetector detector = mScaleGestureDetector;
        if (detector != null) {
            detector.onTouchEvent(event);
            // A pinch is not also a click.
            if (detector.isInProgress() || event.getPointerCount() > 1) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}

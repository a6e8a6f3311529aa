/*
 * Shows a bitmap that can be pinched to zoom, dragged to pan and double-tapped to switch zoom,
 * with the drawing done through the image matrix. setImageBitmap records the bitmap size and
 * rotation, onLayout records the view size and calls setBaseScale, which works out the scale
 * limits and fits the image. fitScale centers a rectangle of the scaled size, and setCurrentRect
 * keeps it inside the view and builds the matrix. The gesture listeners change _currentScale or
 * shift _current and then go back through setCurrentRect.
 */
package jp.co.telvezo.redhorse.gadget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

@SuppressWarnings("WeakerAccess")
public class GalleryView extends ImageView {

    private static final String TAG = "jp.co.telvezo.redhorse.gadget.GalleryView";

    /**
     * Upper bound for decoded bitmaps; any requested size not inside it is replaced by it.
     */
    private static final Rect MAX_SIZE = new Rect(0, 0, 4096, 4096);

    /**
     * Changes smaller than these (1% of scale, 2 pixels of drag) are dropped to avoid jitter.
     */
    private static final float MIN_DIF_SCALE = 0.01f;
    private static final float MIN_DIF_MOVE = 2f;

    /**
     * Fit modes for setBaseScale; onLayout always uses FIT_RECT.
     */
    private static final int FIT_RECT = 0;
    private static final int FIT_FULL = 1;
    private static final int FIT_WIDTH = 2;
    private static final int FIT_HEIGHT = 3;

    private ScaleGestureDetector _scaleDetector;
    private GestureDetector _gestureDetector;

    private boolean _onScaling = false;
    private boolean _isTouchable = true;

    /**
     * View size and center, refreshed only when the layout bounds change.
     */
    private float _fWidth;
    private float _fHeight;
    private final PointF _center = new PointF();

    private int _degree = 0;

    /**
     * _base is the unrotated bitmap size and _baseRotated has width and height swapped for
     * 90-style rotations; scale maths uses _baseRotated.
     */
    private RectF _base = new RectF();
    private RectF _baseRotated = new RectF();
    private float _baseScale;

    /**
     * On-screen bounds of the scaled, rotated image in view coordinates, kept in step with the
     * matrix by setCurrentRect.
     */
    private RectF _current = new RectF();
    private float _currentScale;

    /**
     * Recomputed by setBaseScale on each layout pass even though the names look like constants.
     */
    private float MIN_SCALE;
    private float MAX_SCALE;
    private float FIT_WIDTH_SCALE;
    private float FIT_HEIGHT_SCALE;

    public GalleryView(Context context) {
        super(context);
        init(context);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Once the view has a width and a bitmap is set, every layout pass calls setBaseScale, so zoom
     * and pan go back to the fitted view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            _fWidth = (float) (right - left);
            _fHeight = (float) (bottom - top);
            _center.x = _fWidth / 2;
            _center.y = _fHeight / 2;
        }
        if (_fWidth != 0 && _baseRotated.width() != 0) {
            setBaseScale(FIT_RECT);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The plain override always shows the bitmap with no rotation.
        setImageBitmap(bm, 0);
    }

    public static Bitmap createBmp(String path) {
        return createBmpInSize(path, MAX_SIZE);
    }

    /**
     * Reads only the bounds first, then doubles inSampleSize until both sides fit. Example: a
     * 6000x3000 file with the 4096 limit gives 6000 > 4096 at 1, then 3000 and 1500 at 2, so it
     * decodes at half size.
     */
    public static Bitmap createBmpInSize(String path, Rect maxSize) {
        if (!MAX_SIZE.contains(maxSize)) {
            maxSize = MAX_SIZE;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        opt.inSampleSize = 1;
        while (opt.outWidth / opt.inSampleSize > maxSize.width() ||
                opt.outHeight / opt.inSampleSize > maxSize.height()) {
            opt.inSampleSize <<= 1;
        }
        opt.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opt);
    }

    /**
     * When the new bitmap has the same unrotated size as the previous one, requestLayout is called
     * so onLayout runs again and setBaseScale fits the new image.
     */
    public void setImageBitmap(Bitmap bm, int degree) {
        RectF baseRect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        boolean isLayoutRequired = false;
        if (baseRect.right == _base.right && baseRect.bottom == _base.bottom) {
            isLayoutRequired = true;
        }
        setBaseRect(baseRect, degree);
        super.setImageBitmap(bm);
        if (isLayoutRequired) {
            requestLayout();
        }
    }

    public void setTouchable(boolean isTouchable) {
        _isTouchable = isTouchable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are still consumed when disabled, so they never reach views behind this one.
        if (!_isTouchable) {
            return true;
        }
        _scaleDetector.onTouchEvent(event);
        _gestureDetector.onTouchEvent(event);
        return true;
    }

    private final ScaleGestureDetector.SimpleOnScaleGestureListener _scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            _onScaling = true;
            return true;
        }

        // The new rectangle first keeps the current center, then moves by (focus - center) * (1 -
        // factor) so the point under the fingers stays put. Example: factor 2 with the focus 100
        // pixels right of center gives offX = -100.
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            float fx = detector.getFocusX();
            float fy = detector.getFocusY();

            if (Math.abs(1 - factor) < MIN_DIF_SCALE) {
                // 変化が少ないのであれば無視
                return true;
            }

            float prevScale = _currentScale;

            boolean isClipped = false;
            _currentScale *= factor;
            // Going over the maximum is capped quietly; going under the minimum marks the result
            // as clipped so the image is re-centered in the view.
            if (_currentScale > MAX_SCALE) {
                _currentScale = MAX_SCALE;
            } else if (_currentScale < MIN_SCALE) {
                _currentScale = MIN_SCALE;
                isClipped = true;
            }

            // Already at the maximum with no change, so there is nothing to redraw.
            if (isClipped == false && _currentScale == prevScale) {
                // 拡大縮小限界でこれ以上の拡大率の変化が無ければ無視
                return true;
            }

            float offX = 0f;
            float offY = 0f;
            RectF newRect = new RectF();
            // At the minimum scale the image is placed around the view center and no focus offset
            // is applied.
            if (isClipped) {
                newRect.left = _center.x - _baseRotated.width() * _currentScale / 2;
                newRect.top = _center.y - _baseRotated.height() * _currentScale / 2;
            } else {
                float dw = _current.width() - (_baseRotated.width() * _currentScale);
                float dh = _current.height() - (_baseRotated.height() * _currentScale);

                newRect.left = _current.left + dw / 2;
                newRect.top = _current.top + dh / 2;

                offX = (fx - _current.centerX()) * (1 - factor);
                offY = (fy - _current.centerY()) * (1 - factor);
            }

            newRect.right = newRect.left + _baseRotated.width() * _currentScale;
            newRect.bottom = newRect.top + _baseRotated.height() * _currentScale;
            newRect.offset(offX, offY);

            setCurrentRect(newRect);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            _onScaling = false;
        }
    };

    private final GestureDetector.SimpleOnGestureListener _gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // Drags are ignored while a pinch is in progress so the two gestures do not both move
            // the image.
            if (_onScaling) {
                // スケーリング時には何もしない
                return true;
            }

            if (Math.abs(distanceX) < MIN_DIF_MOVE && Math.abs(distanceY) < MIN_DIF_MOVE) {
                return true;
            }

            // The scroll distance is previous minus current position, so it is negated to move the
            // image with the finger.
            offsetCurrentRect(-distanceX, -distanceY);

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            toggleScale();
            return true;
        }
    };

    private void init(Context context) {
        // Matrix scale type is needed for the setImageMatrix calls in setCurrentRect to take
        // effect.
        super.setScaleType(ImageView.ScaleType.MATRIX);

        _scaleDetector = new ScaleGestureDetector(context, _scaleListener);
        _gestureDetector = new GestureDetector(context, _gestureListener);
    }

    private void setBaseRect(RectF baseRect, int degree) {
        _degree = degree;
        _base = baseRect; // 回転前
        // Only 0 and 180 keep the width and height; any other degree value swaps them.
        float w = (_degree == 0 || _degree == 180) ? _base.right : _base.bottom;
        float h = (_degree == 0 || _degree == 180) ? _base.bottom : _base.right;
        _baseRotated.set(0, 0, w, h);
    }

    /**
     * Example: a 2000x1000 image in a 1000x1000 view gives imgRatio 2 > 1, FIT_WIDTH_SCALE 0.5,
     * FIT_HEIGHT_SCALE 1, so MIN_SCALE is 0.5 and MAX_SCALE is 3.
     */
    private void setBaseScale(int fitMode) {
        // 画像サイズにかかわらず、画面に合わせて表示するスケールを設定
        float imgRatio = _baseRotated.width() / _baseRotated.height();
        float frameRatio = _fWidth / _fHeight;
        FIT_WIDTH_SCALE = _fWidth / _baseRotated.width();
        FIT_HEIGHT_SCALE = _fHeight / _baseRotated.height();
        if (imgRatio > frameRatio) {
            MIN_SCALE = FIT_WIDTH_SCALE;
            MAX_SCALE = FIT_HEIGHT_SCALE * 3;
        } else {
            MIN_SCALE = FIT_HEIGHT_SCALE;
            MAX_SCALE = FIT_WIDTH_SCALE * 3;
        }

        switch (fitMode) {
            case FIT_RECT:
                _baseScale = MIN_SCALE;
                break;
            case FIT_FULL:
                // FIT_FULL swaps the minimum to the other fit, so the image fills the view on both
                // axes and overflows on one.
                MIN_SCALE = (MIN_SCALE == FIT_WIDTH_SCALE) ? FIT_HEIGHT_SCALE : FIT_WIDTH_SCALE;
                _baseScale = MIN_SCALE;
                break;
            case FIT_WIDTH:
                _baseScale = FIT_WIDTH_SCALE;
                break;
            case FIT_HEIGHT:
                _baseScale = FIT_HEIGHT_SCALE;
                break;
        }

        _currentScale = _baseScale;
        fitScale();
    }

    /**
     * For each axis, an image narrower than the view is centered; otherwise a gap at the left or
     * top edge is closed first, then a gap at the right or bottom. Example: 2000 wide in a
     * 1000-wide view with left at 50 gives dx = -50.
     */
    private void setCurrentRect(RectF current) {

        float dx = 0f;
        float dy = 0f;

        if (current.width() < _fWidth) {
            dx = _center.x - current.centerX();
        } else if (current.left > 0f) {
            dx = 0f - current.left;
        } else if (_fWidth > current.right) {
            dx = _fWidth - current.right;
        }

        if (current.height() < _fHeight) {
            dy = _center.y - current.centerY();
        } else if (current.top > 0f) {
            dy = 0f - current.top;
        } else if (_fHeight > current.bottom) {
            dy = _fHeight - current.bottom;
        }

        current.offset(dx, dy);

        Matrix m = new Matrix();
        // Moves the bitmap center to the origin, rotates, moves it to the center of the rotated
        // box, scales, then places it at the clamped top-left corner.
        m.postTranslate(-_base.right / 2, -_base.bottom / 2);
        m.postRotate(_degree);
        if (_degree == 0 || _degree == 180) {
            m.postTranslate(_base.right / 2, _base.bottom / 2);
        } else {
            m.postTranslate(_base.bottom / 2, _base.right / 2);
        }
        m.postScale(_currentScale, _currentScale);
        m.postTranslate(current.left, current.top);

        _current.set(current);
        setImageMatrix(m);
        invalidate();
    }

    private void offsetCurrentRect(float dx, float dy) {
        RectF newRect = new RectF(_current);
        newRect.offset(dx, dy);
        setCurrentRect(newRect);
    }

    private void toggleScale() {
        // A base scale above 1 means a small image already enlarged to fit, so a double tap just
        // returns to the fitted view.
        if (_baseScale > 1f) {
            // 基準倍率で表示
            _currentScale = _baseScale;
            fitScale();
        } else { // _baseScale <= 1
            // Otherwise the double tap switches between 1:1 pixels and the fitted scale.
            if (_currentScale != 1f) {
                // 等倍表示
                _currentScale = 1f;
            } else {
                // 縮小表示
                _currentScale = _baseScale;
            }
        }

        fitScale();
    }

    /**
     * Always re-centers on the view center, so any earlier pan is lost after a fit or toggle.
     */
    private void fitScale() {
        RectF newRect = new RectF();
        float w = _baseRotated.width() * _currentScale;
        float h = _baseRotated.height() * _currentScale;

        newRect.left = _center.x - w / 2;
        newRect.top = _center.y - h / 2;
        newRect.right = newRect.left + w;
        newRect.bottom = newRect.top + h;

        setCurrentRect(newRect);
    }
}

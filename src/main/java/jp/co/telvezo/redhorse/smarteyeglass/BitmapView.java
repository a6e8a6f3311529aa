/*
 * Draws one bitmap centered in the view, rotated by a caller-given angle and scaled by a mode
 * chosen once from an integer resource. setBitmap stores the bitmap and angle and requests a
 * redraw. onDraw then rebuilds a single Matrix from scratch on every pass and draws through it.
 */
package jp.co.telvezo.redhorse.smarteyeglass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import jp.co.telvezo.redhorse.R;

public class BitmapView extends View {
    public enum ScaleMode {
        INSCRIBED,
        CIRCUMSCRIBED,
        FIT
    }

    private final ScaleMode SCALE_MODE;
    private final Object _lock = new Object();
    private Bitmap _bitmap = null;
    private final Matrix _matrix = new Matrix();
    private int _degrees = 0;

    public BitmapView(final Context context) {
        this(context, null);
    }

    public BitmapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The resource integer is used as an ordinal: 0 is INSCRIBED, 1 is CIRCUMSCRIBED and 2 is
        // FIT. Any other value throws ArrayIndexOutOfBoundsException while the view is being
        // constructed.
        SCALE_MODE = ScaleMode.values()[context.getResources().getInteger(R.integer.preview_scale_mode)];
    }

    /**
     * Nothing is drawn here; the new values are read on the next onDraw. Degrees go to
     * Matrix.postRotate, so positive values turn the image clockwise on screen.
     */
    public void setBitmap(final Bitmap bitmap, int degrees) {
        _bitmap = bitmap;
        _degrees = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final Bitmap bitmap = _bitmap;
        // When no bitmap has been set, or it has been recycled, the view draws only what
        // super.onDraw produced.
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                adjustMatrixForFitCenter();
                canvas.drawBitmap(_bitmap, _matrix, null);
            }
        }
    }

    /**
     * Steps run in a fixed order: move the bitmap's center to the origin, scale, rotate, then move
     * it to the view's center. Because both scale and rotation happen about the origin, the image
     * stays centered.
     */
    private void adjustMatrixForFitCenter() {
        _matrix.reset();

        final PointF bitmapSize = getRotatedBitmapSize(_bitmap, _degrees);
        final PointF viewSize = getViewSize();
        // Scales are taken against the rotated size. For example, a 400x300 bitmap at 90 degrees
        // in an 800x600 view has a rotated size of 300x400, giving scale (2.667, 1.5). INSCRIBED
        // then picks 1.5 (450x600, fully visible), while CIRCUMSCRIBED picks 2.667 (800x1067,
        // cropped).
        final PointF scale = getScaleToFit(bitmapSize, viewSize);

        final int bitmapW = _bitmap.getWidth();
        final int bitmapH = _bitmap.getHeight();
        final int viewW = getWidth();
        final int viewH = getHeight();

        // 中心を原点に合わせる
        _matrix.postTranslate(-bitmapW /2, -bitmapH / 2);

        // 拡縮
        switch (SCALE_MODE) {
            case INSCRIBED:
                if (scale.x < scale.y) _matrix.postScale(scale.x, scale.x);
                else _matrix.postScale(scale.y, scale.y);
                break;
            case CIRCUMSCRIBED:
                if (scale.x > scale.y) _matrix.postScale(scale.x, scale.x);
                else _matrix.postScale(scale.y, scale.y);
                break;
            case FIT:
                // Scaling is applied before rotation, so on a quarter turn the bitmap's own x axis
                // ends up vertical. It therefore takes the view-height factor, and each axis is
                // stretched to fill the view exactly.
                if (_degrees % 360 == 90 || _degrees % 360 == 270) _matrix.postScale(scale.y, scale.x);
                else _matrix.postScale(scale.x, scale.y);
                break;
            default:
                break;
        }

        // 回転
        _matrix.postRotate(_degrees);

        // 回転後の中心をViewの中心に移動
        _matrix.postTranslate(viewW / 2, viewH / 2);
    }

    private PointF getViewSize() { return new PointF(getWidth(), getHeight()); }

    private PointF getRotatedBitmapSize(final Bitmap bitmap, final int degrees) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        final int degree = degrees % 360;
        boolean isPortrait = (degree == 90 || degree == 270);
        if (isPortrait) return new PointF(h, w);
        else return new PointF(w, h);
    }

    private PointF getScaleToFit(final PointF bitmapSize, final PointF viewSize) {
        return new PointF(viewSize.x / bitmapSize.x, viewSize.y / bitmapSize.y);
    }

    private float getAspectRatio(float w, float h) { return w / h; }
}

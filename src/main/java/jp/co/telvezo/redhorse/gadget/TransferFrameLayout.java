package jp.co.telvezo.redhorse.gadget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 遠隔地へ送る画面を保持するFrameLayout<br>
 * getBitmap()で背景と子ビューを描いた画像を返す。
 */
public class TransferFrameLayout extends FrameLayout {

    /**
     * Two bitmaps in turn: the one handed out last may still be read by the engine thread while
     * the next content is drawn into the other.
     */
    private final Bitmap[] _bitmaps = new Bitmap[2];
    private int _index = 0;

    public TransferFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws this layout (background and children) as it is now into an ARGB bitmap of its size.
     * Where nothing is drawn the bitmap stays transparent. Call on the UI thread.
     *
     * @return 描画した画像(最小1x1)
     */
    public Bitmap getBitmap() {
        final int width = Math.max(1, getWidth());
        final int height = Math.max(1, getHeight());

        _index = 1 - _index;
        Bitmap bitmap = _bitmaps[_index];
        // A holder of an earlier bitmap may have recycled it.
        if (bitmap == null || bitmap.isRecycled()
                || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            _bitmaps[_index] = bitmap;
        } else {
            bitmap.eraseColor(Color.TRANSPARENT);
        }

        final Canvas canvas = new Canvas(bitmap);
        canvas.translate(-getScrollX(), -getScrollY());
        draw(canvas);
        return bitmap;
    }
}

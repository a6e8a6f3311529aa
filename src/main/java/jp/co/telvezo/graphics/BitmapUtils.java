package jp.co.telvezo.graphics;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Bitmap helpers for pixels read back from OpenGL ES.
 */
public class BitmapUtils {

    private static final int GL_RGBA = 0x1908;
    private static final int GL_BGRA = 0x80E1;

    /**
     * Copies 4-byte pixels into a bitmap of the same size. The pixels start at the buffer's
     * position, which is left unchanged; each row starts rowStride bytes after the previous one.
     *
     * @param bitmap    target, ARGB_8888; its size gives the number of pixels read.
     * @param pixels    premultiplied pixels as OpenGL ES writes them.
     * @param rowStride bytes from the start of one row to the start of the next.
     * @param isTopDown true when the first row is the top of the picture (ImageReader); false when
     *                  it is the bottom (glReadPixels), so the rows are flipped.
     * @param glFormat  GL_RGBA (R, G, B, A in memory) or GL_BGRA (0x80E1: B, G, R, A).
     */
    public static void copyPixelsToBitmap(Bitmap bitmap, ByteBuffer pixels, int rowStride,
                                          boolean isTopDown, int glFormat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int start = pixels.position();
        boolean isBgra = (glFormat == GL_BGRA);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            int sourceRow = isTopDown ? y : (height - 1 - y);
            int offset = start + sourceRow * rowStride;
            for (int x = 0; x < width; x++) {
                int c0 = pixels.get(offset) & 0xff;
                int g = pixels.get(offset + 1) & 0xff;
                int c2 = pixels.get(offset + 2) & 0xff;
                int a = pixels.get(offset + 3) & 0xff;
                offset += 4;
                int r = isBgra ? c2 : c0;
                int b = isBgra ? c0 : c2;
                // Bitmap#setPixels takes straight (not premultiplied) colours.
                if (a != 0xff && a != 0) {
                    r = Math.min(255, r * 255 / a);
                    g = Math.min(255, g * 255 / a);
                    b = Math.min(255, b * 255 / a);
                }
                row[x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
            bitmap.setPixels(row, 0, width, 0, y, width, 1);
        }
    }
}

/*
 * Turns Bitmap frames into I420 frames for the sink. postFrame checks the region, picks an output
 * size that fits under the pixel limit with the aspect ratio kept, and reads the ARGB pixels.
 * toI420 then samples those pixels down to that size and converts them to Y, U and V planes. The
 * limit is volatile and read once per frame, so a setMaxPixels call from another thread applies
 * from the next frame.
 */
package jp.co.telvezo.orcp1.common;

import android.graphics.Bitmap;

/**
 * Where a video capturer posts its frames. Each frame is scaled down to at most the maximum
 * pixel count, turned into I420 and handed to the sink.
 */
public class RtcVideoCaptureSignal {

    private final Rtc.IVideoRenderer mSink;
    /**
     * The default of 0 means frames are not scaled.
     */
    private volatile int mMaxPixels = 0;

    public RtcVideoCaptureSignal(Rtc.IVideoRenderer sink) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must be not null.");
        }
        mSink = sink;
    }

    /** 0 or less means no limit. */
    public void setMaxPixels(int maxPixels) {
        mMaxPixels = maxPixels;
    }

    public boolean postFrame(Bitmap bitmap, int rotation, long timestampNanos) {
        return postFrame(bitmap, 0, 0, rotation, timestampNanos);
    }

    /** Posts the part of the bitmap from (left, top) to its lower right corner. */
    public boolean postFrame(Bitmap bitmap, int left, int top, int rotation) {
        // The timestamp is taken here, at posting time.
        return postFrame(bitmap, left, top, rotation, System.nanoTime());
    }

    private boolean postFrame(Bitmap bitmap, int left, int top, int rotation, long timestampNanos) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        int width = bitmap.getWidth() - left;
        int height = bitmap.getHeight() - top;
        // A negative offset is rejected here even though width and height were computed from it
        // above.
        if (left < 0 || top < 0 || width <= 0 || height <= 0) {
            return false;
        }
        final int maxPixels = mMaxPixels;
        int outWidth = width;
        int outHeight = height;
        // The long product avoids int overflow for very large bitmaps. For example, 4000x3000 is
        // 12,000,000 pixels; with a limit of 3,000,000 the scale is sqrt(0.25) = 0.5, giving
        // 2000x1500.
        if (maxPixels > 0 && (long) width * height > maxPixels) {
            final double scale = Math.sqrt((double) maxPixels / ((double) width * height));
            // Math.max keeps a very thin image at least one pixel wide and high.
            outWidth = Math.max(1, (int) (width * scale));
            outHeight = Math.max(1, (int) (height * scale));
        }
        // The buffer holds the full source region at its original size, not the output size.
        final int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, left, top, width, height);
        mSink.renderFrame(toI420(argb, width, height, outWidth, outHeight, rotation, timestampNanos));
        return true;
    }

    /** Nearest-neighbour scaling and BT.601 conversion. */
    private static RtcVideoFrame toI420(int[] argb, int width, int height,
                                        int outWidth, int outHeight, int rotation, long timestampNanos) {
        // Chroma sizes round up; for example, an output width of 5 gives a chroma width of 3.
        final int chromaWidth = (outWidth + 1) / 2;
        final int chromaHeight = (outHeight + 1) / 2;
        final byte[] y = new byte[outWidth * outHeight];
        final byte[] u = new byte[chromaWidth * chromaHeight];
        final byte[] v = new byte[chromaWidth * chromaHeight];
        for (int row = 0; row < outHeight; row++) {
            // Nearest-neighbour sampling uses integer division. For example, scaling a height of
            // 3000 to 1500 takes every second source row.
            final int srcRow = row * height / outHeight;
            for (int col = 0; col < outWidth; col++) {
                final int c = argb[srcRow * width + col * width / outWidth];
                final int r = (c >> 16) & 0xff;
                final int g = (c >> 8) & 0xff;
                final int b = c & 0xff;
                // Uses integer BT.601 coefficients scaled by 256. Adding 128 rounds, the shift by
                // 8 divides by 256, and adding 16 puts luma in the limited range.
                y[row * outWidth + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Each chroma sample comes from the top-left pixel of its 2x2 block, without
                // averaging.
                if ((row & 1) == 0 && (col & 1) == 0) {
                    final int i = (row / 2) * chromaWidth + col / 2;
                    u[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    v[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return new RtcVideoFrame(outWidth, outHeight, y, u, v, rotation, timestampNanos);
    }
}

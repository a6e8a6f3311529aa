package jp.co.telvezo.orcp1.common;

/**
 * One I420 video frame: a full-size Y plane (stride = width) and U and V planes of half width
 * and half height, rounded up (stride = (width + 1) / 2).
 */
public class RtcVideoFrame {

    private final int mWidth;
    private final int mHeight;
    private final byte[] mDataY;
    private final byte[] mDataU;
    private final byte[] mDataV;
    private final int mRotation;
    private final long mTimestampNanos;

    public RtcVideoFrame(int width, int height, byte[] dataY, byte[] dataU, byte[] dataV,
                         int rotation, long timestampNanos) {
        mWidth = width;
        mHeight = height;
        mDataY = dataY;
        mDataU = dataU;
        mDataV = dataV;
        mRotation = rotation;
        mTimestampNanos = timestampNanos;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public byte[] getDataY() {
        return mDataY;
    }

    public byte[] getDataU() {
        return mDataU;
    }

    public byte[] getDataV() {
        return mDataV;
    }

    public int getRotation() {
        return mRotation;
    }

    public long getTimestampNanos() {
        return mTimestampNanos;
    }
}

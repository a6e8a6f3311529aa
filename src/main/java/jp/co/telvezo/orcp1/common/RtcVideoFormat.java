package jp.co.telvezo.orcp1.common;

/**
 * A capture format offered by a video capturer.
 */
public class RtcVideoFormat {
    public int widthPixels;
    public int heightPixels;
    public long intervalMillis;
    public int fourcc;
}

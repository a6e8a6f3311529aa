package jp.co.telvezo.orcp1.common;

/**
 * What the device can decode: largest frame, frame rate and bit rate.
 */
public class RtcVideoDecodingPerformanceDescription {
    public final int maxPixels;
    public final int maxFps;
    public final int maxBitrateKbps;

    public RtcVideoDecodingPerformanceDescription(int maxPixels, int maxFps, int maxBitrateKbps) {
        this.maxPixels = maxPixels;
        this.maxFps = maxFps;
        this.maxBitrateKbps = maxBitrateKbps;
    }
}

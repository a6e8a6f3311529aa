/*
 * Immutable PCM format. A sample frame takes bitsPerSample / 8 * channels bytes, so 16-bit stereo
 * gives 4 bytes.
 */
package jp.co.telvezo.orcp1.common;

/**
 * PCM format of a VoIP audio stream.
 */
public class RtcAudioRendererSpec {
    public final int bitsPerSample;
    public final int channels;
    public final int samplesPerSec;

    public RtcAudioRendererSpec(int bitsPerSample, int channels, int samplesPerSec) {
        this.bitsPerSample = bitsPerSample;
        this.channels = channels;
        this.samplesPerSec = samplesPerSec;
    }
}

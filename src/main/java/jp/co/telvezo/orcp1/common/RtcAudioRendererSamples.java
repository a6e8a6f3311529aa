/*
 * Pairs a PCM byte block with its sample rate. The array is held as given, not copied.
 */
package jp.co.telvezo.orcp1.common;

/**
 * One block of PCM samples.
 */
public class RtcAudioRendererSamples {
    public final byte[] buffer;
    public final int samplesPerSec;

    public RtcAudioRendererSamples(byte[] buffer, int samplesPerSec) {
        this.buffer = buffer;
        this.samplesPerSec = samplesPerSec;
    }
}

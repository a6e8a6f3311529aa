/*
 * Maps a CPU performance score to limits on video pixel count, frame rate and bitrate, and wraps
 * those limits in a decoding description. A few device models override the given score before the
 * lookup. All fields are final and set once in the constructor.
 */
package jp.co.telvezo.redhorse.multiEP;

import android.os.Build;
import android.util.Log;

import jp.co.telvezo.orcp1.common.RtcVideoDecodingPerformanceDescription;

public class VideoPerformance
{
    private static final String TAG = VideoPerformance.class.getSimpleName();

    public final int maxPixels;
    public final int maxFps;
    public final int maxBitrateKbps;
    public final RtcVideoDecodingPerformanceDescription decodingDescription;

    public VideoPerformance(int cpuPerformanceScore)
    {
        // For four specific model and manufacturer pairs, the supplied score is replaced with a
        // fixed value, so on those devices the tier ignores the caller's score.
        if ("SH-04E".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
        {
            cpuPerformanceScore = 3;
        }

        if ("SH-01F".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
        {
            cpuPerformanceScore = 3;
        }

        if ("SH-02F".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
        {
            cpuPerformanceScore = 3;
        }

        if ("SO-04F".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER))
        {
            cpuPerformanceScore = 6;
        }

        // Thresholds are checked from the highest down, and the first match wins. Example: a score
        // of 9 fails 16, 12 and 10 and matches 8, giving SD pixels, 30 fps and 1000 kbps. Scores
        // of 1 or less, negative ones included, fall to the last branch.
        if (cpuPerformanceScore >= 16)
        {
            maxPixels = VideoQuality.FullHD.getPixels();
            maxFps = 30;
            maxBitrateKbps = 2000;
        }
        else if (cpuPerformanceScore >= 12)
        {
            maxPixels = VideoQuality.HD.getPixels();
            maxFps = 30;
            maxBitrateKbps = 1500;
        }
        else if (cpuPerformanceScore >= 10)
        {
            maxPixels = VideoQuality.SD.getPixels();
            maxFps = 30;
            maxBitrateKbps = 1200;
        }
        else if (cpuPerformanceScore >= 8)
        {
            maxPixels = VideoQuality.SD.getPixels();
            maxFps = 30;
            maxBitrateKbps = 1000;
        }
        else if (cpuPerformanceScore >= 7)
        {
            maxPixels = VideoQuality.SD.getPixels();
            maxFps = 20;
            maxBitrateKbps = 784;
        }
        else if (cpuPerformanceScore >= 6)
        {
            maxPixels = VideoQuality.SD.getPixels();
            maxFps = 15;
            maxBitrateKbps = 784;
        }
        else if (cpuPerformanceScore >= 4)
        {
            maxPixels = VideoQuality.SD.getPixels();
            maxFps = 15;
            maxBitrateKbps = 512;
        }
        else if (cpuPerformanceScore >= 3)
        {
            maxPixels = VideoQuality.SD.getPixels();
            maxFps = 15;
            maxBitrateKbps = 256;
        }
        else if (cpuPerformanceScore >= 2)
        {
            maxPixels = VideoQuality.SD.getPixels();
            maxFps = 15;
            maxBitrateKbps = 256;
        }
        else
        {
            maxPixels = VideoQuality.SD.getPixels();
            maxFps = 10;
            maxBitrateKbps = 256;
        }

        // Built from the final field values, so the description always matches the public fields.
        decodingDescription = new RtcVideoDecodingPerformanceDescription(
            maxPixels,
            maxFps,
            maxBitrateKbps);

        // The logged score is the one after any model override.
        Log.d(TAG, String.format("cpuPerformanceScore: %d", cpuPerformanceScore));
        Log.d(TAG, String.format("maxPixels: %d", maxPixels));
        Log.d(TAG, String.format("maxFps: %d", maxFps));
        Log.d(TAG, String.format("maxBitrateKbps: %d", maxBitrateKbps));
    }
}

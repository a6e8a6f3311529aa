/*
 * Lists named video sizes, each of which getPixels maps to a total pixel count.
 */
package jp.co.telvezo.redhorse.multiEP;

public enum VideoQuality {
    YouTube144p,
    YouTube240p,
    YouTube360p,
    QCIFWebcam,
    NTSCSquarePixel,
    CIF,
    LD,
    SD,
    HD,
    FullHD,
    UltraHD;

    /**
     * Returns width times height for the constant, for example 1280 * 720 = 921600 for HD;
     * VideoPerformance uses this count as the cap for each tier. Every constant has a case, so the
     * initial 0 is never returned.
     */
    public int getPixels()
    {
        int pixels = 0;
        switch (this)
        {
            case YouTube144p:
                pixels = 256 * 144;
                break;
            case YouTube240p:
                pixels = 426 * 240;
                break;
            case YouTube360p:
                pixels = 640 * 360;
                break;
            case QCIFWebcam:
                pixels = 176 * 144;
                break;
            case NTSCSquarePixel:
                pixels = 320 * 240;
                break;
            case CIF:
                pixels = 352 * 288;
                break;
            case LD:
                pixels = 320 * 540;
                break;
            case SD:
                pixels = 640 * 540;
                break;
            case HD: // 720p
                pixels = 1280 * 720;
                break;
            case FullHD: // 1080p
                pixels = 1920 * 1080;
                break;
            case UltraHD: // 4K
                pixels = 3840 * 2160;
                break;
        }
        return pixels;
    }
}

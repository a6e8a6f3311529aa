// Stand-in for WebRTC's org.webrtc.voiceengine.WebRtcAudioManager (not served as a package here).
// Only the static settings the app sets; the VoIP stand-in (orcp1.common.Rtc) reads them for its
// audio format.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    public static volatile boolean sPreferStereoChannel = false;
    public static volatile int sSampleRate = 48000;
}

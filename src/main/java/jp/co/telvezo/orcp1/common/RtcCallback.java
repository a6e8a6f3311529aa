package jp.co.telvezo.orcp1.common;

/**
 * Rtc.ICallback that ignores every call; override what is needed.
 */
public class RtcCallback implements Rtc.ICallback {
    @Override
    public void onCreate(Rtc rtc) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStateChanged(int oldState, int newState) {
    }
}

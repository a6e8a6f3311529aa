// Stand-in for the SDK's native VoIP channel (WebRTC). Not the real SDK: it runs the call states
// in process. The operator side (ore1.host.Operator) opens a call and plays audio; the app answers,
// mutes and sets its renderer. The audio format follows WebRtcAudioManager's settings. The nested
// contracts are the SDK's.
package jp.co.telvezo.orcp1.common;

import android.content.Context;

import org.webrtc.voiceengine.WebRtcAudioManager;

public class Rtc {

    public interface ICallback {
        void onCreate(Rtc rtc);
        void onDestroy();
        void onStateChanged(int oldState, int newState);
    }

    public interface IAudioRenderer {
        void audioRendererOnCreate();
        void audioRendererOnDestroy();
        void audioRendererOnOpen(RtcAudioRendererSpec recordSpec, RtcAudioRendererSpec playSpec);
        void audioRendererOnClose();
        void audioRendererOnRecord(RtcAudioRendererSamples samples);
        void audioRendererOnPlay(RtcAudioRendererSamples samples);
    }

    public interface IVideoCapturer {
        int[] getPreferedFourccs();
        RtcVideoFormat[] getSupportedVideoFormats();
        boolean start(RtcVideoFormat format, RtcVideoCaptureSignal signal);
        void stop();
        boolean isRunning();
        boolean isScreencast();
    }

    public interface IVideoRendererFactory {
        IVideoRenderer getRenderer(String videoTrackId);
        void removeRenderer(String videoTrackId);
    }

    public interface IVideoRenderer {
        void renderFrame(RtcVideoFrame frame);
    }

    public static final int STATE_NONE = 0;
    /** Channel up, no call. */
    public static final int STATE_READY = 1;
    /** The operator opened a call; it can be answered. */
    public static final int STATE_RINGING = 2;
    /** In a call. */
    public static final int STATE_OPEN = 3;

    public static final int OPERATION_ANSWER = 4;

    private static Context sContext = null;

    public static int initAndroidGlobals(Context context) {
        if (context == null) {
            return -1;
        }
        sContext = context.getApplicationContext();
        return 0;
    }

    private final ICallback mCallback;
    private int mState = STATE_NONE;
    private boolean mAutoAccept = false;
    private boolean mAutoAnswer = false;
    private volatile boolean mMicEnabled = true;
    private IAudioRenderer mRenderer = null;

    public Rtc(ICallback callback) {
        mCallback = callback;
    }

    public synchronized boolean canOperate(int operation) {
        return operation == OPERATION_ANSWER && mState == STATE_RINGING;
    }

    public synchronized boolean answer() {
        if (mState != STATE_RINGING) {
            return false;
        }
        setState(STATE_OPEN);
        if (mRenderer != null) {
            final RtcAudioRendererSpec spec = new RtcAudioRendererSpec(16,
                    WebRtcAudioManager.sPreferStereoChannel ? 2 : 1, WebRtcAudioManager.sSampleRate);
            mRenderer.audioRendererOnOpen(spec, spec);
        }
        return true;
    }

    public synchronized void configureAutoAcceptEnabled(boolean enabled) {
        mAutoAccept = enabled;
    }

    public synchronized void configureAutoAnswerEnabled(boolean enabled) {
        mAutoAnswer = enabled;
    }

    public synchronized void setAudioRenderer(IAudioRenderer renderer) {
        if (mRenderer != null) {
            mRenderer.audioRendererOnDestroy();
        }
        mRenderer = renderer;
        if (renderer != null) {
            renderer.audioRendererOnCreate();
        }
    }

    public void setLocalPrimaryAudioTrackEnabled(boolean enabled) {
        mMicEnabled = enabled;
    }

    /** Nothing leaves the process here, so there is no traffic to route through the proxy. */
    public void setProxy(String userAgent, String host, int port, String userName, String password) {
    }

    public synchronized int getState() {
        return mState;
    }

    public boolean isMicEnabled() {
        return mMicEnabled;
    }

    /** Channel opened by the session; engine thread. */
    public synchronized void create() {
        mCallback.onCreate(this);
        setState(STATE_READY);
    }

    /** The operator opens a call. Refused unless the app accepts calls. */
    public synchronized boolean peerOpen() {
        if (mState != STATE_READY || !mAutoAccept || sContext == null) {
            return false;
        }
        setState(STATE_RINGING);
        if (mAutoAnswer) {
            answer();
        }
        return true;
    }

    /** The operator's voice: PCM samples played through the app's renderer while in a call. */
    public synchronized boolean peerPlay(byte[] pcm) {
        if (mState != STATE_OPEN || mRenderer == null) {
            return false;
        }
        mRenderer.audioRendererOnPlay(new RtcAudioRendererSamples(pcm, WebRtcAudioManager.sSampleRate));
        return true;
    }

    /** The device's microphone: PCM samples the call records, handed to the app's renderer while in a call. */
    public synchronized boolean record(byte[] pcm) {
        if (mState != STATE_OPEN || mRenderer == null) {
            return false;
        }
        mRenderer.audioRendererOnRecord(new RtcAudioRendererSamples(pcm, WebRtcAudioManager.sSampleRate));
        return true;
    }

    /** Channel closed by the session; engine thread. */
    public synchronized void destroy() {
        if (mState == STATE_OPEN && mRenderer != null) {
            mRenderer.audioRendererOnClose();
        }
        setAudioRenderer(null);
        setState(STATE_NONE);
        mCallback.onDestroy();
    }

    private void setState(int state) {
        final int old = mState;
        mState = state;
        mCallback.onStateChanged(old, state);
    }
}

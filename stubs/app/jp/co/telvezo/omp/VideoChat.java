// Stands in for the multi-party room SDK (native SDK, websocket room server and SFU), run in
// process: see Room for the room server and OmpPeer for the peer a run drives.
package jp.co.telvezo.omp;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.common.RtcVideoCaptureSignal;
import jp.co.telvezo.orcp1.common.RtcVideoFormat;
import jp.co.telvezo.orcp1.common.RtcVideoFrame;

/**
 * An endpoint's video call through the room's SFU. Each member publishes one video track (its
 * stream id is the member's SFU client id); connecting subscribes to the tracks of the members
 * already connected and they to this one. The renderer factory is asked for one renderer per
 * remote track, and what the capturer posts to its signal reaches those renderers on the other
 * members. Audio has no path here: its settings and the track switch are only kept.
 */
public class VideoChat {
    private static final String TAG = "VideoChat";

    public interface ICallback {
        Error onCreate(VideoChat videoChat);
        Error onDestroy();
        Error onConnected();
        Error onDisconnected();
        Error onSFUClientID(SFUClientID[] ids);
        Error onStateChanged(State previousState, State currentState);
    }

    public enum State {
        NEW(0),
        CONNECTING(1),
        CONNECTED(2),
        DISCONNECTED(3),
        CLOSED(4);

        private final int mId;

        State(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    public enum VideoCodec {
        VP8,
        H264,
        VP9,
    }

    public enum AudioCodec {
        OPUS,
    }

    /**
     * The SFU client id of a member connected to the video call.
     */
    public static class SFUClientID {
        public final Participant participant;
        public final String sfuClientID;

        SFUClientID(Participant participant, String sfuClientID) {
            this.participant = participant;
            this.sfuClientID = sfuClientID;
        }
    }

    private final Omp mOmp;
    final ICallback mCallback;

    // Settings; read at connect.
    private volatile Proxy mProxy = null;
    private volatile boolean mSendVideo = true;
    private volatile boolean mReceiveVideo = true;
    private volatile boolean mSendAudio = true;
    private volatile boolean mReceiveAudio = true;
    private volatile VideoCodec mVideoCodec = VideoCodec.VP8;
    private volatile int mVideoBitRate = 0;
    private volatile AudioCodec mAudioCodec = AudioCodec.OPUS;
    private volatile int mAudioBitRate = 0;
    private volatile Rtc.IVideoRendererFactory mRendererFactory = null;
    private volatile Rtc.IVideoCapturer mCapturer = null;

    // Guarded by Room.LOCK.
    private State mState = State.NEW;
    private boolean mAudioTrackEnabled = true;

    // Used on the endpoint's callback thread only.
    /** Renderer per subscribed remote track (null when the factory gave none). */
    private final Map<String, Rtc.IVideoRenderer> mRenderers = new HashMap<>();
    private Rtc.IVideoCapturer mStartedCapturer = null;

    VideoChat(Omp omp, ICallback callback) {
        mOmp = omp;
        mCallback = callback;
    }

    public void setProxy(Proxy proxy) {
        mProxy = proxy;
    }

    public void setSendVideoEnabled(boolean enabled) {
        mSendVideo = enabled;
    }

    public void setReceiveVideoEnabled(boolean enabled) {
        mReceiveVideo = enabled;
    }

    public void setSendAudioEnabled(boolean enabled) {
        mSendAudio = enabled;
    }

    public void setReceiveAudioEnabled(boolean enabled) {
        mReceiveAudio = enabled;
    }

    public void setVideoCodec(VideoCodec codec) {
        mVideoCodec = codec;
    }

    /** 0 lets the SFU choose. */
    public void setVideoBitRate(int bitRate) {
        mVideoBitRate = bitRate;
    }

    public void setAudioCodec(AudioCodec codec) {
        mAudioCodec = codec;
    }

    /** 0 lets the SFU choose. */
    public void setAudioBitRate(int bitRate) {
        mAudioBitRate = bitRate;
    }

    public void setRendererFactory(Rtc.IVideoRendererFactory factory) {
        mRendererFactory = factory;
    }

    public void setCapturer(Rtc.IVideoCapturer capturer) {
        mCapturer = capturer;
    }

    /**
     * Joins the video call; only once, and only after entering the room. Callbacks follow in
     * this order: onStateChanged(NEW, CONNECTING), the capturer's start (when sending video),
     * one renderer request per remote track (when receiving video), onSFUClientID,
     * onStateChanged(CONNECTING, CONNECTED), onConnected.
     */
    public Error connect() {
        synchronized (Room.LOCK) {
            final Room room = mOmp.mRoom;
            if (room == null || mState != State.NEW) {
                return Error.INVALID_STATE;
            }
            mState = State.CONNECTED;
            final Participant me = mOmp.mMe;
            mOmp.post(() -> mCallback.onStateChanged(State.NEW, State.CONNECTING));
            if (mSendVideo && mCapturer != null) {
                final Rtc.IVideoCapturer capturer = mCapturer;
                mOmp.post(() -> startCapturer(capturer));
            }
            final List<SFUClientID> ids = new ArrayList<>();
            ids.add(new SFUClientID(me, me.getIdInSFU()));
            final List<VideoChat> others = new ArrayList<>();
            for (Omp member : room.members()) {
                if (member != mOmp && member.mVideoChat != null && member.mVideoChat.isConnected()) {
                    ids.add(new SFUClientID(member.mMe, member.mMe.getIdInSFU()));
                    others.add(member.mVideoChat);
                    subscribe(trackId(member.mMe));
                    member.mVideoChat.subscribe(trackId(me));
                }
            }
            final SFUClientID[] array = ids.toArray(new SFUClientID[0]);
            for (VideoChat other : others) {
                other.mOmp.post(() -> other.mCallback.onSFUClientID(array));
            }
            mOmp.post(() -> mCallback.onSFUClientID(array));
            mOmp.post(() -> mCallback.onStateChanged(State.CONNECTING, State.CONNECTED));
            mOmp.post(mCallback::onConnected);
        }
        return Error.OK;
    }

    /** Switches the microphone track; needs a connected call that sends audio. */
    public Error setLocalPrimaryAudioTrackEnabled(boolean enabled) {
        synchronized (Room.LOCK) {
            if (mState != State.CONNECTED || !mSendAudio) {
                return Error.INVALID_STATE;
            }
            mAudioTrackEnabled = enabled;
        }
        return Error.OK;
    }

    /** Puts the stream id (the publisher's SFU client id) of a track of this room into streamId. */
    public Error getStreamIdFromTrackId(String trackId, MutableString streamId) {
        if (trackId == null || streamId == null) {
            return Error.INVALID_ARGUMENT;
        }
        synchronized (Room.LOCK) {
            final Room room = mOmp.mRoom;
            if (room == null) {
                return Error.INVALID_STATE;
            }
            for (Omp member : room.members()) {
                if (trackId.equals(trackId(member.mMe))) {
                    streamId.value = member.mMe.getIdInSFU();
                    return Error.OK;
                }
            }
        }
        return Error.NOT_FOUND;
    }

    static String trackId(Participant participant) {
        return participant.getIdInSFU() + "-video";
    }

    /** Caller holds Room.LOCK. */
    boolean isConnected() {
        return mState == State.CONNECTED;
    }

    /** Whether the microphone track is on. Caller holds Room.LOCK. */
    boolean isSendingAudio() {
        return mState == State.CONNECTED && mSendAudio && mAudioTrackEnabled;
    }

    /** Subscribes to a remote track. Caller holds Room.LOCK. */
    void subscribe(String trackId) {
        if (!mReceiveVideo) {
            return;
        }
        mOmp.post(() -> {
            final Rtc.IVideoRendererFactory factory = mRendererFactory;
            mRenderers.put(trackId, factory == null ? null : factory.getRenderer(trackId));
        });
    }

    /** Drops a remote track. Caller holds Room.LOCK. */
    void unsubscribe(String trackId) {
        mOmp.post(() -> {
            if (mRenderers.containsKey(trackId)) {
                mRenderers.remove(trackId);
                final Rtc.IVideoRendererFactory factory = mRendererFactory;
                if (factory != null) {
                    factory.removeRenderer(trackId);
                }
            }
        });
    }

    /** A frame of a remote track. Caller holds Room.LOCK. */
    void deliver(String trackId, RtcVideoFrame frame) {
        mOmp.post(() -> {
            final Rtc.IVideoRenderer renderer = mRenderers.get(trackId);
            if (renderer != null) {
                renderer.renderFrame(frame);
            }
        });
    }

    /** Leaves the call; called once the endpoint has left the room. */
    void close() {
        final State previous;
        synchronized (Room.LOCK) {
            previous = mState;
            mState = State.CLOSED;
        }
        if (previous != State.CONNECTED) {
            return;
        }
        mOmp.post(() -> {
            if (mStartedCapturer != null) {
                mStartedCapturer.stop();
                mStartedCapturer = null;
            }
            final Rtc.IVideoRendererFactory factory = mRendererFactory;
            for (String trackId : mRenderers.keySet()) {
                if (factory != null) {
                    factory.removeRenderer(trackId);
                }
            }
            mRenderers.clear();
        });
        mOmp.post(() -> mCallback.onStateChanged(State.CONNECTED, State.CLOSED));
        mOmp.post(mCallback::onDisconnected);
    }

    /** Starts the capturer in the first supported format with a preferred fourcc (else the first). */
    private void startCapturer(Rtc.IVideoCapturer capturer) {
        final RtcVideoFormat[] formats = capturer.getSupportedVideoFormats();
        if (formats == null || formats.length == 0) {
            Log.w(TAG, "the capturer offers no video format.");
            return;
        }
        RtcVideoFormat format = formats[0];
        final int[] preferred = capturer.getPreferedFourccs();
        search:
        for (int fourcc : preferred == null ? new int[0] : preferred) {
            for (RtcVideoFormat f : formats) {
                if (f.fourcc == fourcc) {
                    format = f;
                    break search;
                }
            }
        }
        final RtcVideoCaptureSignal signal = new RtcVideoCaptureSignal(frame -> Room.publish(mOmp, frame));
        if (capturer.start(format, signal)) {
            mStartedCapturer = capturer;
        } else {
            Log.w(TAG, "the capturer did not start.");
        }
    }
}

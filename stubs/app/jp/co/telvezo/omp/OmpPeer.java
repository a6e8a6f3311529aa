// Stands in for the multi-party room SDK (native SDK, websocket room server and SFU), run in
// process: see Room for the room server and OmpPeer for the peer a run drives.
package jp.co.telvezo.omp;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.common.RtcVideoCaptureSignal;
import jp.co.telvezo.orcp1.common.RtcVideoFormat;
import jp.co.telvezo.orcp1.common.RtcVideoFrame;

/**
 * The other side of a multi-party room, driven by a run: another member that enters a room with
 * every feature, joins its video call, and then sends frames, data, paint strokes, stickers and
 * mouse events, and keeps what the other members do to it. Which role (client or operator) it
 * plays is up to the run, following the member types the web API answers.
 *
 * It takes every paint, sticker and remote-control session offered to it. Its callbacks run on
 * its own callback thread; the reading methods may be called from any thread.
 */
public final class OmpPeer {

    /** What a Received is. */
    public static final String MEMBER_IN = "member.in";
    public static final String MEMBER_OUT = "member.out";
    public static final String DATA = "data";
    public static final String PAINT_START = "paint.start";
    public static final String PAINT_PRESS = "paint.press";
    public static final String PAINT_MOVE = "paint.move";
    public static final String PAINT_RELEASE = "paint.release";
    public static final String PAINT_CLEAR = "paint.clear";
    public static final String STICKER_START = "sticker.start";
    public static final String STICKER_SHOW = "sticker.show";
    public static final String STICKER_HIDE = "sticker.hide";
    public static final String CONTROL_START = "control.start";
    public static final String CONTROL_MOUSE = "control.mouse";
    public static final String CONTROL_FINISHED = "control.finished";

    private static final long WAIT_MILLIS = 10000L;

    /**
     * One thing another member did to this peer. Fields a kind of event does not carry are 0 or
     * null.
     */
    public static final class Received {
        public final String what;
        /** The participant id of the member who did it. */
        public final String from;
        /** DATA: the kind and the bytes. */
        public final int kind;
        public final byte[] bytes;
        /** PAINT_PRESS/MOVE/RELEASE, STICKER_SHOW, CONTROL_MOUSE: the point and its area. */
        public final long w;
        public final long h;
        public final long x;
        public final long y;
        /** PAINT_PRESS: RGBA colour and size. */
        public final int color;
        public final int size;
        /** STICKER_SHOW: the sticker's alias. */
        public final String alias;
        /** CONTROL_MOUSE. */
        public final RemoteControl.MouseButton button;
        public final RemoteControl.MouseState state;

        private Received(String what, String from, int kind, byte[] bytes, long w, long h, long x, long y,
                         int color, int size, String alias,
                         RemoteControl.MouseButton button, RemoteControl.MouseState state) {
            this.what = what;
            this.from = from;
            this.kind = kind;
            this.bytes = bytes;
            this.w = w;
            this.h = h;
            this.x = x;
            this.y = y;
            this.color = color;
            this.size = size;
            this.alias = alias;
            this.button = button;
            this.state = state;
        }

        /** DATA: the bytes as UTF-8 text. */
        public String text() {
            return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return what + " from " + from;
        }
    }

    /**
     * Enters roomId as participantId and joins the room's video call.
     *
     * @throws IllegalStateException when the room refuses the peer or does not answer in time
     */
    public static OmpPeer join(String roomId, String participantId, String token) {
        final OmpPeer peer = new OmpPeer(participantId);
        final Omp omp = peer.mOmp;
        omp.enablePaint(peer.mPaintCallback);
        omp.enableSticker(peer.mStickerCallback);
        omp.enableRemoteControl(peer.mRemoteControlCallback);
        omp.enableVideoChat(peer.mVideoChatCallback);
        omp.enableData(peer.mDataCallback);
        omp.connect(roomId, participantId, token);
        try {
            if (!peer.mReady.await(WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
                omp.disconnect();
                throw new IllegalStateException("the room did not answer " + participantId);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            omp.disconnect();
            throw new IllegalStateException(e);
        }
        if (peer.mRefusal != 0) {
            throw new IllegalStateException("the room refused " + participantId + " (" + peer.mRefusal + ")");
        }
        return peer;
    }

    /**
     * Waits until no callback of any member (the app's included) is queued or running. Work the
     * app hands to its main looper is not covered.
     *
     * @return false when timeoutMillis passed first
     */
    public static boolean awaitQuiet(long timeoutMillis) {
        try {
            return Omp.awaitQuiet(timeoutMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private final String mParticipantId;
    private final Omp mOmp;
    private final CountDownLatch mReady = new CountDownLatch(1);
    private volatile long mRefusal = 0;

    // Set by the feature callbacks' onCreate, before entry.
    private volatile Paint mPaint;
    private volatile Sticker mSticker;
    private volatile RemoteControl mRemoteControl;
    private volatile VideoChat mVideoChat;
    private volatile Data mData;

    private volatile RtcVideoCaptureSignal mSignal = null;

    /** Guarded by itself; notified on every addition. */
    private final List<Received> mReceived = new ArrayList<>();
    /** Frames by sender's participant id; guarded by mReceived. */
    private final Map<String, Integer> mFrameCounts = new HashMap<>();
    private final Map<String, RtcVideoFrame> mLastFrames = new HashMap<>();
    /** Pending session answers, by feature and target id; guarded by itself. */
    private final Map<String, CompletableFuture<Boolean>> mAnswers = new HashMap<>();

    private OmpPeer(String participantId) {
        mParticipantId = participantId;
        mOmp = new Omp(mOmpCallback, mRoomClientCallback, "peer-" + participantId);
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    /** The participant ids of the other members now in the room, in order of entry. */
    public String[] getOthers() {
        final Participant[] others = mOmp.mRoomClient.getOtherParticipants();
        final String[] ids = new String[others.length];
        for (int i = 0; i < others.length; i++) {
            ids[i] = others[i].getIdInRoom();
        }
        return ids;
    }

    /** Whether member participantId is in the video call with its microphone track on. */
    public boolean isSendingAudio(String participantId) {
        synchronized (Room.LOCK) {
            final Room room = mOmp.mRoom;
            if (room == null) {
                return false;
            }
            for (Omp member : room.members()) {
                if (member.mMe.getIdInRoom().equals(participantId)) {
                    return member.mVideoChat != null && member.mVideoChat.isSendingAudio();
                }
            }
        }
        return false;
    }

    // Sending.

    /** Sends one frame of this peer's video track to the members receiving video. */
    public boolean sendFrame(Bitmap bitmap) {
        final RtcVideoCaptureSignal signal = mSignal;
        return signal != null && signal.postFrame(bitmap, 0, System.nanoTime());
    }

    /** Sends a data message to every other member. */
    public Error sendData(int kind, byte[] bytes) {
        return mData.send(mOmp.mRoomClient.getOtherParticipants(), kind, bytes);
    }

    /** Asks targetId to take a paint session; true when it did. */
    public boolean startPaint(String targetId) {
        return awaitAnswer(Capability.PAINT, targetId, () -> mPaint.start(find(targetId)));
    }

    public Error paintPress(String targetId, long w, long h, long x, long y, int color, int size) {
        return mPaint.press(find(targetId), new Paint.Position(w, h, x, y), new Paint.Style(Paint.Shape.LINE, color, size));
    }

    public Error paintMove(String targetId, long w, long h, long x, long y) {
        return mPaint.move(find(targetId), new Paint.Position(w, h, x, y));
    }

    public Error paintRelease(String targetId, long w, long h, long x, long y) {
        return mPaint.release(find(targetId), new Paint.Position(w, h, x, y));
    }

    public Error paintClear(String targetId) {
        return mPaint.clear(find(targetId));
    }

    /** Asks targetId to take a sticker session (nothing preloaded); true when it did. */
    public boolean startSticker(String targetId) {
        return awaitAnswer(Capability.STICKER, targetId,
                () -> mSticker.start(find(targetId), new Sticker.Preload[0]));
    }

    public Error showSticker(String targetId, long w, long h, long x, long y, String alias) {
        return mSticker.show(find(targetId), new Sticker.Position(w, h, x, y), alias);
    }

    public Error hideSticker(String targetId) {
        return mSticker.hide(find(targetId));
    }

    /** Asks targetId to take a remote-control session; true when it did. */
    public boolean startRemoteControl(String targetId) {
        return awaitAnswer(Capability.REMOTE_CONTROL, targetId, () -> mRemoteControl.start(find(targetId)));
    }

    /** A left-button mouse event at (x, y) on an area of w by h. */
    public Error mouse(String targetId, long w, long h, long x, long y, RemoteControl.MouseState state) {
        return mRemoteControl.mouse(find(targetId),
                new RemoteControl.Mouse(w, h, x, y, RemoteControl.MouseButton.LEFT, state));
    }

    /** Leaves the room; the others see this member go. */
    public void leave() {
        mOmp.disconnect();
    }

    // Reading.

    /** Everything received so far, oldest first. */
    public List<Received> received() {
        synchronized (mReceived) {
            return new ArrayList<>(mReceived);
        }
    }

    /** What of one kind (a Received.what) was received so far, oldest first. */
    public List<Received> received(String what) {
        final List<Received> list = new ArrayList<>();
        synchronized (mReceived) {
            for (Received r : mReceived) {
                if (r.what.equals(what)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    /** Waits until at least count of what have been received; false on timeout. */
    public boolean await(String what, int count, long timeoutMillis) {
        final long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (mReceived) {
            while (received(what).size() < count) {
                final long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    mReceived.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    /** How many frames of fromId's video track reached this peer. */
    public int frameCount(String fromId) {
        synchronized (mReceived) {
            final Integer count = mFrameCounts.get(fromId);
            return count == null ? 0 : count;
        }
    }

    /** The last frame of fromId's video track, or null. */
    public RtcVideoFrame lastFrame(String fromId) {
        synchronized (mReceived) {
            return mLastFrames.get(fromId);
        }
    }

    /** Waits until at least count frames of fromId's track have arrived; false on timeout. */
    public boolean awaitFrames(String fromId, int count, long timeoutMillis) {
        final long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (mReceived) {
            while (frameCount(fromId) < count) {
                final long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    mReceived.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    // Inside.

    private Participant find(String id) {
        for (Participant p : mOmp.mRoomClient.getOtherParticipants()) {
            if (p.getIdInRoom().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** Sends a session request through start and waits for the target's answer. */
    private boolean awaitAnswer(Capability feature, String targetId, Supplier<Error> start) {
        final String key = feature.name() + "\n" + targetId;
        final CompletableFuture<Boolean> answer = new CompletableFuture<>();
        synchronized (mAnswers) {
            mAnswers.put(key, answer);
        }
        try {
            return start.get() == Error.OK && answer.get(WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException e) {
            return false;
        } finally {
            synchronized (mAnswers) {
                mAnswers.remove(key, answer);
            }
        }
    }

    private Error answered(Capability feature, Participant target, boolean accepted) {
        final CompletableFuture<Boolean> answer;
        synchronized (mAnswers) {
            answer = mAnswers.get(feature.name() + "\n" + target.getIdInRoom());
        }
        if (answer != null) {
            answer.complete(accepted);
        }
        return Error.OK;
    }

    private void keep(Received received) {
        synchronized (mReceived) {
            mReceived.add(received);
            mReceived.notifyAll();
        }
    }

    private void keep(String what, Participant from) {
        keep(new Received(what, from.getIdInRoom(), 0, null, 0, 0, 0, 0, 0, 0, null, null, null));
    }

    private void keepPoint(String what, Participant from, long w, long h, long x, long y,
                           int color, int size, String alias,
                           RemoteControl.MouseButton button, RemoteControl.MouseState state) {
        keep(new Received(what, from.getIdInRoom(), 0, null, w, h, x, y, color, size, alias, button, state));
    }

    private final Omp.ICallback mOmpCallback = new Omp.ICallback() {
        @Override
        public Error onCreate(Omp omp) {
            return Error.OK;
        }

        @Override
        public Error onDestroy() {
            return Error.OK;
        }

        @Override
        public Error onConnected() {
            return Error.OK;
        }

        @Override
        public Error onDisconnected() {
            mReady.countDown();
            return Error.OK;
        }

        @Override
        public Error onReconnecting() {
            return Error.OK;
        }

        @Override
        public Error onError(Omp.Reason reason) {
            return Error.OK;
        }
    };

    private final RoomClient.ICallback mRoomClientCallback = new RoomClient.ICallback() {
        @Override
        public Error onCreate(RoomClient roomClient) {
            return Error.OK;
        }

        @Override
        public Error onDestroy() {
            return Error.OK;
        }

        @Override
        public Error onEntered(Participant me, Participant[] others, RoomClient.Protocol[] protocols) {
            mVideoChat.setCapturer(mCapturer);
            if (mVideoChat.connect() != Error.OK) {
                mReady.countDown();
            }
            return Error.OK;
        }

        @Override
        public Error onFailedToEnter(String roomId, long ecode) {
            mRefusal = ecode;
            mReady.countDown();
            return Error.OK;
        }

        @Override
        public Error onExited(String roomId) {
            return Error.OK;
        }

        @Override
        public Error onFailedToExit(String roomId, long ecode) {
            return Error.OK;
        }

        @Override
        public Error onIncoming(Participant participant) {
            keep(MEMBER_IN, participant);
            return Error.OK;
        }

        @Override
        public Error onOutgoing(Participant participant) {
            keep(MEMBER_OUT, participant);
            return Error.OK;
        }

        @Override
        public Error onNotify(Participant from, Participant[] to, RoomClient.Protocol[] protocols) {
            return Error.OK;
        }
    };

    private final Paint.ICallback mPaintCallback = new Paint.ICallback() {
        @Override
        public Error onCreate(Paint paint) {
            mPaint = paint;
            return Error.OK;
        }

        @Override
        public Error onDestroy() {
            return Error.OK;
        }

        @Override
        public Error onStarted(Participant from, MutableBoolean accept) {
            keep(PAINT_START, from);
            accept.value = true;
            return Error.OK;
        }

        @Override
        public Error onResponse(Participant from, boolean accept) {
            return answered(Capability.PAINT, from, accept);
        }

        @Override
        public Error onPress(Participant from, Paint.Position position, Paint.Style style) {
            keepPoint(PAINT_PRESS, from, position.w, position.h, position.x, position.y,
                    style.color, style.size, null, null, null);
            return Error.OK;
        }

        @Override
        public Error onMove(Participant from, Paint.Position position) {
            keepPoint(PAINT_MOVE, from, position.w, position.h, position.x, position.y, 0, 0, null, null, null);
            return Error.OK;
        }

        @Override
        public Error onRelease(Participant from, Paint.Position position) {
            keepPoint(PAINT_RELEASE, from, position.w, position.h, position.x, position.y, 0, 0, null, null, null);
            return Error.OK;
        }

        @Override
        public Error onClear(Participant from) {
            keep(PAINT_CLEAR, from);
            return Error.OK;
        }
    };

    private final Sticker.ICallback mStickerCallback = new Sticker.ICallback() {
        @Override
        public Error onCreate(Sticker sticker) {
            mSticker = sticker;
            return Error.OK;
        }

        @Override
        public Error onDestroy() {
            return Error.OK;
        }

        @Override
        public Error onStarted(Participant from, Sticker.Preload[] preloads, MutableBoolean accept) {
            keep(STICKER_START, from);
            accept.value = true;
            return Error.OK;
        }

        @Override
        public Error onResponse(Participant from, boolean accept) {
            return answered(Capability.STICKER, from, accept);
        }

        @Override
        public Error onShow(Participant from, Sticker.Position position, String alias) {
            keepPoint(STICKER_SHOW, from, position.w, position.h, position.x, position.y, 0, 0, alias, null, null);
            return Error.OK;
        }

        @Override
        public Error onHide(Participant from) {
            keep(STICKER_HIDE, from);
            return Error.OK;
        }
    };

    private final RemoteControl.ICallback mRemoteControlCallback = new RemoteControl.ICallback() {
        @Override
        public Error onCreate(RemoteControl remoteControl) {
            mRemoteControl = remoteControl;
            return Error.OK;
        }

        @Override
        public Error onDestroy() {
            return Error.OK;
        }

        @Override
        public Error onStarted(Participant from, MutableBoolean accept) {
            keep(CONTROL_START, from);
            accept.value = true;
            return Error.OK;
        }

        @Override
        public Error onResponse(Participant from, boolean accept) {
            return answered(Capability.REMOTE_CONTROL, from, accept);
        }

        @Override
        public Error onMouse(Participant from, RemoteControl.Mouse mouse) {
            keepPoint(CONTROL_MOUSE, from, mouse.w, mouse.h, mouse.x, mouse.y, 0, 0, null, mouse.button, mouse.state);
            return Error.OK;
        }

        @Override
        public Error onWheel(Participant from, RemoteControl.Wheel wheel) {
            return Error.OK;
        }

        @Override
        public Error onKey(Participant from, RemoteControl.Key key) {
            return Error.OK;
        }

        @Override
        public Error onFinished(Participant from) {
            keep(CONTROL_FINISHED, from);
            return Error.OK;
        }
    };

    private final VideoChat.ICallback mVideoChatCallback = new VideoChat.ICallback() {
        @Override
        public Error onCreate(VideoChat videoChat) {
            mVideoChat = videoChat;
            videoChat.setRendererFactory(mRendererFactory);
            return Error.OK;
        }

        @Override
        public Error onDestroy() {
            return Error.OK;
        }

        @Override
        public Error onConnected() {
            mReady.countDown();
            return Error.OK;
        }

        @Override
        public Error onDisconnected() {
            return Error.OK;
        }

        @Override
        public Error onSFUClientID(VideoChat.SFUClientID[] ids) {
            return Error.OK;
        }

        @Override
        public Error onStateChanged(VideoChat.State previousState, VideoChat.State currentState) {
            return Error.OK;
        }
    };

    private final Data.ICallback mDataCallback = new Data.ICallback() {
        @Override
        public Error onCreate(Data data) {
            mData = data;
            return Error.OK;
        }

        @Override
        public Error onDestroy() {
            return Error.OK;
        }

        @Override
        public Error onReceived(Participant from, int kind, byte[] data) {
            keep(new Received(DATA, from.getIdInRoom(), kind, data, 0, 0, 0, 0, 0, 0, null, null, null));
            return Error.OK;
        }
    };

    /** Counts each remote track's frames under its sender's participant id. */
    private final Rtc.IVideoRendererFactory mRendererFactory = new Rtc.IVideoRendererFactory() {
        @Override
        public Rtc.IVideoRenderer getRenderer(String videoTrackId) {
            final MutableString streamId = new MutableString("");
            if (mVideoChat.getStreamIdFromTrackId(videoTrackId, streamId) != Error.OK) {
                return null;
            }
            String sender = null;
            for (Participant p : mOmp.mRoomClient.getOtherParticipants()) {
                if (p.getIdInSFU().equals(streamId.value)) {
                    sender = p.getIdInRoom();
                }
            }
            if (sender == null) {
                return null;
            }
            final String from = sender;
            return frame -> {
                synchronized (mReceived) {
                    mFrameCounts.merge(from, 1, Integer::sum);
                    mLastFrames.put(from, frame);
                    mReceived.notifyAll();
                }
            };
        }

        @Override
        public void removeRenderer(String videoTrackId) {
        }
    };

    /** Hands the run's bitmaps to the video call; 640x480 I420 is what it offers. */
    private final Rtc.IVideoCapturer mCapturer = new Rtc.IVideoCapturer() {
        @Override
        public int[] getPreferedFourccs() {
            return new int[] {4};
        }

        @Override
        public RtcVideoFormat[] getSupportedVideoFormats() {
            final RtcVideoFormat format = new RtcVideoFormat();
            format.widthPixels = 640;
            format.heightPixels = 480;
            format.intervalMillis = 66;
            format.fourcc = 4;
            return new RtcVideoFormat[] {format};
        }

        @Override
        public boolean start(RtcVideoFormat format, RtcVideoCaptureSignal signal) {
            signal.setMaxPixels(format.widthPixels * format.heightPixels);
            mSignal = signal;
            return true;
        }

        @Override
        public void stop() {
            mSignal = null;
        }

        @Override
        public boolean isRunning() {
            return mSignal != null;
        }

        @Override
        public boolean isScreencast() {
            return false;
        }
    };
}

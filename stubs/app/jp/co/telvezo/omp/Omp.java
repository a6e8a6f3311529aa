// Stands in for the multi-party room SDK (native SDK, websocket room server and SFU), run in
// process: see Room for the room server and OmpPeer for the peer a run drives.
package jp.co.telvezo.omp;

import android.content.Context;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * One endpoint of a multi-party room: the features enabled on it and its connection to the room.
 * Every callback of this endpoint and of its features runs, in order, on the endpoint's own
 * callback thread, never on the caller's thread.
 */
public class Omp {
    private static final String TAG = "Omp";

    public interface ICallback {
        Error onCreate(Omp omp);
        Error onDestroy();
        Error onConnected();
        Error onDisconnected();
        Error onReconnecting();
        Error onError(Reason reason);
    }

    public enum Reason {
        /** The room server URL is not a ws:// or wss:// URL with a host. */
        CONNECTION_FAILED,
    }

    private static volatile boolean sInitialized = false;

    /** Callbacks posted and not yet finished, over all endpoints; guarded by sQuiet. */
    private static final Object sQuiet = new Object();
    private static int sPending = 0;

    /**
     * Must succeed once before create.
     */
    public static boolean init(Context context) {
        if (context == null) {
            return false;
        }
        sInitialized = true;
        return true;
    }

    /**
     * Makes an endpoint; callback.onCreate receives it on the endpoint's callback thread.
     */
    public static Error create(ICallback callback, RoomClient.ICallback roomClientCallback) {
        if (!sInitialized) {
            return Error.INVALID_STATE;
        }
        if (callback == null || roomClientCallback == null) {
            return Error.INVALID_ARGUMENT;
        }
        final Omp omp = new Omp(callback, roomClientCallback, "omp");
        omp.post(() -> callback.onCreate(omp));
        return Error.OK;
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_CLOSED = 2;

    final ICallback mCallback;
    final RoomClient mRoomClient;
    private final ExecutorService mEvents;

    // Guarded by Room.LOCK.
    private int mState = STATE_IDLE;
    /** The room while entered, else null. */
    Room mRoom = null;
    /** This endpoint's participant, from entry on (kept after leaving). */
    Participant mMe = null;
    Paint mPaint = null;
    Sticker mSticker = null;
    RemoteControl mRemoteControl = null;
    VideoChat mVideoChat = null;
    Data mData = null;

    Omp(ICallback callback, RoomClient.ICallback roomClientCallback, String name) {
        mCallback = callback;
        mRoomClient = new RoomClient(this, roomClientCallback);
        mEvents = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, name + "-callbacks");
            thread.setDaemon(true);
            return thread;
        });
    }

    // Features are enabled before connect; each one is announced to its callback's onCreate.

    public Error enablePaint(Paint.ICallback callback) {
        if (callback == null) {
            return Error.INVALID_ARGUMENT;
        }
        final Paint paint;
        synchronized (Room.LOCK) {
            if (mState != STATE_IDLE || mPaint != null) {
                return Error.INVALID_STATE;
            }
            paint = mPaint = new Paint(this, callback);
        }
        post(() -> callback.onCreate(paint));
        return Error.OK;
    }

    public Error enableSticker(Sticker.ICallback callback) {
        if (callback == null) {
            return Error.INVALID_ARGUMENT;
        }
        final Sticker sticker;
        synchronized (Room.LOCK) {
            if (mState != STATE_IDLE || mSticker != null) {
                return Error.INVALID_STATE;
            }
            sticker = mSticker = new Sticker(this, callback);
        }
        post(() -> callback.onCreate(sticker));
        return Error.OK;
    }

    public Error enableRemoteControl(RemoteControl.ICallback callback) {
        if (callback == null) {
            return Error.INVALID_ARGUMENT;
        }
        final RemoteControl remoteControl;
        synchronized (Room.LOCK) {
            if (mState != STATE_IDLE || mRemoteControl != null) {
                return Error.INVALID_STATE;
            }
            remoteControl = mRemoteControl = new RemoteControl(this, callback);
        }
        post(() -> callback.onCreate(remoteControl));
        return Error.OK;
    }

    public Error enableVideoChat(VideoChat.ICallback callback) {
        if (callback == null) {
            return Error.INVALID_ARGUMENT;
        }
        final VideoChat videoChat;
        synchronized (Room.LOCK) {
            if (mState != STATE_IDLE || mVideoChat != null) {
                return Error.INVALID_STATE;
            }
            videoChat = mVideoChat = new VideoChat(this, callback);
        }
        post(() -> callback.onCreate(videoChat));
        return Error.OK;
    }

    public Error enableData(Data.ICallback callback) {
        if (callback == null) {
            return Error.INVALID_ARGUMENT;
        }
        final Data data;
        synchronized (Room.LOCK) {
            if (mState != STATE_IDLE || mData != null) {
                return Error.INVALID_STATE;
            }
            data = mData = new Data(this, callback);
        }
        post(() -> callback.onCreate(data));
        return Error.OK;
    }

    /**
     * Connects to the room server and enters roomId as participantId. The outcome comes through
     * the callbacks: onConnected and RoomClient onEntered, or onFailedToEnter (or onError for a
     * bad URL) followed by onDisconnected. The room server runs in this process, so the proxy
     * has nothing to carry.
     */
    public Error connect(String url, Proxy proxy, String roomId, String participantId, String token) {
        return connect(isRoomServerUrl(url), roomId, participantId, token);
    }

    /** The in-process peer's way in: no URL. */
    Error connect(String roomId, String participantId, String token) {
        return connect(true, roomId, participantId, token);
    }

    private Error connect(boolean urlValid, String roomId, String participantId, String token) {
        synchronized (Room.LOCK) {
            if (mState != STATE_IDLE) {
                return Error.INVALID_STATE;
            }
            mState = STATE_CONNECTED;
        }
        post(() -> mRoomClient.mCallback.onCreate(mRoomClient));
        if (!urlValid) {
            post(() -> mCallback.onError(Reason.CONNECTION_FAILED));
            close();
            return Error.OK;
        }
        post(mCallback::onConnected);
        final long ecode = Room.enter(this, roomId, participantId, token);
        if (ecode != 0) {
            post(() -> mRoomClient.mCallback.onFailedToEnter(roomId, ecode));
            close();
        }
        return Error.OK;
    }

    /**
     * Leaves the room and ends this endpoint: features, room client and endpoint are destroyed
     * after onDisconnected. A second call does nothing.
     */
    public Error disconnect() {
        return close() ? Error.OK : Error.INVALID_STATE;
    }

    private boolean close() {
        final boolean connected;
        final Room room;
        synchronized (Room.LOCK) {
            if (mState == STATE_CLOSED) {
                return false;
            }
            connected = mState == STATE_CONNECTED;
            room = mRoom;
            if (room != null) {
                room.leave(this);
            }
            mState = STATE_CLOSED;
        }
        if (mVideoChat != null) {
            mVideoChat.close();
        }
        if (mPaint != null) {
            post(mPaint.mCallback::onDestroy);
        }
        if (mSticker != null) {
            post(mSticker.mCallback::onDestroy);
        }
        if (mRemoteControl != null) {
            post(mRemoteControl.mCallback::onDestroy);
        }
        if (mVideoChat != null) {
            post(mVideoChat.mCallback::onDestroy);
        }
        if (mData != null) {
            post(mData.mCallback::onDestroy);
        }
        if (room != null) {
            post(() -> mRoomClient.mCallback.onExited(room.mId));
        }
        if (connected) {
            post(mRoomClient.mCallback::onDestroy);
            post(mCallback::onDisconnected);
        }
        post(mCallback::onDestroy);
        post(mEvents::shutdown);
        return true;
    }

    /** What this endpoint enabled; caller holds Room.LOCK. */
    Capability[] capabilities() {
        List<Capability> list = new ArrayList<>();
        if (mPaint != null) {
            list.add(Capability.PAINT);
        }
        if (mSticker != null) {
            list.add(Capability.STICKER);
        }
        if (mRemoteControl != null) {
            list.add(Capability.REMOTE_CONTROL);
        }
        if (mVideoChat != null) {
            list.add(Capability.VIDEO_CHAT);
        }
        if (mData != null) {
            list.add(Capability.DATA);
        }
        return list.toArray(new Capability[0]);
    }

    /**
     * Runs task on this endpoint's callback thread, after everything posted before it. A task
     * that throws is logged and the thread goes on; tasks posted after the end are dropped.
     */
    void post(Runnable task) {
        synchronized (sQuiet) {
            sPending++;
        }
        try {
            mEvents.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    Log.e(TAG, "callback failed", t);
                } finally {
                    finished();
                }
            });
        } catch (RejectedExecutionException e) {
            finished();
        }
    }

    private static void finished() {
        synchronized (sQuiet) {
            if (--sPending == 0) {
                sQuiet.notifyAll();
            }
        }
    }

    /**
     * Waits until no callback of any endpoint is queued or running.
     *
     * @return false when timeoutMillis passed first
     */
    static boolean awaitQuiet(long timeoutMillis) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (sQuiet) {
            while (sPending > 0) {
                final long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                sQuiet.wait(left);
            }
        }
        return true;
    }

    private static boolean isRoomServerUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return ("wss".equals(uri.getScheme()) || "ws".equals(uri.getScheme())) && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}

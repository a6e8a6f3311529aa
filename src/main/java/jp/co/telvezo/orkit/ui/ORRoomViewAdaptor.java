/*
 * Wires a view, a controller and an app callback the way ORLobbyViewAdaptor does, but keeps no
 * done flag and makes no controller call when built: every listener event, including any that
 * follow close, is posted to the main looper. View actions go straight to the controller on the
 * calling thread, with retry mapped to reconnect and disconnect returning the controller's result.
 */
package jp.co.telvezo.orkit.ui;

import android.os.Handler;
import android.os.Looper;

import jp.co.telvezo.orkit.ORRoom;

/**
 * Binds a room view to the room controller. Listener calls come on the engine thread and reach
 * the view and the callback on the UI thread.
 */
public class ORRoomViewAdaptor {

    public interface ICallback {
        void onDidClose();
        void onDidGiveUp();
    }

    private final ORRoomView mView;
    private final ORRoom.IController mController;
    private final ICallback mCallback;
    /**
     * Main-looper handler; runnables posted from one thread run in posting order, so the view sees
     * connect, disconnect and expire in the order the engine reported them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ORRoomViewAdaptor(ORRoomView view, ORRoom.IController controller, ICallback callback) {
        if (view == null || controller == null || callback == null) {
            throw new IllegalArgumentException("arguments must be not null.");
        }
        mView = view;
        mController = controller;
        mCallback = callback;
        view.setHandler(mViewHandler);
    }

    public ORRoom.IListener getRoomListener() {
        return mListener;
    }

    private final ORRoomView.IHandler mViewHandler = new ORRoomView.IHandler() {
        @Override
        public void pause() {
            mController.pause();
        }

        @Override
        public void resume() {
            mController.resume();
        }

        @Override
        public void cancel() {
            mController.cancel();
        }

        @Override
        public void retry() {
            mController.reconnect();
        }

        @Override
        public void giveUp() {
            mController.giveUp();
            // onDidGiveUp is called directly, not posted, right after the controller's giveUp;
            // events the engine reports afterwards still reach the view.
            mCallback.onDidGiveUp();
        }

        @Override
        public boolean disconnect() {
            return mController.disconnect();
        }
    };

    private final ORRoom.IListener mListener = new ORRoom.IListener() {
        @Override
        public void onDidExpired() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mView.onExpire();
                }
            });
        }

        @Override
        public void onDidDisconnect() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mView.onDisconnect();
                }
            });
        }

        @Override
        public void onDidConnect() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mView.onConnect();
                }
            });
        }

        @Override
        public void onDidClose() {
            // Close goes only to the app callback; the view gets no call of its own.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onDidClose();
                }
            });
        }
    };
}

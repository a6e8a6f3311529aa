/*
 * Sits between three parties: the view calls the inner IHandler, which forwards to the controller;
 * the engine calls the inner IListener, which reposts to the main looper; the app hears the
 * outcome through ICallback. mDone is the only shared state, written by giveUp on the view's side
 * and by connect or close on the engine thread, and once true it drops every later listener event.
 * The caller must hand getLobbyListener() to the engine before the posted enter runs.
 */
package jp.co.telvezo.orkit.ui;

import android.os.Handler;
import android.os.Looper;

import jp.co.telvezo.orkit.ORLobby;

/**
 * Binds a lobby view to the lobby controller. Registering enters the lobby. Listener calls come on
 * the engine thread and reach the view and the callback on the UI thread. The first of success,
 * close or give-up ends the adaptor: later events are ignored. On success the engine is paused, so
 * session events wait until the room resumes it.
 */
public class ORLobbyViewAdaptor {

    public interface ICallback {
        void onDidSuccess();
        void onDidGiveUp();
        void onDidFail();
    }

    private final ORLobbyView mView;
    private final ORLobby.IController mController;
    private final ICallback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is read and written from both the engine thread and the thread the view
     * calls from.
     */
    private volatile boolean mDone = false;

    public ORLobbyViewAdaptor(ORLobbyView view, ORLobby.IController controller, ICallback callback) {
        if (view == null || controller == null || callback == null) {
            throw new IllegalArgumentException("arguments must be not null.");
        }
        mView = view;
        mController = controller;
        mCallback = callback;
        view.setHandler(mViewHandler);
        // Entered after the caller has installed the listener.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mController.enter();
            }
        });
    }

    public ORLobby.IListener getLobbyListener() {
        return mListener;
    }

    private final ORLobbyView.IHandler mViewHandler = new ORLobbyView.IHandler() {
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
            // cancel does not set mDone, so a later onDidClose still reaches the callback as
            // onDidFail.
            mController.leave();
        }

        @Override
        public void retry() {
            mController.retry();
        }

        @Override
        public void giveUp() {
            // Set before the controller's giveUp so events it triggers are dropped; onDidGiveUp is
            // then called directly on the view's thread, not posted.
            mDone = true;
            mController.giveUp();
            mCallback.onDidGiveUp();
        }

        @Override
        public void accept() {
            mController.accept();
        }

        @Override
        public void decline() {
            mController.decline();
        }
    };

    private final ORLobby.IListener mListener = new ORLobby.IListener() {
        @Override
        public void onDidReserve(final String ticket) {
            if (mDone) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mView.onReserve(ticket);
                }
            });
        }

        @Override
        public void onDidNeedAccept(final String displayName) {
            if (mDone) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mView.onNeedAccept(displayName);
                }
            });
        }

        @Override
        public void onDidConnect() {
            if (mDone) {
                return;
            }
            // The controller is paused synchronously here on the engine thread, before the success
            // is posted to the main looper.
            mDone = true;
            mController.pause();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onDidSuccess();
                }
            });
        }

        @Override
        public void onDidFail(final int error) {
            // Failures leave mDone false, so the view can offer retry() and later events still
            // arrive.
            if (mDone) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mView.onError(error);
                }
            });
        }

        @Override
        public void onDidClose() {
            if (mDone) {
                return;
            }
            // Close ends the adaptor like success but reports onDidFail; a second onDidClose, such
            // as one from each source of ORLobbyListenerAdaptor, is then ignored.
            mDone = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onDidFail();
                }
            });
        }
    };
}

/*
 * Gives subclass activities an event channel. They post an int event kind with optional Bundle
 * arguments and receive it in handleUIEvent. onPause and onResume switch the handler's paused
 * flag. While paused, events sent through sendUIEvent are held in a list and posted again in order
 * on resume. Events sent through sendUIEventForceRun are delivered even while paused. The handler
 * holds the activity only through a weak reference, so a pending message does not keep the
 * activity reachable.
 */
package jp.co.telvezo.redhorse.gadget;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract public class SupportCustomActivity extends FragmentActivity {
    public interface ISTM {
        void execute();
    }

    /**
     * Created together with the activity, so it binds to the Looper of the thread that constructs
     * it.
     */
    private UIHandler _uiHandler = new UIHandler(this);
    private static final String BUNDLE_KEY_ACCEPTING_QUEUING = "k_aq";
    private static final String BUNDLE_KEY_ARGUMENTS         = "k_a" ;

    @Override
    protected void onResume() {
        super.onResume();
        // Posts again any events held during the pause. They are handled later on the looper, not
        // inside this call.
        this._uiHandler.resume();
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so every event handled from here on is either deferred or, if
        // forced, delivered anyway.
        this._uiHandler.pause();
        super.onPause();
    }

    protected void sendUIEvent(int kind) {
        Message msg = wrapMessage(kind, true);
        this._uiHandler.sendMessage(msg);
    }

    protected void sendUIEvent(int kind, Bundle arguments) {
        Message msg = wrapMessage(kind, arguments, true);
        this._uiHandler.sendMessage(msg);
    }

    protected void sendUIEventForceRun(int kind) {
        Message msg = wrapMessage(kind, false);
        this._uiHandler.sendMessage(msg);
    }

    protected void sendUIEventForceRun(int kind, Bundle arguments) {
        Message msg = wrapMessage(kind, arguments, false);
        this._uiHandler.sendMessage(msg);
    }

    private Message wrapMessage(int kind, boolean isAcceptingQueuing) {
        Message msg = this._uiHandler.obtainMessage(kind);
        Bundle bundle = new Bundle();
        // Every message carries a Bundle with this flag. True marks an event that may wait for
        // onResume.
        bundle.putBoolean(BUNDLE_KEY_ACCEPTING_QUEUING, isAcceptingQueuing);
        msg.setData(bundle);
        return msg;
    }

    private Message wrapMessage(int kind, Bundle arguments, boolean isAcceptingQueuing) {
        Message msg = wrapMessage(kind, isAcceptingQueuing);
        // Arguments are stored as a Parcelable under their own key. When none are given,
        // getParcelable yields null and handleUIEvent receives null.
        msg.getData().putParcelable(BUNDLE_KEY_ARGUMENTS, arguments);
        return msg;
    }

    protected abstract void handleUIEvent(int kind, Bundle arguments);

    private static class UIHandler extends Handler {
        private final WeakReference<SupportCustomActivity> _parent;
        /**
         * Holds copies of deferred messages in arrival order. remove(0) in resume takes them
         * first-in, first-out.
         */
        private final List<Message> _queue = Collections.synchronizedList(new ArrayList<Message>());
        protected boolean _isPaused;

        public UIHandler(SupportCustomActivity parent) {
            this._parent = new WeakReference<SupportCustomActivity>(parent);
        }

        public final void resume() {
            this._isPaused = false;
            while (_queue.size() > 0) {
                // Each sendMessage appends to the looper queue behind anything already posted, so
                // deferred events keep their original order.
                this.sendMessage(_queue.remove(0));
            }
        }

        public final void pause() {
            this._isPaused = true;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            Bundle arguments;
            if (this._isPaused) {
                if (bundle != null) {
                    if (bundle.getBoolean(BUNDLE_KEY_ACCEPTING_QUEUING)) {
                        Message copyGot = new Message();
                        // A copy is queued because the looper recycles msg once handleMessage
                        // returns. copyFrom carries over what and the data bundle.
                        copyGot.copyFrom(msg);
                        this._queue.add(copyGot);
                    } else {
                        // Force-run events bypass the pause and are delivered at once.
                        arguments = bundle.getParcelable(BUNDLE_KEY_ARGUMENTS);
                        SupportCustomActivity parent = this._parent.get();
                        if (parent != null) {
                            parent.handleUIEvent(msg.what, arguments);
                        }
                    }
                }
            } else {
                if (bundle != null) {
                    arguments = bundle.getParcelable(BUNDLE_KEY_ARGUMENTS);
                    // The reference is null once the activity has been collected, and the event is
                    // then dropped.
                    SupportCustomActivity parent = this._parent.get();
                    if (parent != null) {
                        parent.handleUIEvent(msg.what, arguments);
                    }
                }
            }
        }
    }
}

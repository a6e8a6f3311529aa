// Stands in for the multi-party room SDK (native SDK, websocket room server and SFU), run in
// process: see Room for the room server and OmpPeer for the peer a run drives.
package jp.co.telvezo.omp;

/**
 * Pointer input sent to another member. Sessions work as in Paint; a controlled member is told
 * onFinished when its controller leaves.
 */
public class RemoteControl {

    public interface ICallback {
        Error onCreate(RemoteControl remoteControl);
        Error onDestroy();
        /** from asks to control this member; set accept.value to true to take the session. */
        Error onStarted(Participant from, MutableBoolean accept);
        Error onResponse(Participant from, boolean accept);
        Error onMouse(Participant from, Mouse mouse);
        Error onWheel(Participant from, Wheel wheel);
        Error onKey(Participant from, Key key);
        Error onFinished(Participant from);
    }

    public enum MouseButton {
        LEFT,
    }

    public enum MouseState {
        DOWN,
        UP,
        MOVE,
    }

    public enum KeyState {
        DOWN,
        UP,
    }

    /**
     * A mouse event at (x, y) on an area of w by h, in the sender's units.
     */
    public static class Mouse {
        public final long w;
        public final long h;
        public final long x;
        public final long y;
        public MouseButton button;
        public MouseState state;

        public Mouse(long w, long h, long x, long y, MouseButton button, MouseState state) {
            this.w = w;
            this.h = h;
            this.x = x;
            this.y = y;
            this.button = button;
            this.state = state;
        }
    }

    public static class Wheel {
        public final int delta;

        public Wheel(int delta) {
            this.delta = delta;
        }
    }

    public static class Key {
        public final KeyState state;
        public final int code;

        public Key(KeyState state, int code) {
            this.state = state;
            this.code = code;
        }
    }

    private final Omp mOmp;
    final ICallback mCallback;

    RemoteControl(Omp omp, ICallback callback) {
        mOmp = omp;
        mCallback = callback;
    }

    public Error start(Participant target) {
        return Room.startSession(mOmp, Capability.REMOTE_CONTROL, target,
                (to, from, accept) -> to.mRemoteControl.mCallback.onStarted(from, accept),
                mCallback::onResponse);
    }

    /** The event is copied as it is now; the caller may change its own afterwards. */
    public Error mouse(Participant target, Mouse mouse) {
        if (mouse == null || mouse.button == null || mouse.state == null) {
            return Error.INVALID_ARGUMENT;
        }
        final Mouse copy = new Mouse(mouse.w, mouse.h, mouse.x, mouse.y, mouse.button, mouse.state);
        return Room.sendInSession(mOmp, Capability.REMOTE_CONTROL, target,
                (to, from) -> to.mRemoteControl.mCallback.onMouse(from, copy));
    }
}

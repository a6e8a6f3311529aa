// Stands in for the multi-party room SDK (native SDK, websocket room server and SFU), run in
// process: see Room for the room server and OmpPeer for the peer a run drives.
package jp.co.telvezo.omp;

/**
 * Strokes drawn on another member's picture. start asks the target, whose onStarted sets the
 * flag to true to take the session; the starter learns the answer in onResponse. Strokes and
 * clear reach the target only inside a taken session.
 */
public class Paint {

    public interface ICallback {
        Error onCreate(Paint paint);
        Error onDestroy();
        /** from asks to paint here; set accept.value to true to take the session. */
        Error onStarted(Participant from, MutableBoolean accept);
        Error onResponse(Participant from, boolean accept);
        Error onPress(Participant from, Position position, Style style);
        Error onMove(Participant from, Position position);
        Error onRelease(Participant from, Position position);
        Error onClear(Participant from);
    }

    /**
     * A point (x, y) on an area of w by h, in the sender's units.
     */
    public static class Position {
        public final long w;
        public final long h;
        public final long x;
        public final long y;

        public Position(long w, long h, long x, long y) {
            this.w = w;
            this.h = h;
            this.x = x;
            this.y = y;
        }
    }

    public enum Shape {
        LINE,
    }

    /**
     * color is RGBA, red in the high byte.
     */
    public static class Style {
        public final Shape shape;
        public final int color;
        public final int size;

        public Style(Shape shape, int color, int size) {
            this.shape = shape;
            this.color = color;
            this.size = size;
        }
    }

    private final Omp mOmp;
    final ICallback mCallback;

    Paint(Omp omp, ICallback callback) {
        mOmp = omp;
        mCallback = callback;
    }

    public Error start(Participant target) {
        return Room.startSession(mOmp, Capability.PAINT, target,
                (to, from, accept) -> to.mPaint.mCallback.onStarted(from, accept),
                mCallback::onResponse);
    }

    public Error press(Participant target, Position position, Style style) {
        if (position == null || style == null) {
            return Error.INVALID_ARGUMENT;
        }
        return Room.sendInSession(mOmp, Capability.PAINT, target,
                (to, from) -> to.mPaint.mCallback.onPress(from, position, style));
    }

    public Error move(Participant target, Position position) {
        if (position == null) {
            return Error.INVALID_ARGUMENT;
        }
        return Room.sendInSession(mOmp, Capability.PAINT, target,
                (to, from) -> to.mPaint.mCallback.onMove(from, position));
    }

    public Error release(Participant target, Position position) {
        if (position == null) {
            return Error.INVALID_ARGUMENT;
        }
        return Room.sendInSession(mOmp, Capability.PAINT, target,
                (to, from) -> to.mPaint.mCallback.onRelease(from, position));
    }

    public Error clear(Participant target) {
        return Room.sendInSession(mOmp, Capability.PAINT, target,
                (to, from) -> to.mPaint.mCallback.onClear(from));
    }
}

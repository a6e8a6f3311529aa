// Stands in for the multi-party room SDK (native SDK, websocket room server and SFU), run in
// process: see Room for the room server and OmpPeer for the peer a run drives.
package jp.co.telvezo.omp;

/**
 * A sticker (a pointer image named by alias) shown on another member's picture. Sessions work
 * as in Paint; start also hands the target the images to preload.
 */
public class Sticker {

    public interface ICallback {
        Error onCreate(Sticker sticker);
        Error onDestroy();
        /** from asks to show stickers here; set accept.value to true to take the session. */
        Error onStarted(Participant from, Preload[] preloads, MutableBoolean accept);
        Error onResponse(Participant from, boolean accept);
        Error onShow(Participant from, Position position, String alias);
        Error onHide(Participant from);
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

    /**
     * An image the target loads ahead, under the alias show names.
     */
    public static class Preload {
        public final String alias;
        public final byte[] image;

        public Preload(String alias, byte[] image) {
            this.alias = alias;
            this.image = image;
        }
    }

    private final Omp mOmp;
    final ICallback mCallback;

    Sticker(Omp omp, ICallback callback) {
        mOmp = omp;
        mCallback = callback;
    }

    public Error start(Participant target, Preload[] preloads) {
        if (preloads == null) {
            return Error.INVALID_ARGUMENT;
        }
        final Preload[] copy = preloads.clone();
        return Room.startSession(mOmp, Capability.STICKER, target,
                (to, from, accept) -> to.mSticker.mCallback.onStarted(from, copy, accept),
                mCallback::onResponse);
    }

    public Error show(Participant target, Position position, String alias) {
        if (position == null || alias == null) {
            return Error.INVALID_ARGUMENT;
        }
        return Room.sendInSession(mOmp, Capability.STICKER, target,
                (to, from) -> to.mSticker.mCallback.onShow(from, position, alias));
    }

    public Error hide(Participant target) {
        return Room.sendInSession(mOmp, Capability.STICKER, target,
                (to, from) -> to.mSticker.mCallback.onHide(from));
    }
}

// Stands in for the multi-party room SDK (native SDK, websocket room server and SFU), run in
// process: see Room for the room server and OmpPeer for the peer a run drives.
package jp.co.telvezo.omp;

/**
 * Messages between members: a kind chosen by the application and bytes.
 */
public class Data {

    public interface ICallback {
        Error onCreate(Data data);
        Error onDestroy();
        Error onReceived(Participant from, int kind, byte[] data);
    }

    private final Omp mOmp;
    final ICallback mCallback;

    Data(Omp omp, ICallback callback) {
        mOmp = omp;
        mCallback = callback;
    }

    /**
     * Sends to each of to, all or none: every one must be another member with data enabled.
     */
    public Error send(Participant[] to, int kind, byte[] data) {
        if (to == null || data == null) {
            return Error.INVALID_ARGUMENT;
        }
        synchronized (Room.LOCK) {
            if (mOmp.mRoom == null) {
                return Error.INVALID_STATE;
            }
            final Omp[] targets = new Omp[to.length];
            for (int i = 0; i < to.length; i++) {
                if (to[i] == null) {
                    return Error.INVALID_ARGUMENT;
                }
                targets[i] = Room.peer(mOmp, to[i], Capability.DATA);
                if (targets[i] == null) {
                    return Error.NOT_FOUND;
                }
            }
            final Participant me = mOmp.mMe;
            for (Omp target : targets) {
                final byte[] copy = data.clone();
                target.post(() -> target.mData.mCallback.onReceived(me, kind, copy));
            }
        }
        return Error.OK;
    }
}

// Stands in for the multi-party room SDK (native SDK, websocket room server and SFU), run in
// process: see Room for the room server and OmpPeer for the peer a run drives.
package jp.co.telvezo.omp;

/**
 * An endpoint's view of its room: who it is and who else is there.
 */
public class RoomClient {

    public interface ICallback {
        Error onCreate(RoomClient roomClient);
        Error onDestroy();
        /** me and the members already there, and the protocols the room speaks with me. */
        Error onEntered(Participant me, Participant[] others, Protocol[] protocols);
        Error onFailedToEnter(String roomId, long ecode);
        Error onExited(String roomId);
        Error onFailedToExit(String roomId, long ecode);
        /** A member entered. */
        Error onIncoming(Participant participant);
        /** A member left. */
        Error onOutgoing(Participant participant);
        Error onNotify(Participant from, Participant[] to, Protocol[] protocols);
    }

    /**
     * A feature protocol the room server speaks, by name and version.
     */
    public static class Protocol {
        public final String name;
        public final int version;

        Protocol(String name, int version) {
            this.name = name;
            this.version = version;
        }

        @Override
        public String toString() {
            return name + "/" + version;
        }
    }

    private final Omp mOmp;
    final ICallback mCallback;

    RoomClient(Omp omp, ICallback callback) {
        mOmp = omp;
        mCallback = callback;
    }

    /** This endpoint's participant; null before entry. */
    public Participant getMe() {
        synchronized (Room.LOCK) {
            return mOmp.mMe;
        }
    }

    /** The other members now in the room; empty when not entered. */
    public Participant[] getOtherParticipants() {
        synchronized (Room.LOCK) {
            return mOmp.mRoom == null ? new Participant[0] : mOmp.mRoom.others(mOmp);
        }
    }
}

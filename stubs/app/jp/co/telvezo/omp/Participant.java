// Stands in for the multi-party room SDK (native SDK, websocket room server and SFU), run in
// process: see Room for the room server and OmpPeer for the peer a run drives.
package jp.co.telvezo.omp;

/**
 * One member of a room. The room keeps a single instance per member and hands that same
 * instance to every endpoint, so callers may compare participants by reference.
 */
public class Participant {
    private final String mIdInRoom;
    private final String mIdInSFU;
    private final Capability[] mCapabilities;

    Participant(String idInRoom, String idInSFU, Capability[] capabilities) {
        mIdInRoom = idInRoom;
        mIdInSFU = idInSFU;
        mCapabilities = capabilities.clone();
    }

    /** The participant id given to connect. */
    public String getIdInRoom() {
        return mIdInRoom;
    }

    /** The SFU client id the room assigned on entry; also the id of this member's media stream. */
    public String getIdInSFU() {
        return mIdInSFU;
    }

    public Capability[] getCapabilities() {
        return mCapabilities.clone();
    }

    boolean has(Capability capability) {
        for (Capability c : mCapabilities) {
            if (c == capability) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return mIdInRoom + "(" + mIdInSFU + ")";
    }
}

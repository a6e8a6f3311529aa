// Stands in for the multi-party room SDK (native SDK, websocket room server and SFU), run in
// process: see Room for the room server and OmpPeer for the peer a run drives.
package jp.co.telvezo.omp;

/**
 * Result of an SDK call, and what a callback hands back to the SDK.
 */
public enum Error {
    OK,
    /** A null or unknown argument. */
    INVALID_ARGUMENT,
    /** Not allowed in the current state (not entered, already connected, no session). */
    INVALID_STATE,
    /** The participant or track is not in the room, or lacks the feature. */
    NOT_FOUND,
}

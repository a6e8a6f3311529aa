// Stands in for the multi-party room SDK (native SDK, websocket room server and SFU), run in
// process: see Room for the room server and OmpPeer for the peer a run drives.
package jp.co.telvezo.omp;

/**
 * A feature a participant enabled before entering the room.
 */
public enum Capability {
    PAINT,
    STICKER,
    REMOTE_CONTROL,
    VIDEO_CHAT,
    DATA,
}

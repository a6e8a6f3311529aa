// Stands in for the multi-party room SDK (native SDK, websocket room server and SFU), run in
// process: see Room for the room server and OmpPeer for the peer a run drives.
package jp.co.telvezo.omp;

/**
 * A boolean a callback sets for the SDK to read.
 */
public class MutableBoolean {
    public boolean value;

    public MutableBoolean(boolean value) {
        this.value = value;
    }
}

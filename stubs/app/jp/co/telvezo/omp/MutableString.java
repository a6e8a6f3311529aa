// Stands in for the multi-party room SDK (native SDK, websocket room server and SFU), run in
// process: see Room for the room server and OmpPeer for the peer a run drives.
package jp.co.telvezo.omp;

/**
 * A string the SDK sets for the caller to read.
 */
public class MutableString {
    public String value;

    public MutableString(String value) {
        this.value = value;
    }
}

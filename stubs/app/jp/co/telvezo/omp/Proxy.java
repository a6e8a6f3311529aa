// Stands in for the multi-party room SDK (native SDK, websocket room server and SFU), run in
// process: see Room for the room server and OmpPeer for the peer a run drives.
package jp.co.telvezo.omp;

/**
 * HTTP proxy settings for the room server and SFU connections. A null hostName means no proxy.
 */
public class Proxy {
    public String hostName;
    public int port;
    public String userName;
    public String password;
}

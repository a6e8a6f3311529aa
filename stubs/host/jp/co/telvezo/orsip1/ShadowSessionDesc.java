// Robolectric shadow standing in for the native library behind SessionDesc's static native
// methods (test and start builds only). It keeps one record per handle with the values set.
package jp.co.telvezo.orsip1;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.base.X509Cert;

@Implements(SessionDesc.class)
public class ShadowSessionDesc {

    /** What the native object holds. */
    public static class Record {
        public final String urlList;
        public final String sessionId;
        public int tcpConnectTimeoutMillis;
        public int tlsConnectTimeoutMillis;
        public boolean tlsAllowAnyRoot;
        public boolean tlsUseSystemCertStore;
        public X509Cert[] tlsRelayCerts;
        public X509Cert[] tlsDirectCerts;
        public String proxyServerName;
        public int sipConnectTimeoutMillis;
        public int retryIntervalMillis;
        public int retryTries;

        Record(String urlList, String sessionId) {
            this.urlList = urlList;
            this.sessionId = sessionId;
        }
    }

    private static final Map<Long, Record> sRecords = new HashMap<Long, Record>();
    private static long sLastHandle = 0;

    /** The record of a live handle, or null. */
    public static synchronized Record get(long handle) {
        return sRecords.get(handle);
    }

    public static synchronized long lastHandle() {
        return sLastHandle;
    }

    @Implementation
    protected static synchronized long create(String urlList, String sessionId) {
        if (urlList == null || sessionId == null) {
            return 0;
        }
        sRecords.put(++sLastHandle, new Record(urlList, sessionId));
        return sLastHandle;
    }

    @Implementation
    protected static synchronized int destroy(long ptr) {
        return sRecords.remove(ptr) != null ? 0 : -1;
    }

    @Implementation
    protected static synchronized int setTcpParam(long ptr, int connectTimeoutMillis) {
        final Record r = sRecords.get(ptr);
        if (r == null) {
            return -1;
        }
        r.tcpConnectTimeoutMillis = connectTimeoutMillis;
        return 0;
    }

    @Implementation
    protected static synchronized int setTlsParam(long ptr, int connectTimeoutMillis, boolean allowAnyRoot,
                                                  boolean useSystemCertStore, X509Cert[] relayCerts, X509Cert[] directCerts) {
        final Record r = sRecords.get(ptr);
        if (r == null) {
            return -1;
        }
        r.tlsConnectTimeoutMillis = connectTimeoutMillis;
        r.tlsAllowAnyRoot = allowAnyRoot;
        r.tlsUseSystemCertStore = useSystemCertStore;
        r.tlsRelayCerts = relayCerts;
        r.tlsDirectCerts = directCerts;
        return 0;
    }

    @Implementation
    protected static synchronized int setProxyParam(long ptr, String proxyServerName) {
        final Record r = sRecords.get(ptr);
        if (r == null) {
            return -1;
        }
        r.proxyServerName = proxyServerName;
        return 0;
    }

    @Implementation
    protected static synchronized int setSipParam(long ptr, int connectTimeoutMillis) {
        final Record r = sRecords.get(ptr);
        if (r == null) {
            return -1;
        }
        r.sipConnectTimeoutMillis = connectTimeoutMillis;
        return 0;
    }

    @Implementation
    protected static synchronized int setRetryParam(long ptr, int retryIntervalMillis, int retryTries) {
        final Record r = sRecords.get(ptr);
        if (r == null) {
            return -1;
        }
        r.retryIntervalMillis = retryIntervalMillis;
        r.retryTries = retryTries;
        return 0;
    }
}

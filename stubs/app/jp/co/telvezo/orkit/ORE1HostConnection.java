// Stand-in for the SDK's native host connection (ticket reservation, then the host session to the
// operator). Not the real SDK: it runs in process on the engine thread. Without a last host
// builder it reserves a ticket (orsdp1.host.Orsdp1HostEngine) and, once the app accepts an
// operator, sets up a session description and a host builder through ICallback2; with one it
// opens the host session (ore1.host.Host) at once when the operator can be reached, and reports
// expiry after the connection timeout otherwise. The operator side (ore1.host.Operator) reaches
// the current connection through current().
package jp.co.telvezo.orkit;

import android.content.Context;

import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.ore1.host.Host;
import jp.co.telvezo.ore1.host.HostBuilder;
import jp.co.telvezo.ore1.host.Operator;
import jp.co.telvezo.orsdp1.host.Orsdp1HostEngine;
import jp.co.telvezo.orsdp1.host.Orsdp1HostEngineBuilder;
import jp.co.telvezo.orsdp1.host.Orsdp1HostResolveResult;
import jp.co.telvezo.orsip1.SessionDesc;

public class ORE1HostConnection {

    public interface ICallback2 {
        void onSetupSessionDesc(SessionDesc sessionDesc);
        void onSetupHostBuilder(HostBuilder hostBuilder);
    }

    private static volatile ORE1HostConnection sCurrent = null;

    private final Context mContext;
    private final Orsdp1HostEngine mServer;
    private final IOdaContext mOdaContext;
    private final ICallback2 mCallback;
    private final Host.ICallback mHostCallback;
    /** ORREngine.startSession writes this field by reflection under this name. */
    private volatile HostBuilder mLastHostBuilder = null;
    private volatile ORCoreEngine mEngine = null;
    private volatile boolean mRunning = false;
    private volatile long mTimeoutMillis = 0;
    private volatile Host mHost = null;
    // Engine thread only: numbers the attempts, so a stale timeout does nothing.
    private int mAttempt = 0;

    public ORE1HostConnection(Context context, Orsdp1HostEngineBuilder builder, IOdaContext odaContext,
                              ICallback2 callback, Host.ICallback hostCallback) {
        mContext = context;
        mServer = builder.create();
        mOdaContext = odaContext;
        mCallback = callback;
        mHostCallback = hostCallback;
        mServer.setAcceptListener(new Orsdp1HostEngine.IAcceptListener() {
            @Override
            public void onAccepted(Orsdp1HostResolveResult result) {
                setupHost(result);
            }
        });
    }

    public Host.ICallback getHostCallback() {
        return mHostCallback;
    }

    /** 0 means no limit. */
    public void setHostConnectionTimeout(long millis) {
        mTimeoutMillis = millis;
    }

    /** Lets the app accept or decline the operator who resolved the ticket (engine thread). */
    public Orsdp1HostEngine getServerController() {
        return mServer;
    }

    /** The next start reserves a new ticket instead of reconnecting; a running attempt ends. */
    public void forgetLastConnection() {
        mLastHostBuilder = null;
        cancel();
    }

    /** The connection last started, for the operator side. */
    public static ORE1HostConnection current() {
        return sCurrent;
    }

    public ORCoreEngine getEngine() {
        return mEngine;
    }

    /** The open host session, or null. */
    public Host getHost() {
        return mHost;
    }

    /** The operator ends the session. */
    public void peerClose() {
        endHost(true);
    }

    /** The connection to the operator is lost; the app may reconnect. */
    public void peerDrop() {
        endHost(false);
    }

    void attach(ORCoreEngine engine) {
        mEngine = engine;
    }

    boolean isRunning() {
        return mRunning;
    }

    boolean start() {
        if (mRunning || mEngine == null) {
            return false;
        }
        mRunning = true;
        sCurrent = this;
        return mEngine.post(new Runnable() {
            @Override
            public void run() {
                mAttempt++;
                if (mLastHostBuilder != null) {
                    connectHost();
                } else if (!mServer.reserve(mEngine)) {
                    mRunning = false;
                }
            }
        });
    }

    boolean cancel() {
        if (!mRunning) {
            return false;
        }
        mRunning = false;
        return mEngine.post(new Runnable() {
            @Override
            public void run() {
                mAttempt++;
                final Host host = mHost;
                mHost = null;
                if (host != null) {
                    host.close(true);
                } else if (mLastHostBuilder != null) {
                    mHostCallback.onClosed();
                } else {
                    mServer.cancel();
                }
            }
        });
    }

    // Engine thread.
    private void setupHost(Orsdp1HostResolveResult result) {
        final SessionDesc desc = new SessionDesc(result.getServerUrl(), result.getSessionId());
        mCallback.onSetupSessionDesc(desc);
        final HostBuilder builder = new HostBuilder(desc, mContext, mOdaContext, mHostCallback);
        mCallback.onSetupHostBuilder(builder);
        mLastHostBuilder = builder;
        connectHost();
    }

    // Engine thread.
    private void connectHost() {
        if (Operator.isReachable()) {
            final Host host = new Host(mLastHostBuilder, mEngine);
            mHost = host;
            host.open();
            return;
        }
        final long timeout = mTimeoutMillis;
        if (timeout <= 0) {
            return;
        }
        final int attempt = mAttempt;
        mEngine.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (attempt == mAttempt && mRunning && mHost == null) {
                    mRunning = false;
                    mHostCallback.onExpired();
                }
            }
        }, timeout);
    }

    private void endHost(final boolean closed) {
        final ORCoreEngine engine = mEngine;
        if (engine == null) {
            return;
        }
        engine.post(new Runnable() {
            @Override
            public void run() {
                final Host host = mHost;
                if (host == null) {
                    return;
                }
                mHost = null;
                mRunning = false;
                mAttempt++;
                if (closed) {
                    mLastHostBuilder = null;
                }
                host.close(closed);
            }
        });
    }
}

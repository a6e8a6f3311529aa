// Stand-in for the SDK's native ticket (session description) server client and, behind it, the
// ticket server. Not the real SDK: reservations live in this process. A ticket is computed from
// the reserve parameters and a counter; the operator side (ore1.host.Operator) resolves it, the
// app accepts or declines, and on accept the connection gets the host session to open.
package jp.co.telvezo.orsdp1.host;

import java.util.HashMap;
import java.util.Locale;

import jp.co.telvezo.orkit.ORCoreEngine;

public class Orsdp1HostEngine {

    public interface ICallback {
        void onStateChanged(int state, int oldState);
        void onReserve(Orsdp1HostReserveResult result);
        void onNeedAccept(String displayName);
        void onResolve(Orsdp1HostResolveResult result);
        void onRevoke(int err, int clientId, int resourceId);
        void onCancel(int err, int reserveId, int resourceId);
        void onReserveFailed(int errorCode, int clientId, int resourceId);
        void onResolveFailed(int errorCode, int clientId, int resourceId);
        void onAcceptFailed(int errorCode, int clientId, int resourceId);
        void onClosed();
    }

    /** Told on the engine thread when the app accepted an operator. */
    public interface IAcceptListener {
        void onAccepted(Orsdp1HostResolveResult result);
    }

    public static final int STATE_IDLE = 0;
    public static final int STATE_RESERVED = 1;
    public static final int STATE_NEED_ACCEPT = 2;
    public static final int STATE_ACCEPTED = 3;
    public static final int STATE_CLOSED = 4;

    public static final int ERROR_BAD_SERVER_URL = 1;

    public static final int ANSWER_NONE = 0;
    public static final int ANSWER_ACCEPTED = 1;
    public static final int ANSWER_DECLINED = 2;

    private static final HashMap<String, Orsdp1HostEngine> sReserved = new HashMap<String, Orsdp1HostEngine>();
    private static int sCount = 0;
    private static String sLastTicket = null;
    private static volatile int sLastAnswer = ANSWER_NONE;

    private final Orsdp1HostEngineBuilder mBuilder;
    private IAcceptListener mAcceptListener = null;
    private volatile ORCoreEngine mEngine = null;
    private int mState = STATE_IDLE;
    private String mTicket = null;
    private int mReserveId = 0;
    private int mClientId = 0;
    private String mDisplayName = null;

    Orsdp1HostEngine(Orsdp1HostEngineBuilder builder) {
        mBuilder = builder;
    }

    public void setAcceptListener(IAcceptListener listener) {
        mAcceptListener = listener;
    }

    /** Reserves a new ticket; engine thread. */
    public boolean reserve(ORCoreEngine engine) {
        mEngine = engine;
        final String url = mBuilder.getConfig().getBaseUrl();
        if (url == null || !url.matches("(?i)https?://.+")) {
            mBuilder.getCallback().onReserveFailed(ERROR_BAD_SERVER_URL, 0, mBuilder.getDeviceType());
            return false;
        }
        synchronized (sReserved) {
            String ticket;
            do {
                ticket = computeTicket(++sCount);
            } while (sReserved.containsKey(ticket));
            sReserved.put(ticket, this);
            sLastTicket = ticket;
            sLastAnswer = ANSWER_NONE;
            mTicket = ticket;
            mReserveId = sCount;
        }
        setState(STATE_RESERVED);
        mBuilder.getCallback().onReserve(new Orsdp1HostReserveResult(mTicket, mReserveId, mBuilder.getDeviceType()));
        return true;
    }

    /** The app lets the operator in; engine thread. */
    public void accept() {
        if (mState != STATE_NEED_ACCEPT) {
            return;
        }
        release();
        sLastAnswer = ANSWER_ACCEPTED;
        setState(STATE_ACCEPTED);
        final Orsdp1HostResolveResult result = new Orsdp1HostResolveResult(
                mBuilder.getConfig().getBaseUrl(),
                String.format(Locale.US, "%s-%d-%d", mTicket, mReserveId, mClientId),
                mDisplayName, mClientId, mBuilder.getDeviceType());
        mBuilder.getCallback().onResolve(result);
        if (mAcceptListener != null) {
            mAcceptListener.onAccepted(result);
        }
    }

    /** The app turns the operator away; the ticket stays reserved. Engine thread. */
    public void decline() {
        if (mState != STATE_NEED_ACCEPT) {
            return;
        }
        sLastAnswer = ANSWER_DECLINED;
        setState(STATE_RESERVED);
    }

    /** Gives the ticket back; engine thread. */
    public void cancel() {
        if (mState != STATE_RESERVED && mState != STATE_NEED_ACCEPT) {
            return;
        }
        release();
        setState(STATE_CLOSED);
        mBuilder.getCallback().onCancel(0, mReserveId, mBuilder.getDeviceType());
        mBuilder.getCallback().onClosed();
    }

    /** The ticket most recently reserved, while it is still reserved. */
    public static String getReservedTicket() {
        synchronized (sReserved) {
            return sReserved.containsKey(sLastTicket) ? sLastTicket : null;
        }
    }

    /** The app's answer to the latest operator: ANSWER_*. */
    public static int getLastAnswer() {
        return sLastAnswer;
    }

    /** An operator connects with a ticket; any thread. False if no such ticket is reserved. */
    public static boolean resolve(String ticket, final String displayName) {
        final Orsdp1HostEngine engine;
        synchronized (sReserved) {
            engine = sReserved.get(ticket);
            if (engine == null) {
                return false;
            }
            sLastAnswer = ANSWER_NONE;
        }
        return engine.mEngine.post(new Runnable() {
            @Override
            public void run() {
                if (engine.mState != STATE_RESERVED) {
                    return;
                }
                engine.mClientId++;
                engine.mDisplayName = displayName;
                engine.setState(STATE_NEED_ACCEPT);
                engine.mBuilder.getCallback().onNeedAccept(displayName);
            }
        });
    }

    public static void reset() {
        synchronized (sReserved) {
            sReserved.clear();
            sLastTicket = null;
            sLastAnswer = ANSWER_NONE;
        }
    }

    private String computeTicket(int count) {
        final IReserveParamBaseImpl param = mBuilder.getReserveParam();
        final String seed = mBuilder.getConfig().getCompanyCode() + "/" + param.getUserId() + "/"
                + param.getOsName() + "/" + mBuilder.getDeviceType() + "/" + count;
        return String.format(Locale.US, "%08d", (seed.hashCode() & 0x7fffffff) % 100000000);
    }

    private void release() {
        synchronized (sReserved) {
            sReserved.remove(mTicket);
        }
    }

    private void setState(int state) {
        final int old = mState;
        mState = state;
        mBuilder.getCallback().onStateChanged(state, old);
    }
}

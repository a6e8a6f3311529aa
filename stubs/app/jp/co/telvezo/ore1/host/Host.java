// Stand-in for the SDK's native remote host (ore1). Not the real SDK: a Host instance is one open
// session to the operator, run in process on the engine thread. open() creates the channels the
// HostBuilder enabled and reports the connection; close() tears them down and reports a close or
// a lost connection. The operator side (ore1.host.Operator) acts through run().
package jp.co.telvezo.ore1.host;

import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.common.Filex;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.host.Input;
import jp.co.telvezo.orcp1.host.SupportLog;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.orcp1.host.Textchat;
import jp.co.telvezo.orcp1.host.Timer;
import jp.co.telvezo.orcp1.host.UrlPush;
import jp.co.telvezo.orkit.ORCoreEngine;

public class Host {

    /**
     * Host connection events, on the engine thread.
     */
    public interface ICallback {
        void onConnected();
        void onDisconnected();
        void onExpired();
        void onClosed();
    }

    public static boolean isAvailable() {
        return true;
    }

    final HostBuilder mBuilder;
    private final ORCoreEngine mEngine;
    volatile boolean mOpen = false;
    Echo mEcho;
    Timer mTimer;
    UrlPush mUrlPush;
    SupportLog mSupportLog;
    SysInfo mSysInfo;
    Textchat mTextchat;
    Input mInput;
    Filex mFilex;
    Rtc mRtc;

    public Host(HostBuilder builder, ORCoreEngine engine) {
        mBuilder = builder;
        mEngine = engine;
    }

    /** Engine thread. */
    public void open() {
        final HostBuilder b = mBuilder;
        if (b.mEchoCallback != null) {
            mEcho = new Echo(b.mEchoCallback, mEngine);
        }
        if (b.mTimerCallback != null) {
            mTimer = new Timer(b.mTimerCallback, b.mTimerSpanMillis, mEngine);
        }
        if (b.mUrlPushCallback != null) {
            mUrlPush = new UrlPush(b.mUrlPushCallback);
        }
        if (b.mSupportLogCallback != null) {
            mSupportLog = new SupportLog();
            b.mSupportLogCallback.onCreate(mSupportLog);
        }
        if (b.mSysInfoCallback != null) {
            mSysInfo = new SysInfo();
            b.mSysInfoCallback.onCreate(mSysInfo);
        }
        if (b.mTextchatCallback != null) {
            mTextchat = new Textchat(b.mTextchatCallback, Operator.sChatReceived);
            b.mTextchatCallback.onCreate(mTextchat);
        }
        if (b.mInputCallback != null) {
            mInput = new Input(b.mInputParam);
            b.mInputCallback.onCreate(mInput);
        }
        if (b.mFilexCallback != null) {
            mFilex = new Filex(b.mFilexParam, b.mFilexFactory, b.mFilexCallback, mEngine,
                    Operator.inbox(), Operator.sFilesReceived);
            b.mFilexCallback.onCreate(mFilex);
        }
        if (b.mRtcCallback != null) {
            mRtc = new Rtc(b.mRtcCallback);
            mRtc.create();
        }
        mOpen = true;
        b.mCallback.onConnected();
        if (mTimer != null) {
            mTimer.start();
        }
    }

    /** Engine thread. closed: the session ended; otherwise the connection was lost. */
    public void close(boolean closed) {
        if (!mOpen) {
            return;
        }
        mOpen = false;
        final HostBuilder b = mBuilder;
        if (mTimer != null) {
            mTimer.stop();
        }
        if (mRtc != null) {
            mRtc.destroy();
        }
        if (mFilex != null) {
            mFilex.close();
            b.mFilexCallback.onDestroy(mFilex);
        }
        if (mInput != null) {
            b.mInputCallback.onDestroy();
        }
        if (mTextchat != null) {
            mTextchat.close();
            b.mTextchatCallback.onDestroy();
        }
        if (mSysInfo != null) {
            b.mSysInfoCallback.onDestroy(mSysInfo);
        }
        if (mSupportLog != null) {
            b.mSupportLogCallback.onDestroy(mSupportLog);
        }
        if (closed) {
            b.mCallback.onClosed();
        } else {
            b.mCallback.onDisconnected();
        }
    }

    /** Runs an operator action on the engine thread while the session is open. */
    boolean run(final Runnable action) {
        return mOpen && mEngine.post(new Runnable() {
            @Override
            public void run() {
                if (mOpen) {
                    action.run();
                }
            }
        });
    }
}

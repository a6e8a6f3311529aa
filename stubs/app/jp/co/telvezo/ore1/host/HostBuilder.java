// Stand-in for the SDK's native host builder. Not the real SDK: it keeps the session description,
// the desktop parameters and every channel the app enabled; ore1.host.Host (also a stand-in)
// opens the session from it.
package jp.co.telvezo.ore1.host;

import android.content.Context;
import android.util.SparseIntArray;

import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.orb.host.PaintViewAdaptor;
import jp.co.telvezo.orb.host.PointViewAdaptor;
import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.common.Filex;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.host.Input;
import jp.co.telvezo.orcp1.host.SupportLog;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.orcp1.host.Textchat;
import jp.co.telvezo.orcp1.host.Timer;
import jp.co.telvezo.orcp1.host.UrlPush;
import jp.co.telvezo.orsip1.SessionDesc;

/**
 * Stores the session description, context, drawing context and callback given at construction,
 * desktop parameters keyed by integer (a repeated key keeps the last value), and what each enable
 * call is handed, in package-private fields that the operator side reads back. enableEcho,
 * enableUrlPush and enableTextchat keep only their callback and drop the parameter.
 */
public class HostBuilder {

    final SessionDesc mSessionDesc;
    final Context mContext;
    final IOdaContext mOdaContext;
    final Host.ICallback mCallback;
    final SparseIntArray mDesktopParams = new SparseIntArray();

    Echo.ICallback mEchoCallback;
    Timer.ICallback mTimerCallback;
    long mTimerSpanMillis;
    SupportLog.ICallback mSupportLogCallback;
    SupportLog.Param mSupportLogParam;
    SysInfo.ICallback mSysInfoCallback;
    SysInfo.IProvider mSysInfoProvider;
    UrlPush.ICallback mUrlPushCallback;
    Textchat.ICallback mTextchatCallback;
    Input.ICallback mInputCallback;
    Input.Param mInputParam;
    PaintViewAdaptor mPaint;
    PointViewAdaptor mPoint;
    Filex.Param mFilexParam;
    Filex.IReaderWriterFactory mFilexFactory;
    Filex.ICallback mFilexCallback;
    Rtc.ICallback mRtcCallback;

    public HostBuilder(SessionDesc sessionDesc, Context context, IOdaContext odaContext, Host.ICallback callback) {
        mSessionDesc = sessionDesc;
        mContext = context;
        mOdaContext = odaContext;
        mCallback = callback;
    }

    public void pushDesktopDefaultUint32Param(int key, int value) {
        mDesktopParams.put(key, value);
    }

    public void enableEcho(Echo.ICallback callback, Echo.Param param) {
        mEchoCallback = callback;
    }

    public void enableTimer(Timer.ICallback callback, long updateSpanMillis) {
        mTimerCallback = callback;
        mTimerSpanMillis = updateSpanMillis;
    }

    public void enableSupportLog(SupportLog.ICallback callback, SupportLog.Param param) {
        mSupportLogCallback = callback;
        mSupportLogParam = param;
    }

    public void enableSysInfo(SysInfo.ICallback callback, SysInfo.IProvider provider) {
        mSysInfoCallback = callback;
        mSysInfoProvider = provider;
    }

    public void enableUrlPush(UrlPush.ICallback callback, UrlPush.Param param) {
        mUrlPushCallback = callback;
    }

    public void enableTextchat(Textchat.ICallback callback, jp.co.telvezo.orcp1.common.Textchat.TextchatParam param) {
        mTextchatCallback = callback;
    }

    public void enableInput(Input.ICallback callback, Input.Param param) {
        mInputCallback = callback;
        mInputParam = param;
    }

    public void enablePaint(PaintViewAdaptor paint) {
        mPaint = paint;
    }

    public void enablePoint(PointViewAdaptor point) {
        mPoint = point;
    }

    public void enableFilex(Filex.Param param, Filex.IReaderWriterFactory factory, Filex.ICallback callback) {
        mFilexParam = param;
        mFilexFactory = factory;
        mFilexCallback = callback;
    }

    /** Use the Rtc channel through its callback only. */
    @Deprecated
    public void enableRtc(Rtc.ICallback callback) {
        mRtcCallback = callback;
    }
}

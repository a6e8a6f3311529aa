/*
 * Adapts an ORCoreEngine to the IOREngine interface for a host-side remote session. Each start
 * builds an ORE1HostConnection wired to this instance's shared callback proxies and in-app ODA
 * context, wraps it in an ORCoreConnectionEngine, and installs it as the engine's implementation;
 * lifecycle calls afterwards go straight to the engine. During connection setup, the ICallback2
 * instance adds proxy settings to the SessionDesc and enables on the HostBuilder each optional
 * feature whose factory returns non-null. The textchat, input, filex and rtc proxies keep the live
 * handle between onCreate and onDestroy for the getters. The lobby and room controllers route view
 * actions back into the engine.
 */
package jp.co.telvezo.redhorse.or;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.lang.reflect.Field;

import jp.co.telvezo.android.framebuffer.FrameBufferScaler;
import jp.co.telvezo.android.userinput.IUserInput;
import jp.co.telvezo.base.X509Cert;
import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.inapp.BitmapProviderProxy;
import jp.co.telvezo.oda.inapp.OdaInAppContext;
import jp.co.telvezo.oda.inapp.OdaInAppUserInput;
import jp.co.telvezo.orb.host.PaintViewAdaptor;
import jp.co.telvezo.orb.host.PointViewAdaptor;
import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.common.Filex;
import jp.co.telvezo.orcp1.common.FilexCallbackProxy;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.common.RtcCallbackProxy;
import jp.co.telvezo.orcp1.host.Input;
import jp.co.telvezo.orcp1.host.InputCallbackProxy;
import jp.co.telvezo.orcp1.host.SupportLog;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.orcp1.host.Textchat;
import jp.co.telvezo.orcp1.host.TextchatCallbackProxy;
import jp.co.telvezo.orcp1.host.Timer;
import jp.co.telvezo.orcp1.host.UrlPush;
import jp.co.telvezo.ore1.host.Host;
import jp.co.telvezo.ore1.host.HostBuilder;
import jp.co.telvezo.ore1.host.HostCallbackProxy;
import jp.co.telvezo.ore1.host.widget.IPaintView;
import jp.co.telvezo.ore1.host.widget.IPointView;
import jp.co.telvezo.orkit.ORCoreConnectionEngine;
import jp.co.telvezo.orkit.ORCoreEngine;
import jp.co.telvezo.orkit.ORE1HostConnection;
import jp.co.telvezo.orkit.ORLobby;
import jp.co.telvezo.orkit.ORLobbyListenerAdaptor;
import jp.co.telvezo.orkit.ORRoom;
import jp.co.telvezo.orkit.ORRoomListenerAdaptor;
import jp.co.telvezo.orkit.app.IOREngine;
import jp.co.telvezo.orkit.app.IOREngineBuilder;
import jp.co.telvezo.orkit.app.IOREngineProtocolBuilder;
import jp.co.telvezo.orkit.ui.ORLobbyView;
import jp.co.telvezo.orkit.ui.ORLobbyViewAdaptor;
import jp.co.telvezo.orkit.ui.ORRoomView;
import jp.co.telvezo.orkit.ui.ORRoomViewAdaptor;
import jp.co.telvezo.orsdp1.host.Orsdp1HostConfig;
import jp.co.telvezo.orsdp1.host.Orsdp1HostEngine;
import jp.co.telvezo.orsdp1.host.Orsdp1HostEngineBuilder;
import jp.co.telvezo.orsdp1.host.Orsdp1HostEngineCallbackProxy;
import jp.co.telvezo.orsip1.SessionDesc;
import jp.co.telvezo.redhorse.RedHorseApplication;

/**
 * Subclasses provide the feature factories called in onSetupHostBuilder, and may override the
 * protected controller, SDP builder, config and desktop-parameter methods to change what a
 * connection is built with.
 */
public abstract class ORREngine implements IOREngine, IOREngineProtocolBuilder {

    protected final Context _context;
    private final ORCoreEngine _engine;
    private final IOREngineBuilder _builder;

    /**
     * Rejects null arguments, and throws when Host.isAvailable() is false, so no instance exists
     * without a usable host layer. By the time this body runs, the field initializers and the
     * instance block have already run, so the proxies and _odaContext already exist.
     */
    public ORREngine(Context context, ORCoreEngine engine, IOREngineBuilder builder) {
        if (context == null) {
            throw new IllegalArgumentException("context must be not null.");
        }
        if (engine == null) {
            throw new IllegalArgumentException("engine must be not null.");
        }
        if (builder == null) {
            throw new IllegalArgumentException("builder must be not null.");
        }
        if (!Host.isAvailable()) {
            throw new RuntimeException("Host is not available.");
        }
        _context = context;
        _engine = engine;
        _builder = builder;
    }

    /** 接続処理を行う。
     *  プロキシのパラメータは、RedHorseApplicationから取得する。
     * @param address 仲介サーバーのアドレス
     * @param targetID 接続先のデバイスID or n-Key
     * @param clientCerts クライアントに提供する証明書
     * @param rootCerts ルート証明書
     * @return true:成功, false:失敗
     */
    public boolean startSession(String address, String targetID,
                                X509Cert[] clientCerts, X509Cert[] rootCerts) {

        // A second session is refused while the engine reports running; the live connection is
        // kept and false is returned.
        if (isRunning()) {
            return false;
        }

        // The connection gets the shared _odaContext, _callback and _hostCallbackProxy, so
        // callbacks set later through setHostCallback reach whichever connection is current.
        final ORE1HostConnection con = new ORE1HostConnection(
                _context, createOrsdp1HostEngineBuilder(),
                _odaContext, _callback, _hostCallbackProxy);

        SessionDesc desc = createSessionDesc(address, targetID, clientCerts, rootCerts);

        // The builder uses the connection's own host callback. That callback, not
        // _hostCallbackProxy directly, is what the host reports to.
        final HostBuilder hb = new HostBuilder(
                desc,
                _context,
                _odaContext,
                con.getHostCallback());

        //　プロトコル別に必要な情報を設定.
        _callback.onSetupHostBuilder(hb);

        //  onSetupHostBuilderで処理したHostBuilderの内容を
        //  reflectionを使ってmLastHostBuilderにセットする.
        try {
            // If the field is missing or cannot be written, the method returns false before
            // _engine is touched, so no implementation is installed and _conn keeps its previous
            // value.
            Field field = ORE1HostConnection.class.getDeclaredField("mLastHostBuilder");
            field.setAccessible(true);
            field.set(con, hb);
            field.setAccessible(false);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return false;
        }

        // The implementation must be installed before _engine.start(), because start acts on the
        // installed implementation.
        _engine.setImpl(new ORCoreConnectionEngine(con));

        // On a failed start the implementation is cleared, so the engine does not keep a
        // connection that never ran.
        if (!_engine.start()) {
            _engine.setImpl(null);
            return false;
        }
        // The timeout and _conn are set only after a successful start, so _conn always refers to
        // the last connection whose start succeeded.
        con.setHostConnectionTimeout(_builder.getHostConnectionTimeoutMillis());
        _conn = con;
        return true;
    }

    /**
     * Only the address, target ID and certificate arrays come from the caller. The TLS flags, the
     * 15 * 1000 (15000) SIP value and the 2 * 1000 (2000) and 0 retry values are fixed for every
     * session.
     */
    private SessionDesc createSessionDesc(String address, String targetID,
                                          X509Cert[] clientCerts, X509Cert[] rootCerts) {
        SessionDesc desc = new SessionDesc(address, targetID);

        // For HTTPS.
        desc.setTlsParam(0,
                true, false, clientCerts, rootCerts);

        // For HOST.
        desc.setSipParam(15 * 1000);
        desc.setRetryParam(2 * 1000, 0);

        return desc;
    }

    /**
     * Same sequence as startSession, but without a prepared SessionDesc or HostBuilder. Proxy and
     * feature setup are left to the _callback handed to the connection.
     */
    @Override
    public boolean start() {
        if (isRunning()) {
            return false;
        }
        final ORE1HostConnection con = new ORE1HostConnection(
                _context, createOrsdp1HostEngineBuilder(),
                _odaContext, _callback, _hostCallbackProxy);
        _engine.setImpl(new ORCoreConnectionEngine(con));
        if (!_engine.start()) {
            _engine.setImpl(null);
            return false;
        }
        con.setHostConnectionTimeout(_builder.getHostConnectionTimeoutMillis());
        _conn = con;
        return true;
    }

    /**
     * This and the delegating methods below forward to _engine, which acts on the
     * ORCoreConnectionEngine installed most recently.
     */
    @Override
    public boolean stop() {
        return _engine.stop();
    }

    @Override
    public boolean cancel() {
        return _engine.cancel();
    }

    @Override
    public boolean progress(long waitMillis) {
        return _engine.progress(waitMillis);
    }

    @Override
    public void pause() {
        _engine.pause();
    }

    @Override
    public void resume() {
        _engine.resume();
    }

    @Override
    public boolean isRunning() {
        return _engine.isRunning();
    }

    @Override
    public boolean runOnEngineThread(Runnable runnable) {
        return _engine.runOnEngineThread(runnable);
    }

    @Override
    public boolean post(Runnable runnable) {
        return _engine.post(runnable);
    }

    @Override
    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return _engine.postDelayed(runnable, delayMillis);
    }

    /**
     * Callbacks go into long-lived proxies, so they can be swapped at any time without rebuilding
     * a connection. clearCallbacks passes null to both to detach them.
     */
    @Override
    public void setSdpCallback(Orsdp1HostEngine.ICallback cb) {
        _sdpCallbackProxy.setCallback(cb);
    }

    @Override
    public void setHostCallback(Host.ICallback cb) {
        _hostCallbackProxy.setCallback(cb);
    }

    @Override
    public void clearCallbacks() {
        setHostCallback(null);
        setSdpCallback(null);
    }

    /**
     * Chains controller, view adaptor and listener adaptor, then points both proxies at the lobby
     * listener, replacing whatever callbacks were set before.
     */
    @Override
    public void setupLobbyView(ORLobbyView view, ORLobbyViewAdaptor.ICallback callback) {
        final ORLobby.IController controller = createLobbyController();
        final ORLobbyViewAdaptor adaptor = new ORLobbyViewAdaptor(view, controller, callback);
        final ORLobbyListenerAdaptor lobby = new ORLobbyListenerAdaptor(adaptor.getLobbyListener());
        setSdpCallback(lobby.getSdpCallback());
        setHostCallback(lobby.getHostCallback());
    }

    /**
     * Only the host callback is replaced here; the SDP callback stays whatever was set last, for
     * example by setupLobbyView.
     */
    @Override
    public void setupRoomView(ORRoomView view, ORRoomViewAdaptor.ICallback callback) {
        final ORRoom.IController controller = createRoomController();
        final ORRoomViewAdaptor adaptor = new ORRoomViewAdaptor(view, controller, callback);
        final ORRoomListenerAdaptor room = new ORRoomListenerAdaptor(adaptor.getRoomListener());
        setHostCallback(room.getHostCallback());
    }

    private Textchat _textchatHandle = null;
    /**
     * The handle is stored before onCreate is forwarded, so the client callback can already call
     * getTextchatHandle inside onCreate. On destroy it is cleared only after forwarding, so it
     * stays readable during the client's onDestroy. The input, filex and rtc proxies below follow
     * the same order.
     */
    private final TextchatCallbackProxy _textchatCallback = new TextchatCallbackProxy() {
        @Override
        public void onCreate(Textchat textchat) {
            _textchatHandle = textchat;
            super.onCreate(textchat);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            _textchatHandle = null;
        }
    };

    /** テキストチャット用インターフェースの取得
     * @return テキストチャット用インターフェース
     */
    @Override
    public Textchat getTextchatHandle() {
        return _textchatHandle;
    }

    private Input _inputHandle = null;
    private final InputCallbackProxy _inputCallback = new InputCallbackProxy() {
        @Override
        public void onCreate(Input input) {
            _inputHandle = input;
            super.onCreate(input);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            _inputHandle = null;
        }
    };

    /**Input通信用インターフェースの取得.
     * @return Input通信用インターフェース
     */
    @Override
    public Input getInputHandle() {
        return _inputHandle;
    }

    private Filex _filexHandle = null;
    private final FilexCallbackProxy _filexCallback = new FilexCallbackProxy() {
        @Override
        public void onCreate(Filex filex) {
            _filexHandle = filex;
            super.onCreate(filex);
        }

        // Unlike the other proxies, the filex destroy event carries the Filex instance, which is
        // passed through before the handle is cleared.
        @Override
        public void onDestroy(Filex filex) {
            super.onDestroy(filex);
            _filexHandle = null;
        }
    };

    /** ファイル転送ハンドラの取得
     * @return　ファイル転送ハンドラ
     */
    @Override
    public Filex getFilexHandle() {
        return _filexHandle;
    }

    private Rtc _rtcHandle = null;
    private final RtcCallbackProxy _rtcCallback = new RtcCallbackProxy() {
        @Override
        public void onCreate(Rtc rtc) {
            _rtcHandle = rtc;
            super.onCreate(rtc);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            _rtcHandle = null;
        }

        // When newState equals 1, the proxy settings are read from the application and, if
        // enabled, applied to the current rtc handle with host, port and credentials. This casts
        // the application context to RedHorseApplication, so another application class would throw
        // ClassCastException.
        @Override
        public void onStateChanged(int oldState, int newState) {
            super.onStateChanged(oldState, newState);

            if (newState == 1) {
                // ここでプロキシ設定する
                ProxyProperties prop = ((RedHorseApplication) _context.getApplicationContext()).getProxyProperties();
                if (prop.isEnabled()) {
                    _rtcHandle.setProxy("Optimal Second Sight for Android",
                            prop.host, prop.port,
                            prop.userName, prop.password);
                }
            }
        }
    };

    /**
     * Rtc用インターフェースの取得
     * @return Rtc用インターフェース
     */
    @Override
    public Rtc getRtcHandle() {
        return _rtcHandle;
    }

    /**
     * 画面（ORLobbyView）から利用されるコントローラー
     */
    protected ORLobby.IController createLobbyController() {
        // enter builds a fresh connection through ORREngine.start. leave cancels and then calls
        // resume, so an engine paused by the view does not stay paused after leaving.
        return new ORLobby.IController() {
            // addLobbyViewの登録で呼ばれる.
            @Override
            public void enter() {
                start();
            }

            // removeLobbyViewの登録解除で呼ばれる.
            @Override
            public void leave() {
                cancel();
                resume();
            }

            @Override
            public void pause() {
                ORREngine.this.pause();
            }

            @Override
            public void resume() {
                ORREngine.this.resume();
            }

            // コールバックのaccept（ホストの承認・拒否）で呼ばれる.
            @Override
            public void accept() {
                // Accept and decline run on the engine thread against the server controller of
                // _conn, the connection from the last successful start.
                _engine.runOnEngineThread(new Runnable() {
                    @Override
                    public void run() {
                        _conn.getServerController().accept();
                    }
                });
            }

            // コールバックのdecline（ホストの承認・拒否）で呼ばれる.
            @Override
            public void decline() {
                _engine.runOnEngineThread(new Runnable() {
                    @Override
                    public void run() {
                        _conn.getServerController().decline();
                    }
                });
            }

            // Calls _engine.start directly rather than ORREngine.start. This restarts the
            // installed connection instead of building a new one, and skips the isRunning guard.
            @Override
            public void retry() {
                // 再接続が発生.
                _engine.start();
            }

            // Acts on _conn, so it affects the connection from the last successful start.
            @Override
            public void giveUp() {
                // やめる時はこれを呼べばオッケー.
                _conn.forgetLastConnection();
            }
        };
    }

    /**
     * 画面（ORRoomView）から利用されるコントローラー
     */
    protected ORRoom.IController createRoomController() {
        // Mirrors the lobby controller. disconnect and cancel both cancel and then resume; only
        // disconnect returns cancel's result. reconnect restarts the installed connection, as
        // retry does.
        return new ORRoom.IController() {
            @Override
            public boolean disconnect() {
                boolean result = ORREngine.this.cancel();
                resume();
                return result;
            }

            @Override
            public void reconnect() {
                // 再接続が発生.
                _engine.start();
            }

            @Override
            public void giveUp() {
                // やめる時はこれを呼べばオッケー.
                _conn.forgetLastConnection();
            }

            @Override
            public void pause() {
                ORREngine.this.pause();
            }

            @Override
            public void resume() {
                ORREngine.this.resume();
            }

            @Override
            public void cancel() {
                ORREngine.this.cancel();
                resume();
            }


        };
    }

    /**
     * ORE1HostConnectionから利用されるコールバック.
     */
    private final ORE1HostConnection.ICallback2 _callback = new ORE1HostConnection.ICallback2() {
        // Passes prop.toProxyURI() without checking isEnabled, so what a disabled proxy yields is
        // decided by ProxyProperties.
        @Override
        public void onSetupSessionDesc(SessionDesc sessionDesc) {
            ProxyProperties prop = ((RedHorseApplication) (_context.getApplicationContext())).getProxyProperties();
            sessionDesc.setProxyParam(prop.toProxyURI());
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onSetupHostBuilder(HostBuilder hostBuilder) {
            {
                // setupDesktopDefaultParam fills the map. Because SparseIntArray keeps its keys
                // sorted, entries are pushed in ascending key order: with the default entries, key
                // 4 is pushed before key 6.
                SparseIntArray ary = new SparseIntArray();

                ary = setupDesktopDefaultParam(ary);

                for (int n = 0; n < ary.size(); ++n) {
                    hostBuilder.pushDesktopDefaultUint32Param(ary.keyAt(n), ary.valueAt(n));
                }
            }

            {
                // Each optional feature is enabled only when its factory returns non-null; a null
                // factory result leaves that feature off the HostBuilder.
                final Echo.IBuilder builder = createEchoBuilder();
                if (builder != null) {
                    hostBuilder.enableEcho(builder.getCallback(), builder.getParam());
                }
            }
            {
                final Timer.IBuilder builder = createTimerBuilder();
                if (builder != null) {
                    hostBuilder.enableTimer(builder.getCallback(), builder.getUpdateSpanMillis());
                }
            }
            {
                final SupportLog.IBuilder builder = createSupportLogBuilder();
                if (builder != null) {
                    hostBuilder.enableSupportLog(builder.getCallback(), builder.getParam());
                }
            }
            {
                final SysInfo.IBuilder builder = createSysInfoBuilder();
                if (builder != null) {
                    hostBuilder.enableSysInfo(builder.getCallback(), builder.getProvider());
                }
            }
            {
                final UrlPush.IBuilder builder = createUrlPushBuilder();
                if (builder != null) {
                    hostBuilder.enableUrlPush(builder.getCallback(), builder.getParam());
                }
            }
            {
                final Textchat.IBuilder builder = createTextchatBuilder();
                if (builder != null) {
                    // setCallback()を接続の直前に行うのがポイント。
                    _textchatCallback.setCallback(builder.getCallback());
                    hostBuilder.enableTextchat(_textchatCallback, builder.getParam());
                }
            }
            {
                final Input.IBuilder builder = createInputBuilder();
                if (builder != null) {
                    // As with textchat, the client callback goes into the proxy first and the
                    // proxy is registered, so the handle is recorded before the client sees
                    // onCreate.
                    _inputCallback.setCallback(builder.getCallback());
                    hostBuilder.enableInput(_inputCallback, builder.getParam());
                }
            }
            {
                IPaintView view = createPaintView();
                if (view != null) {
                    // The host receives the view through an adaptor rather than the IPaintView
                    // itself; the point view below is wrapped the same way.
                    hostBuilder.enablePaint(new PaintViewAdaptor(view));
                }
            }
            {
                IPointView view = createPointView();
                if (view != null) {
                    hostBuilder.enablePoint(new PointViewAdaptor(view));
                }
            }
            {
                final Filex.IBuilder builder = createFilexBuilder();
                if (builder != null) {
                    // Here the parameter and factory come first and the proxy callback is the last
                    // argument, unlike the other enable calls.
                    _filexCallback.setCallback(builder.getCallback());
                    hostBuilder.enableFilex(builder.getParam(), builder.getFactory(), _filexCallback);
                }
            }
            {
                final Rtc.ICallback cb = createRtcCallback();
                if (cb != null) {
                    // The Rtc callback is used on its own, without a builder. The proxy is
                    // registered so that onStateChanged can apply proxy settings.
                    _rtcCallback.setCallback(cb);
                    hostBuilder.enableRtc(_rtcCallback);
                }
            }
        }
    };

    /**
     * 接続に利用されるコネクション。
     */
    private ORE1HostConnection _conn = null;

    /**
     * Handed to the OdaInAppContext in the instance block below.
     */
    protected final BitmapProviderProxy _bitmapProviderProxy = new BitmapProviderProxy();

    // ポインタ座標に掛ける倍率
    protected Float mScale = 1.0f;
    /**
     * Multiplies the pointer coordinates by mScale before injecting. For example, with mScale 2.0
     * a touch at (100, 50) is injected at (200, 100). The new event keeps only the down time,
     * event time, action, one coordinate pair and meta state.
     */
    private final IUserInput mUserInput = new OdaInAppUserInput() {
        @Override
        public boolean injectPointerEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            x *= mScale;
            y *= mScale;
            return super.injectPointerEvent(MotionEvent.obtain(
                    event.getDownTime(), event.getEventTime(),
                    event.getAction(), x, y, event.getMetaState()));
        }
    };
    /**
     * Instance initializers run in source order, so _bitmapProviderProxy and mUserInput, declared
     * above, are already set when this block builds the context.
     */
    private final IOdaContext _odaContext; {
        _odaContext = new OdaInAppContext(_bitmapProviderProxy, mUserInput);
    }

    /**
     * Created once per engine and shared by every connection built by start or startSession, so
     * callbacks survive reconnects.
     */
    private final Orsdp1HostEngineCallbackProxy _sdpCallbackProxy = new Orsdp1HostEngineCallbackProxy();
    private final HostCallbackProxy _hostCallbackProxy = new HostCallbackProxy();

    /**
     * The proxy is used only when it is enabled and shouldPassProxy accepts the base URL;
     * credentials are added only in that case and only when hasCredential is true. The user agent
     * is the OS name from the reserve parameters.
     */
    protected Orsdp1HostEngineBuilder createOrsdp1HostEngineBuilder() {
        Orsdp1HostConfig.Builder config = createOrsdp1HostConfigBuilder();
        // Proxy settings.
        ProxyProperties prop = ((RedHorseApplication) (_context.getApplicationContext())).getProxyProperties();
        boolean enableProxy = prop.isEnabled() && prop.shouldPassProxy(_builder.getBaseUrl());
        if (enableProxy) {
            config.setProxyServer(prop.host, prop.port);
        }

        Orsdp1HostEngineBuilder builder = new Orsdp1HostEngineBuilder(
                config.create(), _builder.getDeviceType(), _builder.getReserveParamBaseImpl(), _sdpCallbackProxy);

        builder.setUserAgent(_builder.getReserveParamBaseImpl().getOsName());

        if (enableProxy) {
            if (prop.hasCredential()) {
                builder.setProxyCredential(prop.userName, prop.password);
            }
        }
        return builder;
    }

    /**
     * Sets only the base URL and company code; createOrsdp1HostEngineBuilder adds the proxy server
     * afterwards, so an override should return a builder the caller can still modify.
     */
    protected Orsdp1HostConfig.Builder createOrsdp1HostConfigBuilder() {
        return new Orsdp1HostConfig.Builder(_builder.getBaseUrl())
                .setCompanyCode(_builder.getCompanyCode());
    }

    /**
     * Adds two fixed entries and returns the same array, so an override can call super and then
     * add or replace keys. The cast to int drops any fractional part of the computed scale.
     */
    protected SparseIntArray setupDesktopDefaultParam(SparseIntArray ary) {
        ary.put(6, 1);
        ary.put(0x04, (int) FrameBufferScaler.getScaledReasonableScale(getWindowManager()));
        return ary;
    }

    /**
     * Used only to compute the frame buffer scale in setupDesktopDefaultParam.
     */
    private WindowManager getWindowManager() {
        return (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
    }
}

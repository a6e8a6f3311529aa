/*
 * Declares the engine as the app codes against it: lifecycle calls and the three ways to run a
 * Runnable return a boolean, and the lobby and room views are wired in through setup methods that
 * take the same callback types ORLobbyViewAdaptor and ORRoomViewAdaptor use. The four handle
 * getters match the Textchat, Input, Filex and Rtc channels that IOREngineProtocolBuilder supplies
 * builders or a callback for.
 */
package jp.co.telvezo.orkit.app;

import jp.co.telvezo.orcp1.common.Filex;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.host.Input;
import jp.co.telvezo.orcp1.host.Textchat;
import jp.co.telvezo.ore1.host.Host;
import jp.co.telvezo.orkit.ui.ORLobbyView;
import jp.co.telvezo.orkit.ui.ORLobbyViewAdaptor;
import jp.co.telvezo.orkit.ui.ORRoomView;
import jp.co.telvezo.orkit.ui.ORRoomViewAdaptor;
import jp.co.telvezo.orsdp1.host.Orsdp1HostEngine;

/**
 * Remote-session engine as the app sees it: lifecycle, engine thread, callbacks, views and the
 * channel handles of the current session.
 */
public interface IOREngine {
    boolean start();
    boolean stop();
    boolean cancel();
    boolean progress(long waitMillis);
    void pause();
    void resume();
    boolean isRunning();
    boolean runOnEngineThread(Runnable runnable);
    boolean post(Runnable runnable);
    boolean postDelayed(Runnable runnable, long delayMillis);

    void setSdpCallback(Orsdp1HostEngine.ICallback cb);
    void setHostCallback(Host.ICallback cb);
    void clearCallbacks();
    void setupLobbyView(ORLobbyView view, ORLobbyViewAdaptor.ICallback callback);
    void setupRoomView(ORRoomView view, ORRoomViewAdaptor.ICallback callback);

    Textchat getTextchatHandle();
    Input getInputHandle();
    Filex getFilexHandle();
    Rtc getRtcHandle();
}

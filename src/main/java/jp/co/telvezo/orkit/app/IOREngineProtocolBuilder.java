/*
 * Factory the engine asks for each channel, one method per channel; most return an orcp1 builder,
 * while the paint and point overlays come as view objects and RTC as a callback.
 */
package jp.co.telvezo.orkit.app;

import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.common.Filex;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.host.Input;
import jp.co.telvezo.orcp1.host.SupportLog;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.orcp1.host.Textchat;
import jp.co.telvezo.orcp1.host.Timer;
import jp.co.telvezo.orcp1.host.UrlPush;
import jp.co.telvezo.ore1.host.widget.IPaintView;
import jp.co.telvezo.ore1.host.widget.IPointView;

/**
 * Supplies the channels of each session. A null result leaves that channel disabled.
 */
public interface IOREngineProtocolBuilder {
    Echo.IBuilder createEchoBuilder();
    Timer.IBuilder createTimerBuilder();
    SupportLog.IBuilder createSupportLogBuilder();
    SysInfo.IBuilder createSysInfoBuilder();
    UrlPush.IBuilder createUrlPushBuilder();
    Textchat.IBuilder createTextchatBuilder();
    Input.IBuilder createInputBuilder();
    /**
     * Paint and point overlays are supplied as ore1 widget views rather than builders, so each
     * call hands over a view instance.
     */
    IPaintView createPaintView();
    IPointView createPointView();
    Filex.IBuilder createFilexBuilder();
    Rtc.ICallback createRtcCallback();
}

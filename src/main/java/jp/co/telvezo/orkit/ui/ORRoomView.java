package jp.co.telvezo.orkit.ui;

/**
 * The room screen driven by ORRoomViewAdaptor. Every method is called on the UI thread.
 */
public interface ORRoomView extends ORCommonView {

    interface IHandler extends ORCommonView.IHandler {
        boolean disconnect();
    }

    void setHandler(IHandler handler);

    void onConnect();

    /** The connection is lost; offer retry() or giveUp(). */
    void onDisconnect();

    /** No connection within the timeout; offer retry() or giveUp(). */
    void onExpire();
}

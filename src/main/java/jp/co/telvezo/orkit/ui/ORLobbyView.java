package jp.co.telvezo.orkit.ui;

/**
 * The lobby screen driven by ORLobbyViewAdaptor. Every method is called on the UI thread.
 */
public interface ORLobbyView extends ORCommonView {

    /**
     * cancel() leaves the lobby (the session closes); accept() and decline() answer
     * onNeedAccept.
     */
    interface IHandler extends ORCommonView.IHandler {
        void accept();
        void decline();
    }

    /** Given once, when the view is registered. */
    void setHandler(IHandler handler);

    /** A ticket (receipt number) is reserved; the operator connects with it. */
    void onReserve(String ticket);

    /** An operator wants to connect; answer with accept() or decline(). */
    void onNeedAccept(String displayName);

    /** The attempt failed; offer retry() or giveUp(). */
    void onError(int error);
}

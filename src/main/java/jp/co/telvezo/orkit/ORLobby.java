package jp.co.telvezo.orkit;

/**
 * Lobby contracts: the controller the lobby view drives, and the listener the engine reports to.
 */
public class ORLobby {

    /** onDidFail error for a host connection lost before it was up. */
    public static final int ERROR_HOST_DISCONNECTED = -1;
    /** onDidFail error for a host connection not up within the connection timeout. */
    public static final int ERROR_HOST_EXPIRED = -2;

    public interface IController {
        void enter();
        void leave();
        void pause();
        void resume();
        void accept();
        void decline();
        void retry();
        void giveUp();
    }

    /**
     * Called on the engine thread.
     */
    public interface IListener {
        void onDidReserve(String ticket);
        void onDidNeedAccept(String displayName);
        void onDidConnect();
        void onDidFail(int error);
        void onDidClose();
    }
}

package jp.co.telvezo.orkit;

/**
 * Room contracts: the controller the room view drives, and the listener the engine reports to.
 */
public class ORRoom {

    public interface IController {
        boolean disconnect();
        void reconnect();
        void giveUp();
        void pause();
        void resume();
        void cancel();
    }

    /**
     * Called on the engine thread.
     */
    public interface IListener {
        void onDidExpired();
        void onDidDisconnect();
        void onDidConnect();
        void onDidClose();
    }
}

package jp.co.telvezo.orkit.ui;

/**
 * What the lobby and room views share.
 */
public interface ORCommonView {

    /**
     * Actions a view asks of the engine.
     */
    interface IHandler {
        void pause();
        void resume();
        void cancel();
        void retry();
        void giveUp();
    }
}

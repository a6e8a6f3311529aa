/*
 * Gives an empty body for every Filex callback, so a subclass overrides only the events it handles
 * and the rest are ignored.
 */
package jp.co.telvezo.orcp1.common;

/**
 * Filex.ICallback that ignores every call; override what is needed.
 */
public class FilexCallback implements Filex.ICallback {
    @Override
    public void onCreate(Filex filex) {
    }

    @Override
    public void onDestroy(Filex filex) {
    }

    @Override
    public void onRecvStateChanged(Filex filex, int id, int state) {
    }

    @Override
    public void onSendStateChanged(Filex filex, int id, int state) {
    }

    @Override
    public void onRecvFileInfos(Filex filex, Filex.Info[] infos) {
    }
}

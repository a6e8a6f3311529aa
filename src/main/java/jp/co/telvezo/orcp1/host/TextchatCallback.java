package jp.co.telvezo.orcp1.host;

/**
 * Textchat.ICallback that ignores every call; override what is needed.
 */
public class TextchatCallback implements Textchat.ICallback {
    @Override
    public void onCreate(Textchat textchat) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onMessage(String message) {
    }
}

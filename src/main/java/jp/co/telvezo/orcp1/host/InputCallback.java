package jp.co.telvezo.orcp1.host;

/**
 * Input.ICallback that ignores every call; override what is needed.
 */
public class InputCallback implements Input.ICallback {
    @Override
    public void onCreate(Input input) {
    }

    @Override
    public void onDestroy() {
    }
}

package jp.co.telvezo.orcp1.host;

/**
 * UrlPush.ICallback that ignores every call; override what is needed.
 */
public class UrlPushCallback implements UrlPush.ICallback {
    @Override
    public void onPush(String url) {
    }
}

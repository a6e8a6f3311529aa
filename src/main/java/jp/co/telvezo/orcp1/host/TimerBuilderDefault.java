package jp.co.telvezo.orcp1.host;

/**
 * Session timer that reports once a second and does nothing with the reports.
 */
public class TimerBuilderDefault implements Timer.IBuilder {

    private static final long UPDATE_SPAN_MILLIS = 1000;

    @Override
    public Timer.ICallback getCallback() {
        return new Timer.ICallback() {
            @Override
            public void onUpdate(long elapsedMillis) {
            }
        };
    }

    @Override
    public long getUpdateSpanMillis() {
        return UPDATE_SPAN_MILLIS;
    }
}

package jp.co.telvezo.orcp1.common;

/**
 * Echo channel with default parameters that does nothing with the echoes it answers.
 */
public class EchoBuilderDefault implements Echo.IBuilder {

    @Override
    public Echo.ICallback getCallback() {
        return new Echo.ICallback() {
            @Override
            public void onEcho(int length) {
            }
        };
    }

    @Override
    public Echo.Param getParam() {
        return new Echo.Param();
    }
}

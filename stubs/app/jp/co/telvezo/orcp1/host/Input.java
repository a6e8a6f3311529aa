// Stand-in for the SDK's native remote-input channel (orcp1 host side). Not the real SDK: it only
// carries what remote input the session allows. The nested contracts are the SDK's.
package jp.co.telvezo.orcp1.host;

public class Input {

    public interface IBuilder {
        ICallback getCallback();
        Param getParam();
    }

    public interface ICallback {
        void onCreate(Input input);
        void onDestroy();
    }

    public static class Param {
        public final boolean pointerEnabled;
        public final boolean keyEnabled;

        public Param(boolean pointerEnabled, boolean keyEnabled) {
            this.pointerEnabled = pointerEnabled;
            this.keyEnabled = keyEnabled;
        }
    }

    private final Param mParam;

    public Input(Param param) {
        mParam = param;
    }

    public Param getParam() {
        return mParam;
    }
}

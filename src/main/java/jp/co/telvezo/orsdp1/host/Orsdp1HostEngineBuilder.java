/*
 * Collects what Orsdp1HostEngine is made from and passes itself to the engine's constructor in
 * create(). Config, reservation identity and callback are checked for null up front, while device
 * type may be any int. User agent and proxy credentials are optional, null by default, and set
 * through chained setters that return this builder.
 */
package jp.co.telvezo.orsdp1.host;

/**
 * Everything a ticket session is made from.
 */
public class Orsdp1HostEngineBuilder {

    private final Orsdp1HostConfig mConfig;
    private final int mDeviceType;
    private final IReserveParamBaseImpl mReserveParam;
    private final Orsdp1HostEngine.ICallback mCallback;
    private String mUserAgent = null;
    private String mProxyUserName = null;
    private String mProxyPassword = null;

    public Orsdp1HostEngineBuilder(Orsdp1HostConfig config, int deviceType,
                                   IReserveParamBaseImpl reserveParam, Orsdp1HostEngine.ICallback callback) {
        if (config == null || reserveParam == null || callback == null) {
            throw new IllegalArgumentException("arguments must be not null.");
        }
        mConfig = config;
        mDeviceType = deviceType;
        mReserveParam = reserveParam;
        mCallback = callback;
    }

    public Orsdp1HostEngineBuilder setUserAgent(String userAgent) {
        mUserAgent = userAgent;
        return this;
    }

    public Orsdp1HostEngineBuilder setProxyCredential(String userName, String password) {
        mProxyUserName = userName;
        mProxyPassword = password;
        return this;
    }

    public Orsdp1HostConfig getConfig() {
        return mConfig;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public IReserveParamBaseImpl getReserveParam() {
        return mReserveParam;
    }

    public Orsdp1HostEngine.ICallback getCallback() {
        return mCallback;
    }

    /**
     * Each call builds a new engine from the builder's current state; every engine built gets this
     * same builder, and so the same callback object.
     */
    public Orsdp1HostEngine create() {
        return new Orsdp1HostEngine(this);
    }
}

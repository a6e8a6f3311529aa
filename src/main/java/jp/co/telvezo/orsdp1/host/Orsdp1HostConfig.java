/*
 * Immutable settings for reaching the ticket server, built through the nested Builder: create()
 * copies the builder's current values, so later changes to the builder leave existing configs
 * untouched. Only the base URL is taken by the builder's constructor; company code and proxy host
 * default to null and the port to 0, and no value is checked, a null base URL included.
 */
package jp.co.telvezo.orsdp1.host;

/**
 * Where the ticket server is and how to reach it.
 */
public class Orsdp1HostConfig {

    private final String mBaseUrl;
    private final String mCompanyCode;
    private final String mProxyHost;
    private final int mProxyPort;

    private Orsdp1HostConfig(Builder builder) {
        mBaseUrl = builder.mBaseUrl;
        mCompanyCode = builder.mCompanyCode;
        mProxyHost = builder.mProxyHost;
        mProxyPort = builder.mProxyPort;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public String getCompanyCode() {
        return mCompanyCode;
    }

    public static class Builder {
        private final String mBaseUrl;
        private String mCompanyCode = null;
        private String mProxyHost = null;
        private int mProxyPort = 0;

        public Builder(String baseUrl) {
            mBaseUrl = baseUrl;
        }

        public Builder setCompanyCode(String companyCode) {
            mCompanyCode = companyCode;
            return this;
        }

        public Builder setProxyServer(String host, int port) {
            mProxyHost = host;
            mProxyPort = port;
            return this;
        }

        public Orsdp1HostConfig create() {
            return new Orsdp1HostConfig(this);
        }
    }
}

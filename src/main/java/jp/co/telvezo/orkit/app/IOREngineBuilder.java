/*
 * Read-only settings: ticket-server location and company code, reservation identity, device type
 * and host connection timeout.
 */
package jp.co.telvezo.orkit.app;

import jp.co.telvezo.orsdp1.host.IReserveParamBaseImpl;

/**
 * Settings an engine is built from.
 */
public interface IOREngineBuilder {
    String getBaseUrl();
    String getCompanyCode();
    IReserveParamBaseImpl getReserveParamBaseImpl();
    int getDeviceType();
    long getHostConnectionTimeoutMillis();
}

package jp.co.telvezo.orsdp1.host;

/**
 * Who reserves a ticket: sent with each reservation.
 */
public interface IReserveParamBaseImpl {
    String getUserId();
    String getOsName();
}

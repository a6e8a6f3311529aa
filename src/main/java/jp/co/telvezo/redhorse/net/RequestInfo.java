/*
 * Carries the parameters of one request as seventeen nullable String fields: company code, user id
 * and password, unique id, cookie, API key, source, destination and receipt numbers, push type and
 * content, Windows server URL and session id, certificate key, relay and direct certificates, and
 * registration id. Every field starts as null and is set and read through plain accessors.
 * overwrite copies all of the fields from another instance and clear resets all of them, so both
 * methods must list the same fields. The class is Serializable, so its whole state can be written
 * out as one object.
 */
package jp.co.telvezo.redhorse.net;

import java.io.Serializable;

public class RequestInfo implements Serializable {
    /**
     * Holds the simple class name, "RequestInfo", so its value changes if the class is renamed.
     */
    public static final String KEY = RequestInfo.class.getSimpleName();

    private String _code = null;
    private String _userId = null;
    private String _passwd = null;
    private String _uniqueId = null;
    private String _cookie = null;
    private String _apiKey = null;
    /**
     * setSrcNumber and setConnectionNumber both write this field, and getSrcNumber and
     * getConnectionNumber both return it, so the two names are one value and the later write wins.
     */
    private String _srcNumber = null;
    private String _destNumber = null;
    private String _rcptNumber = null;
    private String _pushType = null;
    private String _pushContent = null;
    private String _winServerUrl = null;
    private String _winSessionId = null;
    private String _certifKey = null;
    private String _relayCertif = null;
    private String _directCertif = null;
    private String _regId = null;

    public RequestInfo() {
    }

    /**
     * Sets only company code, user id and password; the other fourteen fields stay null.
     */
    public RequestInfo(String code, String id, String passwd) {
        _code = code;
        _userId = id;
        _passwd = passwd;
    }

    /**
     * Delegates to overwrite, so other must not be null, and the new object holds the same String
     * references as other.
     */
    public RequestInfo(RequestInfo other) {
        overwrite(other);
    }

    /**
     * Replaces every field with the value from copy's getter, nulls included, so values set here
     * before are lost rather than merged. A null copy throws NullPointerException at the first
     * getter. A new field must be added here and in clear as well, or copies and resets will leave
     * it out.
     */
    public void overwrite(RequestInfo copy) {
        _regId = copy.getRegistrationId();
        _code = copy.getCompanyCode();
        _userId = copy.getUserId();
        _passwd = copy.getPassword();
        _uniqueId = copy.getUniqueId();
        _cookie = copy.getCookie();
        _apiKey = copy.getApiKey();
        _srcNumber = copy.getSrcNumber();
        _destNumber = copy.getDestNumber();
        _rcptNumber = copy.getReceiptNumber();
        _pushType = copy.getPushType();
        _pushContent = copy.getPushContent();
        _winServerUrl = copy.getWindowsServerUrl();
        _winSessionId = copy.getWindowsSessionId();
        _certifKey = copy.getCertificateKey();
        _relayCertif = copy.getRelayCertificate();
        _directCertif = copy.getDirectCertificate();
    }

    /**
     * Returns the object to the state the no-argument constructor gives, with all seventeen fields
     * null.
     */
    public void clear() {
        _regId = null;
        _code = null;
        _userId = null;
        _passwd = null;
        _uniqueId = null;
        _cookie = null;
        _apiKey = null;
        _srcNumber = null;
        _destNumber = null;
        _rcptNumber = null;
        _pushType = null;
        _pushContent = null;
        _winServerUrl = null;
        _winSessionId = null;
        _certifKey = null;
        _relayCertif = null;
        _directCertif = null;
    }

    public void setRegistrationId(String value) {
        _regId = value;
    }

    public void setCompanyCode(String value) {
        _code = value;
    }

    public void setUserId(String value) {
        _userId = value;
    }

    public void setPassword(String value) {
        _passwd = value;
    }

    public void setUniqueId(String value) {
        _uniqueId = value;
    }

    public void setCookie(String value) {
        _cookie = value;
    }

    public void setApiKey(String value) {
        _apiKey = value;
    }

    /**
     * Alias for setSrcNumber that writes the same _srcNumber field.
     */
    public void setConnectionNumber(String value) {
        _srcNumber = value;
    }

    public void setSrcNumber(String value) {
        _srcNumber = value;
    }

    public void setDestNumber(String value) {
        _destNumber = value;
    }

    public void setReceiptNumber(String value) {
        _rcptNumber = value;
    }

    public void setPushType(String value) {
        _pushType = value;
    }

    public void setPushContent(String value) {
        _pushContent = value;
    }

    public void setWindowsServerUrl(String value) {
        _winServerUrl = value;
    }

    public void setWindowsSessionId(String value) {
        _winSessionId = value;
    }

    public void setCertificateKey(String value) {
        _certifKey = value;
    }

    public void setRelayCertificate(String value) {
        _relayCertif = value;
    }

    public void setDirectCertificate(String value) {
        _directCertif = value;
    }

    public String getRegistrationId() {
        return _regId;
    }

    public String getCompanyCode() {
        return _code;
    }

    public String getUserId() {
        return _userId;
    }

    public String getPassword() {
        return _passwd;
    }

    public String getUniqueId() {
        return _uniqueId;
    }

    public String getCookie() {
        return _cookie;
    }

    public String getApiKey() {
        return _apiKey;
    }

    public String getSrcNumber() {
        return _srcNumber;
    }

    /**
     * Alias for getSrcNumber that returns whichever of the two setters stored last.
     */
    public String getConnectionNumber() {
        return _srcNumber;
    }

    public String getDestNumber() {
        return _destNumber;
    }

    public String getReceiptNumber() {
        return _rcptNumber;
    }

    public String getPushType() {
        return _pushType;
    }

    public String getPushContent() {
        return _pushContent;
    }

    public String getWindowsServerUrl() {
        return _winServerUrl;
    }

    public String getWindowsSessionId() {
        return _winSessionId;
    }

    public String getCertificateKey() {
        return _certifKey;
    }

    public String getRelayCertificate() {
        return _relayCertif;
    }

    public String getDirectCertificate() {
        return _directCertif;
    }
}

/*
 * Holds the result of one HTTP exchange: a status code that stays -1 until set, an error category
 * (NORMAL, NETWORK_ERROR or OTHER_ERROR), the raw header map and a map of named body strings.
 * setBody and getBody without a key use the "body" entry, so a single body and keyed bodies share
 * one map.
 */
package jp.co.telvezo.redhorse.net;

import java.util.HashMap;
import java.util.Map;

public class ResponseInfo {
    public static final int NORMAL = 0;
    public static final int NETWORK_ERROR = 1;
    public static final int OTHER_ERROR = 2;

    public static final String DEFAULT_KEY = "body";

    private int _status = -1;
    private int _error = NORMAL;
    private Map _headers = null;
    private Map<String, String> _body = null;

    public ResponseInfo() {
        _body = new HashMap<>();
    }

    public void setStatusCode(int code) {
        _status = code;
    }

    public void setErrorCode(int code) {
        _error = code;
    }

    public void setHeaders(Map headers) {
        _headers = headers;
    }

    public void setBody(String body) {
        _body.put(DEFAULT_KEY, body);
    }

    public void setBody(String key, String src) {
        _body.put(key, src);
    }

    public int getStatusCode() {
        return _status;
    }

    public int getErrorCode() {
        return _error;
    }

    /**
     * Returns null when no header map was set or the name is absent. For example, a list value
     * that prints as [42] gives "42", and a list of two values gives "a, b".
     */
    public String getHeaderField(String name) {
        if (_headers == null) {
            return null;
        }
        Object res = _headers.get(name);
        if (res == null) {
            return null;
        }
        // Header values are lists; strip the surrounding brackets of their string form
        String ret = res.toString();
        ret = ret.substring(1, ret.length() - 1);
        return ret;
    }

    /**
     * Returns -1 when the header is missing or is not one integer, because Integer.parseInt throws
     * NumberFormatException for null as well as for text like "a, b".
     */
    public int getHeaderFieldInteger(String name) {
        try {
            return Integer.parseInt(getHeaderField(name));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getBody() {
        return _body.get(DEFAULT_KEY);
    }

    public String getBody(String key) {
        return _body.get(key);
    }
}

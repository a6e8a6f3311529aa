/*
 * Sends a POST to the base URL plus /operators/login carrying the operator's company code, user id
 * and password as headers, together with a fixed protocol version and an OS-name value. It asks
 * BaseTask for response data and reports under FLAG_LOGIN.
 */
package jp.co.telvezo.redhorse.net.task;

import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.ore1.host.sysinfo.item.Os;
import jp.co.telvezo.redhorse.net.RequestInfo;

public class LoginTask extends BaseTask {
    /**
     * Set once from the constructor; when true the force-login header is sent as "1", and when
     * false the header is left out entirely instead of being sent as "0".
     */
    private boolean _forceLogin;

    @Override
    protected String getUrl() {
        return this._url + "/operators/login";
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<String, String>();

        // Same protocol version string as LogoutTask sends; the two must stay in step.
        headers.put("X-Optimal-Remote-Protocol-Version", "1.7.0.0");
        headers.put("X-Optimal-Remote-Galaxy-Code", this._reqInfo.getCompanyCode());
        headers.put("X-Optimal-Remote-Operator-Id", this._reqInfo.getUserId());
        headers.put("X-Optimal-Remote-Operator-Password", this._reqInfo.getPassword());
        headers.put("X-Optimal-Remote-Operator-Computer-OS-Name", Os.Name.get("Remote Cam"));
        if (this._forceLogin) {
            headers.put("X-Optimal-Remote-Force-Login", "1");
        }

        return headers;
    }

    @Override
    protected int getFlag() {
        return FLAG_LOGIN;
    }

    @Override
    protected String getRequestMethod() {
        return "POST";
    }

    @Override
    protected boolean needsResponseData() {
        return true;
    }

    public LoginTask(BaseTask.ICallback callback, String baseUrl, RequestInfo reqInfo
    ,   boolean forceLogin) {
        super(callback, baseUrl, reqInfo);

        this._forceLogin = forceLogin;
    }

}

/*
 * Supplies the connection settings that the OR engine builder interface asks for, taken from the
 * application object and from string resources.
 */
package jp.co.telvezo.redhorse.or;

import android.content.Context;

import jp.co.telvezo.orkit.app.IOREngineBuilder;
import jp.co.telvezo.orsdp1.host.IReserveParamBaseImpl;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;

public class EngineBuilder implements IOREngineBuilder {

    private final Context _context;

    public EngineBuilder(Context context) {
        _context = context;
    }

    @Override
    public String getBaseUrl() {
        // The context must be the RedHorseApplication instance, or this cast throws
        // ClassCastException.
        return ((RedHorseApplication)_context).getBaseServerURL();
    }

    @Override
    public String getCompanyCode() {
        return _context.getString(R.string.webapi_company_code);
    }

    @Override
    public IReserveParamBaseImpl getReserveParamBaseImpl() {
        // A new instance is created on every call.
        return new ReserveParamBaseImpl(_context);
    }

    @Override
    public int getDeviceType() {
        return 4;
    }

    @Override
    public long getHostConnectionTimeoutMillis() {
        // 60 * 1000 ms gives a one-minute timeout.
        return 60 * 1000;
    }
}

/*
 * Supplies support logging with a callback and a parameter set. The set's system info comes from
 * the default host provider, with the OS type and app type overridden. Both are built once in the
 * constructor and returned unchanged by the getters.
 */
package jp.co.telvezo.redhorse.or;

import android.content.Context;

import jp.co.telvezo.orb.host.DefaultHostSupportLogSysInfo;
import jp.co.telvezo.orcp1.host.SupportLog;
import jp.co.telvezo.orcp1.host.SupportLogCallback;

public class RedHorseSupportLog implements SupportLog.IBuilder
{
  private final SupportLog.ICallback _callback;
  private final SupportLog.Param _param;

  public RedHorseSupportLog( final Context context )
  {
    _callback = new SupportLogCallback();

    SupportLog.SysInfoBuilder builder = new SupportLog.SysInfoBuilder();
    // The app type is the same APP_TYPE used by RedHorseSysInfo and ReserveParamBaseImpl.
    DefaultHostSupportLogSysInfo.addProvider( builder, new DefaultHostSupportLogSysInfo.BaseProvider( context ) {
      @Override public String getOsType()
      {
        return Integer.toString( 4 );
      }
      @Override public String getAppType()
      {
        return RedHorseSysInfo.APP_TYPE;
      }
    });
    _param = new SupportLog.Param( builder.create() );
  }

  @Override public SupportLog.ICallback getCallback() { return _callback; }
  @Override public SupportLog.Param getParam() { return _param; }
}

/*
 * Provides reservation parameters: a constant user id that is the same for every instance, and an
 * OS name computed once in the constructor from the shared APP_TYPE through Os.Name.get.
 */
package jp.co.telvezo.redhorse.or;

import android.content.Context;

import jp.co.telvezo.ore1.host.sysinfo.item.Os;
import jp.co.telvezo.orsdp1.host.IReserveParamBaseImpl;

public class ReserveParamBaseImpl implements IReserveParamBaseImpl
{
  private final String USER_ID = "-";
  private final String OS_NAME;

  public ReserveParamBaseImpl( final Context context )
  {
    OS_NAME = Os.Name.get( RedHorseSysInfo.APP_TYPE );
  }

  @Override public String getUserId()
  {
    return USER_ID;
  }

  @Override public String getOsName()
  {
    return OS_NAME;
  }
}

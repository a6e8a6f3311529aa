/*
 * Defines which OS, hardware and CPU system-information items the default host provider collects,
 * and which string resources label each field. The three IResId instances map fields to resource
 * ids. createProvider adds them in that order, passing APP_TYPE along with the OS items. The
 * callback and provider are created once per instance in the constructor.
 */
package jp.co.telvezo.redhorse.or;

import android.content.Context;

import jp.co.telvezo.orb.host.DefaultHostSysInfoProvider;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.orcp1.host.SysInfoCallback;
import jp.co.telvezo.ore1.host.sysinfo.item.Cpu;
import jp.co.telvezo.ore1.host.sysinfo.item.Hardware;
import jp.co.telvezo.ore1.host.sysinfo.item.Os;
import jp.co.telvezo.redhorse.R;

public class RedHorseSysInfo implements SysInfo.IBuilder
{
  /**
   * Shared with RedHorseSupportLog and ReserveParamBaseImpl, so changing it changes the app type
   * in support logs, the OS items and the reserve OS name.
   */
  public static final String APP_TYPE = "Remote Cam";

  private final Context _context;
  private final SysInfo.ICallback _callback;
  private final SysInfo.IProvider _provider;

  /**
   * Each method returns a string resource id rather than text.
   */
  private final Os.IResId _osResId = new Os.IResId() {
    @Override public int name() { return R.string.sysinfo_key_os_name; }
    @Override public int key() { return R.string.sysinfo_key_os_key; }
    @Override public int firmware() { return R.string.sysinfo_key_os_firmware; }
    @Override public int baseband() { return R.string.sysinfo_key_os_baseband; }
    @Override public int kernel() { return R.string.sysinfo_key_os_kernel; }
    @Override public int build() { return R.string.sysinfo_key_os_build; }
  };
  private final Hardware.IResId _hardwareResId = new Hardware.IResId() {
    @Override public int key() { return R.string.sysinfo_key_hardware_key; }
    @Override public int board() { return R.string.sysinfo_key_hardware_board; }
    @Override public int modelName() { return R.string.sysinfo_key_hardware_model_name; }
    @Override public int modelNumber() { return R.string.sysinfo_key_hardware_model_number; }
  };
  private final Cpu.IResId _cpuResId = new Cpu.IResId() {
    @Override public int key() { return R.string.sysinfo_key_cpu_key; }
    @Override public int processor() { return R.string.sysinfo_key_cpu_processor; }
    @Override public int clockFrequency() { return R.string.sysinfo_key_cpu_clock_frequency; }
  };

  public RedHorseSysInfo( Context context )
  {
    _context = context;
    _callback = new SysInfoCallback();
    // Built once, after _context is set, because createProvider reads it; getProvider always
    // returns this same instance.
    _provider = createProvider();
  }

  @Override
  public SysInfo.ICallback getCallback() { return _callback; }

  @Override
  public SysInfo.IProvider getProvider() { return _provider; }

  private SysInfo.IProvider createProvider()
  {
    // The builder is created with the stored context, and the order of the add calls sets the
    // order in which the item groups are added.
    DefaultHostSysInfoProvider.Builder builder = new DefaultHostSysInfoProvider.Builder( _context );
    builder.addOsItems( _osResId, APP_TYPE );
    builder.addHardwareItems( _hardwareResId );
    builder.addCpuItems( _cpuResId );
    return builder.create();
  }
}

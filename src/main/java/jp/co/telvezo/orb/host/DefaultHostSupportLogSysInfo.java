/*
 * Fills the system information of a support log from a provider. Subclasses supply the OS type and
 * app type, and the base class derives the OS name, device model and app version. addProvider then
 * writes five keys in a fixed order.
 */
package jp.co.telvezo.orb.host;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import jp.co.telvezo.orcp1.host.SupportLog;
import jp.co.telvezo.ore1.host.sysinfo.item.Os;

/**
 * サポートログに添えるシステム情報を SupportLog.SysInfoBuilder に入れるクラス
 */
public class DefaultHostSupportLogSysInfo
{
	/**
	 * システム情報の供給元。OS 種別とアプリ種別はアプリが決める
	 */
	public static abstract class BaseProvider
	{
		protected final Context mContext;

		public BaseProvider(Context context)
		{
			mContext = context;
		}

		public abstract String getOsType();

		public abstract String getAppType();

		public String getOsName()
		{
			// The OS name is derived from the app type, not from getOsType.
			return Os.Name.get(getAppType());
		}

		public String getModel()
		{
			// Joins the two build fields with a single space.
			return Build.MANUFACTURER + " " + Build.MODEL;
		}

		/**
		 * @return アプリの versionName。取れない場合 "-"
		 */
		public String getAppVersion()
		{
			try
			{
				String name = mContext.getPackageManager()
						.getPackageInfo(mContext.getPackageName(), 0).versionName;
				return name == null ? "-" : name;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// A missing package gives the same "-" as a null versionName.
				return "-";
			}
		}
	}

	/**
	 * provider の情報を builder に追加する
	 */
	public static void addProvider(SupportLog.SysInfoBuilder builder, BaseProvider provider)
	{
		builder.add("os_type", provider.getOsType())
				.add("app_type", provider.getAppType())
				.add("os_name", provider.getOsName())
				.add("model", provider.getModel())
				.add("app_version", provider.getAppVersion());
	}
}

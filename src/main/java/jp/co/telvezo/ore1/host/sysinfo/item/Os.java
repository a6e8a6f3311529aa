/*
 * Supplies the OS-related SysInfo items. Each class takes its key from the string resource ID
 * passed to its constructor and reads its value from android.os.Build or a system property on
 * every getValue call, so nothing is cached. Baseband and Kernel replace a missing value with "-",
 * while the others pass their source through unchanged. IResId gives one ID per item plus key()
 * for the group heading.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.os.Build;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedItem;
import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/**
 * OS 系の SysInfo 要素(Name, Firmware, Baseband, Kernel, Build)をまとめたクラス
 *
 */
public class Os
{
	/**
	 * OSに関する項目のリソースID
	 */
	public interface IResId extends ResourcedKey.IResId
	{
		public abstract int name();
		public abstract int firmware();
		public abstract int baseband();
		public abstract int kernel();
		public abstract int build();
	}


	public static class Name extends ResourcedItem
	{
		/**
		 * Printed in parentheses after the OS release. A null appType is printed as the text null,
		 * because %s formats null that way.
		 */
		private final String mAppType;

		/**
		 * コンストラクタ
		 *
		 * @param context このインスタンスを生成したオブジェクトのコンテキスト
		 * @param resId 値が設定済みの Key
		 * @param appType OS 名に添えるアプリ種別
		 */
		public Name(Context context, int resId, String appType)
		{
			super(context, resId);
			mAppType = appType;
		}

		@Override
		public String getValue()
		{
			return get(mAppType);
		}

		/**
		 * OS 名にアプリ種別を添えて返す。例: "Android 15 (Remote Cam)"
		 */
		public static String get(String appType)
		{
			// Static, so the same text can be built without creating an item. With appType
			// "Viewer" the result is "Android ", then Build.VERSION.RELEASE, then " (Viewer)".
			return String.format("Android %s (%s)", Build.VERSION.RELEASE, appType);
		}
	}

	public static class Firmware extends ResourcedItem
	{
		public Firmware(Context context, int resId)
		{
			super(context, resId);
		}

		/**
		 * OS のバージョンと API レベル。例: "15 (API 35)"
		 */
		@Override
		public String getValue()
		{
			// String.format takes objects, so SDK_INT is boxed for the %d conversion.
			return String.format("%s (API %d)", Build.VERSION.RELEASE,
					Integer.valueOf(Build.VERSION.SDK_INT));
		}
	}

	public static class Baseband extends ResourcedItem
	{
		public Baseband(Context context, int resId)
		{
			super(context, resId);
		}

		/**
		 * ベースバンドのバージョン。無線の無い端末では "-"
		 */
		@Override
		public String getValue()
		{
			String radio = Build.getRadioVersion();
			// An empty string is treated like null, so the item always shows something.
			return (radio == null || radio.isEmpty()) ? "-" : radio;
		}
	}

	public static class Kernel extends ResourcedItem
	{
		public Kernel(Context context, int resId)
		{
			super(context, resId);
		}

		@Override
		public String getValue()
		{
			// The two-argument getProperty gives "-" only when os.version is not set at all.
			return System.getProperty("os.version", "-");
		}
	}

	public static class BuildNumber extends ResourcedItem
	{
		public BuildNumber(Context context, int resId)
		{
			super(context, resId);
		}

		@Override
		public String getValue()
		{
			// No fallback here: Build.DISPLAY is shown unchanged.
			return Build.DISPLAY;
		}
	}
}

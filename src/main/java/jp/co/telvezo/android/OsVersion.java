package jp.co.telvezo.android;

import android.os.Build;

/**
 * 実行中の OS バージョンを判定するユーティリティ
 */
public class OsVersion
{
	/**
	 * @return Android 8.0 (API 26) 以降なら true
	 */
	public static boolean isOreoOrNewer()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}
}

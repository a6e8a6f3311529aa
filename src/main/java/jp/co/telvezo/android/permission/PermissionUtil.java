package jp.co.telvezo.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * パーミッション確認のユーティリティ
 */
public class PermissionUtil
{
	/**
	 * このプロセスにパーミッションが与えられているかを返す
	 *
	 * @param context コンテキスト
	 * @param permission パーミッション名
	 * @return 与えられていれば true
	 */
	public static boolean check(Context context, String permission)
	{
		// checkPermission works on every API level, unlike checkSelfPermission (API 23).
		return context.checkPermission(permission, Process.myPid(), Process.myUid())
				== PackageManager.PERMISSION_GRANTED;
	}
}

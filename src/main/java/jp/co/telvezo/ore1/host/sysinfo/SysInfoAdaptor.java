package jp.co.telvezo.ore1.host.sysinfo;

/**
 * SysInfo の値を組み立てるためのユーティリティ
 */
public class SysInfoAdaptor
{
	/**
	 * name="value" 形式の値に埋め込めるように \ と " をエスケープする。
	 * 例えば a"b は a\"b になる。null は空文字列にする
	 */
	public static String escape(String value)
	{
		if (value == null)
		{
			return "";
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}

/*
 * Both bodies are empty, so a subclass overrides only the notifications it needs.
 */
package jp.co.telvezo.orcp1.host;

/**
 * 何もしない SysInfo.ICallback。必要なメソッドだけ上書きして使う
 */
public class SysInfoCallback implements SysInfo.ICallback
{
	@Override
	public void onCreate(SysInfo sysInfo)
	{
	}

	@Override
	public void onDestroy(SysInfo sysInfo)
	{
	}
}

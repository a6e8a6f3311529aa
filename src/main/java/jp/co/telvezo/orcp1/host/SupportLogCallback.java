/*
 * Both methods have empty bodies, so a subclass overrides only the notifications it needs.
 */
package jp.co.telvezo.orcp1.host;

/**
 * 何もしない SupportLog.ICallback。必要なメソッドだけ上書きして使う
 */
public class SupportLogCallback implements SupportLog.ICallback
{
	@Override
	public void onCreate(SupportLog supportLog)
	{
	}

	@Override
	public void onDestroy(SupportLog supportLog)
	{
	}
}

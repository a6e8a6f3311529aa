/*
 * Defines the builder and callback contract of the support log and its parameter. The parameter
 * carries system information as an ordered string map, built by SysInfoBuilder.
 */
package jp.co.telvezo.orcp1.host;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * サポートログ(SupportLog)プロトコルのハンドル。ログには Param のシステム情報を添える。
 */
public class SupportLog
{
	/**
	 * HostBuilder.enableSupportLog に渡す組
	 */
	public interface IBuilder
	{
		public abstract ICallback getCallback();
		public abstract Param getParam();
	}

	/**
	 * ハンドルの生成・破棄の通知先
	 */
	public interface ICallback
	{
		public abstract void onCreate(SupportLog supportLog);
		public abstract void onDestroy(SupportLog supportLog);
	}

	/**
	 * サポートログのパラメータ
	 */
	public static class Param
	{
		private final Map<String, String> mSysInfo;

		/**
		 * @param sysInfo SysInfoBuilder.create() で作ったシステム情報
		 */
		public Param(Map<String, String> sysInfo)
		{
			// The map is held as given. It is unmodifiable only when it was made by
			// SysInfoBuilder.create().
			mSysInfo = sysInfo;
		}

		/**
		 * @return 追加順の key/value(変更不可)
		 */
		public Map<String, String> getSysInfo()
		{
			return mSysInfo;
		}
	}

	/**
	 * ログに添えるシステム情報を組み立てる
	 */
	public static class SysInfoBuilder
	{
		/**
		 * LinkedHashMap keeps the order of insertion. Overwriting a key keeps that key in its
		 * first position.
		 */
		private final Map<String, String> mItems = new LinkedHashMap<String, String>();

		/**
		 * 項目を追加する。同じ key は後の値で上書きする。null の値は空文字列にする
		 */
		public SysInfoBuilder add(String key, String value)
		{
			mItems.put(key, value == null ? "" : value);
			return this;
		}

		public Map<String, String> create()
		{
			// Each call returns a snapshot, so later add calls do not change maps already created.
			return Collections.unmodifiableMap(new LinkedHashMap<String, String>(mItems));
		}
	}
}

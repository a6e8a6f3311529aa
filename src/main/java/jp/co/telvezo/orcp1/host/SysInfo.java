/*
 * IBuilder pairs an ICallback for the handle's lifetime with an IProvider, whose IItemIterator is
 * refilled by update() and read with hasNext() and next() to yield IItem key/value pairs.
 */
package jp.co.telvezo.orcp1.host;

import jp.co.telvezo.ore1.host.sysinfo.IItemIterator;

/**
 * システム情報(SysInfo)プロトコルのハンドル。オペレータが要求すると、
 * ホストは IProvider の項目を key/value で送る。
 */
public class SysInfo
{
	/**
	 * HostBuilder.enableSysInfo に渡す組
	 */
	public interface IBuilder
	{
		public abstract ICallback getCallback();
		public abstract IProvider getProvider();
	}

	/**
	 * ハンドルの生成・破棄の通知先
	 */
	public interface ICallback
	{
		public abstract void onCreate(SysInfo sysInfo);
		public abstract void onDestroy(SysInfo sysInfo);
	}

	/**
	 * 送る項目の供給元。要求ごとに新しい iterator を作る
	 */
	public interface IProvider
	{
		public abstract IItemIterator createIterator();
	}

	/**
	 * 情報 1 項目
	 */
	public interface IItem
	{
		public abstract String getKey();
		public abstract String getValue();
	}
}

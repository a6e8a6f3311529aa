package jp.co.telvezo.ore1.host.sysinfo;

import jp.co.telvezo.orcp1.host.SysInfo;

/**
 * SysInfo 項目を順に取り出すための iterator
 */
public interface IItemIterator
{
	/**
	 * 最新の情報を集め直し、先頭から取り出せるようにする
	 *
	 * @return 集め直しを始めた場合 true
	 */
	public abstract boolean update();

	/**
	 * 集めている途中なら中断する
	 *
	 * @return 中断した場合 true
	 */
	public abstract boolean abort();

	public abstract boolean hasNext();

	/**
	 * @return 次の項目。まだ無い場合は null
	 */
	public abstract SysInfo.IItem next();

	public abstract void remove();
}

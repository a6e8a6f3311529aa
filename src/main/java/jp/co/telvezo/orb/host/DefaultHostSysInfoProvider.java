/*
 * Collects OS, hardware and CPU items through Builder and serves them in insertion order through
 * an iterator. Each add method first appends a ResourcedKey heading and then that group's items,
 * so the order of the add calls sets the order of the groups. create() copies the list, so later
 * builder calls leave providers already made unchanged. Each iterator keeps its own position over
 * the shared list.
 */
package jp.co.telvezo.orb.host;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.sysinfo.IItemIterator;
import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;
import jp.co.telvezo.ore1.host.sysinfo.item.Cpu;
import jp.co.telvezo.ore1.host.sysinfo.item.Hardware;
import jp.co.telvezo.ore1.host.sysinfo.item.Os;

/**
 * OS・ハードウェア・CPU の項目を送る SysInfo.IProvider。
 * 項目群ごとに見出し(ResourcedKey)、続いて各項目を並べる
 */
public class DefaultHostSysInfoProvider implements SysInfo.IProvider
{
	public static class Builder
	{
		private final Context mContext;
		private final List<SysInfo.IItem> mItems = new ArrayList<SysInfo.IItem>();

		public Builder(Context context)
		{
			mContext = context;
		}

		/**
		 * @param appType OS 名に添えるアプリ種別
		 */
		public Builder addOsItems(Os.IResId resId, String appType)
		{
			// The heading goes first so that it leads its group.
			mItems.add(new ResourcedKey(mContext, resId));
			mItems.add(new Os.Name(mContext, resId.name(), appType));
			mItems.add(new Os.Firmware(mContext, resId.firmware()));
			mItems.add(new Os.Baseband(mContext, resId.baseband()));
			mItems.add(new Os.Kernel(mContext, resId.kernel()));
			mItems.add(new Os.BuildNumber(mContext, resId.build()));
			return this;
		}

		public Builder addHardwareItems(Hardware.IResId resId)
		{
			mItems.add(new ResourcedKey(mContext, resId));
			mItems.add(new Hardware.Board(mContext, resId.board()));
			mItems.add(new Hardware.ModelName(mContext, resId.modelName()));
			mItems.add(new Hardware.ModelNumber(mContext, resId.modelNumber()));
			return this;
		}

		public Builder addCpuItems(Cpu.IResId resId)
		{
			mItems.add(new ResourcedKey(mContext, resId));
			mItems.add(new Cpu.Processor(mContext, resId.processor()));
			mItems.add(new Cpu.ClockFrequency(mContext, resId.clockFrequency()));
			return this;
		}

		public SysInfo.IProvider create()
		{
			// Copying decouples the provider from any later add calls on this builder.
			return new DefaultHostSysInfoProvider(new ArrayList<SysInfo.IItem>(mItems));
		}
	}

	private final List<SysInfo.IItem> mItems;

	private DefaultHostSysInfoProvider(List<SysInfo.IItem> items)
	{
		mItems = items;
	}

	@Override
	public IItemIterator createIterator()
	{
		// Each call gets a fresh iterator, so concurrent readers do not share a position.
		return new ListIterator(mItems);
	}

	/**
	 * 固定の項目を順に返す iterator。値は各項目の getValue で取る時点のもの
	 */
	private static class ListIterator implements IItemIterator
	{
		private final List<SysInfo.IItem> mItems;
		private int mIndex = 0;

		ListIterator(List<SysInfo.IItem> items)
		{
			mItems = items;
		}

		@Override
		public synchronized boolean update()
		{
			// Rewinds to the first item and always reports success, since the item list never
			// changes.
			mIndex = 0;
			return true;
		}

		@Override
		public boolean abort()
		{
			// There is nothing to cancel, so false is returned.
			return false;
		}

		@Override
		public synchronized boolean hasNext()
		{
			return mIndex < mItems.size();
		}

		@Override
		public synchronized SysInfo.IItem next()
		{
			// Past the end this returns null rather than throwing. For example, with 3 items,
			// successive calls give items 0, 1 and 2, then null.
			return hasNext() ? mItems.get(mIndex++) : null;
		}

		@Override
		public void remove()
		{
			// 未対応
		}
	}
}

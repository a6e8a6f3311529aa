/*
 * Supplies the three hardware SysInfo items. Each takes its key from the string resource ID given
 * to its constructor and reads its value from android.os.Build on every getValue call. IResId adds
 * one ID per item to the heading's key().
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.os.Build;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedItem;
import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/**
 * ハードウェア系の SysInfo 要素(Board, ModelName, ModelNumber)をまとめたクラス
 *
 */
public class Hardware
{
	/**
	 * ハードウェアに関する項目のリソースID
	 */
	public interface IResId extends ResourcedKey.IResId
	{
		public abstract int board();
		public abstract int modelName();
		public abstract int modelNumber();
	}


	public static class Board extends ResourcedItem
	{
		public Board(Context context, int resId)
		{
			super(context, resId);
		}

		@Override
		public String getValue()
		{
			return Build.BOARD;
		}
	}

	public static class ModelName extends ResourcedItem
	{
		public ModelName(Context context, int resId)
		{
			super(context, resId);
		}

		/**
		 * メーカー名と機種名。例: "Google Pixel 7"
		 */
		@Override
		public String getValue()
		{
			// The two fields are joined with one space and no trimming.
			return Build.MANUFACTURER + " " + Build.MODEL;
		}
	}

	public static class ModelNumber extends ResourcedItem
	{
		public ModelNumber(Context context, int resId)
		{
			super(context, resId);
		}

		@Override
		public String getValue()
		{
			// The same Build.MODEL that ModelName appends, without the manufacturer.
			return Build.MODEL;
		}
	}
}

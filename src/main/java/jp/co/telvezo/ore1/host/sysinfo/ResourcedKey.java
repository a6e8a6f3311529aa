/*
 * Serves as the heading of an item group. Hardware.IResId and Os.IResId extend IResId, so their
 * key() supplies each group's heading text.
 */
package jp.co.telvezo.ore1.host.sysinfo;

import android.content.Context;

/**
 * 項目群の見出しになる SysInfo 項目。key はリソース文字列、値は空
 */
public class ResourcedKey extends ResourcedItem
{
	/**
	 * 項目群のリソース ID。key() は見出しの文字列リソース
	 */
	public interface IResId
	{
		public abstract int key();
	}

	public ResourcedKey(Context context, IResId resId)
	{
		super(context, resId.key());
	}

	@Override
	public String getValue()
	{
		return "";
	}
}

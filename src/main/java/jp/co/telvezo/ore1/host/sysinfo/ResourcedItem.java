package jp.co.telvezo.ore1.host.sysinfo;

import android.content.Context;

import jp.co.telvezo.orcp1.host.SysInfo;

/**
 * key を文字列リソースから取る SysInfo 項目の基底クラス。値はサブクラスが返す
 */
public abstract class ResourcedItem implements SysInfo.IItem
{
	protected final Context mContext;
	private final int mResId;

	/**
	 * @param context コンテキスト
	 * @param resId key にする文字列リソースの ID。getKey を上書きするなら 0 でよい
	 */
	public ResourcedItem(Context context, int resId)
	{
		mContext = context;
		mResId = resId;
	}

	@Override
	public String getKey()
	{
		return mContext.getString(mResId);
	}
}

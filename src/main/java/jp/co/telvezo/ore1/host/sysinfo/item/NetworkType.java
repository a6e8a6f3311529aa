/*
 * Reports the type of the active network as a localized display string, chosen through string
 * resource IDs that the caller supplies in an IResId. The permission result and the connectivity
 * service are fetched once in the constructor, while getValue queries the active network on every
 * call. The item uses a fixed key instead of a resource-based one.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import jp.co.telvezo.android.permission.PermissionUtil;
import jp.co.telvezo.ore1.host.sysinfo.ResourcedItem;

public class NetworkType extends ResourcedItem
{
	/** ログ出力で使用するタグ */
	private static final String TAG = NetworkType.class.getSimpleName();

	/**
	 * Fixed key returned by getKey, which takes the place of the resource ID that other items pass
	 * to their superclass.
	 */
	private static final String KEY = "02//key_mobile_connectivity";

	/**
	 * Maps each outcome of getValue to a string resource ID that mContext resolves.
	 */
	public interface IResId
	{
		public abstract int noInfo();
		public abstract int mobile(NetworkInfo info);
		public abstract int wifi();
		public abstract int mobileMms();
		public abstract int mobileSupl();
		public abstract int mobileDun();
		public abstract int mobileHipri();
		public abstract int wimax();
		public abstract int bluetooth();
		public abstract int dummy();
		public abstract int ethernet();
		public abstract int unknown();
		public abstract int notPermitted();
	}
	private final IResId mResId;

	private final ConnectivityManager mManager;

	private final boolean mPermitted;


	/**
	 * コンストラクタ
	 *
	 * @param context このインスタンスを生成したオブジェクトのコンテキスト
	 * @param resId 表示文字列のリソースIDを返す {@link IResId}
	 */
	public NetworkType(Context context, IResId resId)
	{
		// Passes 0 as the resource ID because getKey is overridden and returns KEY.
		super(context, 0);
		mResId = resId;

		// Checked once; granting the permission later does not change the result of getValue for
		// this instance.
		mPermitted = PermissionUtil.check(context,
				android.Manifest.permission.ACCESS_NETWORK_STATE);

		mManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(!mPermitted) {
			Log.d(TAG, "you don't have " + android.Manifest.permission.ACCESS_NETWORK_STATE);
		}
	}


	@Override
	public String getValue()
	{
		// Without ACCESS_NETWORK_STATE, getValue returns the not-permitted string before it
		// touches the ConnectivityManager.
		if(!mPermitted) {
			return mContext.getString(mResId.notPermitted());
		}

		NetworkInfo maybeNull = mManager.getActiveNetworkInfo();
		NetworkInfo activeNetworkInfo = null;
		// No active network yields the noInfo string.
		if( maybeNull == null ) {
			return mContext.getString(mResId.noInfo());
		}
		activeNetworkInfo = maybeNull;

		int type = activeNetworkInfo.getType();
		switch(type) {
			case ConnectivityManager.TYPE_MOBILE:
				// Only the mobile case receives the whole NetworkInfo, so the resource chosen
				// there may depend on more than the type.
				return mContext.getString(mResId.mobile(activeNetworkInfo));
			case ConnectivityManager.TYPE_WIFI:
				return mContext.getString(mResId.wifi());
			case ConnectivityManager.TYPE_MOBILE_MMS:
				return mContext.getString(mResId.mobileMms());
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				return mContext.getString(mResId.mobileSupl());
			case ConnectivityManager.TYPE_MOBILE_DUN:
				return mContext.getString(mResId.mobileDun());
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				return mContext.getString(mResId.mobileHipri());
			case ConnectivityManager.TYPE_WIMAX:
				return mContext.getString(mResId.wimax());
			case ConnectivityManager.TYPE_BLUETOOTH:
				return mContext.getString(mResId.bluetooth());
			case ConnectivityManager.TYPE_DUMMY:
				return mContext.getString(mResId.dummy());
			case ConnectivityManager.TYPE_ETHERNET:
				return mContext.getString(mResId.ethernet());
			// Any type not listed above, including values unknown on this platform, maps to the
			// unknown string.
			default:
				return mContext.getString(mResId.unknown());
		}
	}

	@Override
	public String getKey()
	{
		return KEY;
	}
}

/*
 * Starts one service of this app and binds to it, keeping a bound flag and a connected flag and
 * relaying connection changes to the caller's ICallback.
 */
package jp.co.telvezo.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * アプリ内の Service を開始してバインドし、接続状態をコールバックで知らせるクラス
 */
public class ServiceClient
{
	/**
	 * 接続状態の通知先
	 */
	public interface ICallback
	{
		public abstract void onServiceConnected(IBinder binder);
		public abstract void onServiceDisconnected();
	}

	private final Context mContext;
	private final Class<? extends Service> mServiceClass;
	private final ICallback mCallback;
	private boolean mBound = false;
	/**
	 * Set and cleared only by the connection callbacks below, so it stays false between a
	 * successful bindService and onServiceConnected.
	 */
	private boolean mConnected = false;

	private final ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mConnected = true;
			mCallback.onServiceConnected(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mConnected = false;
			mCallback.onServiceDisconnected();
		}
	};

	public ServiceClient(Context context, Class<? extends Service> serviceClass, ICallback callback)
	{
		mContext = context;
		mServiceClass = serviceClass;
		mCallback = callback;
	}

	/**
	 * Service を開始してバインドする。既にバインド済みなら開始のみ行う。
	 */
	public void startService()
	{
		Intent intent = new Intent(mContext, mServiceClass);
		// The service is also started, not only bound, so it keeps running independently of this
		// binding.
		mContext.startService(intent);
		if (!mBound)
		{
			// Binds only while no bind has succeeded: a false result from bindService leaves
			// mBound false and the next startService tries again.
			mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * @return Service と接続していなければ true
	 */
	public boolean isServiceDisconnected()
	{
		return !mConnected;
	}
}

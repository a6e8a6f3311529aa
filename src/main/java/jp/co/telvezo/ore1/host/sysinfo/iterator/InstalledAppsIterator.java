/*
 * Collects an entry for each installed application on a background thread and hands the entries
 * out one by one through hasNext and next. update clears the previous results and starts the
 * thread, which lists the applications and, depending on the size permission and the OS version,
 * either queues entries directly or requests package sizes; on the reflection path, results arrive
 * later in an observer callback. The item list, the running thread and a count of outstanding size
 * requests are shared across threads and guarded by mLock, and hasNext reports true while any of
 * them still indicates pending or remaining work. Each entry is a formatted label, package name
 * and combined size string.
 */
package jp.co.telvezo.ore1.host.sysinfo.iterator;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import jp.co.telvezo.android.OsVersion;
import jp.co.telvezo.android.permission.PermissionUtil;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.sysinfo.IItemIterator;
import jp.co.telvezo.ore1.host.sysinfo.SysInfoAdaptor;

/**
 * インストールアプリ情報を構築・保持し、iterator として提供するクラス
 *
 */
public class InstalledAppsIterator implements IItemIterator
{
	/** ログ出力で使用するタグ */
	private static final String TAG = InstalledAppsIterator.class.getSimpleName();

	private static final String KEY = "03//key_mobile_installed_application";

	/** このクラスの出力をするためのフォーマット */
	private final String FORMAT = "label=\"%s\" package_name=\"%s\" data_size=\"%d\"";

	/**
	 * When true, the package name replaces the application label in every entry.
	 */
	private final boolean mUsesPackageNameAsLabel;
	private final boolean mPermitted;
	private final PackageManager mManager;
	/**
	 * Reflected getPackageSizeInfo method; stays null when lookup fails, and update then always
	 * returns false.
	 */
	private final Method mGetPackageSizeInfo;
	private final Runnable mTask;
	/**
	 * Receives asynchronous size results and turns each into an entry through the three-argument
	 * addInfo.
	 */
	private final IPackageStatsObserver.Stub mObserver;

	/**
	 * Queue of finished entries; items are added at the tail and next takes them from the head, so
	 * order follows completion.
	 */
	private LinkedList<InstalledAppItem> mItems;
	private final Object mLock = new Object();
	/**
	 * Non-null from update until the collection task ends, including when it ends by an exception.
	 */
	private Thread mThread = null;
	/**
	 * Raised for each size request and lowered by the three-argument addInfo, so it reaches 0 once
	 * every requested package has produced an entry or failed.
	 */
	private int mPendingSizeRequestCount = 0;


	/**
	 * コンストラクタ
	 *
	 * @param context このインスタンスを生成したオブジェクトのコンテキスト
	 * @param usesPackageNameAsLabel ラベル名をいわゆる label から判断させるか、
	 * パッケージ名で代用させるかのフラグ
	 */
	public InstalledAppsIterator(Context context, boolean usesPackageNameAsLabel)
	{
		mUsesPackageNameAsLabel = usesPackageNameAsLabel;

		// Without GET_PACKAGE_SIZE, every package gets size 0 and no size request is made.
		mPermitted = PermissionUtil.check(context, android.Manifest.permission.GET_PACKAGE_SIZE);
		if(! mPermitted) {
			Log.d(TAG, "you don't have " + android.Manifest.permission.GET_PACKAGE_SIZE);
		}

		mManager = context.getPackageManager();
		Method method = null;
		try
		{
			// hidden API のためリフレクションで取得
			method = mManager.getClass().getMethod("getPackageSizeInfo",
					String.class, IPackageStatsObserver.class);
		}
		catch (SecurityException e)
		{
			Log.d(TAG, e.toString());
		}
		catch (NoSuchMethodException e)
		{
			Log.d(TAG, e.toString());
		}
		mGetPackageSizeInfo = method;

		mItems = new LinkedList<InstalledAppItem>();

		// 情報の収集は別スレッドで行う
		mTask = new Runnable() {
			@Override
			public void run() {
				try
				{
					addInfos();
				}
				finally
				{
					// Clearing the thread under the lock lets hasNext and update see that
					// collection has finished.
					synchronized (mLock) {
						mThread = null;
					}
				}
			}
		};

		// getPackageSizeInfo の結果を受け取る
		mObserver = new IPackageStatsObserver.Stub() {
			@Override
			public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
				// Runs for each requested package, whatever succeeded reports, and passes the
				// reported data and code sizes on.
				String name = pStats.packageName;
				long dataSize = pStats.dataSize;
				long codeSize = pStats.codeSize;
				addInfo(name, dataSize, codeSize);
			} 
		};
	}


	/**
	 * コンストラクタ
	 *
	 * @param context このインスタンスを生成したオブジェクトのコンテキスト
	 */
	public InstalledAppsIterator(Context context)
	{
		this(context, false);
	}


	/**
	 * 最新情報を取得し、キャッシュを更新する
	 */
	@Override
	public boolean update()
	{
		synchronized (mLock)
		{
			// Only one collection runs at a time. While one is running or its size callbacks are
			// pending, update returns false and changes nothing.
			if (mThread != null || 0 < mPendingSizeRequestCount)
			{
				return false;
			}

			// A missing getPackageSizeInfo blocks collection entirely, even when no size request
			// would be made.
			if (mGetPackageSizeInfo == null)
			{
				return false;
			}

			// 前に保持した情報は削除する
			mItems.clear();
			// Together with the clear above, resets the state that hasNext reads before the new
			// thread starts.
			mPendingSizeRequestCount = 0;
			mThread = new Thread(mTask);
			mThread.start();
			// 情報は別スレッドで非同期に取得される
			return true;
		}
	}


	/**
	 * 中断は未対応
	 */
	@Override
	public boolean abort()
	{
		return false;
	}


	/**
	 * 次にアクセスすべき情報があるかを返す
	 *
	 * @return 次にアクセスすべき情報項目の有無
	 */
	@Override
	public boolean hasNext()
	{
		synchronized (mLock) {
			if (mThread != null) {
				return true;
			}
			// True while sizes are outstanding or entries remain queued; false only once both are
			// exhausted and no thread runs.
			return (0 < mPendingSizeRequestCount) || (0 < mItems.size());
		}
	}


	/**
	 * 現在アクセス中の情報項目を返し、内部ポインタを次の項目に進める。
	 * 項目を全て走査終え、もはや内部ポインタが指すものがない場合は、
	 * 返すものがないのでnullを返す
	 *
	 * @return 存在すれば情報項目、なければ null
	 */
	@Override
	public SysInfo.IItem next()
	{
		synchronized (mLock) {
			// Returns null when nothing is queued yet, which can happen while hasNext is still
			// true during collection.
			if(mItems.size() <= 0) {
				return null;
			}

			InstalledAppItem info = mItems.pop();
			return info;
		}
	}


	/**
	 * 現在アクセス中の情報項目を削除し、内部ポインタを次の項目に進める。
	 * 公開していないインターフェイスなので未対応
	 */
	@Override
	public void remove() {
		// 未対応
	}

	/**
	 * Runs on the collection thread and queues one entry or one size request per listed
	 * application.
	 */
	private void addInfos()
	{
		for (ApplicationInfo appInfo : getAppInfos())
		{
			if (!mPermitted)
			{
				// サイズ取得の権限がない場合はサイズ 0 で登録
				addInfo(appInfo);
				continue;
			}

			addInfo(appInfo.packageName);
		}
	}


	/**
	 * インストールされているアプリの情報Listを返す
	 *
	 * @return インストールアプリの情報List
	 * {@link PackageManager#getInstalledApplications(int)}で実装とする
	 */
	private List<ApplicationInfo> getAppInfos()
	{
		// GET_UNINSTALLED_PACKAGES also lists packages that were uninstalled but kept their data.
		int flags = PackageManager.GET_UNINSTALLED_PACKAGES;
		return mManager.getInstalledApplications(flags);
	}


	/**
	 * アプリ情報からサイズ 0 の項目を構築して追加する
	 *
	 * @param item アプリ情報
	 */
	private void addInfo(ApplicationInfo item)
	{
		InstalledAppItem info = new InstalledAppItem(
					item.packageName,
					getLabel(item),
					0,
					0);
		synchronized (mLock) {
			mItems.add(info);
		}
	}


	/**
	 * パッケージ名からサイズ情報の取得を要求する
	 *
	 * @param packageName パッケージ名
	 */
	private void addInfo(String packageName)
	{
		try
		{
			// android 8
			if(OsVersion.isOreoOrNewer()) {
				// On Oreo and newer, no size request is made: the counter is raised and the
				// three-argument addInfo lowers it again, queuing an entry with sizes 0.
				synchronized (mLock) {
					mPendingSizeRequestCount++;
				}
				addInfo(packageName, 0, 0);
			}
			else {
				// Before Oreo, the hidden method delivers its result through mObserver; a
				// reflection exception here is logged and the package gets no entry and no count.
				mGetPackageSizeInfo.invoke(mManager, packageName, mObserver);
				synchronized (mLock) {
					mPendingSizeRequestCount++;
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			Log.d(TAG, e.toString());
		}
		catch (IllegalAccessException e)
		{
			Log.d(TAG, e.toString());
		}
		catch (InvocationTargetException e)
		{
			Log.d(TAG, e.toString());
		}
	}


	/**
	 * Shared end point of the Oreo path and the observer; the finally block lowers the pending
	 * count even when the package is no longer found and no entry is queued.
	 */
	private void addInfo(String packageName,
							long dataSize,
							long codeSize)
	{
		try
		{
			ApplicationInfo appInfo = mManager.getApplicationInfo(packageName, 0);

			InstalledAppItem info = new InstalledAppItem(
					packageName,
					getLabel(appInfo),
					dataSize,
					codeSize);

			synchronized (mLock) {
				mItems.add(info);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, e.toString());
		}
		finally
		{
			synchronized (mLock) {
				mPendingSizeRequestCount--;
			}
		}
	}


	/**
	 * ラベル名を取得する
	 *
	 * @param info ApplicationInfo instance
	 * @return label string in this device
	 */
	private String getLabel(ApplicationInfo info)
	{
		// The package name is used without a PackageManager lookup when the flag is set.
		if (mUsesPackageNameAsLabel)
		{
			return info.packageName;
		}
		return mManager.getApplicationLabel(info).toString();
	}


	/**
	 * インストールアプリ用SysInfoアイテムの具現クラス
	 */
	private class InstalledAppItem implements SysInfo.IItem
	{
		private final String mValue;


		/**
		 * コンストラクタ
		 *
		 * @param packageName パッケージ名
		 * @param label ラベル名
		 * @param dataSize データサイズ
		 * @param codesize コードサイズ
		 */
		public InstalledAppItem(String packageName,
								String label,
								long dataSize,
								long codesize)
		{
			// data_size holds the sum of both sizes: dataSize 4096 and codesize 8192 give
			// data_size="12288".
			mValue = String.format(
					FORMAT,
					SysInfoAdaptor.escape(label),
					SysInfoAdaptor.escape(packageName),
					dataSize + codesize
					);
		}


		/**
		 * この情報に対応したキーを返す。SysInfo.IItem のメソッドのオーバーライド
		 *
		 * @return this.KEY
		 */
		@Override
		public String getKey() { return KEY; }


		/**
		 * 情報の値を返す。SysInfo.IItem のメソッドのオーバーライド
		 *
		 * @return 情報の値
		 */
		@Override
		public String getValue() { return mValue; }
	}
}

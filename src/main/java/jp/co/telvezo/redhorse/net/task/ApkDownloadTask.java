/*
 * Downloads an APK on a worker thread into a cache file and then, on the UI thread, either opens
 * the system package installer for it or calls the DownloadTaskError callback. doInBackground
 * stores the file path in mApkFilepath, and runInstall reads it later, so the install step depends
 * on the download having completed first. Any non-200 reply, I/O error or failure to create the
 * cache file is reported as DOWNLOAD_RESULT_FAIL.
 */
package jp.co.telvezo.redhorse.net.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.util.CacheFileUtils;

import okhttp3.internal.Util;

public class ApkDownloadTask extends AsyncTask<String, Void, Integer> {

	public interface DownloadTaskError {
		void onError();
	}

	private final String TAG = ApkDownloadTask.class.getName();
	private final int DOWNLOAD_RESULT_SUCCESS = 0;
	private final int DOWNLOAD_RESULT_FAIL    = -1;

	private Context           mContext;
	private DownloadTaskError mCallback;
	/**
	 * Set only after the cache file has been created, and read by runInstall.
	 */
	private String            mApkFilepath;

	public ApkDownloadTask(Context context, DownloadTaskError callback) {
		mContext  = context;
		mCallback = callback;
	}

	@Override
	protected Integer doInBackground(String... params) {
		Log.d(TAG, "doInBackground");

		HttpURLConnection con = null;
		InputStream      in  = null;
		FileOutputStream fos = null;
		URL    url = null;
		String urlStr;
		int    status;
		try {
			urlStr = params[0];
			url    = new URL(urlStr);
			con    = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			// Redirects are handled by hand so that exactly one hop is followed: a 302 reply with
			// a Location header leads to a second request to that URL, and a further redirect from
			// there gives a non-200 status and so a failure.
			con.setInstanceFollowRedirects(false);

			status = con.getResponseCode();
			if (isRedirect(status)) {
				// A missing Location header makes the URL constructor throw MalformedURLException,
				// which is an IOException, so the download is reported as failed.
				String location = con.getHeaderField("Location");
				URL    redirectUrl   = new URL(location);
				con.disconnect();
				con    = (HttpURLConnection) redirectUrl.openConnection();
				status = con.getResponseCode();
			}
			if (status != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "**FAIL HTTP ERROR");
				return DOWNLOAD_RESULT_FAIL;
			}

			in = con.getInputStream();

			File cacheFile = CacheFileUtils.makeCacheFile(mContext,
					CacheFileUtils.TYPE_APK, mContext.getString(R.string.extension_apk));
			// A null file means the cache file could not be created; the finally block still
			// closes the stream and disconnects.
			if (cacheFile == null) {
				return DOWNLOAD_RESULT_FAIL;
			}
			fos = new FileOutputStream(cacheFile);
			mApkFilepath = cacheFile.getAbsolutePath();

			byte[] buf = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			while ((len = in.read(buf)) > 0) {
				fos.write(buf, 0, len);
			}
			in.close();
			fos.close();
			Log.d(TAG, "**SUCCESS");
			return DOWNLOAD_RESULT_SUCCESS;
		} catch (IOException e) {
			Log.d(TAG, "**FAIL IOException");
			return DOWNLOAD_RESULT_FAIL;
		} finally {
			// These close the streams on the failure paths; on success they run after the explicit
			// closes above.
			Util.closeQuietly(in);
			Util.closeQuietly(fos);
			if (con != null) con.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.d(TAG, "onPostExecute result = " + result);
		if (result == DOWNLOAD_RESULT_SUCCESS) {
			runInstall();
		} else {
			mCallback.onError();
		}
	}

	/**
	 * インストール実行
	 */
	private void runInstall() {

		Log.d(TAG, "**runInstall path = " + mApkFilepath);

		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(
					mContext, mContext.getApplicationContext().getPackageName() + ".provider",
					new File(mApkFilepath));
		} else {
			uri = Uri.fromFile(new File(mApkFilepath));
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// The read grant lets the installer open the content URI, and NEW_TASK is required because
		// mContext may not be an Activity.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * ResponseCodeからリダイレクトかどうか
	 */
	private boolean isRedirect(int statusCode) {
		// Only 302, 301 and 303 count as redirects; 307 and 308 are not included, so they end as
		// failures through the non-200 check.
		if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| statusCode == HttpURLConnection.HTTP_MOVED_PERM
				|| statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
			return true;
		}
		return false;
	}
}

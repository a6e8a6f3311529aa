/*
 * Wraps a native session object, created from a URL list and a session id, and keeps Java copies
 * of each optional parameter group the native side accepted: TCP, TLS, proxy, SIP and retry. The
 * same copies are written to and read from both a Parcel and SharedPreferences. Each format stores
 * a "has" flag per group and writes that group's values only when the flag is set. On restore, a
 * new instance is built and the matching setters are replayed, so restored values go back through
 * the native side. Callers should call close() to free the native object; finalize() calls it as a
 * fallback.
 */
package jp.co.telvezo.orsip1;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import jp.co.telvezo.base.X509Cert;

public class SessionDesc implements Parcelable
{
	public int describeContents() { return 0; }

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so any change to one method has
	 * to be mirrored in the other or later groups will be read from the wrong offsets.
	 */
	private static final Creator<SessionDesc> CREATOR_ = new Creator<SessionDesc>()
	{
		public SessionDesc[] newArray(int size) { return new SessionDesc[size]; }

		public SessionDesc createFromParcel(Parcel in)
		{
			final String urlList = in.readString();
			final String sessionId = in.readString();
			final SessionDesc sessionDesc = new SessionDesc(urlList, sessionId);
			boolean flag;

			flag = in.readInt() != 0;
			if (flag)
				sessionDesc.setTcpParam(in.readInt());

			flag = in.readInt() != 0;
			// Java evaluates arguments left to right, so the five TLS reads happen in the written
			// order: timeout, allow-any-root flag, system-store flag, relay certificates, then
			// direct certificates.
			if (flag)
				sessionDesc.setTlsParam(in.readInt(), in.readInt() != 0, in.readInt() != 0, readCerts(in), readCerts(in));

			flag = in.readInt() != 0;
			if (flag)
				sessionDesc.setProxyParam(in.readString());

			flag = in.readInt() != 0;
			if (flag)
				sessionDesc.setSipParam(in.readInt());

			flag = in.readInt() != 0;
			if (flag)
				sessionDesc.setRetryParam(in.readInt(), in.readInt());

			return sessionDesc;
		}
	};
	/**
	 * Android's Parcelable mechanism looks up a public static field with this exact name, so the
	 * private creator is exposed through it.
	 */
	public  static final Creator<SessionDesc> CREATOR = CREATOR_;

	/**
	 * Returns a native handle; the constructor treats 0 as a failed creation.
	 */
	private static native long create(String urlList, String sessionId);
	private static native int destroy(long ptr);

	/**
	 * Each native setter returns 0 on success; the public wrappers only record values when they
	 * get 0.
	 */
	private static native int setTcpParam(long ptr, int connectTimeoutMillis);
	private static native int setTlsParam(long ptr, int connectTimeoutMillis, boolean allowAnyRoot, boolean useSystemCertStore, X509Cert[] relayCerts, X509Cert[] directCerts);
	private static native int setProxyParam(long ptr, String proxyServerName);
	private static native int setSipParam(long ptr, int connectTimeoutMillis);
	private static native int setRetryParam(long ptr, int retryIntervalMillis, int retryTries);

	/**
	 * Handle passed to every native call; stays 0 only until create() succeeds.
	 */
	private long mObjectId;
	private final String mUrlList;
	private final String mSessionId;
	/**
	 * Makes close() run destroy() at most once, even if close() is called explicitly and again
	 * from finalize().
	 */
	private boolean mClosed;

	/**
	 * Each mHas flag is set only after the native side accepts that group, and it decides whether
	 * the group is persisted or parceled.
	 */
	private boolean mHasTcpParams;
	private int mTcpConnectTimeoutMillis;

	private boolean mHasTlsParams;
	private int mTlsConnectTimeoutMillis;
	private boolean mTlsAllowAnyRoot;
	private boolean mTlsUseSystemCertStore;
	private X509Cert[] mTlsRelayCerts;
	private X509Cert[] mTlsDirectCerts;

	private boolean mHasProxyParams;
	private String mProxyServerName;

	private boolean mHasSipParams;
	private int mSipConnectTimeoutMillis;

	private boolean mHasRetryParams;
	private int mRetryIntervalMillis;
	private int mRetryTries;

	public SessionDesc(String urlList, String sessionId)
	{
		mObjectId = 0;
		mClosed = false;
		mHasTcpParams = false;
		mTcpConnectTimeoutMillis = 0;
		mHasTlsParams = false;
		mTlsConnectTimeoutMillis = 0;
		mTlsAllowAnyRoot = false;
		mTlsUseSystemCertStore = false;
		mTlsRelayCerts = null;
		mTlsDirectCerts = null;
		mHasProxyParams = false;
		mProxyServerName = null;
		mHasSipParams = false;
		mSipConnectTimeoutMillis = 0;
		mHasRetryParams = false;
		mRetryIntervalMillis = 0;
		mRetryTries = 0;

		// A zero handle throws, so a constructed instance always holds a handle returned by
		// create().
		mObjectId = create(urlList, sessionId);
		if (mObjectId == 0)
			throw new RuntimeException("construct() failed(%d).");

		mUrlList = urlList;
		mSessionId = sessionId;
	}

	/**
	 * Repeated calls do nothing after the first one.
	 */
	public void close()
	{
		if (!mClosed) {
			destroy(mObjectId);
			mClosed = true;
		}
	}

	/**
	 * Frees the native object when the instance is collected without an explicit close(); close()
	 * itself guards against a second destroy().
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try {
			close();
		} finally {
			super.finalize();
		}
	}

	/**
	 * A nonzero native result is ignored: the flag and the stored value keep their previous state,
	 * so a rejected value is never persisted or parceled.
	 */
	public void setTcpParam(int connectTimeoutMillis)
	{
		final int res = setTcpParam(mObjectId, connectTimeoutMillis);
		if (res == 0) {
			mHasTcpParams = true;
			mTcpConnectTimeoutMillis = connectTimeoutMillis;
		}
	}

	/**
	 * Stores references to the caller's certificate arrays, not copies, and they are only recorded
	 * when the native call returns 0.
	 */
	public void setTlsParam(int connectTimeoutMillis, boolean allowAnyRoot, boolean useSystemCertStore, X509Cert[] relayCerts, X509Cert[] directCerts)
	{
		final int res = setTlsParam(mObjectId, connectTimeoutMillis, allowAnyRoot, useSystemCertStore, relayCerts, directCerts);
		if (res == 0) {
			mHasTlsParams = true;
			mTlsConnectTimeoutMillis = connectTimeoutMillis;
			mTlsAllowAnyRoot = allowAnyRoot;
			mTlsUseSystemCertStore = useSystemCertStore;
			mTlsRelayCerts = relayCerts;
			mTlsDirectCerts = directCerts;
		}
	}

	public void setProxyParam(String proxyServerName)
	{
		final int res = setProxyParam(mObjectId, proxyServerName);
		if (res == 0) {
			mHasProxyParams = true;
			mProxyServerName = proxyServerName;
		}
	}

	public void setSipParam(int connectTimeoutMillis)
	{
		final int res = setSipParam(mObjectId, connectTimeoutMillis);
		if (res == 0) {
			mHasSipParams = true;
			mSipConnectTimeoutMillis = connectTimeoutMillis;
		}
	}

	public void setRetryParam(int retryIntervalMillis, int retryTries)
	{
		final int res = setRetryParam(mObjectId, retryIntervalMillis, retryTries);
		if (res == 0) {
			mHasRetryParams = true;
			mRetryIntervalMillis = retryIntervalMillis;
			mRetryTries = retryTries;
		}
	}

	/**
	 * Missing keys fall back to "" for strings, false for flags and 0 for numbers. A group whose
	 * "has" key is absent is skipped, and the native defaults stay in place for it. The
	 * RuntimeException comes from the constructor when create() fails.
	 */
	public static SessionDesc fromSharedPreferences(SharedPreferences pref, String prefix) throws RuntimeException
	{
		final String urlList = pref.getString(prefix + "_urlList", "");
		final String sessionId = pref.getString(prefix + "_sessionId", "");
		final SessionDesc sessionDesc = new SessionDesc(urlList, sessionId);
		boolean bool;

		bool = pref.getBoolean(prefix + "_hasTcpParams", false);
		if (bool)
			sessionDesc.setTcpParam(pref.getInt(prefix + "_tcpConnectTimeoutMillis", 0));

		bool = pref.getBoolean(prefix + "_hasTlsParams", false);
		if (bool)
			sessionDesc.setTlsParam(pref.getInt(prefix + "_tlsConnectTimeoutMillis", 0), pref.getBoolean(prefix + "_tlsAllowAnyRoot", false), pref.getBoolean(prefix + "_tlsUseSystemCertStore", false), readCerts(pref, prefix + "_tlsRelayCerts"), readCerts(pref, prefix + "_tlsDirectCerts"));

		bool = pref.getBoolean(prefix + "_hasProxyParams", false);
		if (bool)
			sessionDesc.setProxyParam(pref.getString(prefix + "_proxyServerName", ""));

		bool = pref.getBoolean(prefix + "_hasSipParams", false);
		if (bool)
			sessionDesc.setSipParam(pref.getInt(prefix + "_sipConnectTimeoutMillis", 0));

		bool = pref.getBoolean(prefix + "_hasRetryParams", false);
		if (bool)
			sessionDesc.setRetryParam(pref.getInt(prefix + "_retryIntervalMillis", 0), pref.getInt(prefix + "_retryTries", 0));

		return sessionDesc;
	}

	/**
	 * Keys are the prefix plus a suffix, so prefix "main" gives "main_urlList" and
	 * "main_tlsRelayCerts_length". Nothing is committed here; the caller has to apply or commit
	 * the editor.
	 */
	public void putToSharedPreferences(SharedPreferences.Editor editor, String prefix)
	{
		editor.putString(prefix + "_urlList", mUrlList);
		editor.putString(prefix + "_sessionId", mSessionId);

		editor.putBoolean(prefix + "_hasTcpParams", mHasTcpParams);
		if (mHasTcpParams)
			editor.putInt(prefix + "_tcpConnectTimeoutMillis", mTcpConnectTimeoutMillis);

		editor.putBoolean(prefix + "_hasTlsParams", mHasTlsParams);
		if (mHasTlsParams) {
			editor.putInt(prefix + "_tlsConnectTimeoutMillis", mTlsConnectTimeoutMillis);
			editor.putBoolean(prefix + "_tlsAllowAnyRoot", mTlsAllowAnyRoot);
			editor.putBoolean(prefix + "_tlsUseSystemCertStore", mTlsUseSystemCertStore);
			writeCerts(editor, mTlsRelayCerts, prefix + "_tlsRelayCerts");
			writeCerts(editor, mTlsDirectCerts, prefix + "_tlsDirectCerts");
		}

		editor.putBoolean(prefix + "_hasProxyParams", mHasProxyParams);
		if (mHasProxyParams)
			editor.putString(prefix + "_proxyServerName", mProxyServerName);

		editor.putBoolean(prefix + "_hasSipParams", mHasSipParams);
		if (mHasSipParams)
			editor.putInt(prefix + "_sipConnectTimeoutMillis", mSipConnectTimeoutMillis);

		editor.putBoolean(prefix + "_hasRetryParams", mHasRetryParams);
		if (mHasRetryParams) {
			editor.putInt(prefix + "_retryIntervalMillis", mRetryIntervalMillis);
			editor.putInt(prefix + "_retryTries", mRetryTries);
		}
	}

	/**
	 * Each group is a 0/1 int followed by its values only when that int is 1; booleans are written
	 * as ints because createFromParcel reads them back with readInt() != 0.
	 */
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(mUrlList);
		out.writeString(mSessionId);

		out.writeInt(mHasTcpParams ? 1 : 0);
		if (mHasTcpParams)
			out.writeInt(mTcpConnectTimeoutMillis);

		out.writeInt(mHasTlsParams ? 1 : 0);
		if (mHasTlsParams) {
			out.writeInt(mTlsConnectTimeoutMillis);
			out.writeInt(mTlsAllowAnyRoot ? 1 : 0);
			out.writeInt(mTlsUseSystemCertStore ? 1 : 0);
			writeCerts(out, mTlsRelayCerts);
			writeCerts(out, mTlsDirectCerts);
		}

		out.writeInt(mHasProxyParams ? 1 : 0);
		if (mHasProxyParams)
			out.writeString(mProxyServerName);

		out.writeInt(mHasSipParams ? 1 : 0);
		if (mHasSipParams)
			out.writeInt(mSipConnectTimeoutMillis);

		out.writeInt(mHasRetryParams ? 1 : 0);
		if (mHasRetryParams) {
			out.writeInt(mRetryIntervalMillis);
			out.writeInt(mRetryTries);
		}
	}

	/**
	 * A length of 0 or less yields null rather than an empty array, so an empty array written by
	 * writeCerts comes back as null.
	 */
	private static X509Cert[] readCerts(Parcel parcel)
	{
		final int length = parcel.readInt();
		final X509Cert[] certs;
		if (length > 0) {
			certs = new X509Cert[length];
			for (int i = 0; i < length; ++i) {
				final X509Cert cert = parcel.readParcelable(X509Cert.class.getClassLoader());
				certs[i] = cert;
			}
		} else {
			certs = null;
		}
		return certs;
	}

	/**
	 * Reads "<prefix>_length", then the keys "<prefix>_0" up to "<prefix>_<length-1>". For
	 * example, with length 2 it reads "_0" and "_1", each a Base64 DER string.
	 */
	private static X509Cert[] readCerts(SharedPreferences pref, String prefix) throws RuntimeException
	{
		final int length = pref.getInt(prefix + "_length", 0);
		final X509Cert[] certs;
		if (length > 0) {
			certs = new X509Cert[length];
			for (int i = 0; i < length; ++i) {
				final String derS = pref.getString(prefix + "_" + String.valueOf(i), "");
				// Uses the same Base64.DEFAULT flags as writeCerts, so the line breaks the encoder
				// inserts decode back correctly.
				final byte[] derA = Base64.decode(derS, Base64.DEFAULT);
				final X509Cert cert = new X509Cert(derA);
				certs[i] = cert;
			}
		} else {
			certs = null;
		}
		return certs;
	}

	private static void writeCerts(Parcel parcel, X509Cert[] certs)
	{
		final int length = (certs == null) ? 0 : certs.length;
		parcel.writeInt(length);
		if (length > 0) {
			for (X509Cert cert : certs)
				parcel.writeParcelable(cert, 0);
		}
	}

	/**
	 * Writes the count first. Index keys left over from an earlier, longer array are not removed,
	 * but readCerts never reaches them because it stops at the stored length.
	 */
	private static void writeCerts(SharedPreferences.Editor editor, X509Cert[] certs, String prefix)
	{
		final int length = (certs == null) ? 0 : certs.length;
		editor.putInt(prefix + "_length", length);
		if (length > 0) {
			for (int i = 0; i < length; ++i) {
				final byte[] derA = certs[i].getDER();
				final String derS = Base64.encodeToString(derA, Base64.DEFAULT);
				editor.putString(prefix + "_" + String.valueOf(i), derS);
			}
		}
	}
}

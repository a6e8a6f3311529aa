/*
 * Parses one X.509 certificate from PEM text or DER bytes with the platform CertificateFactory and
 * keeps only its re-encoded DER form, so both inputs end up stored the same way. Both constructors
 * go through toDER, which turns a CertificateException into IllegalArgumentException.
 * writeToParcel writes the DER, and CREATOR passes it back through the DER constructor, so a
 * parcelled copy is parsed again.
 */
package jp.co.telvezo.base;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * X.509 証明書 1 つを DER で保持するクラス
 */
public class X509Cert implements Parcelable
{
	private final byte[] mDER;

	/**
	 * @param pem PEM 形式("-----BEGIN CERTIFICATE-----" で始まるテキスト)
	 * @throws IllegalArgumentException 証明書として読めない場合
	 */
	public X509Cert(String pem)
	{
		mDER = toDER(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
	}

	/**
	 * @param der DER 形式
	 * @throws IllegalArgumentException 証明書として読めない場合
	 */
	public X509Cert(byte[] der)
	{
		mDER = toDER(new ByteArrayInputStream(der));
	}

	/**
	 * @return DER 形式のバイト列
	 */
	public byte[] getDER()
	{
		// A copy is returned, so callers cannot change the stored bytes.
		return mDER.clone();
	}

	private static byte[] toDER(InputStream in)
	{
		try
		{
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			// generateCertificate reads a single certificate from the stream.
			return factory.generateCertificate(in).getEncoded();
		}
		catch (CertificateException e)
		{
			throw new IllegalArgumentException("not a X.509 certificate.", e);
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeByteArray(mDER);
	}

	public static final Parcelable.Creator<X509Cert> CREATOR = new Parcelable.Creator<X509Cert>()
	{
		@Override
		public X509Cert createFromParcel(Parcel in)
		{
			return new X509Cert(in.createByteArray());
		}

		@Override
		public X509Cert[] newArray(int size)
		{
			return new X509Cert[size];
		}
	};
}

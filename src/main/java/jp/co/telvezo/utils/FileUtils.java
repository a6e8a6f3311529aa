/*
 * Provides a single file helper that reads at most a given number of bytes up to the first line
 * feed and decodes them as UTF-8.
 */
package jp.co.telvezo.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ファイル操作のユーティリティ
 */
public class FileUtils
{
	/**
	 * ファイルの最初の 1 行を返す。行末の改行は含まない。
	 *
	 * @param path ファイルパス
	 * @param maxLength 読み込む最大バイト数。これを超える行はここで切る
	 * @return 最初の行。空のファイルなら空文字列
	 * @throws IOException ファイルが読めない場合
	 */
	public static String readFirstLine(String path, int maxLength) throws IOException
	{
		InputStream in = new BufferedInputStream(new FileInputStream(path));
		try
		{
			byte[] buf = new byte[maxLength];
			int length = 0;
			int c;
			// Stops at maxLength bytes, end of file or the first LF, whichever comes first; the LF
			// is not stored. For a file starting with a, b, CR, LF, the buffer holds a, b, CR with
			// length 3.
			while (length < maxLength && (c = in.read()) != -1 && c != '\n')
			{
				buf[length++] = (byte) c;
			}
			// Drops a CR left by a CRLF ending, so that example yields "ab".
			if (length > 0 && buf[length - 1] == '\r')
			{
				length--;
			}
			return new String(buf, 0, length, "UTF-8");
		}
		finally
		{
			in.close();
		}
	}
}

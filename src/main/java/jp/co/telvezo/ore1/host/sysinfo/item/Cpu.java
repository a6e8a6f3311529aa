/*
 * Supplies two CPU values for system-information display, each through a ResourcedItem subclass
 * whose getValue delegates to a static get. ClockFrequency walks the per-core cpufreq directories
 * and reports the highest maximum frequency in MHz. Processor scans the cpuinfo file for the first
 * processor or model-name line. Both read files on every call and return a fallback string instead
 * of throwing.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedItem;
import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;
import jp.co.telvezo.utils.FileUtils;

/**
 * CPU 系の SysInfo 要素(ClockFrequency, Processor)をまとめたクラス
 *
 */
public class Cpu
{
	/**
	 * CPUに関する項目のリソースID
	 */
	public interface IResId extends ResourcedKey.IResId
	{
		/**
		 * Each method returns the resource ID used as the key for the matching item.
		 */
		public abstract int clockFrequency();
		public abstract int processor();

	}
	

	public static class ClockFrequency extends ResourcedItem
	{

		/** ログ出力で使用するタグ */
		private static final String TAG = ClockFrequency.class.getSimpleName();
		/**
		 * Directory name formatted with the core index; FILENAME is appended to it to reach that
		 * core's maximum-frequency file.
		 */
		private static final String DIRNAME = "sys/devices/system/cpu/cpu%d";
		private static final String FILENAME = "/cpufreq/cpuinfo_max_freq";

		/**
		 * コンストラクタ
		 *
		 * @param context このインスタンスを生成したオブジェクトのコンテキスト
		 * @param resId 値が設定済みの Key。{@ link IResId}にキーとなるメソッドを定義
		 */
		public ClockFrequency(Context context, int resId)
		{
			super(context, resId);
		}

		@Override
		public String getValue()
		{
			return get();
		}

		public static String get()
		{
			long maxFreq = -1;
			// Checks at most 32 cores, indices 0 to 31.
			for (int i = 0; i < 32; i++) {
				try {
					String dirName = String.format(DIRNAME, Integer.valueOf(i));
					File dir = new File(dirName);
					// The first missing directory ends the scan, so cores after a gap are not
					// read.
					if (!dir.exists()) {
						break;
					}

					// A core whose file cannot be read or holds a non-numeric first line is
					// skipped and leaves maxFreq unchanged.
					long freq = Long.parseLong(
							FileUtils.readFirstLine(dir + FILENAME, 65536));
					if (freq > maxFreq) {
						maxFreq = freq;
					}
				} catch (NumberFormatException e) {
					// 読めないCPUは無視して次へ
				} catch (IOException e) {
					// 読めないCPUは無視して次へ
				}
			}

			// maxFreq is still -1 only when no core gave a value, and then the result is "0" with
			// no unit.
			if(maxFreq == -1) {
				Log.e(TAG, "cpuinfo_max_freq read error.");
				return "0";
			}

			// Integer division truncates: a maximum of 1804800 gives 1804800 / 1000 = 1804 and the
			// string "1804MHz".
			String ret = Long.toString(maxFreq / 1000) + "MHz";
			Log.i(TAG, String.format("ClockFrequency.get() ret(%s).", ret));
			return ret;
		}
	}
	
	public static class Processor extends ResourcedItem
	{

		/** ログ出力で使用するタグ */
		private static final String TAG = Processor.class.getSimpleName();
		private static final String FILENAME = "proc/cpuinfo";
		private static final String DEFAULT_RETURN_VALUE = "-";


		/**
		 * コンストラクタ
		 *
		 * @param context このインスタンスを生成したオブジェクトのコンテキスト
		 * @param resId 値が設定済みの Key。{@ link IResId}にキーとなるメソッドを定義
		 */
		public Processor(Context context, int resId)
		{
			super(context, resId);
		}


		@Override
		public String getValue()
		{
			return get();
		}


		public static String get()
		{
			BufferedReader br = null;
			FileReader fr = null;
			try
			{
				// matches() must cover the whole line, and the group takes everything after the
				// colon and following whitespace, so "model name\t: Example CPU" yields "Example
				// CPU".
				Pattern pat1 = Pattern.compile("^Processor\\s*:\\s*(.*)");
				Pattern pat2 = Pattern.compile("^model name\\s*:\\s*(.*)");
				try
				{
					fr = new FileReader(FILENAME);
					br = new BufferedReader(fr);
					String str;
					while ((str = br.readLine()) != null)
					{
						Matcher matcher1 = pat1.matcher(str);
						if (matcher1.matches())
						{
							// The first line that matches either pattern wins, so which pattern
							// applies depends on which line comes first in the file.
							return matcher1.group(1);
						}
						Matcher matcher2 = pat2.matcher(str);
						if (matcher2.matches())
						{
							return matcher2.group(1);
						}
					}
					return DEFAULT_RETURN_VALUE;
				}
				finally
				{
					if (br != null)
					{
						br.close();
					}
					if (fr != null)
					{
						fr.close();
					}
				}
			}
			catch (java.io.IOException e)
			{
				// An IOException from opening, reading or closing the file, including one thrown
				// in finally after a match, gives "-".
				Log.e(TAG, "failed to read '" + FILENAME + "'." + e.toString());
				return DEFAULT_RETURN_VALUE;
			}
		}
	}

}

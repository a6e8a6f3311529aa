/*
 * Reads each CPU core's maximum frequency from sysfs and folds them into a coarse performance
 * score. computePerformanceScore asks getMaxFrequencyKHzArray, which parses the possible-CPU list
 * and reads every listed core through getMaxFrequencyKHz. A core that cannot be read or parsed
 * falls back to a default value.
 */
package jp.co.telvezo.redhorse.multiEP;

import android.text.TextUtils;
import android.util.SparseArray;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telvezo.utils.FileUtils;

//return cpu score from max frequency in kHz
public class CpuInfo
{
    private static final int FIRST_LINE_MAX_SIZE = 65536;

    public static int getMaxFrequencyKHz(int cpuNo, int def)
    {
        String path = "/sys/devices/system/cpu/cpu" + cpuNo + "/cpufreq/cpuinfo_max_freq"; 
        try {
            String line = FileUtils.readFirstLine(path, FIRST_LINE_MAX_SIZE);
            return Integer.parseInt(line);
        } catch (IOException e) { }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Reached silently on IOException and after logging on a non-numeric line, so a missing or
        // offline core yields def.
        return def;
    }

    public static SparseArray<Integer> getMaxFrequencyKHzArray(int def)
    {
        String possible = getPossible();
        if (TextUtils.isEmpty(possible)) return null;
        SparseArray<Integer> result = new SparseArray<Integer>();

        // The list holds single numbers and ranges, e.g. "0-3,5" becomes "0-3" and "5", giving
        // cores 0, 1, 2, 3 and 5.
        String[] values = possible.split(",");
        if (values == null || values.length == 0) return null;

        Pattern pattern = Pattern.compile("(\\d+)-(\\d+)");
        for (int i = 0; i < values.length; i++) {
            Matcher m = pattern.matcher(values[i]);
            try {
                if (m.find()) {
                    int num0 = Integer.parseInt(m.group(1));
                    int num1 = Integer.parseInt(m.group(2));
                    for (int j = num0; j <= num1; j++) {
                        int freq = getMaxFrequencyKHz(j, def);
                        result.put(j, freq);
                        // While the first entry is handled, def follows the last frequency read,
                        // so a later unreadable core inherits that value instead of the caller's
                        // default.
                        if (i == 0) def = freq;
                    }
                }
                else {
                    int num = Integer.parseInt(values[i], 10);
                    int freq = getMaxFrequencyKHz(num, def);
                    result.put(num, freq);
                    if (i == 0) def = freq;
                }
            } catch (NumberFormatException e) { }
        }
        return result;
    }

    public static int computePerformanceScore()
    {
        // An unreadable core counts as 1,000,000 kHz, which is 1 GHz.
        SparseArray<Integer> array = getMaxFrequencyKHzArray(1000 * 1000);
        if (array == null) return 0;
        int score = 0;
        for (int i = 0; i < array.size(); i++) {
            score += array.valueAt(i) / 1000;
        }
        // Per-core MHz values are summed, then divided by 1000. E.g. four cores at 1,800,000 kHz
        // give 7200 and a score of 7; an empty array gives 1, and only a null array gives 0.
        return Math.max(1, score / 1000);
    }

    private static String getPossible()
    {
        String path = "/sys/devices/system/cpu/possible"; 
        try {
            return FileUtils.readFirstLine(path, FIRST_LINE_MAX_SIZE);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

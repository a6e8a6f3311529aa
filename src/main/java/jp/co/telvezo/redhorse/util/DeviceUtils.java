/*
 * Static helpers that read device and platform state: the Android ID, network addresses and
 * connection type, display density, and the clock. It also checks Build fields against fixed model
 * strings for particular eyewear and wearable devices, and brings the app's task to the front.
 * Several SimpleDateFormat constants are shared by all callers through getFormatSysDateString;
 * CacheFileUtils uses NSEP_FULL_DATETIME_FORMAT to name files. The task-to-front path calls a
 * hidden ActivityManagerNative method via reflection, picking its signature by SDK level.
 */
package jp.co.telvezo.redhorse.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

import java.lang.reflect.InvocationTargetException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * デバイス関係の情報取得用ユーティリティ
 */
public class DeviceUtils {
    private static final String TAG = DeviceUtils.class.getName();

    /**
     * Returned by getNetworkType when there is no active network.
     */
    public static final int TYPE_INVALID_NETWORK = -1;
    // データフォーマット用
    private static final Locale _locale = Locale.getDefault();
    public static final SimpleDateFormat SEP_DATETIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", _locale);
    public static final SimpleDateFormat SEP_FULL_DATETIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS z Z", _locale);
    /**
     * Produces 17 digits: 4 for the year, then 2 each for month, day, hour, minute and second, and
     * 3 for milliseconds.
     */
    public static final SimpleDateFormat NSEP_FULL_DATETIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS", _locale);
    public static final SimpleDateFormat NSEP_DATETIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", _locale);
    public static final SimpleDateFormat NSEP_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", _locale);
    public static final SimpleDateFormat EXIF_DATETIME_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", _locale);
    /**
     * "SS" prints two fractional-second digits, and "Z" prints a numeric offset such as +0900.
     */
    public static final SimpleDateFormat ISO8601_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZ", _locale);

    /**
     * デバイスIDを取得
     *
     * @return デバイスID
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID is reported as the literal "emulator".
        return TextUtils.isEmpty(androidId) ? "emulator" : androidId;
    }

    /**
     * デバイス名を取得
     *
     * @return デバイス名
     */
    public static String getModelName() {
        return Build.MODEL;
    }


    /**
     * 端末に現在与えられているすべてのIPアドレスを取得します
     *
     * @return 端末の持つ全IPアドレスリスト
     */
    public static List<InetAddress> getIPList() {
        List<InetAddress> address = new ArrayList<>();

        try {
            //ネットワークインターフェース情報を取得
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {

                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {

                    //IPアドレス取得
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    //不要なアドレス除去
                    if (inetAddress.isLoopbackAddress()) {
                        continue;
                    } else if (inetAddress.isLinkLocalAddress()) {
                        continue;
                    }

                    if (inetAddress instanceof Inet6Address) {

                        Inet6Address inet6Address = (Inet6Address) inetAddress;

                        // IPv4射影アドレスを弾く
                        if (inet6Address.isIPv4CompatibleAddress()) {
                            continue;
                        }

                        address.add(inetAddress);

                    } else {
                        address.add(inetAddress);
                    }

                }
            }

        } catch (SocketException se) {
            Log.e(TAG, se.getMessage(), se);
        }

        return address;
    }

    /**
     * 端末に現在与えられているIPアドレスの中で、<br>
     * ループバックアドレスを除いた最初のIPv4アドレスを返します。
     * <p>
     * IPv4が無い場合は、<br>
     * ループバックアドレスを除いた最後のアドレスを返します。
     * <p>
     * 該当するアドレスが無い場合は空文字列を返します。
     *
     * @return　IPv4なら192.168.1.1、それ以外でも1111:2222:3333:4444:5555:6666:7777:8888など
     */
    public static String getIP() {

        String ip = "";

        try {
            //ネットワークインターフェース情報を取得
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {

                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {

                    //IPアドレス取得
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    //不要なアドレス除去
                    if (inetAddress.isLoopbackAddress()) {
                        continue;
                    }

                    // IPv4アドレスを取得
                    if (inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }

                    //予備
                    ip = inetAddress.getHostAddress();

                }
            }

        } catch (SocketException se) {
            Log.e(TAG, se.getMessage(), se);
        }

        return ip;
    }

    /**
     * ネットワークタイプを取得
     *
     * @param context コンテキスト
     * @return ネットワークタイプ
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, hence the null checks in
        // this and the next two methods.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // The value is one of the ConnectivityManager TYPE_ constants, or -1 when there is no
        // active network.
        return networkInfo != null ? networkInfo.getType() : TYPE_INVALID_NETWORK;
    }

     /**
     * ネットワークタイプ名を取得
     *
     * @param context コンテキスト
     * @return ネットワークタイプ
     */
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null ? networkInfo.getTypeName() : "";
    }

    /**
     * ネット接続状態取得
     *
     * @param context コンテキスト
     * @return true 接続済 / false ネット接続不可
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as not connected.
        return networkInfo != null ? networkInfo.isConnected() : false;
    }

    /**
     * フォント拡大率取得
     *
     * @param context コンテキスト
     * @return 拡大率
     */
    public static float getScaledDensity(Context context) {
        // getMetrics fills metrics from the default display; scaledDensity includes the user's
        // font-size setting.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        return metrics.scaledDensity;
    }


    /**
     * タイムゾーンID取得
     *
     * @return タイムゾーンID
     */
    public static String getTimezoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * システム時刻を取得する。
     *
     * @return システム時刻
     */
    public static Date getSysDate() {
        long sysDate = System.currentTimeMillis();
        return new Date(sysDate);
    }

    /**
     * フォーマット指定したシステム時刻文字列を取得する。
     *
     * @param dateFormat フォーマット
     * @return システム時刻文字列
     */
    public static String getFormatSysDateString(SimpleDateFormat dateFormat) {
        return dateFormat.format(getSysDate());
    }

    /**
     * UNIXタイムスタンプを取得する。
     * @return
     */
    public static String getSysUDateString() {
        // Milliseconds are truncated to whole seconds; for example 1999 ms gives "1".
        long utime = System.currentTimeMillis() / 1000L;
        return String.valueOf(utime);
    }

    /**
     * 本アプリを前面に表示する。
     *
     * @param activity アクティビティ
     */
    public static void moveActivityToFront(Activity activity) {
        // Passes the application context and this activity's own task id to the reflective
        // overload.
        DeviceUtils.moveTaskToFront(activity.getApplicationContext(), activity.getTaskId());
    }

    /**
     * 本アプリを前面に表示する。
     *
     * @param context アプリケーションコンテキスト
     */
    public static void moveTaskToFront(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Inspects at most 10 running tasks. A task matches when its top activity's class name
        // contains this package name, and only the first match is moved.
        for (final ActivityManager.RunningTaskInfo info : activityManager.getRunningTasks(10)) {
            if (info.topActivity.getClassName().contains(context.getPackageName())) {
                DeviceUtils.moveTaskToFront(context, info.id);
                break;
            }
        }
    }

    /**
     * 本アプリを前面に表示する。
     *
     * @param context アプリケーションコンテキスト
     * @param taskId アクティビティのタスクID
     */
    private static void moveTaskToFront(Context context, int taskId) {
        try {
            // 非公開APIをリフレクションで呼び出す
            final Object am = context.getClassLoader().loadClass("android.app.ActivityManagerNative")
                    .getMethod("getDefault").invoke(null);
            final Class<?> amClass = am.getClass();
            // The method signature depends on the SDK level: Gingerbread takes (taskId); Honeycomb
            // through Ice Cream Sandwich MR1 take (taskId, flags = 0); later levels take (taskId,
            // 0, null options Bundle).
            switch (Build.VERSION.SDK_INT) {
                case Build.VERSION_CODES.GINGERBREAD:
                case Build.VERSION_CODES.GINGERBREAD_MR1:
                {
                    amClass.getMethod("moveTaskToFront", int.class)
                            .invoke(am, taskId);
                    break;
                }
                case Build.VERSION_CODES.HONEYCOMB:
                case Build.VERSION_CODES.HONEYCOMB_MR1:
                case Build.VERSION_CODES.HONEYCOMB_MR2:
                case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
                case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                {
                    amClass.getMethod("moveTaskToFront", int.class, int.class)
                            .invoke(am, taskId, 0);
                    break;
                }
                default:
                {
                    amClass.getMethod("moveTaskToFront", int.class, int.class, Bundle.class)
                            .invoke(am, taskId, 0, null);
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * バージョン番号を取得します。
     *
     * @param context アプリ実行コンテキスト
     * @return バージョン名
     */
    public static String getVersionName(Context context) {
        // "0.0" is returned only when the package lookup throws.
        String versionName = "0.0";
        try {
            PackageManager pManager = context.getPackageManager();
            PackageInfo pInfo = pManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // 何もしない
        }
        return versionName;
    }

    /**
     * TelepathyJumper用
     * ＮＴ３２アラレ（ドドド）（テレパシージャンパ←→アラレ）
     * Build.MANUFACTURER  = "Telepathy Japan"
     * Build.BRAND         = "chipsip"
     * Build.MODEL         = "TPC007-B"
     * Build.PRODUCT       = "nt32_arale"
     * @return true/false
     */
    public static boolean isTelepathyJumpber() {
        // All four Build fields must match exactly. Calling equals on the literal means a null
        // Build field simply yields false.
        return "TPC007-B".equals(Build.MODEL) &&
                "Telepathy Japan".equals(Build.MANUFACTURER) &&
                "chipsip".equals(Build.BRAND) &&
                "nt32_arale".equals(Build.PRODUCT);
    }

    /**
     * Telepathy Walker用
     * Build.MODEL         = "TPC008-*"
     * Build.MANUFACTURER  = "Telepathy Japan"
     * @return true/false
     */
    public static boolean isTelepathyWalker() {
        // A null guard is needed here because startsWith is called on MODEL itself.
        if (Build.MODEL == null) {
            return false;
        }
        // Any model beginning "TPC008-" matches, provided the manufacturer matches exactly.
        return Build.MODEL.startsWith("TPC008-") && "Telepathy Japan".equals(Build.MANUFACTURER);
    }

    /**
     * Telepathy Jumper または Telepathy Walker の判定
     * @return true/false
     */
    public static boolean isTelepathyJapan() {
        // True for either device family detected above.
        return  isTelepathyJumpber() || isTelepathyWalker();
    }

    /**
     * FHMD001用判定
     * Build.MODEL  = "FHMD001"
     * Build.MANUFACTURER  = "FUJITSU"
     * Build.BRAND         = "FUJITSU"
     * Build.PRODUCT       = "FHMD001"
     * @return true/false
     */
    public static boolean isFujitsuHmd() {
        return "FHMD001".equals(Build.MODEL) &&
                "FUJITSU".equals(Build.MANUFACTURER) &&
                "FUJITSU".equals(Build.BRAND) &&
                "FHMD001".equals(Build.PRODUCT);
    }

    /**
     * Moverio BT200用判定
     * Build.MODEL = "embt2"
     * Build.MANUFACTURER = "EPSON"
     * @return true/false
     */
    public static boolean isMoverioBT200() {
        return "embt2".equals(Build.MODEL) &&
               "EPSON".equals(Build.MANUFACTURER);
    }

    /**
     * Moverio Pro BT-2000用判定
     * Build.MODEL = "bt2pro"
     * Build.MANUFACTURER = "EPSON"
     * @return true/false
     */
    public static boolean isMoverioProBT2000() {
        return "bt2pro".equals(Build.MODEL) &&
               "EPSON".equals(Build.MANUFACTURER);
    }

    /**
     * Moverio BT300用判定
     * Build.MODEL = "EMBT3C"
     * Build.MANUFACTURER = "EPSON"
     * @return true/false
     */
    public static boolean isMoverioBT300() {
        return "EMBT3C".equals(Build.MODEL) &&
                "EPSON".equals(Build.MANUFACTURER);
    }

    /**
     * Same check as isMoverioBT300 but with model "EMBT3S".
     */
    public static boolean isMoverioBT350() {
        return "EMBT3S".equals(Build.MODEL) &&
                "EPSON".equals(Build.MANUFACTURER);
    }

    /**
     * Optinvent ORA-1判定
     * Build.DISPLAY = "Optinvent ORA-1*"
     * @return true/false
     */
    public static boolean isOptinventOra1() {
        // A null guard is needed because startsWith is called on DISPLAY.
        if(Build.DISPLAY == null) {
            return false;
        }
        return Build.DISPLAY.startsWith("Optinvent ORA-1");
    }

    /**
     * Matches on BRAND and DEVICE, with the brand compared case-sensitively as "Vuzix".
     */
    public static boolean isVuzixM100() {
        return "Vuzix".equals(Build.BRAND) &&
               "m100".equals(Build.DEVICE);
    }

    public static boolean isVuzixM300() {
        return "vuzix".equals(Build.MANUFACTURER) &&
               "vm300".equals(Build.DEVICE) &&
               "M300".equals(Build.MODEL);
    }

    public static boolean isVuzixM400() {
        // The manufacturer is accepted in either capitalization, but DEVICE and MODEL must match
        // exactly.
        return ("vuzix".equals(Build.MANUFACTURER) || "Vuzix".equals(Build.MANUFACTURER)) &&
               "m400".equals(Build.DEVICE) &&
               "Vuzix M400".equals(Build.MODEL);
    }

    /**
     * Only MODEL is checked.
     */
    public static boolean isAceReal0100() {
        return "AceReal0100".equals(Build.MODEL);
    }

    public static boolean isSonySmartEyeglassConnected(Context context) {

        // Without the Bluetooth connect permission, returns false before touching any Bluetooth
        // API.
        if (!UserPermissionUtils.hasBluetoothConnectPermission(context)) {
            Log.e(TAG, "not have BLUETOOTH_CONNECT permission.");
            return false;
        }

        // getDefaultAdapter returns null on devices without Bluetooth.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            return false;
        }
        Set<BluetoothDevice> btDeviceSet = btAdapter.getBondedDevices();
        if (btDeviceSet == null) {
            return false;
        }
        // Returns true at the first bonded device that passes isSonySmartEyeglass. Bonded means
        // paired, not necessarily connected.
        for (BluetoothDevice bt : btDeviceSet) {
            Log.d(TAG, bt.getName());
            if (isSonySmartEyeglass(context, bt)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSonySmartEyeglass(Context context, BluetoothDevice bluetoothDevice) {
        // The device name must equal "SmartEyeglass" exactly, and the extension library must
        // report a connected accessory. That second check does not look at bluetoothDevice, so any
        // bonded device with this name qualifies once any accessory is connected.
        return "SmartEyeglass".equals(bluetoothDevice.getName()) && ExtensionUtils.areAnyAccessoriesConnected(context);
    }
}

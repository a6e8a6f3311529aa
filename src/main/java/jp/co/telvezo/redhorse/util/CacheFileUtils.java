/*
 * Builds timestamp-named file paths in either an internal camera directory or the app's external
 * downloads directory. It empties those same directories on background executors and totals the
 * internal one's size against a 1 GiB cap. makeCacheFile and the clear workers share these two
 * locations, and limitCheck reads only the internal one. The deleteAll methods return before any
 * file is removed, so callers cannot rely on the directory being empty afterwards.
 */
package jp.co.telvezo.redhorse.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.telvezo.redhorse.R;

public class CacheFileUtils {
    private static final String TAG = CacheFileUtils.class.getName();

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_APK = 3;
    /**
     * 1024 * 1024 * 1024 = 1073741824 bytes, which still fits in an int before it is widened to
     * long.
     */
    private static final long CACHE_SIZE_LIMIT = 1024 * 1024 * 1024;    // 1G

    /**
     * Only the path is built; no file is created. The name is the current time as 17 digits
     * (yyyyMMddHHmmssSSS), then "." and the extension. Two calls in the same millisecond get the
     * same name. Null when the APK directory is unavailable.
     */
    public static File makeCacheFile(Context context, int type, String extension){
        File destDir;
        // Any type other than TYPE_APK, including TYPE_IMAGE and unknown values, goes to the
        // internal camera directory.
        if(type != TYPE_APK){
            destDir = new File(context.getFilesDir(), context.getString(R.string.dir_camera));
        } else {
            // getExternalFilesDir returns null when shared storage is unavailable, which is why
            // the null check below exists.
            destDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        }
        if(destDir == null) {
            return null;
        }
        if(!destDir.exists()) {
            // mkdir creates only the last path level, and its result is not checked.
            destDir.mkdir();
        }
        SimpleDateFormat date = DeviceUtils.NSEP_FULL_DATETIME_FORMAT;
        String fname = DeviceUtils.getFormatSysDateString(date) + "." + extension;

        return new File(destDir, fname);
    }

    /**
     * キャッシュを削除
     * サービス起動
     * */
    public static void deleteAllCacheFile(Context context){
        File dest = new File(context.getFilesDir(), context.getString(R.string.dir_camera));
        // Each call creates a new pool, and the deletion runs on it asynchronously, so this method
        // returns at once.
        ExecutorService exe = Executors.newCachedThreadPool();
        exe.submit(new CacheFileClearService(dest));
    }

    /**
     * APKファイルを削除
     * サービス起動
     * */
    public static void deleteAllApkFile(Context context){
        ExecutorService exe = Executors.newCachedThreadPool();
        exe.submit(new apkFileClearWorker(context));
    }


    /**
     * キャッシュの残量を確認
     * @return boolean
     * */
    public static boolean limitCheck(Context context) {
        File dest = new File(context.getFilesDir(), context.getString(R.string.dir_camera));
        if (!dest.exists()) {
            return true;
        }
        long size = 0L;
        // Only direct children are summed, so for a subdirectory only the directory entry's own
        // length counts, not its contents.
        for (File file : dest.listFiles()) {
            size += file.length();
        }
        // A total exactly equal to 1073741824 bytes already reports the limit as reached.
        if(size < CACHE_SIZE_LIMIT){
            //容量問題なし
            return true;
        }else {
            //容量制限に達した
            return false;
        }
    }

    /**
     * Deletes every direct child of the directory given at construction and logs whether all
     * deletions succeeded.
     */
    public static class CacheFileClearService implements Runnable{
        File _cacheDir;

        public CacheFileClearService(File path){
            _cacheDir = path;
        }

        @Override
        public void run() {
            boolean result = true;
            Log.d(TAG, "CacheFileClearService.run()");
            if(!_cacheDir.exists()) {
                Log.d(TAG, "Cache File is Not Found.");
                return;
            }
            for (File file : _cacheDir.listFiles()) {
                Log.d(TAG, "Delete : " + file.toString());
                // The delete call comes before the && so every file is still attempted after an
                // earlier failure.
                result = file.delete() && result;
            }

            if(result){
                Log.d(TAG, "Complete!");
            }else {
                Log.d(TAG, "Failed Cache Clea");
            }
        }
    }

    /**
     * Empties the app's external downloads directory, where makeCacheFile places TYPE_APK files.
     */
    private static class apkFileClearWorker implements Runnable{
        private Context context;
        public apkFileClearWorker (Context context) {
            this.context = context;
        }
        @Override
        public void run() {
            File externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if(externalDir == null || !externalDir.exists()){
                Log.d(TAG, "apk isn't Exist");
                return;
            }
            // If the path exists but is not a directory, the path itself is deleted instead.
            if(externalDir.isDirectory()) {
                for (File child : externalDir.listFiles()) {
                    child.delete();
                }
            }else{
                externalDir.delete();
            }
            // The Context reference is dropped once the work is done.
            context = null;
        }
    }
}

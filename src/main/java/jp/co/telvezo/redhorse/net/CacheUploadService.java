/*
 * Uploads cached JPEG files listed in a local database to a server one at a time and reports
 * progress to a bound client through a callback. A client binds and registers an API key and two
 * ids through the stub. That creates a single-thread executor and queues up to ten pending
 * database records as UploadTask objects, and each later notification rescans the database. Each
 * task posts its file with JSON metadata built from the EXIF date and a SHA-256 checksum. On
 * success it deletes the file and record, on a retryable failure it schedules a delayed rescan
 * through a Handler, and on a session error it shuts uploading down. The executor, current file,
 * in-flight call and callback are each guarded by their own lock object.
 */
package jp.co.telvezo.redhorse.net;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.gadget.DatabaseAdapter;
import jp.co.telvezo.redhorse.util.ChecksumUtil;
import jp.co.telvezo.redhorse.util.DeviceUtils;
import jp.co.telvezo.redhorse.util.FileUtils;
import jp.co.telvezo.redhorse.util.LogUtils;
import jp.co.telvezo.redhorse.util.UserPermissionUtils;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * キャッシュファイルをアップロードする Service.
 * <br/><br/>
 * 以下の順番に呼び出すことで、Service内でキャッシュファイルのアップロード処理が動作します。<br/>
 * まずはサービスをバインドして、{@link ICacheUploadService.Stub#registerForInformation(String, String, String)}で 
 * カギとなる各種IDをServiceに登録します。<br/>
 * 次に、{@link ICacheUploadService.Stub#notifyUpdating()}を呼び出します。ですので、キャッシュファイルが追加される度に呼び出す<br/>
 * Listener、例えば{@link android.database.ContentObserver#onChange(boolean)}などに
 * {@link ICacheUploadService.Stub#notifyUpdating()}を呼び出す処理を実装します。<br/>
 * これによりアップロード処理が開始され、アップロード完了後は自動的に次のキャッシュファイルがあるかを確認し、有れば
 * アップロードを再開するようになります。<br/>
 * <br/>
 * また、コールバックとして{@link ICacheUploadServiceCallback}をServiceに渡すことができます。<br/>
 * これによって、アップロードの状態をListen出来るようになります。<br/>
 * <br/>
 * アップロードを終了するには、{@link ICacheUploadService.Stub#shutdownUploading()}を呼び出します。<br/>
 * これによって、実行中のアップロード処理は即時キャンセルされ、後は何もしなくなります。<br/>
 * <br/>
 * また、{@link ICacheUploadService.Stub#shutdownUploading()}を呼び出してServiceのアップロード処理をキャンセルされた後<br/>
 * {@link ICacheUploadService.Stub#notifyUpdating()}を呼び出していない状態で、再ログイン等で条件が代わり、再びアップロードを<br/>
 * 再開したい場合は、{@link ICacheUploadService.Stub#registerForInformation(String, String, String)}のみを呼び出すのではなく
 * {@link ICacheUploadService.Stub#notifyUpdating()}も続けて呼び出します。<br/>
 * ただし、この場合{@link ICacheUploadService.Stub#shutdownUploading()}を呼び出した後で
 * {@link ICacheUploadService.Stub#registerForInformation(String, String, String)}が呼ばれていなければ
 * アップロードは行われないので注意してください。<br/>
 * 
 */
public class CacheUploadService extends Service{

    private static final String TAG = CacheUploadService.class.getSimpleName();

    /**
     * 画像ファイルアップロード用のAPIのパス値。
     */
    public static final String UPLOAD_API = "/work_record/file_upload";
    
    /**
     * udb上に存在するFullPath文字列を保持する。
     * Putする場合は以下のようにexra名をKeyにして、文字列のファイルフルパスをsetするようにすると良い。<br/>
     * loadImageProcess.putExtra(CacheUploadService.EXTRA_UPLOAD_FILE, filePath);
     */
    public static final String EXTRA_UPLOAD_FILE = "uploadFile";

    /**
     * レスポンスのキー。
     */
    private static final String RESPONSE_KEY_RESULT = "result";
    private static final String RESPONSE_KEY_ERROR_CODE = "error_code";

    /**
     * レスポンスのバリューのエラー値。
     */
    private static final String RESPONSE_VALUE_ERROR = "error";


    /**
     * Guards _serviceCallback and every call made through it, and also wraps the rescan and
     * shutdown sequences in the stub, so a callback cannot be replaced while another thread is
     * invoking it.
     */
    private final Object _interfaceLock = new Object();

    /**
     * アップロードタスクをスケジューリングするQueueの最大サイズ。
     */
    private static final int MAXIMUM_QUEUE = 10;

    /**
     * 「通常のスケジューリングのインターバル」（msec）
     */
    private static final long NORMAL_INTERVAL_MILLIS = 3000L;

    /**
     * 「APIコールエラー発生時のリトライのインターバル」（msec）
     */
    private static final long RETRY_INTERVAL_MILLIS = 10000L;


    /**
     * アップロード処理の結果を表す。
     */
    private enum FileUploadResult {
        /**
         * Ordinals matter: the retry branch of UploadTask.run sends result.ordinal() as the error
         * type, so NETWORK_ERROR goes out as 1 and TIME_OUT as 4; reordering these constants
         * changes what the callback receives.
         */
        SUCCEEDED,
        NETWORK_ERROR,
        RETRY,
        SESSION_ERROR,
        TIME_OUT

    }

    /**
     * アップロードのContent-Type
     */
    private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");


    /**
     * Device serial sent in the X-Oss-Serial-Number header; read in onCreate and read again by
     * fileUpload whenever it is null or empty.
     */
    private String _serial;

    /**
     * Set by registerForInformation; the two ids select which database cache records are queued
     * and counted, and the key is sent as the X-Oss-Api-Key header.
     */
    private String _apiKey = null;
    private String _companyCode = null;
    private String _uniqueId = null;

    /**
     * Last counted number of pending records, reported to the callback; -1 means not counted yet
     * or uploading was shut down.
     */
    private long _remainingFileCount = -1l;


    /**
     * Replaced on each registration; the Handler posts delayed rescans (_createNextTask) after an
     * upload, and removeCallbacksAndMessages(null) before each post keeps at most one rescan
     * pending.
     */
    private Handler _handler = null;
    private Runnable _createNextTask = null;


    /**
     * Binder to communicate between this service and a client.
     */
    private final ICacheUploadService.Stub _cacheUploadServiceStub = new ICacheUploadService.Stub() {

        // Becomes true only after a registration passes its null checks and is never reset, so
        // after shutdownUploading notifyUpdating still proceeds but finds no executor until
        // registerForInformation recreates it.
        private boolean _registered = false;

        @Override
        public boolean registerForInformation(
                String apiKey, String companyCode, String uniqueId) throws RemoteException {
            Log.d(TAG, "registerInformationToUpload");

            if(null == apiKey){
                Log.e(TAG, "apiKey must be not null.");
                return false;
            }
            if(null == companyCode){
                Log.e(TAG, "companyCode must be not null.");
                return false;
            }
            if(null == uniqueId){
                Log.e(TAG, "uniqueId must be not null.");
                return false;
            }

            _apiKey = apiKey;
            _companyCode = companyCode;
            _uniqueId = uniqueId;

            // The executor has one core and one maximum thread and uses _uploadTaskQueue as its
            // work queue, so the first task runs at once and later ones wait in priority order. It
            // is created only when missing: a repeat registration reuses it, while one after
            // shutdownUploading builds a new one.
            synchronized (_lockForServiceExecutor) {
                if(null == _serviceExecutor){
                    _serviceExecutor = new ThreadPoolExecutor(
                            1, 1, 0L, TimeUnit.MILLISECONDS, _uploadTaskQueue);

                }
            }

            // new Handler() binds to the Looper of the calling thread, so the rescans it later
            // posts run on that thread rather than on the upload worker.
            _handler = new Handler();
            _createNextTask = new Runnable() {
                @Override
                public void run() {
                    queueRemainingFiles(_companyCode, _uniqueId);
                }
            };

            /*
             * This should be called after initialization of _serviceExecutor.
             */
            queueRemainingFiles(_companyCode, _uniqueId);

            _registered = true;


            return true;
        }

        @Override
        public void notifyUpdating() throws RemoteException {
            Log.d(TAG, "notifyUpdating");

            if(!_registered){
                Log.e(TAG, "There are no information to upload. You need call #registerForInformation");
                return;
            }

            // Recount before reporting so the callback sees records added since the last upload;
            // the rescan then queues any of them not already waiting or running, at most ten per
            // scan.
            _remainingFileCount = countCacheFiles();

            invokeOnCurrentStatus();

            synchronized (_interfaceLock) {
                try {
                    queueRemainingFiles(_companyCode, _uniqueId);

                } catch (IllegalArgumentException e){
                    // An IllegalArgumentException from the scan is printed rather than thrown back
                    // to the caller of the stub.
                    e.printStackTrace();

                }
            }
        }

        @Override
        public void shutdownUploading() throws RemoteException {
            Log.d(TAG, "shutdownUploading");

            // Reset before the registration check, so even an unregistered shutdown makes later
            // status reports show -1.
            _remainingFileCount = -1l;

            if(!_registered){
                return;
            }

            synchronized (_interfaceLock) {
                // Steps run from the outside in: clear the waiting tasks so the worker picks up
                // nothing new, cancel the in-flight HTTP call so the worker stops waiting on it,
                // then shutdownNow interrupts the worker and the executor is dropped; with it
                // null, queueRemainingFiles and any rescan still pending do nothing.
                _uploadTaskQueue.clear();
                synchronized (_lockForCurrentCall) {
                    if(null != _currentCall){
                        _currentCall.cancel();
                    }
                }
                synchronized (_lockForServiceExecutor) {
                    if(null != _serviceExecutor){
                        _serviceExecutor.shutdownNow();
                        _serviceExecutor = null;
                    }
                }
            }
        }

        @Override
        public void setCallback(ICacheUploadServiceCallback callback) throws RemoteException {
            Log.d(TAG, String.format("setCallback(%s)", callback));

            synchronized (_interfaceLock) {
                // The new callback immediately gets the last known count (-1 before any count), so
                // a client attaching mid-upload sees the current state without waiting for the
                // next upload.
                _serviceCallback = callback;

                invokeOnCurrentStatus();
            }

        }

    };


    /**
     * Work queue of the executor, ordered by CompareUploadTask; the initial capacity of 10 is not
     * a limit, as the queue grows as needed. It holds only waiting tasks, since the running one
     * has already been taken off by the worker.
     */
    private final PriorityBlockingQueue<Runnable> _uploadTaskQueue =
            new PriorityBlockingQueue<Runnable>(10, new CompareUploadTask());

    private Object _lockForServiceExecutor = new Object();
    /**
     * Null until the first registration and again after shutdownUploading; every read and write
     * happens under _lockForServiceExecutor.
     */
    private ThreadPoolExecutor _serviceExecutor = null;


    /**
     * Path of the file the worker is uploading, or null; cacheItemIsAlreadyRegistered checks it
     * because the running task is no longer in _uploadTaskQueue.
     */
    private String _currentUploadFile = null;
    private Object _lockForCurrentUploadFile = new Object();

    /**
     * Client callback; while it is null, progress events are only logged.
     */
    private ICacheUploadServiceCallback _serviceCallback = null;


    /**
     * HTTP call in progress, kept so shutdownUploading can cancel it.
     */
    private Call _currentCall = null;
    private Object _lockForCurrentCall = new Object();

    @Override
    public void onCreate() {
        // getSerial may return an empty string here, which fileUpload then tries to replace before
        // each request.
        _serial = getSerial();
        Log.d(TAG, "device serial=[" + _serial +"]");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Every bind gets the same stub instance, so all clients share one registration, one
        // callback slot and one upload queue.
        return _cacheUploadServiceStub;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // With START_NOT_STICKY a started service is not recreated after its process is killed;
        // the work is driven through the bound stub instead.
        return START_NOT_STICKY;
    }

    /**
     * Managementで認識されているが未アップロード状態のファイルを登録する。
     */
    private void queueRemainingFiles(String companyCode, String uniqueId) {
        Log.d(TAG , "queueRemainingFiles");

        // Without an executor (before registration or after shutdown) nothing is queued, which is
        // why registerForInformation creates the executor before its first scan.
        synchronized (_lockForServiceExecutor ) {
            if(null == _serviceExecutor){
                Log.e(TAG, "_serviceExecutor is null.");
                return;

            }
        }

        DatabaseAdapter dbAdapter = new DatabaseAdapter(getApplicationContext());
        // At most MAXIMUM_QUEUE (10) records are read per scan; with 25 pending files the first
        // scan queues 10, and the scans that follow each upload read the database again as records
        // are removed.
        List<DatabaseAdapter.CacheItem> cacheItemList =
                dbAdapter.getCache(companyCode, uniqueId, MAXIMUM_QUEUE);
        if(null == cacheItemList){
            Log.d(TAG, "There are no CacheItem.");
            return;
        }

        UploadTask newUploadTask = null;

        // Executing under the executor lock keeps shutdownUploading from shutting down and nulling
        // the executor in the middle of this loop.
        synchronized (_lockForServiceExecutor) {
            for (DatabaseAdapter.CacheItem cacheItem : cacheItemList) {
                if(null == cacheItem){
                    Log.e(TAG, "c must be not null.");
                    continue;
                }
                // Records whose path is already waiting or running are skipped, so repeated
                // notifications do not queue the same file twice.
                if(cacheItemIsAlreadyRegistered(cacheItem)){
                    continue;
                }

                newUploadTask = cacheItemToUploadTask(cacheItem);
                if(null != newUploadTask){

                    // While the single worker thread does not yet exist, execute starts it with
                    // this task; later tasks go into _uploadTaskQueue.
                    _serviceExecutor.execute(newUploadTask);
                }
            }
        }

        Log.d(TAG, "cacheSize=" + cacheItemList.size() + " queueSize=" + _uploadTaskQueue.size());
    }

    /**
     * _uploadTaskQueueにCacheItemのレコードが既存しているかを判断する。
     * @param cacheItem 対象のCacheItem
     * @return true:Queueに含まれている。
     */
    private boolean cacheItemIsAlreadyRegistered(DatabaseAdapter.CacheItem cacheItem) {
        // A record is identified by its cache name, the full file path used by UploadTask,
        // compared first with the file being uploaded now.
        synchronized (_lockForCurrentUploadFile) {
            if(null != _currentUploadFile){
                if(_currentUploadFile.equals(cacheItem.getCacheName())){

                    return true;
                }
            }

        }

        int queueSize = _uploadTaskQueue.size();
        if(0 == queueSize){
            return false;
        }

        // toArray takes a snapshot, so the worker taking tasks concurrently does not disturb the
        // loop; the cast holds because only UploadTask objects are passed to the executor.
        Object[] tasks = _uploadTaskQueue.toArray();
        for (Object iTask : tasks) {
            UploadTask task = (UploadTask)iTask;

            if(task._fullFilePath.equals(cacheItem.getCacheName())){
                /*
                 * Already registered.
                 */
                return true;

            }
        }

        return false;
    }


    /**
     * Returns null, and the caller skips the record, when the cache name is null or empty;
     * otherwise builds a normal-priority task from the record id and path.
     */
    private UploadTask cacheItemToUploadTask(DatabaseAdapter.CacheItem cacheItem){
        if(null == cacheItem){
            Log.e(TAG, "cacheItem must be not null.");
            return null;
        }

        String cacheName = cacheItem.getCacheName();
        if(null == cacheName){
            Log.e(TAG, "cacheName returns null.");
            return null;
        }
        if(cacheName.isEmpty()){
            Log.e(TAG, "cacheName must be not empty string.");
            return null;
        }

        UploadTask newUploadTask = new UploadTask(cacheItem.getId(), cacheName, UploadTask.PRIORITY_NORMAL);

        return newUploadTask;

    }


    private void invokeOnStartToUpload(){
        Log.d(TAG, "invokeOnStartToUpload");

        // Recounted before the record is removed, so the number includes the file now starting:
        // with 3 pending records the client gets 3 here and 2 after success.
        _remainingFileCount = countCacheFiles();

        synchronized (_interfaceLock) {

            if(null == _serviceCallback){
                Log.d(TAG, "_serviceCallback is null.");
                return;
            }
            try {
                _serviceCallback.onStartToUpload(_remainingFileCount);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void invokeOnSucceededToUpload(){
        Log.d(TAG, "invokeOnSucceededToUpload");

        // Recounted after UploadTask.run has removed the record, so the uploaded file is no longer
        // included.
        _remainingFileCount = countCacheFiles();

        synchronized (_interfaceLock) {

            if(null == _serviceCallback){
                Log.d(TAG, "_serviceCallback is null.");
                return;
            }
            try {
                _serviceCallback.onSucceededToUpload(_remainingFileCount);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports the stored count without querying the database.
     */
    private void invokeOnCurrentStatus(){
        Log.d(TAG, "invokeOnCurrentStatus");
        synchronized (_interfaceLock) {

            if(null == _serviceCallback){
                Log.d(TAG, "_serviceCallback is null.");
                return;
            }
            try {

                _serviceCallback.onCurrentStatus(_remainingFileCount);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards the HTTP status and the server's numeric error_code from a response whose result
     * was error.
     */
    private void invokeOnFileUploadError(int httpResponseCode, int serverResponseErrorCode) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        synchronized (_interfaceLock) {

            if(null == _serviceCallback){
                Log.d(TAG, "_serviceCallback is null.");
                return;
            }
            try {
                _serviceCallback.onFileUploadError(httpResponseCode, serverResponseErrorCode);

            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }

    private void invokeOnNetworkErrorOnUploading(int errorType){
        Log.d(TAG, "invokeOnNetworkErrorOnUploading");
        synchronized (_interfaceLock) {
            if(null == _serviceCallback){
                Log.d(TAG, "_serviceCallback is null.");
                return;
            }
            try {
                // Sends the count stored at the start of this upload, since no recount is made on
                // failure.
                _serviceCallback.onNetworkErrorOnUploading(_remainingFileCount, errorType);

            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * まだアップロードされていないファイル（managementに認識はされているが未クレームの状態）
     * の数を返す
     */
    private long countCacheFiles() {
        // Counts pending records for the registered ids; before any registration both ids are
        // null.
        DatabaseAdapter dbAdapter = new DatabaseAdapter(getApplicationContext());
        long count = dbAdapter.getCacheCount(_companyCode, _uniqueId);

        Log.d(TAG, String.format("%d files is remaining in the database.", count));

        return count;
    }


    /**
     * Orders by ascending priority value, so PRIORITY_NORMAL (0) is taken from the executor queue
     * before PRIORITY_RETRY (1).
     */
    private class CompareUploadTask<T extends UploadTask> implements Comparator<T> {
        @Override 
        public int compare(T t, T t2) {
            return t.getPriority() - t2.getPriority();
        }
    }

    /**
     * アップロードのタスクをあらわす。
     */
    public class UploadTask implements Runnable {

        /**
         * The path also identifies the task in cacheItemIsAlreadyRegistered and selects the record
         * that removeRecord deletes.
         */
        private final int _recordId;
        private final String _fullFilePath;
        private final int _priority;

        public static final int PRIORITY_NORMAL = 0;
        public static final int PRIORITY_RETRY = 1;

        /**
         * A null path is rejected here, so later equals calls on _fullFilePath cannot hit a null.
         */
        public UploadTask(int recordId, String fullFilePath, int priority) {
            if(null == fullFilePath){
                throw new IllegalArgumentException("fullFilePath must be not null.");
            }

            _recordId = recordId;
            _fullFilePath = fullFilePath;
            _priority = priority;
        }

        public int getPriority() {
            return _priority;
        }

        @Override
        public void run() {
            Log.d(TAG, "run");

            // Published first so a rescan during the upload sees this file as already registered.
            synchronized (_lockForCurrentUploadFile) {
                _currentUploadFile = _fullFilePath;
            }

            File uploadFile = new File(_fullFilePath);
            if(!uploadFile.exists()){
                /*
                 * ファイルが削除されたなどにより、ファイルが存在しない場合はdbのレコードだけを削除する。
                 */

                Log.e(TAG, String.format("%s is not exists. Remove the record of the file.", _fullFilePath));

                // The stale record is removed without a callback and without a rescan; the next
                // waiting task, if any, runs after this one.
                removeRecord(_fullFilePath);
                synchronized (_lockForCurrentUploadFile) {
                    _currentUploadFile = null;
                }

                return;
            }

            invokeOnStartToUpload();

            JSONObject metadata = makeJson(uploadFile);
            // _apiKey is read when the task runs, so a new registration changes the key used by
            // tasks already queued.
            FileUploadResult result = fileUpload(_apiKey, metadata, uploadFile);

            if(result == FileUploadResult.SUCCEEDED){
                // The local file and then its database record are removed, so neither a later
                // rescan nor countCacheFiles sees it again.
                if(uploadFile.exists()){
                    uploadFile.delete();
                }
                removeRecord(_fullFilePath);
                synchronized (_lockForCurrentUploadFile) {
                    _currentUploadFile = null;
                }

                invokeOnSucceededToUpload();

                // Queue empty: rescan at once on this worker thread to fetch the next batch. Queue
                // not empty: the waiting tasks are dropped and a rescan is posted 3000 ms later,
                // which rebuilds the queue from the records still in the database.
                int queueSize = _uploadTaskQueue.size();
                if (0 == queueSize){
                    Log.d(TAG, String.format("_uploadTaskQueue.size() is 0."));
                    /*
                     * Call here because there is no remaining upload file.
                     */


                    queueRemainingFiles(_companyCode, _uniqueId);
                    
                } else if (0 < queueSize){
                    // Clearing and rescheduling under the executor lock, with any earlier pending
                    // rescan removed first, keeps a single rescan outstanding.
                    synchronized (_lockForServiceExecutor) {

                        _uploadTaskQueue.clear();
                        
                        _handler.removeCallbacksAndMessages(null);
                        
                        _handler.postDelayed(_createNextTask, NORMAL_INTERVAL_MILLIS);

                    }
                }
                
            } else if (result == FileUploadResult.SESSION_ERROR){
                // A session error (server error_code 1000 or 1001) stops all uploading: waiting
                // tasks and pending rescans are dropped, and shutdownUploading is posted to run on
                // the Handler's thread instead of this worker. Uploading then resumes only after
                // registerForInformation and notifyUpdating.
                synchronized (_lockForServiceExecutor) {

                    _uploadTaskQueue.clear();

                    _handler.removeCallbacksAndMessages(null);

                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                _cacheUploadServiceStub.shutdownUploading();
                            } catch (RemoteException e) {
                                Log.e(TAG, "upload service shutdown error", e);
                            }

                        }
                    });
                }
            } else {
                // Reached for RETRY, NETWORK_ERROR and TIME_OUT; RETRY covers a non-2xx status
                // without a session error code, and a call cancelled after its response arrived.
                Log.d(TAG, String.format("Retry uploading(path:%s, priority:%d).", _fullFilePath, _priority));

                // Only network failures and timeouts notify the client; the error type is the enum
                // ordinal, 1 or 4.
                if ((result == FileUploadResult.NETWORK_ERROR) || (result == FileUploadResult.TIME_OUT)) {
                    invokeOnNetworkErrorOnUploading(result.ordinal());
                }

                synchronized (_lockForCurrentUploadFile) {
                    _currentUploadFile = null;
                }

                // Waiting tasks are dropped and a rescan is posted after 10000 ms; because the
                // failed file's record stays in the database, that rescan queues it again.
                synchronized (_lockForServiceExecutor) {
                    _uploadTaskQueue.clear();

                    _handler.removeCallbacksAndMessages(null);

                    _handler.postDelayed(_createNextTask, RETRY_INTERVAL_MILLIS);

                }
                
            }

            Log.d(TAG, String.format("%d files are remaining.", _uploadTaskQueue.size()));


        }

        /**
         * Deletes the cache record by path, not by _recordId.
         */
        private void removeRecord(String fullFilePath){
            Log.d(TAG, "removeRecord");
            DatabaseAdapter dbAdapter = new DatabaseAdapter(getApplicationContext());
            dbAdapter.removeCache(fullFilePath);
        }

        /**
         * Copies this task with PRIORITY_RETRY, which CompareUploadTask orders after
         * normal-priority tasks.
         */
        private UploadTask cloneAsPriorityRetry(){
            return new UploadTask(_recordId, _fullFilePath, PRIORITY_RETRY);
        }

    }


    /**
     * The result starts as RETRY and keeps that value when the server answers with a non-2xx
     * status and no session error code; I/O failures map to NETWORK_ERROR or TIME_OUT.
     */
    private FileUploadResult fileUpload(String apiKey, JSONObject metadata, File imageFile) {
        FileUploadResult result = FileUploadResult.RETRY;

        /*
         * If _serial is empty, try to get it again.
         */
        if (TextUtils.isEmpty(_serial)) {
            _serial = getSerial();
        }

        // Every request carries the registered API key, the device model and the serial as
        // headers.
        Headers headers = new Headers.Builder()
                .add("X-Oss-Api-Key", apiKey)
                .add("X-Oss-Device", android.os.Build.MODEL)
                .add("X-Oss-Serial-Number", _serial)
                .build();

        // Multipart form with a metadata field holding the JSON from makeJson and a file[] part
        // whose filename matches the key inside that JSON.
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("metadata", metadata.toString())
                .addFormDataPart("file[]", imageFile.getName(),
                        RequestBody.create(MEDIA_TYPE_JPEG, imageFile))
                .build();

        Request request = new Request.Builder()
                .headers(headers)
                .url(((RedHorseApplication) getApplication()).getSecondSightServerURL() + UPLOAD_API)
                .post(multipartBody)
                .build();

        // In OkHttp a write or read timeout of 0 means no limit, so a large file on a slow link is
        // not cut off; the client's other defaults are kept.
        OkHttpClient client = new OkHttpClient.Builder()
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();

        Response response = null;
        try {
            Log.d(TAG, String.format("Uploading %s", imageFile.getAbsolutePath()));

            Call call;
            // Stored under the lock before execute, so shutdownUploading can cancel the call while
            // this thread blocks in it.
            synchronized (_lockForCurrentCall) {
                _currentCall = client.newCall(request);
                call = _currentCall;
            }
            response = call.execute();

            // Only a 2xx status counts as success here; the body below can still change the result
            // to SESSION_ERROR.
            if (response.isSuccessful()) {
                result = FileUploadResult.SUCCEEDED;
            }

            // A call cancelled after its response arrived is treated as RETRY and its body is
            // ignored; returning here still runs finally, which closes the response.
            synchronized (_lockForCurrentCall) {
                if(null != _currentCall){
                    if(_currentCall.isCanceled()){
                        Log.d(TAG, "_currentCall is canceled");
                        _currentCall = null;
                        return FileUploadResult.RETRY;
                    }
                }
                _currentCall = null;
            }

            if (response.body() != null) {
                final String responseBody = response.body().string();
                Log.d(TAG, "responseBody :\n" + responseBody);

                try {
                    JSONObject responseJson = new JSONObject(responseBody);
                    // Example: a body {"result":"error","error_code":"1001"} turns the result into
                    // SESSION_ERROR and reports (status, 1001) to the client; any other code is
                    // reported but keeps the result from the status check. A missing key throws
                    // JSONException and leaves the result unchanged.
                    if (RESPONSE_VALUE_ERROR.equals(responseJson.getString(RESPONSE_KEY_RESULT))) {
                        String errorCode = responseJson.getString(RESPONSE_KEY_ERROR_CODE);
                        switch (errorCode) {
                            // session error codes
                            case "1000" :
                            case "1001" :
                                result = FileUploadResult.SESSION_ERROR;
                            default :
                                break;
                        }

                        invokeOnFileUploadError(response.code(), Integer.valueOf(errorCode));
                    }
                } catch (JSONException e) {
                    /*
                     * No process for incorrect response body.
                     */
                    Log.e(TAG, "response body parse exception", e);
                }
            } else {
                Log.d(TAG, "responseBody is null.");
            }

        } catch (UnknownHostException e){
            // The IOException subclasses are caught before IOException itself; only a socket
            // timeout maps to TIME_OUT, every other I/O failure to NETWORK_ERROR.
            e.printStackTrace();
            result = FileUploadResult.NETWORK_ERROR;

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            result = FileUploadResult.TIME_OUT;

        } catch (SSLException e) {
            e.printStackTrace();
            result = FileUploadResult.NETWORK_ERROR;

        } catch (IOException e) {
            e.printStackTrace();
            result = FileUploadResult.NETWORK_ERROR;

        } finally {
            if (response != null) {
                // The response is closed on every path, including the early RETRY return.
                response.close();
            }

            _currentCall = null;

        }

        return result;
    }

    /**
     * JSON形式でリクエストに乗せる文字列（ファイルごとにmap）を作って返す。
     * @param file
     *            jpeg
     * @return map to create json string
     */
    private JSONObject makeJson(File file) {
        String datetime = makeIso8601String(file);
        String sha256 = ChecksumUtil.createChecksum(file);

        // Resulting shape: {"photo.jpg": {"datetime": ISO 8601 string, "mimeType": "image/jpeg",
        // "sha256": checksum}}, keyed by the same file name that the file[] part sends.
        JSONObject fileMap = new JSONObject();
        JSONObject metaData = new JSONObject();
        try {
            metaData.put("datetime", datetime);
            metaData.put("mimeType", MEDIA_TYPE_JPEG.toString());
            metaData.put("sha256", sha256);
            fileMap.put(file.getName(), metaData);

        } catch (JSONException e) {
            // On a JSON error the partly filled map is still returned and sent.
            e.printStackTrace();

        }

        return fileMap;

    }

    /**
     * create the datetime string (ex.2010-04-01T12:00:00+10:00) that adopted to ISO8601.
     *
     * @return ISO8601 format string
     */
    private String makeIso8601String(final File file) {
        SimpleDateFormat datetimeFormat = DeviceUtils.EXIF_DATETIME_FORMAT;

        /*
         * get datetime string from exif data of jpeg file
         */
        String exifDatetime = FileUtils.getExifDateTimeOriginal(file.getPath());
        // The date source falls back from the EXIF original date to the digitized date and then to
        // the plain EXIF date.
        if(null == exifDatetime) {
            exifDatetime = FileUtils.getExifDatetimeDigitized(file.getPath());
            if(null == exifDatetime) {
                exifDatetime = FileUtils.getExifDatetime(file.getPath());
            }
        }

        Date date = null;
        if(null != exifDatetime) {
            try {
                // A string that does not parse with the EXIF format leaves date null, as a missing
                // tag does.
                date = datetimeFormat.parse(exifDatetime);

            } catch (ParseException e) {
                e.printStackTrace();

            }
        }

        String datetimeIso8601 = null;
        if(null != date) {
            datetimeIso8601 = DeviceUtils.ISO8601_DATETIME_FORMAT.format(date);
        }

        // Without a usable EXIF date, the current system time is used instead.
        if(null == datetimeIso8601) {
            datetimeIso8601 = DeviceUtils.getFormatSysDateString(DeviceUtils.ISO8601_DATETIME_FORMAT);
        }

        // A 27-character result gets a colon inserted before its last two characters, so a
        // trailing zone written as +1000 becomes +10:00 as in the Javadoc example; any other
        // length is returned unchanged.
        if(datetimeIso8601.length() == 27) {
            return datetimeIso8601.substring(0, 25) + ":" + datetimeIso8601.substring(25);
        } else {
            return datetimeIso8601;
        }
    }

    private String getSerial() {
        String serialNumber = null;

        // From API 26 reading the serial needs the phone-state permission; without it an empty
        // string is returned, and fileUpload tries again before each upload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /* API 26 or above */
            if (UserPermissionUtils.hasReadPhoneStatePermission(this)) {
                serialNumber = Build.getSerial();
            } else {
                serialNumber = "";
            }

        } else {
            /* API 25 or below */
            if (!Build.UNKNOWN.equals(Build.SERIAL)) {
                serialNumber = Build.SERIAL;

            } else {
                /* read the serial number from the system property */
                Process process = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader bufferedReader = null;
                try {
                    // When Build.SERIAL is unknown, the ro.serialno system property is read
                    // through getprop; readLine gives null on empty output, and on IOException
                    // Build.SERIAL is used after all.
                    process = Runtime.getRuntime().exec(new String[]{"/system/bin/getprop", "ro.serialno"});
                    inputStreamReader = new InputStreamReader(process.getInputStream());
                    bufferedReader = new BufferedReader(inputStreamReader);
                    serialNumber = bufferedReader.readLine();

                } catch (IOException e) {
                    serialNumber = Build.SERIAL;

                } finally {
                    Util.closeQuietly(inputStreamReader);
                    Util.closeQuietly(bufferedReader);
                }
            }
        }

        return serialNumber;
    }

}

/*
 * Provides one process-wide client that binds to CacheUploadService and forwards calls over the
 * ICacheUploadService binder interface. Construction starts the service through a ServiceClient,
 * but the binder arrives later in onServiceConnected. Calls made before then return false and
 * start the service again. All access to the remote interface goes through one lock, which the
 * connect and disconnect callbacks also take. Each forwarding method returns false when the
 * service is unavailable or the remote call throws RemoteException.
 */
package jp.co.telvezo.redhorse.net;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import jp.co.telvezo.utils.ServiceClient;

public class CacheUploadServiceClient
{
    private static CacheUploadServiceClient _instance = null;

    private static final String TAG = CacheUploadServiceClient.class.getSimpleName();

    private final Context _context;
    /**
     * On connection the binder proxy is stored. On disconnection both the proxy and the
     * ServiceClient are dropped, so the next call builds a fresh client.
     */
    private final ServiceClient.ICallback _serviceCallback = new ServiceClient.ICallback()
    {
        @Override
        public void onServiceConnected(IBinder binder)
        {
            Log.d(TAG, "onServiceConnected");
            synchronized (_lockForCacheUploadService)
            {
                _cacheUploadService = ICacheUploadService.Stub.asInterface(binder);
            }
        }

        @Override
        public void onServiceDisconnected()
        {
            Log.d(TAG, "onServiceDisconnected");
            synchronized (_lockForCacheUploadService)
            {
                _cacheUploadService = null;
                _serviceClient = null;
            }
        }
    };
    private ICacheUploadService _cacheUploadService = null;
    private final Object _lockForCacheUploadService = new Object();
    private ServiceClient _serviceClient = null;

    private CacheUploadServiceClient(Context context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("context must be not null.");
        }
        // Keeps the application context so the long-lived singleton holds no shorter-lived
        // context.
        _context = context.getApplicationContext();

        obtainServiceClient();
    }

    public static CacheUploadServiceClient getInstance(Context context)
    {
        // The instance is created on the first call; later calls ignore their context argument and
        // return the same instance.
        if (_instance == null)
        {
            _instance = new CacheUploadServiceClient(context);
        }
        return _instance;
    }

    private void obtainServiceClient()
    {
        // Creates and starts a client when none exists and restarts one that reports it is
        // disconnected. If a client is pending or connected, nothing happens.
        if (_serviceClient == null)
        {
            _serviceClient = new ServiceClient(_context, CacheUploadService.class, _serviceCallback);
            _serviceClient.startService();
        }
        else if (_serviceClient.isServiceDisconnected())
        {
            _serviceClient.startService();
        }
    }

    public boolean registerForInformation(String apiKey, String companyCode, String uniqueId)
    {
        Log.d(TAG, "registerForInformation");

        synchronized (_lockForCacheUploadService)
        {
            // When the service is not yet connected, this starts the binding and reports failure
            // at once, so the caller has to try again later.
            if (_cacheUploadService == null)
            {
                Log.e(TAG, "_cacheUploadService is null.");
                obtainServiceClient();
                return false;
            }

            try
            {
                // Passes back the service's own result; a RemoteException falls through to the
                // final return false.
                boolean result = _cacheUploadService.registerForInformation(apiKey, companyCode, uniqueId);
                return result;
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    public boolean notifyUpdating()
    {
        Log.d(TAG, "notifyUpdating");

        synchronized (_lockForCacheUploadService)
        {
            if (_cacheUploadService == null)
            {
                Log.e(TAG, "_cacheUploadService is null.");
                obtainServiceClient();
                return false;
            }

            try
            {
                // A true result means only that the call reached the service without a
                // RemoteException.
                _cacheUploadService.notifyUpdating();
                return true;
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    public boolean shutdownUploading()
    {
        Log.d(TAG, "shutdownUploading");

        synchronized (_lockForCacheUploadService)
        {
            if (_cacheUploadService == null)
            {
                Log.e(TAG, "_cacheUploadService is null.");
                obtainServiceClient();
                return false;
            }

            try
            {
                _cacheUploadService.shutdownUploading();
                return true;
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    public boolean setCallback(ICacheUploadServiceCallback callback)
    {
        Log.d(TAG, "setCallback");

        synchronized (_lockForCacheUploadService)
        {
            if (_cacheUploadService == null)
            {
                Log.e(TAG, "_cacheUploadService is null.");
                obtainServiceClient();
                return false;
            }

            try
            {
                // The callback travels as a binder, which lets the service call back into this
                // process.
                _cacheUploadService.setCallback(callback);
                return true;
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }
}

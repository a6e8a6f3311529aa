/*
 * Process-wide state holder: on creation it builds proxy storage, loads settings from default
 * shared preferences into fields, loads OpenCV and, when audio and Bluetooth permissions are
 * granted, creates the recognizer. Most setters write the preference with apply and then update
 * the cached field, so getters never read preferences again. init must succeed before getEngine
 * returns an engine. startPushService starts and binds the push service; the connection records
 * the binder, hands it the stored callback and marks it bound, which stopPushService checks before
 * unbinding.
 */
package jp.co.telvezo.redhorse;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.net.proxy.ProxyPropertiesStorage;
import jp.co.telvezo.net.proxy.ProxyPropertiesStorageInterface;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.ore1.host.Host;
import jp.co.telvezo.orkit.ORCoreEngineByHandlerThread;
import jp.co.telvezo.redhorse.net.CacheUploadServiceClient;
import jp.co.telvezo.redhorse.net.IPushService;
import jp.co.telvezo.redhorse.net.IPushServiceCallback;
import jp.co.telvezo.redhorse.net.RequestInfo;
import jp.co.telvezo.redhorse.net.UniquePushService;
import jp.co.telvezo.redhorse.or.EngineBuilder;
import jp.co.telvezo.redhorse.or.RedHorseEngine;
import jp.co.telvezo.redhorse.pocketsphinx.RedHorseRecognizer;
import jp.co.telvezo.redhorse.smarteyeglass.RedHorseControlExtension;
import jp.co.telvezo.redhorse.util.UserPermissionUtils;

import org.opencv.android.OpenCVLoader;

public class RedHorseApplication extends Application implements ProxyPropertiesStorageInterface{
	/**
	 * Meant to hold one of the STATE_ constants; setChangeState stores any int unchecked.
	 */
	private int _state = STATE_NONE;
	private boolean _recognizedResult = false;

	private boolean _recognizerSetting = false;
	private static final String PREFERENCE_KEY_RECOGNIZER_SETTING = "recognizer_setting";
	private boolean _useBTHeadset = false;
	private static final String PREFERENCE_KEY_USE_BT_HEADSET = "use_bluetooth_headset";
	
	public static final int STATE_NONE		= 0;
	public static final int STATE_NORMAL	= 1;
	public static final int STATE_CONNECT	= 2;
	public static final int STATE_SUPPORT	= 3;
	public static final int STATE_INCOMING	= 4;

	/**
	 * Null until init succeeds.
	 */
	private RedHorseEngine			_engine = null;
	private ProxyPropertiesStorage _storage = null;
	private CacheUploadServiceClient _cacheUploadServiceClient = null;
	private RedHorseControlExtension _controlExtension = null;
	private RedHorseControlExtension.ICallback _smartEyeglassCallback = null;

	private SharedPreferences _preference = null;
	private SharedPreferences.Editor _editor = null;

	public final static String PREFERENCE_KEY_BASE_URL = "Optimal-Remote-Server-URL";
	public final static String PREFERENCE_KEY_SECOND_SIGHT_URL = "Second_Sight_Server-URL";
	public static final String PREFERENCE_KEY_SENDER_ID = "Sender_Id";

	private String _baseServerUrl = null;
	private String _secondSightServerUrl = null;
	private String _senderId = null;
	
	private RequestInfo	_reqInfo = null;
	private String _loginDate = null;

	private boolean			_taskRecord = false;
	private boolean			_client = false;
	private boolean			_limitTargetFeature = false;
	private boolean			_uniquePush = false;
	
	private IPushService mPushService = null;
	/**
	 * Kept so a callback set before the service connects is still handed over in
	 * onServiceConnected.
	 */
	private IPushServiceCallback mPushServiceCallback = null;
	/**
	 * True only after a connect in which setCallback and connectPushServer both returned normally.
	 */
	boolean isPushServiceBound = false;
	private String _pushType = null;
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the binder is dropped; isPushServiceBound stays as it was, so stopPushService
			// still unbinds.
			mPushService = null;
		}
		
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			mPushService = IPushService.Stub.asInterface(service);

			try {
				mPushService.setCallback(mPushServiceCallback);
				mPushService.connectPushServer();
				// Set last, so a RemoteException from either call leaves the flag false and
				// stopPushService then skips unbindService.
				isPushServiceBound = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};
	
	public boolean init() {
		// Returns false without building an engine when either the Host check fails or
		// Rtc.initAndroidGlobals returns nonzero.
		if (!Host.isAvailable()) {
			return false;
		}
		if (Rtc.initAndroidGlobals(this) != 0) {
			return false;
		}
		
		// getEngine returns null until this assignment runs.
		_engine = new RedHorseEngine(this, new ORCoreEngineByHandlerThread(2), new EngineBuilder(this));
		return true;
	}
	
	public RedHorseEngine getEngine() {
		return _engine;
	}
	
	public int getChangeState() {
		return _state;
	}
	public void setChangeState(final int state) {
		_state = state;
	}
	public boolean getRecognizedResult() {
		return _recognizedResult;
	}
	public void setRecognizedResult(final boolean  result) {
		_recognizedResult= result;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		_storage = new RedHorseProxyPropertiesStorage(this);

		_preference = PreferenceManager.getDefaultSharedPreferences(this);
		_taskRecord = _preference.getBoolean("SecondSightWorkRecordClient", false);
		// Either stored flag turns client mode on: Client false with ClientOnly true gives _client
		// true; setLoginClient applies the same OR.
		final boolean CLIENT = _preference.getBoolean("ClientOnly", false);
		_client = _preference.getBoolean("Client", false);
		_client = _client || CLIENT;
		// Unset server URLs and sender id fall back to string resources, so they are non-null
		// after onCreate unless a null was written later.
		_baseServerUrl = _preference.getString(PREFERENCE_KEY_BASE_URL, getString(R.string.webapi_base_url));
		_secondSightServerUrl = _preference.getString(PREFERENCE_KEY_SECOND_SIGHT_URL, getString(R.string.webapi_secondsight_url));
		_senderId = _preference.getString(PREFERENCE_KEY_SENDER_ID, getString(R.string.sender_id));
		_limitTargetFeature = _preference.getBoolean("LimitTarget", false);

		// The upload client is created eagerly only when task recording is on; otherwise
		// getCacheUploadServiceClient creates it on first use.
		if(getTaskRecord()) {
			_cacheUploadServiceClient = CacheUploadServiceClient.getInstance(this);
		}
		
		_reqInfo = new RequestInfo();

		OpenCVLoader.initDebug();

		_recognizerSetting = _preference.getBoolean(PREFERENCE_KEY_RECOGNIZER_SETTING, false);
		_useBTHeadset = _preference.getBoolean(PREFERENCE_KEY_USE_BT_HEADSET, false);

		// Both permissions must already be held at launch; otherwise the process starts without a
		// recognizer instance.
		if(UserPermissionUtils.hasRecordAudioPermission(this) && UserPermissionUtils.hasBluetoothConnectPermission(this)){
			RedHorseRecognizer.createInstance(this);
		}
	}

	/**
	 * Unconditionally true.
	 */
	public boolean isFcmEnable(){
		return true;
	}

	@Override
	public boolean setProxyProperties(final ProxyProperties properties) {
		return _storage.setProxyProperties(properties);
	}

	@Override
	public ProxyProperties getProxyProperties() {
		return _storage.getProxyProperties();
	}

	@Override
	public ProxyProperties getProxyPropertiesWithCredential(final ProxyProperties properties) {
		return _storage.getProxyPropertiesWithCredential(properties);
	}

	/**
	 * Lazily creates the upload client when onCreate did not, so callers always get an instance
	 * from getInstance.
	 */
	public CacheUploadServiceClient getCacheUploadServiceClient() {
		if(_cacheUploadServiceClient == null) {
			_cacheUploadServiceClient = CacheUploadServiceClient.getInstance(this);
		}
		return _cacheUploadServiceClient;
	}

	public void setSmartEyeglassControl(final RedHorseControlExtension controlExtension) {
		_controlExtension = controlExtension;
	}
	
	public RedHorseControlExtension getSmartEyeglassControl() {
		return _controlExtension;
	}
	
	/**
	 * The callback is kept and also forwarded to the extension current at this moment;
	 * setSmartEyeglassControl does not forward it to a later extension.
	 */
	public void setSmartEyeglassCallback(final RedHorseControlExtension.ICallback callback) {
		_smartEyeglassCallback = callback;
	
		// Read into a local so the null check and the call use the same reference.
		final RedHorseControlExtension con = _controlExtension;
		if (con != null) {
			con.setCallback(callback);
		}
	}

	public RedHorseControlExtension.ICallback getSmartEyeglassCallback() {
		return _smartEyeglassCallback;
	}

	public void writePreferenceBaseUrl(final String Url){
		// Each write starts a fresh editor; apply persists asynchronously while the cached field
		// changes at once, so getBaseServerURL returns the new value immediately.
		_editor = _preference.edit();
		_editor.putString(PREFERENCE_KEY_BASE_URL, Url);
		_editor.apply();
		_baseServerUrl = Url;
	}
	
	public void writePreferenceSecondSightUrl(final String Url){
		_editor = _preference.edit();
		_editor.putString(PREFERENCE_KEY_SECOND_SIGHT_URL, Url);
		_editor.apply();
		_secondSightServerUrl = Url;
	}

	public void writePreferenceSenderId(final String ID){
		_editor = _preference.edit();
		_editor.putString(PREFERENCE_KEY_SENDER_ID, ID);
		_editor.apply();
		_senderId = ID;
	}

	public String getBaseServerURL() {
		return _baseServerUrl;
	}

	public String getSecondSightServerURL() {
		return _secondSightServerUrl;
	}
	
	public String getSenderId() {
		return _senderId;
	}
	
	/**
	 * Same lazy creation as getCacheUploadServiceClient, without returning the client.
	 */
	public void getInstanceCacheUploadServiceClient(){
		if(_cacheUploadServiceClient == null){
			_cacheUploadServiceClient = CacheUploadServiceClient.getInstance(this);
		}
	}
	
	public void setTaskRecord(final boolean value){
		final SharedPreferences.Editor edit = _preference.edit();
		edit.putBoolean("SecondSightWorkRecordClient", value);
		edit.apply();
		_taskRecord = value;
	}
	
	public boolean getTaskRecord(){
		return _taskRecord;
	}

	public void setLoginClient(final boolean value, final boolean onlyValue) {
		_editor = _preference.edit();
		_editor.putBoolean("Client", value);
		_editor.putBoolean("ClientOnly", onlyValue);
		_editor.apply();
		
		// Both flags are persisted separately, but the cached value is their OR:
		// setLoginClient(false, true) makes getLoginClient true.
		_client = value || onlyValue;
	}

	public boolean getLoginClient() {
		return _client;
	}

	public void setLimitTargetFeature(final boolean value) {
		_editor = _preference.edit();
		_editor.putBoolean("LimitTarget", value);
		_editor.apply();
		_limitTargetFeature = value;
	}

	public boolean getLimitTargetFeature() {
		return _limitTargetFeature;
	}
	
	/**
	 * Not persisted; it starts false in each process and stopPushService resets it when unbinding.
	 */
	public boolean getUniquePush(){
		return _uniquePush;
	}
	
	public void setUniquePush(final boolean value){
		_uniquePush = value;
	}
	
	public RequestInfo getRequestInfo(){
		return _reqInfo;
	}
	
	public void setRequestInfo(final RequestInfo info){
		// _reqInfo is created in onCreate and never replaced; null clears it in place, otherwise
		// it is overwritten in place from the argument, so references from getRequestInfo stay
		// current.
		if(info == null){
			_reqInfo.clear();
		} else {
			_reqInfo.overwrite(info);
		}
	}
	
	public String getPushType(){
		return _pushType;
	}
	
	public void setPushType(final String type){
		_pushType = type;
	}

	public String getLoginDate() {
		return _loginDate;
	}

	public void setLoginDate(final String mLoginDate) {
		_loginDate = mLoginDate;
	}
	
	public void startPushService(final String value, final String url){
		// Nothing happens if either argument is null. Starting before binding keeps the service
		// running after unbind until stopService; the bind intent is limited to this package and
		// carries value as Date and url as X-Oss-Subscribe-Url.
		if(value != null && url != null){
			startService(new Intent(this, UniquePushService.class));
			bindService(
					new Intent("jp.co.telvezo.redhorse.net.UniquePushService.ACTION_BIND")
							.setPackage(getPackageName())
							.putExtra("Date", value)
							.putExtra("X-Oss-Subscribe-Url", url),
					mServiceConnection,
					BIND_AUTO_CREATE);
		}
	}
	
	public void stopPushService(){	
		// Unbinds only after a connect that succeeded; stopService runs either way.
		if (isPushServiceBound){
			unbindService(mServiceConnection);
			setUniquePush(false);
			isPushServiceBound = false;
		}
		stopService(new Intent(this, UniquePushService.class));
	}
	
	/**
	 * Stored for later connections and pushed at once to a connected binder; a RemoteException is
	 * printed and the stored value kept.
	 */
	public void setPushServiceCallback(final IPushServiceCallback callback){
		mPushServiceCallback = callback;
		if (mPushService != null){
			try {
				mPushService.setCallback(callback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void setRecognizerSetting(final boolean value) {
		_editor = _preference.edit();
		_editor.putBoolean(PREFERENCE_KEY_RECOGNIZER_SETTING, value);
		_editor.apply();
		_recognizerSetting = value;
	}

	public boolean getRecognizerSetting() {
		return _recognizerSetting;
	}

	public void setUseBTHeadset(final boolean value) {
		_editor = _preference.edit();
		_editor.putBoolean(PREFERENCE_KEY_USE_BT_HEADSET, value);
		_editor.apply();
		_useBTHeadset = value;
	}

	public boolean getUseBTHeadset() {
		return _useBTHeadset;
	}
}

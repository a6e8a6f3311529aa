/*
 * Runs the launch screen's startup sequence: a camera check, an HTTP reachability check through
 * the system proxy, EULA consent, an optional APK version check, and a hand-off to the next
 * activity. A small table-driven state machine handles camera, EULA and back-key events. Dialogs
 * are requested through sendUIEvent and built in handleUIEvent. Their answers come back by tag
 * through onAccept, onReject and onDismiss. Moving on needs two things: the HTTP check must pass,
 * or fail while a task record exists, and one second must pass after the first resume;
 * setAppServiceFlags keeps both conditions across callbacks.
 */
package jp.co.telvezo.redhorse.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.Locale;

import jp.co.telvezo.net.proxy.CheckHttpConnectionTask;
import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.net.proxy.ProxyUtils;
import jp.co.telvezo.ocam.CameraUtils;
import jp.co.telvezo.redhorse.BuildConfig;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.dialog.AlertDialogFragment;
import jp.co.telvezo.redhorse.dialog.InquireDialogFragment;
import jp.co.telvezo.redhorse.dialog.ProgressDialogFragment;
import jp.co.telvezo.redhorse.dialog.VersionDialogFragment;
import jp.co.telvezo.redhorse.gadget.CustomActivity;
import jp.co.telvezo.redhorse.gadget.SettingAdapter;
import jp.co.telvezo.redhorse.net.RequestInfo;
import jp.co.telvezo.redhorse.net.ResponseInfo;
import jp.co.telvezo.redhorse.net.task.ApkDownloadTask;
import jp.co.telvezo.redhorse.net.task.BaseTask;
import jp.co.telvezo.redhorse.net.task.VersionGlass;
import jp.co.telvezo.redhorse.util.CacheFileUtils;
import jp.co.telvezo.redhorse.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.voiceengine.WebRtcAudioManager;

/**
 * Also serves as the callback for its dialogs and for the version-check network task, so replies
 * come back here as method calls rather than listeners.
 */
public class MainActivity extends CustomActivity implements
		DialogInterface.OnCancelListener,
		InquireDialogFragment.ICallback,
		BaseTask.ICallback {
	/****************************************************************************
	 * Const Member
	 ***************************************************************************/
	/** Logging */
	private static final String TAG = MainActivity.class.getName();

	/** Dialog Fragment Tag. */
	private static final String DLG_TAG_UNMATCH = "unmatch";
	/**
	 * Each tag names a dialog fragment for isDlgFragmentShowing and for the tag switch in the
	 * dialog callbacks, so the show call and the callback must use the same constant.
	 */
	private static final String DLG_TAG_PROGRESS = "progress";
	private static final String DLG_TAG_EULA = "elua";
	private static final String DLG_TAG_UPDATE_CONFIRM = "update_confirm";
	private static final String DLG_TAG_UPDATE_FORCE = "update_force";
	private static final String DLG_TAG_VERSION = "version";
	private static final String DLG_TAG_DOWNLOAD_ERROR = "download_error";

	/** Message handle. */
	private static final String DLG_HANDLE_KEY_MSG = "msg";

	/** Dialog Fragment 識別番号. */
	private static final int WHAT_SHOW_PROGRESS = 1;
	/**
	 * Codes posted with sendUIEvent and switched on in handleUIEvent; each maps to exactly one
	 * dialog type.
	 */
	private static final int WHAT_SHOW_UNMATCH = 2;
	private static final int WHAT_SHOW_VERSION = 3;
	private static final int WHAT_SHOW_EULA = 4;
	private static final int WHAT_SHOW_UPDATE_CONFIRM = 5;
	private static final int WHAT_SHOW_UPDATE_FORCE = 6;
	private static final int WHAT_SHOW_DOWNLOAD_ERROR = 7;

	// Preferences Keys
	private static final String EULA_AGREE = "eula_agree";

	/**
	 * Return values of checkApkUpdate(VersionGlassData), chosen in onResponse to decide between
	 * the confirm dialog, the forced dialog, or moving on.
	 */
	private static final int APK_UPDATE_NONE = 0;
	private static final int APK_UPDATE_CONFIRM = 1;
	private static final int APK_UPDATE_FORCE = 2;

	/**
	 * Request code matched in onRequestPermissionsResult; any other code is only logged.
	 */
	private static final int REQUEST_PERMISSIONS = 1;




	/****************************************************************************
	 * member
	 ***************************************************************************/
	private Button _btnAccept = null;
	private Button _btnDecline = null;
	private ImageButton _btnMenu = null;
	private PopupMenu _popup = null;
	/**
	 * Set on the first onResume so the one-second timer is posted only once; later resumes only
	 * re-check the flags.
	 */
	private boolean _showEula = false;
	/**
	 * Both flags only ever go from false to true because setAppServiceFlags ORs into them, so
	 * whichever condition arrives second triggers the EULA step.
	 */
	private boolean _succeedsHttpCon = false;
	private boolean _elapsesOneSec = false;

	private boolean hasWriteExternalStoragePermission = false;
	/**
	 * Filled from the version response before either update dialog is shown, and read later by
	 * startApkDownload.
	 */
	private String mApkUrl;
	/**
	 * Called by the download task on failure; the error dialog it shows leads to
	 * moveNextActivityForGlass when dismissed, so a failed download still lets startup continue.
	 */
	private ApkDownloadTask.DownloadTaskError mDownloadError = new ApkDownloadTask.DownloadTaskError() {
		@Override
		public void onError() {
			showApkUpdateErrorDialog();
		}
	};
	/**
	 * Never cleared, so one activity instance starts at most one download even if both update
	 * paths fire.
	 */
	private boolean mStartedApkDownload = false;




	/****************************************************************************
	 * State Machine
	 ***************************************************************************/
	/** 前回のphase. */
	private int _prePhase = STM.P00;
	/** 現在のphase. */
	private int _phase = STM.P00;

	/** Event pool */
	private int _event;

	/** Event handles. */
	private final ISTM P00E01 = new ISTM() { @Override public void execute() { phaseChange(STM.P10); } };
	/**
	 * Each handler name is phase plus event. For example, P00E02 runs when event E02 arrives in
	 * phase P00 and moves to P01 before showing the unmatch dialog, so only that phase's handlers
	 * (E03 dismiss, E30 back) can act afterwards.
	 */
	private final ISTM P00E02 = new ISTM() { @Override public void execute() { phaseChange(STM.P01); showUnmatchDialog(); } };
	private final ISTM P01E03 = new ISTM() { @Override public void execute() { phaseChange(STM.P00);finish(); } };
	private final ISTM P01E30 = new ISTM() { @Override public void execute() { phaseChange(STM.P00); finish(); } };
	private final ISTM P10E10 = new ISTM() { @Override public void execute() { showEula(); } };
	/**
	 * Consent accepted, or already stored: the machine resets to P00 so later events are ignored,
	 * and the lobby replaces this activity.
	 */
	private final ISTM P10E11 = new ISTM() { @Override public void execute() { phaseChange(STM.P00); startActivity(new Intent(getApplicationContext(), LobbyActivity.class)); finish(); } };
	private final ISTM P10E30 = new ISTM() { @Override public void execute() { phaseChange(STM.P00); finish(); } };

	/** Event handles map. */
	private final ISTM[][] _stmTable = {
			{ P00E01, null  , null   },
			{ P00E02, null  , null   },
			{ null  , P01E03, null   },
			{ null  , null  , P10E10 },
			{ null  , null  , P10E11 },
			{ null  , P01E30, P10E30 }
	};

	/** State machine Const. */
	private class STM {
		/** Phase. */
		public static final int P00 = 0;
		/**
		 * Phase values are column indexes into _stmTable, so they must stay 0..2 in the same order
		 * as the columns.
		 */
		public static final int P01 = 1;
		public static final int P10 = 2;

		/** Event. */
		public static final int E01 = 0;
		/**
		 * Event values are row indexes into _stmTable; adding an event needs a new row with one
		 * slot per phase.
		 */
		public static final int E02 = 1;
		public static final int E03 = 2;
		public static final int E10 = 3;
		public static final int E11 = 4;
		public static final int E30 = 5;
	}




	/****************************************************************************
	 * Activity
	 ***************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Finishing when not the task root stops a second copy of the startup flow from running on
		// top of an existing task.
		super.onCreate(savedInstanceState);

		if (!isTaskRoot()) {
			finish();
			return;
		}

		RedHorseApplication app = (RedHorseApplication) getApplication();
		// If application init fails, the user sees a toast and the activity closes before any
		// layout or network work is done.
		if (!app.init()) {
			Toast.makeText(getApplicationContext(), R.string.err_device_not_supported, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Changes the WebRTC audio manager's static settings to stereo at 16000 Hz for this device
		// type; they must be set before any audio session starts.
		if (DeviceUtils.isFujitsuHmd()) {
			WebRtcAudioManager.sPreferStereoChannel = true;
			WebRtcAudioManager.sSampleRate = 16000;
		}

		setContentView(R.layout.activity_main);

		// Notification channels exist only from API 26, so older devices skip creating one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(
					new NotificationChannel(getString(R.string.notify_channel_id),
					getString(R.string.notify_channel_name),
					NotificationManager.IMPORTANCE_LOW));
		}

		TextView appVersionText = findViewById(R.id.text_version);
		appVersionText.setText(String.format(getString(R.string.version), getString(R.string.appinfo_version)));

		// http通信チェック
		ProxyProperties proxyProperties = ProxyUtils.getSystemHttpProxyConfiguration(this);
		// Adds any stored proxy credentials to the system proxy settings before the first
		// reachability check.
		proxyProperties = app.getProxyPropertiesWithCredential(proxyProperties);
		checkHttpConnection(proxyProperties);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A device with neither a back nor a front camera gets E02, which shows the unmatch
		// dialog. Otherwise E01 moves P00 to P10. On later resumes the phase is no longer P00, so
		// both events find null slots and do nothing.
		if (!CameraUtils.hasBackCamera() && !CameraUtils.hasFrontCamera()) {
			stm(STM.E02);

		} else {
			stm(STM.E01);
		}

		// Trace: on the first resume, _showEula is false, so the 1000 ms timer is posted. On a
		// return from EulaActivity, _showEula is true, so the call only re-checks the flags; if
		// both are set and consent is still missing, the EULA dialog is shown again.
		if(_showEula){
			setAppServiceFlags(false, false);

		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setAppServiceFlags(false, true);
				}
			}, 1000);
			_showEula = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed and routed as E30. It finishes the activity in P01 or
		// P10 and is ignored in P00.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stm(STM.E30);
			return true;

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}




	/****************************************************************************
	 * Dialog.
	 ***************************************************************************/
	@Override
	public void onAccept(String dlgTag) {
		// Accepting the update confirm starts the download; accepting the EULA saves consent first
		// so the next launch skips the dialog, then fires E11.
		switch (dlgTag) {
			case DLG_TAG_UPDATE_CONFIRM:
				startApkDownload();
				break;

			case DLG_TAG_EULA:
				putEulaAgreementOn();
				stm(STM.E11);
				break;

			default:
				break;
		}
	}

	@Override
	public void onReject(String dlgTag) {
		// Declining an update skips it and continues startup; declining the EULA fires E10, which
		// opens the full EULA screen without leaving P10.
		switch (dlgTag) {
			case DLG_TAG_UPDATE_CONFIRM:
				moveNextActivityForGlass();
				break;

			case DLG_TAG_EULA:
				stm(STM.E10);
				break;

			default:
				break;
		}
	}

	@Override
	public void onDismiss(String dlgTag) {
		// The forced-update dialog has only a dismiss path, so dismissing it starts the download.
		// Dismissing the unmatch dialog fires E03, which closes the app.
		switch (dlgTag) {
			case DLG_TAG_UNMATCH:
				stm(STM.E03);
				break;

			case DLG_TAG_UPDATE_FORCE:
				startApkDownload();
				break;

			case DLG_TAG_DOWNLOAD_ERROR:
				moveNextActivityForGlass();
				break;

			default:
				break;
		}
	}

	@Override
	protected void handleUIEvent(int what, Bundle args) {
		// The EULA, update and download-error dialogs are made non-cancelable so that the user
		// must answer through a callback. The progress, unmatch and version dialogs can be
		// cancelled.
		switch (what) {
			case WHAT_SHOW_PROGRESS:
				String msg = args.getString(DLG_HANDLE_KEY_MSG);
				ProgressDialogFragment progressDlgFrag = new ProgressDialogFragment();
				progressDlgFrag.setCancelable(true);
				progressDlgFrag.show(getFragmentManager(), DLG_TAG_PROGRESS, msg);
				break;

			case WHAT_SHOW_UNMATCH:
				// 使用不可ダイアログ表示
				AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
				alertDialogFragment.setCancelable(true);
				alertDialogFragment.show(getFragmentManager(), DLG_TAG_UNMATCH, args, null);
				break;

			case WHAT_SHOW_VERSION:
				VersionDialogFragment dlgFrag = new VersionDialogFragment();
				dlgFrag.setCancelable(true);
				dlgFrag.show(getFragmentManager(), DLG_TAG_VERSION, null);
				break;

			case WHAT_SHOW_EULA:
				InquireDialogFragment inquireDialogFrag = new InquireDialogFragment();
				inquireDialogFrag.setCancelable(false);
					inquireDialogFrag.show(getFragmentManager(), DLG_TAG_EULA, args, null);
				break;

			case WHAT_SHOW_UPDATE_CONFIRM:
				InquireDialogFragment inquire = new InquireDialogFragment();
				inquire.setCancelable(false);
				inquire.show(getFragmentManager(), DLG_TAG_UPDATE_CONFIRM, args, null);
				break;

			case WHAT_SHOW_UPDATE_FORCE:
				AlertDialogFragment force = new AlertDialogFragment();
				force.setCancelable(false);
				force.show(getFragmentManager(), DLG_TAG_UPDATE_FORCE, args, null);
				break;

			case WHAT_SHOW_DOWNLOAD_ERROR:
				AlertDialogFragment downloadError = new AlertDialogFragment();
				downloadError.setCancelable(false);
				downloadError.show(getFragmentManager(), DLG_TAG_DOWNLOAD_ERROR, args, null);
				break;

			default:
				break;
		}
	}




	/****************************************************************************
	 * Dialog Setting.
	 ***************************************************************************/
	@Override
	public void onCancel(DialogInterface dialog) {

	}




	/****************************************************************************
	 * On Activity Result.
	 ***************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful login that returns data moves on. The RequestInfo extra is passed
		// unchanged to the next screen.
		if (requestCode == LobbyActivity.LOGIN_ACTIVITY && resultCode == RESULT_OK && data != null) {
			final RedHorseApplication app = (RedHorseApplication) getApplication();

			Intent intent;
			if (app.getTaskRecord()) {
				// TaskRecordあり。
				intent = new Intent(getApplicationContext(), TakingPicturesActivity.class);

			} else {
				// TaskRecordなし。
				intent = new Intent(getApplicationContext(), LobbyActivity.class);
			}
			intent.putExtra(RequestInfo.KEY, data.getSerializableExtra(RequestInfo.KEY));
			startActivity(intent);
			finish();

		} else if (requestCode == LobbyActivity.LOGIN_ACTIVITY && resultCode == RESULT_CANCELED) {
			// A cancelled login ends the startup flow instead of returning to the launch screen.
			finish();
			Log.d(TAG, "DO NOTHING.");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSIONS:
				// Only the WRITE_EXTERNAL_STORAGE entry is acted on. If granted, the version check
				// runs; if denied, the update is skipped and startup continues.
				for (int i = 0; i < permissions.length; i++) {
					if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
							Log.d(TAG, "WRITE_EXTERNAL_STORAGE permission is granted.");
							checkApkUpdate();

						} else {
							Log.d(TAG, "WRITE_EXTERNAL_STORAGE permission is denied.");
							moveNextActivityForGlass();
						}
					}
				}
				break;
			default:
				Log.e(TAG, String.format("Unexpected requestCode: %d", requestCode));
				break;
		}
	}




	/****************************************************************************
	 * APK Update.
	 ***************************************************************************/
	private void checkApkUpdate() {
		// Stored APK files are deleted before each version query, so a new download never sits
		// beside an old file.
		CacheFileUtils.deleteAllApkFile(this);
		requestGetVersionGlassApi();
	}

	/**
	 * Sends the version request to the server URL held by the application; this activity
	 * implements BaseTask.ICallback, and onResponse reads the reply.
	 */
	private void requestGetVersionGlassApi() {
		Log.d(TAG, "requestGetVersionGlassApi()");
		// インスタンス生成
		RedHorseApplication application = (RedHorseApplication) getApplication();
		RequestInfo requestInfo = new RequestInfo();
		VersionGlass task =  new VersionGlass(this, application.getSecondSightServerURL(), requestInfo);
		task.execute();
	}

	// BaseTaskのICallbackインターフェイス
	@Override
	public void onProgress(int progress) {
		Log.d(TAG, "onProgress()");
	}

	@Override
	public void onResponse(int id, ResponseInfo info) {
		Log.d(TAG, "onResponse()");
		// Every branch other than a parsed "success" body with status 200 calls
		// moveNextActivityForGlass, so a failed version check never blocks startup.
		if (info.getErrorCode() == 0) {
			if (info.getStatusCode() == HttpURLConnection.HTTP_OK) {
				// 200
				String body = info.getBody();
				VersionGlassData jsonData = null;
				// A body that isn't JSON, or a success body missing any required field, throws
				// here and leaves jsonData null, which is handled like a missing response.
				try {
					jsonData = new VersionGlassData(new JSONObject(body));

				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jsonData != null) {
					// JSONデータあり
					if (jsonData.getResult().equals("success")) {
						// レスポンスresultがsuccess
						// 強制アップデートとconfirmアップデートのチェック
						Log.d(TAG, "get /version/glass success.");
						mApkUrl = jsonData.getApkDownloadUrl();
						int result = checkApkUpdate(jsonData);
						switch (result) {
							case APK_UPDATE_CONFIRM:
								// アップデート確認
								Log.d(TAG, "apk update confirm.");
								showApkUpdateConfirmDialog();
								break;
							case APK_UPDATE_FORCE:
								// アップデート強制
								Log.d(TAG, "apk update force.");
								showApkUpdateForceDialog();
								break;
							case APK_UPDATE_NONE:
								// アップデートなし
							default:
								Log.d(TAG, "apk update none.");
								moveNextActivityForGlass();
								break;
						}

					} else {
						// レスポンスresultがerror
						Log.d(TAG, "get /version/glass error.");
						moveNextActivityForGlass();
					}

				} else {
					// 例外発生しJSONデータなし
					Log.d(TAG, "get /version/glass JSON is none.");
					moveNextActivityForGlass();
				}

			} else {
				// 200以外
				Log.d(TAG, "get /version/glass StatusCode=" + info.getStatusCode());
				moveNextActivityForGlass();
			}

		} else {
			Log.d(TAG, "get /version/glass ErrorCode=" + info.getErrorCode());
			moveNextActivityForGlass();
		}
	}

	/**
	 * Forced update wins over the optional one. Example: installed 10, forced 12, forced name
	 * "1.2" gives FORCE. Installed 13, latest 15 gives CONFIRM. Installed 15, latest 15 gives
	 * NONE. An empty forced name turns off the forced branch whatever the codes are.
	 */
	private int checkApkUpdate(VersionGlassData jsonData) {
		String baseVersion = jsonData.getForcedUpdateVersionName();
		int latestVersionCode = jsonData.getLatestVersionCode();
		int forcedUpdateVersionCode = jsonData.getForcedUpdateVersionCode();
		int versionCode = getAppVersionCode();
		// When the package lookup fails, versionCode is -1. That is at or below any forced code of
		// -1 or more, so a non-empty forced name then always forces the update.
		if (versionCode <= forcedUpdateVersionCode && !TextUtils.isEmpty(baseVersion)) {
			// 強制アップデート
			return APK_UPDATE_FORCE;

		} else if (versionCode < latestVersionCode) {
			// アップデート確認
			return APK_UPDATE_CONFIRM;

		} else {
			// アップデート不要
			return APK_UPDATE_NONE;
		}
	}

	private void startApkDownload() {
		// The confirm-accept and forced-dismiss paths both call this method, and the guard keeps a
		// second call from starting another download.
		if (!mStartedApkDownload) {
			Log.d(TAG, "Start apk download. URL is " + mApkUrl);
			ApkDownloadTask task = new ApkDownloadTask(this, mDownloadError);
			task.execute(mApkUrl);
			mStartedApkDownload = true;
		}
	}

	private int getAppVersionCode() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			return packageInfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// -1 tells checkApkUpdate that the version is unknown.
			return -1;
		}
	}

	/**
	 * Holds the parsed /version/glass reply. Fields not present in the reply keep their defaults
	 * of null and -1.
	 */
	class VersionGlassData {
		private String latestVersionName = null;
		private String forcedUpdateVersionName = null;
		private String apkDownloadUrl = null;
		private String result = null;
		private String error_code = null;
		private int latestVersionCode = -1;
		private int forcedUpdateVersionCode = -1;

		/**
		 * Reads "result" first. Only "success" needs the five version fields, and any of them
		 * missing throws JSONException; any other result reads only "error_code", which must also
		 * be present.
		 */
		public VersionGlassData(JSONObject json) throws JSONException {
			result = json.getString("result");
			if (result.equals("success")) {
				// 成功
				latestVersionName = json.getString("latestVersionName");
				forcedUpdateVersionName = json.getString("forcedUpdateVersionName");
				apkDownloadUrl = json.getString("apkDownloadUrl");
				latestVersionCode = json.getInt("latestVersionCode");
				forcedUpdateVersionCode = json.getInt("forcedUpdateVersionCode");

			} else {
				// 失敗
				error_code = json.getString("error_code");
			}
		}

		public String getLatestVersionName() {
			return latestVersionName;
		}

		public String getForcedUpdateVersionName() {
			return forcedUpdateVersionName;
		}

		public String getApkDownloadUrl() {
			return apkDownloadUrl;
		}

		public String getResult() {
			return result;
		}

		public String getError_code() {
			return error_code;
		}

		public int getLatestVersionCode() {
			return latestVersionCode;
		}

		public int getForcedUpdateVersionCode() {
			return forcedUpdateVersionCode;
		}
	}

	/**
	 * Loads stored credentials into the application, then picks the next screen. With company
	 * code, user ID and password all non-null, it goes to the lobby or picture screen and
	 * finishes. Otherwise it opens the login activity for a result and stays alive, so
	 * onActivityResult can forward the login.
	 */
	private void moveNextActivityForGlass() {
		// RequestInfo取り出し
		RedHorseApplication app = (RedHorseApplication) getApplication();
		RequestInfo requestInfo = readPreference();
		app.setRequestInfo(requestInfo);

		if (requestInfo.getCompanyCode() != null
				&& requestInfo.getUserId() != null
				&& requestInfo.getPassword() != null) {
			// 3パラメータが揃った
			Intent intent;

			// 架電設定有効?
			if (new SettingAdapter(getApplicationContext()).isAutomaticCall()) {
				// 有効
				intent = new Intent(getApplicationContext(), LobbyActivity.class);
				// The auto-call setting overrides the task-record choice and always leads to the
				// lobby, with this extra set.
				intent.putExtra("AUTOMATIC_CALL", true);

			} else {
				// 無効
				if (app.getTaskRecord()) {
					// TaskRecordあり。
					// Intentを作成
					intent = new Intent(getApplicationContext(), TakingPicturesActivity.class);

				} else {
					// TaskRecordなし。
					intent = new Intent(getApplicationContext(), LobbyActivity.class);
				}
			}
			startActivity(intent);
			finish();

		} else {
			// 3パラメータが揃っていない
			Intent intent = new Intent(getApplicationContext(), BuildConfig.LOGIN_PRIORITY);
			// The activity started here is chosen at build time, and its result comes back through
			// onActivityResult under LOGIN_ACTIVITY.
			startActivityForResult(intent, LobbyActivity.LOGIN_ACTIVITY);
		}
	}




	/****************************************************************************
	 * Show Dialog.
	 ***************************************************************************/
	/**
	 * Show dialog unmatch.
	 */
	private void showUnmatchDialog() {
		// Returns early while the same tag is showing, because repeated resumes or callbacks could
		// otherwise stack copies of the dialog.
		if (isDlgFragmentShowing(DLG_TAG_UNMATCH))
			return;

		String msg = getString(R.string.unmatch_dialog_message);
		Bundle args = new Bundle();
		args.putString("message", msg);
		sendUIEvent(WHAT_SHOW_UNMATCH, args);
	}

	private void showEulaDialog() {
		// TODO 同意済みなら次へ。

		if (isDlgFragmentShowing(DLG_TAG_EULA))
			return;

		// The "no" button opens the full EULA text rather than refusing; the reject callback maps
		// it to E10.
		Bundle args = new Bundle();
		args.putString("message", getString(R.string.eula_guidance));
		args.putInt("yes_title", R.string.accept);
		args.putInt("no_title", R.string.read_eula);
		sendUIEvent(WHAT_SHOW_EULA, args);
	}

	private void showLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, LobbyActivity.LOGIN_ACTIVITY);
	}

	/**
	 * Opens the EULA screen without finishing, so closing it resumes this activity and shows the
	 * consent dialog again.
	 */
	private void showEula() {
		Intent intent = new Intent(this, EulaActivity.class);
		startActivity(intent);
	}

	/**
	 * Show dialog version.
	 */
	private void showVersionDialog() {
		if (isDlgFragmentShowing(DLG_TAG_VERSION))
			return;

		sendUIEvent(WHAT_SHOW_VERSION);
	}

	/**
	 * Show license activity.
	 */
	private void showLicense() {
		Intent intent = new Intent(getApplicationContext(), LicenseActivity.class);
		startActivity(intent);
	}

	private void showApkUpdateConfirmDialog() {
		if (isDlgFragmentShowing(DLG_TAG_UPDATE_CONFIRM)) {
			return;
		}

		Bundle args = new Bundle();
		args.putString("title", getString(R.string.version_update_title));
		args.putString("message", getString(R.string.version_update_confirm));
		args.putInt("yes_title", R.string.yes);
		args.putInt("no_title", R.string.no);
		sendUIEvent(WHAT_SHOW_UPDATE_CONFIRM, args);
	}

	private void showApkUpdateForceDialog() {
		if (isDlgFragmentShowing(DLG_TAG_UPDATE_FORCE)) {
			return;
		}

		Bundle args = new Bundle();
		args.putString("title", getString(R.string.version_update_title));
		args.putString("message", getString(R.string.version_update_forced));
		sendUIEvent(WHAT_SHOW_UPDATE_FORCE, args);
	}

	private void showApkUpdateErrorDialog() {
		if (isDlgFragmentShowing(DLG_TAG_DOWNLOAD_ERROR)) {
			return;
		}

		Bundle args = new Bundle();
		args.putString("title", getString(R.string.err_download_title));
		args.putString("message", getString(R.string.err_download));
		sendUIEvent(WHAT_SHOW_DOWNLOAD_ERROR, args);
	}




	/****************************************************************************
	 * State machine.
	 ***************************************************************************/
	/**
	 * 内部フェーズ変更
	 *
	 * @param phase フェーズ
	 */
	private void phaseChange(int phase) {
		// Keeps the old phase in _prePhase before switching.
		_prePhase = _phase;
		_phase = phase;
	}

	private void stm(int event) {
		_event = event;
		// The table is indexed by event row, then phase column. Example: E30 in P10 reads row 5,
		// column 2, which is P10E30. E01 in P10 reads row 0, column 2, which is null, so the event
		// is ignored.
		ISTM state = _stmTable[event][_phase];
		if (state != null) {
			state.execute();
		}
	}




	//MainActivity本体の起動前にHTTP接続確認をするためのUtilityメソッド
	private void checkHttpConnection(final ProxyProperties proxyProperties){
		// The callbacks capture proxyProperties so a retry or a credential prompt can reuse the
		// same proxy host and port.
		final CheckHttpConnectionTask checkHttpConnectionTask = new CheckHttpConnectionTask(
				proxyProperties, new CheckHttpConnectionTask.ICallback(){
					@Override
					public void onCheckHttpConnectionSucceeded() {
						Log.d(TAG, "onCheckHttpConnectionSucceeded");
						((RedHorseApplication)getApplication()).setProxyProperties(proxyProperties);
						setAppServiceFlags(true, false);

					}

					@Override
					public void onCheckHttpConnectionRequiredProxyAuthentication() {
						Log.d(TAG, "onCheckHttpConnectionRequiredProxyAuthentication");
						// Proxy認証ページが表示されている可能性があるとき
						final View dialogView = getLayoutInflater().inflate(R.layout.dlg_proxy_auth, null);

						// The login button builds new settings with the same host, port and
						// exclusion list plus the typed credentials, then runs the check again, so
						// the prompt repeats until the check stops asking for authentication or
						// the user cancels.
						final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setCancelable(false);
						builder.setTitle(R.string.proxy_auth_dialog_title);
						builder.setMessage(String.format(getString(R.string.proxy_auth_dialog_message),
								String.format(Locale.getDefault(), "%s:%d",
								proxyProperties.host,
								proxyProperties.port)));
						builder.setView(dialogView);
						builder.setPositiveButton(R.string.proxy_auth_dialog_login_button_title,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										final EditText usernameEditText = dialogView.findViewById(R.id.proxy_auth_username_edit_text);
										final EditText passwordEditText = dialogView.findViewById(R.id.proxy_auth_password_edit_text);
										final ProxyProperties inputtedProxyProperties = new ProxyProperties(
												proxyProperties.host,
												proxyProperties.port,
												proxyProperties.exclusionList,
												usernameEditText.getText().toString(),
												passwordEditText.getText().toString());

										//ログインボタンを押したあと、再度認証をし直す
										checkHttpConnection(inputtedProxyProperties);
									}
								}
						);
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						builder.show();
					}

					@Override
					public void onCheckHttpConnectionFailed() {
						Log.d(TAG, "onCheckHttpConnectionFailed");
						RedHorseApplication app = (RedHorseApplication)getApplication();
						// With a task record, a failed check is treated as success: the proxy is
						// stored and the HTTP flag is set, so startup goes on without a
						// connection.
						if (app.getTaskRecord()) {
							// TaskRecordあり
							// Contextにプロキシ設定を格納
							app.setProxyProperties(proxyProperties);
							setAppServiceFlags(true, false);

						} else {
							// TaskRecordなし
							// 失敗ダイアログ表示
							final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setCancelable(false);
							builder.setMessage(R.string.proxy_error_dialog_message);
							// Retry runs the whole check again with the same settings, including
							// the 500 ms delay.
							builder.setPositiveButton(R.string.proxy_error_dialog_button_retry,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											checkHttpConnection(proxyProperties);
										}
									});
							builder.setNegativeButton(R.string.proxy_error_dialog_button_exit,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											finish();
										}
									});
							builder.show();
						}
					}
		});

		// 0.5秒遅延して接続チェックを開始する
		new Handler().postDelayed(new Runnable() {
			// The check runs 500 ms after this call, against the EULA URL.
			@Override
			public void run() {
				// 接続チェック
				checkHttpConnectionTask.execute(getString(R.string.eula_url));
			}
		}, 500);
	}

	/**
	 * Called from the main-thread timer, the HTTP callbacks and onResume. Synchronized so that the
	 * two flag updates and the test happen as one step. Calling it with false, false only re-tests
	 * the stored flags.
	 */
	private synchronized void setAppServiceFlags(boolean succeedsHttpCon, boolean elapsesOneSec){
		_succeedsHttpCon |= succeedsHttpCon;
		_elapsesOneSec |= elapsesOneSec;

		if(_succeedsHttpCon && _elapsesOneSec){

			// With consent already stored, E11 goes straight to the lobby in phase P10. In any
			// other phase, E11 hits a null slot and nothing happens.
			if(getEulaAgreementFlag()){
				stm(STM.E11);

			} else{
				showEulaDialog();
			}
		}
	}

	private boolean getEulaAgreementFlag(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getBoolean(EULA_AGREE, false);
	}

	private void putEulaAgreementOn(){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean(EULA_AGREE, true);
		// commit writes synchronously, so consent is saved before E11 finishes this activity.
		editor.commit();
	}

	/**
	 * プリファレンスから資格情報、認証情報を読み込む
	 * @return RequestInfo
	 */
	private RequestInfo readPreference() {
		Log.d(TAG, "readPreference");
		// プリファレンスから取り出す
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Keys that are missing give null, and a null company code, user ID or password sends
		// moveNextActivityForGlass to the login screen.
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.setUniqueId(sharedPreferences.getString("X-Optimal-Remote-Operator-Id", null));
		requestInfo.setCompanyCode(sharedPreferences.getString("X-Oss-Company-Code", null));
		requestInfo.setUserId(sharedPreferences.getString("X-Oss-User-Id", null));
		requestInfo.setPassword(sharedPreferences.getString("X-Oss-Password", null));
		return requestInfo;
	}
}

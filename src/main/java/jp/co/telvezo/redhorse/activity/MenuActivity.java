/*
 * Shows the account menu: the company code, user ID and connection number of the current session,
 * a login or logout button, and a list that opens the settings, license, version and EULA screens.
 * The session comes from the RequestInfo held by RedHorseApplication. The button's label records
 * whether the screen is in logged-in or logged-out mode, and click handling reads that label back.
 * Logging in starts a separate screen for a result, and the new RequestInfo is read when it
 * returns. Logging out runs a LogoutTask whose progress and response come back through the
 * BaseTask callback. Dialogs are requested with sendUIEvent and a WHAT code and built in
 * handleUIEvent, and each dialog's tag comes back as the key in onAccept.
 */
package jp.co.telvezo.redhorse.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.telvezo.ocam.CameraUtils;
import jp.co.telvezo.redhorse.BuildConfig;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.dialog.AlertDialogFragment;
import jp.co.telvezo.redhorse.dialog.InquireDialogFragment;
import jp.co.telvezo.redhorse.dialog.ProgressDialogFragment;
import jp.co.telvezo.redhorse.gadget.CustomActivity;
import jp.co.telvezo.redhorse.gadget.DatabaseAdapter;
import jp.co.telvezo.redhorse.net.RequestInfo;
import jp.co.telvezo.redhorse.net.ResponseInfo;
import jp.co.telvezo.redhorse.net.task.BaseTask;
import jp.co.telvezo.redhorse.net.task.LogoutTask;
import jp.co.telvezo.redhorse.util.CacheFileUtils;
import jp.co.telvezo.redhorse.util.DeviceUtils;
import jp.co.telvezo.redhorse.util.PushUtils;
import jp.co.telvezo.redhorse.smarteyeglass.Constants;

/**
 * Serves as the callback for its own LogoutTask, its two buttons and the confirmation dialogs it
 * opens, so the results of those flows are all handled in this class.
 */
public class MenuActivity extends CustomActivity implements BaseTask.ICallback,
        View.OnClickListener, InquireDialogFragment.ICallback {
    // Logger
    private static final String TAG = MenuActivity.class.getName();

    // Item Type
    private static final String SETTING = "setting";
    private static final String LICENCE = "license";
    private static final String VERSION = "version";
    private static final String EULA     = "eula";

    // DlgFragment Handle
    private static final String DLG_HANDLE_KEY_MSG = "msg";

    // Status
    private static final int WHAT_SHOW_PROGRESS = 1;
    private static final int WHAT_SHOW_FAILED = 2;
    private static final int WHAT_SHOW_LOGIN = 3;
    private static final int WHAT_SHOW_LOGOUT = 4;
    private static final int WHAT_SHOW_SMARTEYEGLASS_CONNECTION = 5;

    // DlgFragment Tag
    private static final String DLG_TAG_PROGRESS = "version";
    /**
     * Tags name the dialog fragments: isDlgFragmentShowing uses them to skip a duplicate, and they
     * return as the key passed to onAccept and onDismiss.
     */
    private static final String DLG_TAG_FAILED = "failed";
    private static final String DLG_TAG_LOGIN = "login";
    private static final String DLG_TAG_LOGOUT = "logout";
    private static final String DLG_TAG_SMARTEYEGLASS_CONNECTION = "smarteyeglass_connection";
    private static final String DLG_TAG_CAMERA_SELECTION = "camera_selection";

    /**
     * Request code for permission results; separate from LOGIN_ACTIVITY used for activity results.
     */
    private static final int REQUEST_SONY_SMARTEYEGLASS_PERMISSIONS = 1;

    // View
    private ImageButton _btnCancel = null;
    private Button _btnLogInOut = null;
    private TextView _textCode = null;
    private TextView _textId = null;
    private TextView _textNumber = null;
    private TextView _textStatus = null;
    private ListView _listView = null;

    // Value
    private boolean _showSettingWithLogin = false;
    /**
     * Session read from the application in onCreate and again after a successful login. setLogout
     * clears the application's copy, but this field still holds the object read earlier, which
     * onResponse keeps using after logout.
     */
    private RequestInfo _reqInfo = null;
    private DatabaseAdapter _dbAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // Views
        _btnLogInOut = (Button)findViewById(R.id.btn_login_logout);
        _btnLogInOut.setOnClickListener(this);
        _btnCancel = (ImageButton)findViewById(R.id.btn_cancel);
        _btnCancel.setOnClickListener(this);
        _textCode = (TextView)findViewById(R.id.text_code);
        _textId = (TextView)findViewById(R.id.text_id);
        _textNumber = (TextView)findViewById(R.id.text_dest_number);
        _textStatus = (TextView)findViewById(R.id.text_status);

        // Login or Logout
        getIntent();
        // A session counts as logged in only when the company code, user ID, connection number and
        // cookie are all present. Otherwise setLogout also clears the stored preferences and the
        // application's RequestInfo.
        _reqInfo = ((RedHorseApplication)getApplication()).getRequestInfo();
        if (_reqInfo == null || _reqInfo.getCompanyCode() == null || _reqInfo.getUserId() == null
                || _reqInfo.getConnectionNumber() == null || _reqInfo.getCookie() == null) {
            setLogout();
        } else {
            setLogin();
        }

        // Menu
        final String[] items = new String[]{SETTING, LICENCE, VERSION, EULA};
        MenuAdapter adapter = new MenuAdapter(getApplicationContext(), items);
        _listView = (ListView)findViewById(R.id.list_menu);
        _listView.setAdapter(adapter);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = (String)((ListView)parent).getItemAtPosition(position);
                Log.d(TAG, "onItemClick: item=" + item);
                switch (item) {
                    case SETTING: {
                        // Settings open directly only when the session has a unique ID. Otherwise
                        // a login prompt is shown, and accepting it opens settings after a
                        // successful login.
                        if (_reqInfo != null && _reqInfo.getUniqueId() != null) {
                            showSetting(_reqInfo);
                        } else {
                            showLoginConfig();
                        }
                    } break;
                    case LICENCE: {
                        showLicense();
                    } break;
                    case VERSION: {
                        showVersion();
                    } break;
                    case EULA: {
                        showEula();
                    } break;
                }
            }
        });

        // Used by the logout button to count cached rows and by a successful logout to delete
        // them.
        _dbAdapter = new DatabaseAdapter(getApplicationContext());
    }

    /**
     * Builds the dialog that matches the WHAT code passed to sendUIEvent by the show helpers
     * below; the bundle carries the title or message keys each helper filled in.
     */
    @Override
    protected void handleUIEvent(int what, Bundle bundle) {
        switch (what) {
            case WHAT_SHOW_PROGRESS: {
                String msg = bundle.getString(DLG_HANDLE_KEY_MSG);
                ProgressDialogFragment dlg = new ProgressDialogFragment();
                dlg.setCancelable(false);
                dlg.show(getFragmentManager(), DLG_TAG_PROGRESS, msg);
            } break;
            case WHAT_SHOW_FAILED: {
                AlertDialogFragment dlg = new AlertDialogFragment();
                dlg.setCancelable(true);
                dlg.show(getFragmentManager(), DLG_TAG_FAILED, bundle, null);
            } break;
            case WHAT_SHOW_LOGIN: {
                InquireDialogFragment dlg = new InquireDialogFragment();
                dlg.setCancelable(true);
                dlg.setTheme(5);
                dlg.show(getFragmentManager(), DLG_TAG_LOGIN, bundle, null);
            } break;
            case WHAT_SHOW_LOGOUT: {
                final InquireDialogFragment dlg = new InquireDialogFragment();
                dlg.setCancelable(true);
                dlg.setTheme(5);
                dlg.show(getFragmentManager(), DLG_TAG_LOGOUT, bundle, null);
            } break;
            case WHAT_SHOW_SMARTEYEGLASS_CONNECTION: {
                AlertDialogFragment dlg = new AlertDialogFragment();
                dlg.setCancelable(true);
                dlg.show(getFragmentManager(), DLG_TAG_SMARTEYEGLASS_CONNECTION, bundle,
                        null);
            } break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // LOGIN_ACTIVITY is the request code passed to startActivityForResult for the login screen,
            // both from the button and from the login prompt.
            case LobbyActivity.LOGIN_ACTIVITY: {
                // ログインから戻ってきた場合
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Passes the login screen's data on as this menu's own result, so whatever
                    // started the menu receives it when the menu finishes.
                    setResult(Activity.RESULT_OK, new Intent(data));
                    // _reqInfo is re-read after login, so showSetting sees the logged-in value.
                    _reqInfo = ((RedHorseApplication)getApplication()).getRequestInfo();
                    // The flag is set only when login came from the settings prompt, so a login
                    // from the button does not open settings. It is cleared on both paths, so a
                    // cancelled prompt does not carry over to a later login.
                    if (_showSettingWithLogin) {
                        showSetting(_reqInfo);
                        _showSettingWithLogin = false;
                    }

                    // The menu closes after any successful login, including right after settings
                    // has been started.
                    finish();
                } else {
                    _showSettingWithLogin = false;
                }
            } break;
            default: {
                // Nothing to do.
            } break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SONY_SMARTEYEGLASS_PERMISSIONS: {
                // grantResults lines up index by index with permissions. Each entry is only
                // logged, and the outcome does not change what follows.
                for (int i = 0; i < permissions.length; ++i) {
                    String permission = permissions[i];
                    Log.d(TAG, String.format("%s permission is %s.", permission, (grantResults[i] == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied"));
                }

                // Whatever was granted, a warning dialog is shown when the eyeglass is not
                // connected.
                if (DeviceUtils.isSonySmartEyeglassConnected(getApplicationContext()) == false) {
                    showSmartEyeglassConnectionWarning();
                }
            } break;

            default: {
                // Log output.
                Log.e(TAG, String.format("Unexpected requestCode: %d", requestCode));
            } break;
        }
    }

    @Override
    public void onProgress(int requestType) {
        Log.d(TAG, String.format("onProgress(%d)", requestType));
        // Only logout reports progress here. showProgress skips the dialog when one with the
        // progress tag is already showing.
        switch (requestType) {
            case BaseTask.FLAG_LOGOUT:
                showProgress(getString(R.string.progress_logout));
                break;
        }
    }

    @Override
    public void onResponse(int requestType, ResponseInfo respInfo) {
        Log.d(TAG, String.format("onResponse(%d)", requestType));
        switch (requestType) {
            case BaseTask.FLAG_LOGOUT: {
                // The progress dialog is dismissed before the result is checked, so it closes on
                // success and on failure alike. After both branches, the selected camera is reset
                // to the outer camera, even when logout fails.
                dismissDlgFragment(DLG_TAG_PROGRESS);

                // Logout Check
                if (respInfo.getErrorCode() == 0 && respInfo.getStatusCode() == 200) {
                    // setLogout runs while the cache rows still exist, so removePreference may keep
                    // the operator, company and user keys here; it runs again once those rows are
                    // deleted a few lines below.
                    setLogout();

                    // Reset Request Information
                    RedHorseApplication app = (RedHorseApplication) getApplication();
                    // setLogout has already cleared the application's RequestInfo, so this clears
                    // the source number only on the object this activity still holds.
                    _reqInfo.setSrcNumber(null);

                    // Stop Record service when task records are exists.
                    if(app.getTaskRecord()) {
                        // Uploading is stopped before the cache rows and files are deleted. Once
                        // the rows are gone, removePreference can also drop the operator, company
                        // and user keys, and the record flag is turned off.
                        stopCacheUploadService();
                        _dbAdapter.removeCacheAll();
                        CacheFileUtils.deleteAllCacheFile(getApplicationContext());
                        removePreference();
                        app.setTaskRecord(false);
                    }

                    // Stop Push Notification
                    app.stopPushService();
                    // The saved subscribe URL is cleared after the push service stops, so no
                    // subscription is kept for the ended session.
                    PushUtils.saveSubscribeUrl(null, app);

                    // The menu finishes only on success. On failure it stays open, still in
                    // logged-in mode, behind the error dialog.
                    finish();
                } else {
                    showFailed(respInfo.getErrorCode(), respInfo.getStatusCode());
                }

                // Reset Camera Index
                CameraUtils.setSelectedCamera(getApplicationContext() , Constants.OUT_CAMERA);
            } break;

            default: {
                // Nothing to do.
            } break;
        }
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");
        switch (v.getId()) {
            case R.id.btn_cancel: {
                finish();
            } break;

            case R.id.btn_login_logout: {
                // Pre check for cache.
                RedHorseApplication app = (RedHorseApplication)getApplication();
                // This cache check applies only while the button shows logout. With recording on
                // and at least one cached row, the confirmation dialog is shown instead.
                if (app.getTaskRecord()
                        && !_btnLogInOut.getText().toString().equals(getString(R.string.menu_login))) {
                    // Rows are loaded only to count them. With zero rows the click falls through
                    // to the normal logout below.
                    int cache_size = _dbAdapter.getCacheAll().size();
                    Log.d(TAG, "cache size: " + String.valueOf(cache_size));
                    if (cache_size != 0) {
                        showConfirmLogout();
                        // Leaving the case here means no logout starts until the confirmation
                        // dialog is accepted, through onAccept.
                        break;
                    }
                }

                String text = _btnLogInOut.getText().toString();
                Log.d(TAG, "Login.onClick: " + text);
                // The label set by setLogin or setLogout decides the action: the login label opens
                // the login screen, and any other label logs out.
                if (text.equals(getString(R.string.menu_login))) {
                    // "Login" 表示の場合にログイン Acitivity を表示する。
                    Intent intent = new Intent(getApplicationContext(), BuildConfig.LOGIN_PRIORITY);
                    startActivityForResult(intent, LobbyActivity.LOGIN_ACTIVITY);
				} else {
					// "Logout" 表示の場合にログアウト処理を行う。
					app = (RedHorseApplication)getApplication();
					String baseUrl = app.getBaseServerURL();
					// This activity is the task callback, so onProgress and onResponse receive its
					// FLAG_LOGOUT events. The task is given _reqInfo, the session read earlier.
					new LogoutTask(this, baseUrl, _reqInfo).execute();
				}
			} break;
		}
	}

	@Override
	public void onAccept(String key) {
		// Accepting the logout confirmation starts the same LogoutTask as the button, without
		// repeating the cache check. Accepting the login prompt sets the flag that makes
		// onActivityResult open settings once login succeeds.
		switch (key) {
			case DLG_TAG_LOGOUT: {
				RedHorseApplication app = (RedHorseApplication)getApplication();
				String baseUrl = app.getBaseServerURL();
				new LogoutTask(this, baseUrl, _reqInfo).execute();
			} break;
			case DLG_TAG_LOGIN: {
				_showSettingWithLogin = true;
				Intent intent = new Intent(getApplicationContext(), BuildConfig.LOGIN_PRIORITY);
				startActivityForResult(intent, LobbyActivity.LOGIN_ACTIVITY);
			}
		}
	}

	/**
	 * Rejecting a dialog leaves all state as it was; in particular _showSettingWithLogin is set
	 * only on accept.
	 */
	@Override
	public void onReject(String key) {
		// Nothing to do.
	}

	@Override
	public void onDismiss(String key) {
		switch (key) {
			case DLG_TAG_LOGOUT: {

			} break;
		}
	}

	/**
	 * onCreate calls this only after checking that _reqInfo and the fields shown here are
	 * non-null. The logout label set here is what onClick compares with menu_login.
	 */
	private void setLogin() {
		_textCode.setText(_reqInfo.getCompanyCode());
		_textId.setText(_reqInfo.getUserId());
		_textNumber.setText(_reqInfo.getConnectionNumber());
		_textStatus.setText(getString(R.string.menu_auth));
		_btnLogInOut.setText(getString(R.string.menu_logout));
		_btnLogInOut.setBackgroundResource(R.drawable.btn_menu_logout);
	}

	/**
	 * Called at start-up when no full session exists and again after a successful logout. It
	 * clears preferences before resetting the views, and it leaves the application without a
	 * RequestInfo.
	 */
	private void setLogout() {
		// Preference
		removePreference();
		// View
		_textCode.setText(getString(R.string.menu_none));
		_textId.setText(getString(R.string.menu_none));
		_textNumber.setText(getString(R.string.menu_none));
		_textStatus.setText(getString(R.string.menu_none));
		_btnLogInOut.setText(getString(R.string.menu_login));
		_btnLogInOut.setBackgroundResource(R.drawable.btn_menu_login);
		((RedHorseApplication)getApplication()).setRequestInfo(null);
	}

	/**
	 * 設定画面を表示する。
	 */
	private void showSetting(RequestInfo reqInfo) {
		// The automatic-call extra is added only when the session has a unique ID. After a login
		// from the settings prompt, the RequestInfo re-read in onActivityResult decides this.
		Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
		if (reqInfo != null && reqInfo.getUniqueId() != null) {
			intent.putExtra("show.automatic.call", true);
		}
		startActivity(intent);
	}

	/**
	 *  ライセンス情報画面を表示する。
	 */
	private void showLicense() {
		Intent intent = new Intent(getApplicationContext(), LicenseActivity.class);
		startActivity(intent);
	}
	/**
	 * バージョン画面を表示する。
	 */
	private void showVersion() {
		Intent intent = new Intent(getApplicationContext(), VersionActivity.class);
		startActivity(intent);
	}

	/**
	 * EULA( End User License Agreement )を表示する。
	 */
	private void showEula() {
		Intent intent = new Intent(getApplicationContext(), EulaActivity.class);
		startActivity(intent);
	}

    /**
     * The title and message keys are the ones the alert dialog reads from the bundle in
     * handleUIEvent.
     */
    private void showSmartEyeglassConnectionWarning() {
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.warning));
        bundle.putString("message", getString(R.string.not_connected_smarteyeglass_message));

        sendUIEvent(WHAT_SHOW_SMARTEYEGLASS_CONNECTION, bundle);
    }

    /**
     * The check prevents a second progress dialog when onProgress fires while one is still shown.
     */
    private void showProgress(String message) {
        // Dlg Fragment
        if (isDlgFragmentShowing(DLG_TAG_PROGRESS)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(DLG_HANDLE_KEY_MSG, message);
        sendUIEvent(WHAT_SHOW_PROGRESS, bundle);
    }

    /**
     * Maps the logout result to a message. A zero error code means a response arrived, so the HTTP
     * status picks the text. For example, errorCode 0 with status 403 gives err_logout_403, and
     * errorCode 0 with status 500 gives err_logout_other. A nonzero error code picks the socket
     * text only for 1 and the general text otherwise.
     */
    private void showFailed(int errorCode, int statusCode) {
        // Set the error message according to the state
        String title = getString(R.string.err_logout_title);
        String message;
        if(errorCode == 0) {
            if(statusCode == 400) {
                message = getString(R.string.err_logout_400);
            } else if(statusCode == 403) {
                message = getString(R.string.err_logout_403);
            } else {
                message = getString(R.string.err_logout_other);
            }
        } else {
            if(errorCode == 1) {
                message = getString(R.string.err_logout_socket);
            } else {
                message = getString(R.string.err_logout_other);
            }
        }

        // Dlg Fragment
        Bundle bundle = new Bundle();

        bundle.putString("title", title);
        bundle.putString("message", message);

        sendUIEvent(WHAT_SHOW_FAILED, bundle);
    }

    /**
     * The password and the three setting keys are always removed. The operator, company and user
     * keys are kept while any cache rows remain, so cached records stay tied to the account until
     * the rows are deleted.
     */
    private void removePreference() {
        Log.d(TAG, "removePreference");
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // A fresh adapter is opened here rather than using _dbAdapter, so this also works when
        // called from onCreate before _dbAdapter is created.
        DatabaseAdapter dbAdapter = new DatabaseAdapter(this);

        if(dbAdapter.getCacheAll().size() == 0) {
            edit.remove("X-Optimal-Remote-Operator-Id");
            edit.remove("X-Oss-Company-Code");
            edit.remove("X-Oss-User-Id");
        }
        edit.remove("X-Oss-Password");
        edit.remove("setting.start_application_on_bootup");
        edit.remove("setting.automatic_call");
        edit.remove("setting.number_list");
        // commit writes synchronously, so the keys are gone before the caller updates the views or
        // finishes.
        edit.commit();
    }

    /**
     * Asks the user to log in before opening settings. Accepting is handled in onAccept under
     * DLG_TAG_LOGIN.
     */
    private void showLoginConfig() {
        // すでにログイン確認ダイアログが表示されてた場合は何もしない。
        if (isDlgFragmentShowing(DLG_TAG_LOGIN)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.login_config_message));
        sendUIEvent(WHAT_SHOW_LOGIN, bundle);
    }

    /**
     * Shown only when recording is on and cached rows exist. Accepting is handled in onAccept
     * under DLG_TAG_LOGOUT, which starts the logout.
     */
    private void showConfirmLogout() {
        // すでにダイアログが表示されていた場合は何もしない
        if (isDlgFragmentShowing(DLG_TAG_LOGOUT)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.menu_confirm_logout_title));
        bundle.putString("message", getString(R.string.menu_confirm_logout_message));
        sendUIEvent(WHAT_SHOW_LOGOUT, bundle);
    }

    /**
     * Stops uploading before onResponse deletes the cache rows and files.
     */
    private void stopCacheUploadService() {
        ((RedHorseApplication)getApplication()).getCacheUploadServiceClient().shutdownUploading();
    }

    /**
     * Turns each menu key into its localized label in a row inflated from item_menu.
     */
    private class MenuAdapter extends ArrayAdapter<String> {
        private LayoutInflater _inflater = null;

        public MenuAdapter(Context context, String[] items) {
            super(context, R.layout.item_menu, items);
            _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one and inflates a new row only when
            // none is given.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.item_menu, null);
            }

            String item = getItem(position);
            // A key not listed in the switch keeps this empty label, so its row shows blank text.
            String menu_item = "";
            switch (item) {
                case SETTING: {
                    menu_item = getString(R.string.menu_setting);
                } break;
                case LICENCE: {
                    menu_item = getString(R.string.menu_license);
                } break;
                case VERSION: {
                    menu_item = getString(R.string.menu_version);
                } break;
                case EULA: {
                    menu_item = getString(R.string.menu_eula);
                } break;
            }

            TextView info = (TextView)convertView.findViewById(R.id.text_info);
            info.setText(menu_item);
            return convertView;
        }
    }
}

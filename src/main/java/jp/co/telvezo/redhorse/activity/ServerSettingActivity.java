/*
 * Lets the user view and change the server URL the app talks to, checking a new URL by querying it
 * before saving. Tapping the URL text opens a reusable edit dialog; an https URL starts a
 * ServerInfoTask, and this activity's onProgress and onResponse callbacks show a progress dialog
 * and then handle the reply. On HTTP 200 with well-formed JSON, the entered URL, the
 * authentication URL and the sender id are written through the application object. Dialogs are
 * requested by posting a what code and a Bundle through sendUIEvent, then built in handleUIEvent.
 * The menu's reset item restores all three values from string resources.
 */
package jp.co.telvezo.redhorse.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.HttpURLConnection;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.dialog.AlertDialogFragment;
import jp.co.telvezo.redhorse.dialog.InquireDialogFragment;
import jp.co.telvezo.redhorse.dialog.ProgressDialogFragment;
import jp.co.telvezo.redhorse.gadget.CustomActivity;
import jp.co.telvezo.redhorse.net.RequestInfo;
import jp.co.telvezo.redhorse.net.ResponseInfo;
import jp.co.telvezo.redhorse.net.task.BaseTask;
import jp.co.telvezo.redhorse.net.task.ServerInfoTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerSettingActivity extends CustomActivity
		implements TextWatcher, BaseTask.ICallback, InquireDialogFragment.ICallback {
	private static final String TAG = ServerSettingActivity.class.getSimpleName();
	private static final String DLG_HANDLE_KEY_MSG = "msg";
	private static final String DLG_TAG_PROGRESS = "progress";
	private static final String DLG_TAG_FAILED = "failed";
	private static final String DLG_TAG_NETWORK_ERROR_FAILED = "network_failed";
	private static final String DLG_TAG_URL_ERROR = "url_error";
	/**
	 * What codes matching the cases in handleUIEvent; each show helper posts one of them with its
	 * Bundle.
	 */
	private static final int WHAT_SHOW_PROGRESS = 2;
	private static final int WHAT_SHOW_FAILED = 3;
	private static final int WHAT_SHOW_NETWORK_ERROR_FAILED = 4;
	private static final int WHAT_SHOW_URL_ERROR = 1;


	/**
	 * Hidden in onCreate, but still wired to finish the activity if made visible.
	 */
	private ImageButton mBackBtn;
	private TextView _urlTextView = null;
	/**
	 * After the first dialog is built this points at the dialog's field, and onResponse reads the
	 * URL to save from it, so it must still hold the submitted text when the reply arrives.
	 */
	EditText _urlEditText = null;
	RedHorseApplication _app;
	/**
	 * Built lazily on the first tap and reused afterwards, so later taps skip inflation and only
	 * refill and show it.
	 */
	AlertDialog _alertDialog;
	/**
	 * Cleared before each parse, so a failed parse leaves it null and selects the failure branch.
	 */
	private JsonData jsonData = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_stteing);

		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayUseLogoEnabled(false);
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayShowTitleEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
		}

		_app = (RedHorseApplication) getApplication();
		_urlEditText = new EditText(this);
		_urlEditText.addTextChangedListener(this);

		_urlTextView = (TextView) findViewById(R.id.sever_url_text);
		// Shows the saved URL; it changes only after a successful check or a reset.
		_urlTextView.setText(_app.getSecondSightServerURL());
		_urlTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showUrlEditDialog();
			}
		});

		mBackBtn = (ImageButton) findViewById(R.id.scan_qr_back_btn);
		mBackBtn.setVisibility(View.GONE);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	void showUrlEditDialog() {
		if (_alertDialog == null) {
			final LayoutInflater inflater =
					LayoutInflater.from(ServerSettingActivity.this);
			final View textEntryView =
					inflater.inflate(R.layout.edit_text_dialog, null);
			_urlEditText = (EditText) textEntryView.findViewById(R.id.dialog_edit_text);

			_alertDialog = new AlertDialog.Builder(ServerSettingActivity.this)
					.setView(textEntryView)
					.setNegativeButton("\u30ad\u30e3\u30f3\u30bb\u30eb",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
					.setPositiveButton("\u66f4\u65b0",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									// Empty input simply closes the dialog with no request and no
									// error.
									if (_urlEditText.getText().toString().isEmpty()) {
										return;
									}
									if (_urlEditText.getText().toString().startsWith("https://")) {
										RequestInfo requestInfo = new RequestInfo();
										ServerInfoTask task = new ServerInfoTask(
												ServerSettingActivity.this,
												_urlEditText.getText().toString(),
												requestInfo
										);
										// This activity is passed to the task and implements
										// BaseTask.ICallback, so progress and results return
										// through onProgress and onResponse below.
										task.execute();
									} else {
										showUrlErrorDialog();
									}
								}
							})
					.create();
		}
		// Refilled from the saved URL on every open, so text from a cancelled edit does not carry
		// over; the cursor is put at the end.
		_urlEditText.setText(_app.getSecondSightServerURL());
		_urlEditText.setSelection(_urlEditText.getText().length());
		if ( _alertDialog.getWindow() != null) {
			_alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		_alertDialog.show();
	}

	@Override
	protected void handleUIEvent(int what, Bundle param) {
		switch (what) {
			case WHAT_SHOW_PROGRESS:
				Log.d(TAG, DLG_TAG_PROGRESS);
				String msg = param.getString(DLG_HANDLE_KEY_MSG);
				ProgressDialogFragment dlg =
						new ProgressDialogFragment();
				// Not cancelable; every outcome in onResponse dismisses it by its tag.
				dlg.setCancelable(false);
				dlg.show(getFragmentManager(), DLG_TAG_PROGRESS, msg);
				break;

			case WHAT_SHOW_FAILED:
				Log.d(TAG, DLG_TAG_FAILED);
				AlertDialogFragment alertDlg = new AlertDialogFragment();
				alertDlg.setCancelable(true);
				alertDlg.show(getFragmentManager(), DLG_TAG_FAILED, param, null);
				break;

			case WHAT_SHOW_NETWORK_ERROR_FAILED:
				// 通信エラーダイアログを表示
				Log.d(TAG, DLG_TAG_NETWORK_ERROR_FAILED);
				alertDlg = new AlertDialogFragment();
				alertDlg.setCancelable(true);
				alertDlg.show(getFragmentManager(), DLG_TAG_NETWORK_ERROR_FAILED, param, null);
				break;

			case WHAT_SHOW_URL_ERROR:
				// URL入力エラーダイアログを表示
				Log.d(TAG, DLG_TAG_URL_ERROR);
				alertDlg = new AlertDialogFragment();
				// Unlike the two failure dialogs, the URL error cannot be dismissed by back or an
				// outside tap.
				alertDlg.setCancelable(false);
				alertDlg.show(getFragmentManager(), DLG_TAG_URL_ERROR, param, null);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.serverseting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen; the reset item restores the default server values without
		// closing.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.item_remote_server_setting_reset:
				resetServerSetting();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onAccept(String tag) {

	}

	@Override
	public void onReject(String tag) {

	}

	@Override
	public void onDismiss(String tag) {

	}

	@Override
	public void onProgress(int flag) {
		Log.d(TAG, "onProgress");
		// showProgress returns early if a progress dialog is already showing, so repeated
		// callbacks do not stack dialogs.
		showProgress(getString(R.string.progress_server));
	}

	@Override
	public void onResponse(int flag, ResponseInfo response) {
		// 12: server information request
		if (flag == BaseTask.FLAG_SERVER_INFO) {
			Log.d(TAG, "FLAG_SERVER_INFO");
			// Success needs error code 0 and HTTP 200 together; each other combination dismisses
			// the progress dialog and shows the same failure dialog.
			if (response.getErrorCode() == 0) {
				if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
					// HTTPステータスコードが正常終了の場合
					String rspData = response.getBody();
					jsonData = null;
					try {
						// Any missing key in the expected nesting throws JSONException, which
						// leaves jsonData null.
						jsonData = new JsonData(new JSONObject(rspData));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (jsonData != null) {
						ServerInformation info = jsonData.getValues().getUserInfo();
						if (info != null) {
							// The URL saved is read from the edit field now, together with the two
							// values parsed from the reply.
							_app.writePreferenceSecondSightUrl(_urlEditText.getText().toString());
							_app.writePreferenceBaseUrl(info.getBaseUrl());
							_app.writePreferenceSenderId(info.getSenderId());
						}
						dismissDlgFragment(DLG_TAG_PROGRESS);
						// The displayed URL is updated only after a parse succeeds, so it matches
						// what was just saved.
						_urlTextView.setText(_urlEditText.getText());
					} else {
						Log.w(TAG, "JSON is not");
						dismissDlgFragment(DLG_TAG_PROGRESS);
						showFailed(response.getErrorCode(), response.getStatusCode());
					}
				} else {
					Log.w(TAG, "StatusCode=" + response.getStatusCode());
					dismissDlgFragment(DLG_TAG_PROGRESS);
					showFailed(response.getErrorCode(), response.getStatusCode());
				}
			} else {
				Log.w(TAG, "ErrorCode=" + response.getErrorCode());
				dismissDlgFragment(DLG_TAG_PROGRESS);
				showFailed(response.getErrorCode(), response.getStatusCode());
			}
		}
	}

	/**
	 * Expects a body shaped as values, then server_information, then authentication_url and
	 * sender_id; each level is read with a throwing getter.
	 */
	private class JsonData {
		JsonData(JSONObject json) throws JSONException {
			values = new Values(json.getJSONObject("values"));
		}

		private Values values = null;

		public Values getValues() {
			return values;
		}
	}

	private class Values {
		public Values(JSONObject json) throws JSONException {
			serverInfo = new ServerInformation(json.getJSONObject("server_information"));
		}

		ServerInformation getUserInfo() {
			return serverInfo;
		}

		private ServerInformation serverInfo = null;
	}

	private class ServerInformation {
		ServerInformation(JSONObject jo) throws JSONException {
			// The authentication URL from the reply is what gets saved as the app's base URL.
			baseUrl = jo.getString("authentication_url");
			senderId = jo.getString("sender_id");
		}

		String getBaseUrl() {
			return this.baseUrl;
		}

		String getSenderId() {
			return this.senderId;
		}

		private String baseUrl = null;
		private String senderId = null;
	}


	/**
	 * Writes the three defaults first and then redisplays through the getter, so the view shows
	 * what the application now reports.
	 */
	private void resetServerSetting() {
		_app.writePreferenceSecondSightUrl(getString(R.string.webapi_secondsight_url));
		_app.writePreferenceBaseUrl(getString(R.string.webapi_base_url));
		_app.writePreferenceSenderId(getString(R.string.sender_id));
		_urlTextView.setText(_app.getSecondSightServerURL());
	}

	private void showProgress(String msg) {
		// Skips posting if one is already showing under the same tag.
		if (isDlgFragmentShowing(DLG_TAG_PROGRESS)) {
			return;
		}

		Bundle param = new Bundle();
		param.putString(DLG_HANDLE_KEY_MSG, msg);
		sendUIEvent(WHAT_SHOW_PROGRESS, param);
	}

	private void showUrlErrorDialog() {
		if (isDlgFragmentShowing(DLG_TAG_URL_ERROR)) {
			return;
		}

		Bundle param = new Bundle();
		// Title and message go under the title and message keys, which showFailed fills as well
		// for its dialog.
		param.putString("title", getString(R.string.sever_setting_url_error_title));
		param.putString("message", getString(R.string.sever_setting_url_error_message));

		sendUIEvent(WHAT_SHOW_URL_ERROR, param);
	}

	private void showFailed(int errorCode, int httpStatusCode) {
		// Title and message come from fixed resources, so each failure case shows the same text.
		Bundle param = new Bundle();
		// タイトルのセット
		String title = getString(R.string.err_server_info_title);
		param.putString("title", title);
		// メッセージのセット
		String errorMsg = getString(R.string.err_server_info_message);
		param.putString("message", errorMsg);
		// エラーダイアログを表示
		sendUIEvent(WHAT_SHOW_FAILED, param);
	}
}

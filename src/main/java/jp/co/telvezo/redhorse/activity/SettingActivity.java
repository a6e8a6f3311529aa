/*
 * Settings screen that saves auto-answer options through SettingAdapter, the recognizer and
 * headset flags through the application object, and the chosen camera through CameraUtils.
 * onCreate wires the switches and the number list. It then builds the camera spinner either at
 * once or, once camera permission is granted, from onRequestPermissionsResult. Spinner picks and
 * USB attach or detach callbacks only update _tmpSelectedCamera, which is written out in
 * onDestroy. The spinner's selection listener is attached in onResume and removed in onPause, so
 * picks are handled only while the screen is resumed.
 */
package jp.co.telvezo.redhorse.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import jp.co.telvezo.graphics.camera.CameraCaptureSession;
import jp.co.telvezo.graphics.camera.CameraCaptureSessionManager;
import jp.co.telvezo.graphics.camera.InternalCameraCaptureSession;
import jp.co.telvezo.redhorse.sdk.ExternalCameraCaptureSession;
import jp.co.telvezo.graphics.externalcamera.ExternalCameraParameter;
import jp.co.telvezo.ocam.CameraUtils;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.dialog.RegistrationDialogFragment;
import jp.co.telvezo.redhorse.gadget.CustomActivity;
import jp.co.telvezo.redhorse.gadget.SettingAdapter;
import jp.co.telvezo.redhorse.pocketsphinx.RedHorseRecognizer;
import jp.co.telvezo.redhorse.util.DeviceUtils;
import jp.co.telvezo.redhorse.util.UserPermissionUtils;
import jp.co.telvezo.redhorse.smarteyeglass.Constants;

public class SettingActivity extends CustomActivity
		implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener,
		RegistrationDialogFragment.CustomListener {

	public static final String TAG = "SettingActivity";
	/**
	 * Boolean intent extra. When true, the auto-answer group is shown and its switches and list
	 * get listeners; otherwise the group is hidden and left unwired.
	 */
	public static final String SHOW_AUTOMATIC_CALL = "show.automatic.call";

	/**
	 * Request code shared by the camera, audio and smart-eyeglass permission requests;
	 * onRequestPermissionsResult tells them apart by permission name, not by code.
	 */
	private static final int REQUEST_PERMISSIONS = 1;
	private static final int REQUEST_SONY_SMARTEYEGLASS_PERMISSIONS = 1;
	/**
	 * Request code for the system Bluetooth enable dialog; its result is handled in
	 * onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT  = 2;

	private Context _context = null;
	private SettingAdapter _adapter = null;
	private LinearLayout _automaticCallGroup = null;
	private Switch _automaticCall = null;
	private Spinner _cameraSelect = null;
	private Switch _recognizerSetting = null;
	private Switch _useBTHeadsetSwitch = null;
	private RedHorseApplication _app = null;
	/**
	 * Counts taps in debugVoiceRecognizer; the eighth tap reveals the hidden recognizer switches.
	 */
	private int _clickCount = 0;
	private CameraCaptureSessionManager _cameraMgr = null;
	/**
	 * Camera choice held until onDestroy saves it. It starts at OUT_CAMERA, so that value is saved
	 * when initCameraSelection never runs or hides the picker.
	 */
	private int _tmpSelectedCamera = Constants.OUT_CAMERA;

	/**
	 * 画面の生成をする.
	 * @param savedInstanceState	直前の状態
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);

		// Built before the views so that initCameraSelection, which may run later in this method,
		// can ask _cameraMgr whether an external camera is present.
		initCameraManager();

		// 変数の初期化
		_context = getApplicationContext();
		_adapter = new SettingAdapter(_context);
		_automaticCall = (Switch)findViewById(R.id.automatic_call);
		_automaticCall = (Switch)findViewById(R.id.automatic_call);
		_automaticCallGroup = (LinearLayout)findViewById(R.id.automatic_call_group);
		_app = (RedHorseApplication)getApplication();

		Intent intent = getIntent();

		if (intent.getBooleanExtra(SHOW_AUTOMATIC_CALL, false)) {
			_automaticCallGroup.setVisibility(View.VISIBLE);
			Switch sw = (Switch) findViewById(R.id.start_application_on_bootup);
			sw.setChecked(_adapter.isStartAppOnBootup());
			sw.setOnCheckedChangeListener(this);

			sw = (Switch) findViewById(R.id.automatic_call);
			sw.setChecked(_adapter.isAutomaticCall());
			sw.setOnCheckedChangeListener(this);
			// Applies the stored flag to the group's enabled state; the click listeners below
			// check the enabled state of the list's parent before acting.
			changeAutomaticGroup(_adapter.isAutomaticCall());

			ListView list = (ListView) findViewById(R.id.automatic_call_number_list);
			list.setAdapter(_adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// 選択状態の時だけ設定変更可能
					if ( ((LinearLayout) parent.getParent()).isEnabled() ) {
						// Opens the number dialog filled with the tapped entry; on OK, onPositive
						// adds the returned number to the adapter.
						RegistrationDialogFragment dialog = RegistrationDialogFragment.newInstance(new Bundle());
						dialog.setNumber(_adapter.getNumber(position));
						dialog.show(getFragmentManager(), null);
					}
				}
			});
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view,
											   int position, long id) {
					// 選択状態の時だけ設定変更可能
					if ( ((LinearLayout) parent.getParent()).isEnabled() ) {
						// A long press removes the entry at once, with no confirmation step.
						_adapter.remove(position);
					}
					// Returns true even when the group is disabled, so the long press is consumed
					// either way.
					return true;
				}
			});

		} else {
			_automaticCallGroup.setVisibility(View.GONE);
		}
		
		_cameraSelect = (Spinner)findViewById(R.id.camera_select);

		_recognizerSetting = (Switch)findViewById(R.id.recognizer_setting);
		// The stored state is set before the listener is attached, so restoring it does not run
		// onCheckedChanged.
		_recognizerSetting.setChecked(_app.getRecognizerSetting());
		_recognizerSetting.setOnCheckedChangeListener(this);
		// 非表示にしておく
		_recognizerSetting.setVisibility(View.INVISIBLE);

		// The headset switch is set up only when the device has a Bluetooth adapter; otherwise
		// _useBTHeadsetSwitch stays null, and onCheckedChanged and debugVoiceRecognizer check for
		// that.
		if (BluetoothAdapter.getDefaultAdapter() != null) {
			_useBTHeadsetSwitch = (Switch) findViewById(R.id.use_bt_headset_switch);
			_useBTHeadsetSwitch.setVisibility(View.VISIBLE);
			_useBTHeadsetSwitch.setChecked(_app.getUseBTHeadset());
			// Usable only while the recognizer setting is on; the recognizer_setting branch of
			// onCheckedChanged keeps the two in step.
			_useBTHeadsetSwitch.setEnabled(_app.getRecognizerSetting());
			_useBTHeadsetSwitch.setOnCheckedChangeListener(this);
			// 非表示にしておく
			_useBTHeadsetSwitch.setVisibility(View.INVISIBLE);
		}

		// The camera list is filled only once camera permission is held; otherwise
		// initCameraSelection runs from onRequestPermissionsResult after a grant.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			UserPermissionUtils.requestCameraPermissions(SettingActivity.this, REQUEST_PERMISSIONS);
		} else {
			initCameraSelection();
		}

		View btnExit = findViewById(R.id.btn_close);
		btnExit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 画面に戻ってくる.<br>
	 * スピナーの選択イベントを追加する。<br>
	 */
	@Override
	protected void onResume() {
		super.onResume();

		_cameraSelect.setOnItemSelectedListener(this);
	}

	/**
	 * 画面から消える.<br>
	 * 画面が消えるときにイベントを削除する。<br>
	 */
	@Override
	protected void onPause() {
		super.onPause();

		_cameraSelect.setOnItemSelectedListener(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The spinner choice is saved only here, so a pick is stored when the screen is destroyed,
		// not when it is made.
		CameraUtils.setSelectedCamera(_context, _tmpSelectedCamera);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_ENABLE_BT:
				// The user turned Bluetooth on in the system dialog, so the headset flag is saved
				// and recognition starts if a headset is available.
				if ( resultCode == Activity.RESULT_OK ) {
					_app.setUseBTHeadset(true);
					RedHorseRecognizer recognizer = RedHorseRecognizer.createInstance(_context);
					if (recognizer.isAvailableBTHeadset()) {
						recognizer.startVoiceRecognition();
					}
				} else {
					// Declined: unchecking the switch runs the off branch of onCheckedChanged,
					// which clears the headset flag and stops recognition.
					_useBTHeadsetSwitch.setChecked(false);
				}
				break;
			default:
				// なにもしない
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()) {
			case R.id.automatic_call:
				_adapter.setAutomaticCall(isChecked);
				changeAutomaticGroup(isChecked);
				break;

			case R.id.start_application_on_bootup:

				_adapter.setStartAppOnBootup(isChecked);
				break;

			case R.id.recognizer_setting:
				Log.d(TAG, "isChecked=" + isChecked);
				if (_useBTHeadsetSwitch != null) {
					_useBTHeadsetSwitch.setEnabled(isChecked);
				}
				// Turning the recognizer on saves the flag at once only if RECORD_AUDIO is already
				// held; otherwise the permission result sets the flag or rolls the switch back.
				if ( isChecked ) {
					// 録音権限の確認
					if (UserPermissionUtils.hasRecordAudioPermission(this)) {
						_app.setRecognizerSetting(true);
					} else {
						UserPermissionUtils.requestRecordAudioPermissions(SettingActivity.this, REQUEST_PERMISSIONS);
					}
				} else {
					_app.setRecognizerSetting(false);
					if (_useBTHeadsetSwitch != null) {
						// Unchecking the headset switch also runs its own branch of
						// onCheckedChanged. The lines after it clear the flag and stop recognition
						// even when the switch does not exist.
						_useBTHeadsetSwitch.setChecked(false);
					}
					_app.setUseBTHeadset(false);
					RedHorseRecognizer.createInstance(this).stopVoiceRecognition();
				}
				break;

			case R.id.use_bt_headset_switch:
				RedHorseRecognizer recognizer = RedHorseRecognizer.createInstance(this);
				if ( isChecked ) {
					// Bluetooth is off, so the system enable dialog is shown; the flag is set only
					// in onActivityResult if the user agrees.
					if (recognizer.isBluetoothEnabled()) {
						_app.setUseBTHeadset(true);
						if (recognizer.isAvailableBTHeadset()) {
							recognizer.startVoiceRecognition();
						}
					} else {
						Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(intent, REQUEST_ENABLE_BT);
					}
				} else {
					_app.setUseBTHeadset(false);
					recognizer.stopVoiceRecognition();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * 電話番号のダイアログでOKが押された場合のコールバック<br>
	 * @param number		使用者IDの文字列
	 */
	@Override
	public void onPositive(String number) {
		_adapter.addNumber(number);
	}

	/**
	 * 電話番号のダイアログでキャンセルが押された場合のコールバック<br>
	 */
	@Override
	public void onNegative() {
		
	}

	/**
	 * 自動着信のグループの使用可否を設定する
	 * @param flag	使用可否
	 */
	public void changeAutomaticGroup(boolean flag) {
		// Enables or disables the group and each list row that currently exists as a child view.
		_automaticCallGroup.setEnabled(flag);
		ListView listView = (ListView)_automaticCallGroup.findViewById(R.id.automatic_call_number_list);
		for (int i=0; i < listView.getChildCount(); i++) {
			listView.getChildAt(i).setEnabled(flag);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSIONS:
				// Walks the parallel permissions and grantResults arrays. Permissions other than
				// camera and audio, such as those from the smart-eyeglass request, match no case
				// and are ignored.
				for (int i = 0; i < permissions.length; i++) {
					String permission = permissions[i];
					switch (permission) {
						case Manifest.permission.CAMERA:
							if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
								// カメラの権限の承認を許可した場合の処理
								Log.d(TAG, "CAMERA permission is granted.");
								initCameraSelection();
							} else {
								// カメラの権限の承認を拒否した場合の処理
								Log.d(TAG, "CAMERA permission is denied.");
							}
							break;
						case Manifest.permission.RECORD_AUDIO:
							if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
								// RECORD_AUDIOの権限の承認を許可した場合の処理
								Log.d(TAG, "RECORD_AUDIO permission is granted.");
								_app.setRecognizerSetting(true);
							} else {
								// RECORD_AUDIOの権限の承認を拒否した場合の処理
								Log.d(TAG, "RECORD_AUDIO permission is denied.");
								// Unchecking the switch runs the off branch of onCheckedChanged,
								// which also clears headset use and stops recognition.
								_recognizerSetting.setChecked(false);
								_app.setRecognizerSetting(false);
							}
							break;
					}
				}
				break;
			default:
				Log.e(TAG, String.format("Unexpected requestCode: %d", requestCode));
				break;
		}
	}

	/**
	 * カメラ設定の初期化
	 */
	public void initCameraSelection() {
		// On devices matched by these DeviceUtils checks, the camera picker is hidden and
		// _tmpSelectedCamera keeps its default.
		if (DeviceUtils.isTelepathyJapan() || DeviceUtils.isOptinventOra1()) {
			findViewById(R.id.camera_select_group).setVisibility(View.GONE);

		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
			_cameraSelect.setAdapter(adapter);
			// Entries are added in the order back, front, smart-eyeglass, and only when present,
			// so positions differ by device; the selection is later found by label, not by index.
			if (CameraUtils.hasBackCamera()) {
				adapter.add(getResources().getString(R.string.list_item_out_camera_item));
			}
			if (CameraUtils.hasFrontCamera()) {
				adapter.add(getResources().getString(R.string.list_item_in_camera_item));
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (DeviceUtils.isSonySmartEyeglassConnected(_context)) {
					adapter.add(getResources().getString(R.string.list_item_smarteyeglass_item));
				}
			}

			int camera_index = CameraUtils.getSelectedCamera(_context);
			// A stored external or smart-eyeglass choice falls back to OUT_CAMERA when that device
			// is not present.
			if (Constants.EXTERNAL_CAMERA == camera_index) {
				// 外部カメラが接続されていない場合
				if ( ! _cameraMgr.hasExternalCamera() ) {
					// 内部カメラ 0 に変更する
					camera_index = Constants.OUT_CAMERA;
				}
			}
			if (Constants.SMART_EYEGLASS == camera_index) {
				if (!DeviceUtils.isSonySmartEyeglassConnected(_context)) {
					// 内部カメラ 0 に変更する
					camera_index = Constants.OUT_CAMERA;
				}
			}
			_tmpSelectedCamera = camera_index;
			// Indexed by camera_index to get the label to select.
			int[] labelIds = {R.string.list_item_out_camera_item, R.string.list_item_in_camera_item,
					R.string.list_item_smarteyeglass_item, R.string.list_item_external_camera_item};
			// The position is -1 when the index is out of range or the label is not in the
			// adapter, for example the external-camera label, which is added only on a USB attach.
			// Math.max then selects the first entry.
			int position = (camera_index >= 0 && camera_index < labelIds.length)
					? adapter.getPosition(getResources().getString(labelIds[camera_index])) : -1;
			_cameraSelect.setSelection(Math.max(position, 0));
		}
	}

	/**
	 * 音声認識の設定表示させる
	 * @param v	ビュー
	 */
	public void debugVoiceRecognizer(View v){
		// Pre-increment, so the eighth call reveals the switches and later calls keep them
		// visible.
		if (++_clickCount > 7) {
			_recognizerSetting.setVisibility(View.VISIBLE);
			if (_useBTHeadsetSwitch != null) {
				_useBTHeadsetSwitch.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * カメラ制御マネージャを作成します。
	 */
	private void initCameraManager() {
		Context ctx = getApplicationContext();
		// From Android M on, the manager also gets an external USB camera session; below M it gets
		// only the internal one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Log.d(TAG, "initCameraManager Build.VERSION.SDK_INT >= Build.VERSION_CODES.M");
			_cameraMgr = new CameraCaptureSessionManager(
					new InternalCameraCaptureSession(ctx, _internalCameraCaptureSessionCallback),
					new ExternalCameraCaptureSession(ctx, _externalCameraCaptureSessionCallback));
		} else {
			Log.d(TAG, "initCameraManager else");
			_cameraMgr = new CameraCaptureSessionManager(
					new InternalCameraCaptureSession(ctx, _internalCameraCaptureSessionCallback));
		}
	}

	/** 内部カメラコールバックリスナー */
	private CameraCaptureSession.Callback _internalCameraCaptureSessionCallback = new CameraCaptureSession.Callback() {
		@Override
		public void onCameraAutoFocus(boolean success) {
		}

		@Override
		public void onCameraJpegPicture(int cameraId, byte[] data) {
		}

		@Override
		public void onCameraPreviewFrame(Bitmap image) {
		}

		@Override
		public void onCameraConfigure(Camera.Parameters params) {
		}

		@Override
		public void onCameraOpenFailed(Exception e) {
		}
	};

	/** 外部カメラ用コールバックリスナー */
	private ExternalCameraCaptureSession.Callback _externalCameraCaptureSessionCallback = new ExternalCameraCaptureSession.Callback() {
		@Override
		public void onUsbDeviceAttached(final String name) {
			// The spinner change is posted to the UI thread, where views must be touched.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cmnOnUsbDeviceAttached(name);
				}
			});
		}
		@Override
		public void onUsbDeviceDettached(final String name) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cmnOnUsbDeviceDetached(name);
				}
			});
		}
		private void showUsbDeviceMsg(final String msg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SettingActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
		@Override
		public void onUsbDeviceConnected(String name) {
		}
		@Override
		public void onUsbDeviceDisconnected(String name) {
		}
		@Override
		public void onUsbDeviceCanceled(String name) {
		}
		@Override
		public void onCameraOpenFailed(Exception e) {
		}
		@Override
		public void onCameraJpegPicture(int cameraId, byte[] data) {
		}
		@Override
		public void onCameraPreviewFrame(Bitmap image) {
		}
		@Override
		public void onCameraAutoFocus(boolean success) {
		}
		@Override
		public void onCameraConfigure(final ExternalCameraParameter parameter) {
		}
	};

	/**
	 * 外部カメラが挿された場合のコールバック
	 * @param name      デバイス名
	 */
	private void cmnOnUsbDeviceAttached(String name){
		Log.d(TAG, "cmnOnUsbDeviceAttached:" + name);
		// The spinner has an adapter only after initCameraSelection has filled the list, so the
		// method returns early before that.
		SpinnerAdapter spinnerAdapter = _cameraSelect.getAdapter();
		ArrayAdapter<String> adapter = null;
		if (spinnerAdapter instanceof ArrayAdapter<?>) {
			@SuppressWarnings("unchecked")
			ArrayAdapter<String> tmp = (ArrayAdapter<String>) spinnerAdapter;
			adapter = tmp;
		}

		if (adapter == null) {
			return;
		}
		if (_cameraMgr.hasExternalCamera()) {
			adapter.add(getResources().getString(R.string.list_item_external_camera_item));
		}
		// If the stored camera setting equals this value, the external entry is found by its label
		// and selected, and the pending choice becomes EXTERNAL_CAMERA.
		if (CameraUtils.getSelectedCamera(_context) == 3) {
			int count = adapter.getCount();
			String tmpItem;
			String chkItem = getResources().getString(R.string.list_item_external_camera_item);
			for (int i = 0; i < count; i++) {
				tmpItem = adapter.getItem(i);
				if (chkItem.equals(tmpItem)) {
					_cameraSelect.setSelection(i);
					_tmpSelectedCamera = Constants.EXTERNAL_CAMERA;
					break;
				}
			}
		}
	}

	/**
	 * 外部カメラが抜かれた場合のコールバック
	 * @param name      デバイス名
	 */
	private void cmnOnUsbDeviceDetached(String name){
		Log.d(TAG, "cmnOnUsbDeviceDetached:" + name);
		SpinnerAdapter spinnerAdapter = _cameraSelect.getAdapter();
		ArrayAdapter<String> adapter = null;
		if (spinnerAdapter instanceof ArrayAdapter<?>) {
			@SuppressWarnings("unchecked")
			ArrayAdapter<String> tmp = (ArrayAdapter<String>)spinnerAdapter;
			adapter = tmp;
		}

		if (adapter == null) {
			return;
		}
		String chkItem = getResources().getString(R.string.list_item_external_camera_item);
		// If the external entry is selected, the selection moves to the first entry and the
		// pending choice to OUT_CAMERA before the label is removed.
		if (chkItem.equals(_cameraSelect.getSelectedItem())) {
			_cameraSelect.setSelection(0);
			_tmpSelectedCamera = Constants.OUT_CAMERA;
		}

		adapter.remove(chkItem);
	}

	/**
	 * スピナーで選択された時のコールバック
	 * @param adapterView	親
	 * @param view			ビュー
	 * @param position		選択位置
	 * @param id			ID
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		SpinnerAdapter spinnerAdapter = _cameraSelect.getAdapter();
		ArrayAdapter<String> adapter = null;
		if (spinnerAdapter instanceof ArrayAdapter<?>) {
			@SuppressWarnings("unchecked")
			ArrayAdapter<String> tmp = (ArrayAdapter<String>)spinnerAdapter;
			adapter = tmp;
		}
		String selectedItem = adapter.getItem(position);

		// Maps the selected label back to a camera constant. Labels are compared because the
		// positions depend on which cameras were added.
		if (getResources().getString(R.string.list_item_out_camera_item).equals(selectedItem)) {
			_tmpSelectedCamera = Constants.OUT_CAMERA;
		} else if (getResources().getString(R.string.list_item_in_camera_item).equals(selectedItem)) {
			_tmpSelectedCamera = Constants.IN_CAMERA;
		} else if (getResources().getString(R.string.list_item_external_camera_item).equals(selectedItem)) {
			_tmpSelectedCamera = Constants.EXTERNAL_CAMERA;
		} else if (getResources().getString(R.string.list_item_smarteyeglass_item).equals(selectedItem)){
			_tmpSelectedCamera = Constants.SMART_EYEGLASS;

			// SonySmartEyeglassAPI Permission check
			if (!UserPermissionUtils.hasSmartEyeglassPermissions(_context, false)) {
				UserPermissionUtils.requestDeniedSonySmartEyeglassPermissions(SettingActivity.this, REQUEST_PERMISSIONS, false);
			}
		}
	}

	/**
	 * スピナー未選択のコールバック
	 * @param adapterView	親
	 */
	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	// UIイベント処理なし
	@Override
	protected void handleUIEvent(int what, Bundle args) {

	}
}

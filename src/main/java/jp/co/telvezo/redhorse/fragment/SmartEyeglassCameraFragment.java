/*
 * Shows JPEG frames streamed from the eyeglass camera as a preview, passes them to the host
 * activity and, when enabled, to AR recognition, and writes one frame to disk when a picture is
 * requested. Streaming goes through the application object: startCamera registers _callback there
 * and starts the control extension, and after that every frame arrives in onCameraStreamReceived.
 * A Bluetooth ACL receiver is registered in onCreateView and unregistered in onDestroyView; it
 * restarts streaming when DeviceUtils accepts the connected device. takePicture only arms
 * _photoFile, and the next received frame is saved under _photoFileLock. The static start flag
 * carries the streaming state from onPause to the next onResume, across instances.
 */
package jp.co.telvezo.redhorse.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.opencv.ARRecognizer;
import jp.co.telvezo.redhorse.smarteyeglass.BitmapView;
import jp.co.telvezo.redhorse.smarteyeglass.RedHorseControlExtension;
import jp.co.telvezo.redhorse.util.DeviceUtils;
import jp.co.telvezo.redhorse.util.UserPermissionUtils;

//--------------------------------------------------------------------------------------------
public class SmartEyeglassCameraFragment extends Fragment implements ARRecognizer.ICallback {

	private static final String TAG = SmartEyeglassCameraFragment.class.getSimpleName();

	/**
	 * 画像取得完了時のコールバック
	 */
	public interface ISmartEyeglassCameraCallback extends CameraFragment.ICameraCallback {
		/**
		 * SmartEyeglassカメラが接続された
		 */
		void onSmartEyeglassCameraConnected();

		/**
		 * SmartEyeglassカメラが切断された
		 */
		void onSmartEyeglassCameraDisconnected();

		/**
		 * Control端末でのアンインストールなど、切断された時
		 */
		void onControlExtensionDestroy();
	}

	/** 親Activity */
	private ISmartEyeglassCameraCallback _parent = null;
	/** ARCallback */
	private ARRecognizer.ILimitTargetCallback _arCallback;
	/** AR認識時処理保持クラス */
	private ARRecognizer _arRecognizer;

	/** アプリケーションクラス */
	private RedHorseApplication _app;

	/** 写真のファイル */
	private File _photoFile = null;
	/** 写真ファイルロック */
	private Object _photoFileLock = new Object();


	/** SmartEyeglassカメラ起動中フラグ */
	private boolean _isCameraStarting = false;
	/** SmartEyeglassカメラで最初の1ファイル取得時 */
	private boolean _isTheFirstFrameCaptured = false;

	/** プレビュー表示 */
	private boolean _previewVisible = false;
	private Handler _handler = new Handler();
	/**
	 * Set in initViewCondition and set to null in onDestroyView, so the frame callback checks it
	 * for null before drawing.
	 */
	private BitmapView _previewBitmapView = null;

	// 見つからない画面
	private FrameLayout _layoutNoneSmartEyeglass = null;

	/** 生成時のライフサイクルで起動フラグ */
	static private boolean _isCameraStartingOnPaused = true;


	//------------------------------------------------------------------------------------
	// Acitivity ライフタイムイベント
	//------------------------------------------------------------------------------------

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The fields are cast only after instanceof, so an activity that lacks either interface
		// leaves that field null instead of causing a ClassCastException.
		if (activity instanceof ISmartEyeglassCameraCallback) {
			_parent = (ISmartEyeglassCameraCallback) activity;
		}

		if(activity instanceof ARRecognizer.ILimitTargetCallback) {
			_arCallback = (ARRecognizer.ILimitTargetCallback) activity;
		}

		_app = (RedHorseApplication)activity.getApplication();

		// SmartEyeglass用拡張機能を開始する
		RedHorseControlExtension.startSmartEyeglassExtension(activity);
	}

	/**
	 * Activity生成イベント
	 *
	 * @param inflater Layout定義を呼ぶためのInflater
	 * @param container Activityのコンテナ
	 * @param savedInstanceState 前回の状態
	 * @return カメラ部分のUI定義のView
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// _app is read again here because onDestroyView sets it to null while the fragment can
		// stay attached and later build a new view.
		_app = (RedHorseApplication)getActivity().getApplication();
		View view = inflater.inflate(R.layout.pager_fragment_smarteyeglass_camera, container, false);
		// initViewCondition calls _parent.isPreviewVisible(), so onAttach must already have found
		// the callback interface on the activity.
		initViewCondition(view);

		Context context = getContext();
		// The receiver and the AR recognizer are created only when a context exists; onDestroyView
		// unregisters under the same check, so registration and unregistration stay paired.
		if (context != null) {
			// ACL_CONNECTED is broadcast for any Bluetooth device link; onReceive narrows it down
			// to the eyeglass device.
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
			context.registerReceiver(_receiver, filter);
			_arRecognizer = new ARRecognizer(getActivity(), this);
		}

		return view;
	}

	/**
	 * Activity再開イベント
	 *
	 * 休止時にカメラが起動中だった場合、または未起動で権限がある場合にカメラを起動する。
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The static flag starts as true, so the first resume always starts the camera. After that
		// it holds what onPause saw. If the stream was running, it restarts. If not, the camera
		// starts only when no stream is running and the permission check passes.
		if (_isCameraStartingOnPaused) {
			startCamera();
		}
		else {
			if (!_isCameraStarting) {
				if (UserPermissionUtils.hasSmartEyeglassPermissions(getContext(), false)) {
					startCamera();
				}
			}
		}
	}

	/**
	 * Activity休止イベント
	 *
	 * 再開時にカメラを起動するか判断するため、カメラ起動中フラグを残す。
	 */
	@Override
	public void onPause() {
		super.onPause();
		// _isCameraStarting becomes true only when a frame arrives, so a pause before the first
		// frame stores false and the next resume depends on the permission check.
		_isCameraStartingOnPaused = _isCameraStarting;
	}

	/**
	 * Activity破棄イベント
	 *
	 * 内部同士の相互参照が残らないように、各変数をnullクリアする。
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The application is handed null in place of the callback registered by startCamera, so it
		// no longer holds _callback, which refers to this fragment's views.
		_previewBitmapView = null;
		if (_app != null) {
			_app.setSmartEyeglassCallback(null);
		}
		_app = null;

		Context context = getContext();
		if (context != null) {
			context.unregisterReceiver(_receiver);
		}
	}

	/**
	 * Acitivyt解放イベント
	 *
	 * 一応、親Activityへの参照もnullクリアする。
	 */
	@Override
	public void onDetach() {
		_parent = null;

		super.onDetach();
	}

	//------------------------------------------------------------------------------------
	// インタフェース
	//------------------------------------------------------------------------------------

	/**
	 * 撮影
	 *
	 * @param photoFile 写真ファイルの保存場所
	 */
	public void takePicture(File photoFile) {
		// Only the request is stored here. The file is written when the next frame reaches
		// onCameraStreamReceived, which reads _photoFile under the same lock. A second call before
		// any frame arrives replaces the first file.
		synchronized (_photoFileLock) {
			_photoFile = photoFile;
		}
	}


	/**
	 * カメラ起動
	 *
	 * カメラが起動していなければ起動する。
	 */
	public void startCamera() {
		// Does nothing while the fragment is detached. The callback is registered before the
		// extension is started, so it is already in place when frames begin. _isCameraStarting is
		// not checked, so the receiver and onResume can call this again.
		if (getActivity() != null) {
			// コールバック先を追加
			((RedHorseApplication)getActivity().getApplication()).setSmartEyeglassCallback(_callback);
			RedHorseControlExtension.startSmartEyeglassExtension(getContext());
		}
	}


	/**
	 * カメラ停止
	 *
	 * カメラが起動していれば停止する。
	 */
	public void stopCamera() {
		// Returns early and leaves _isCameraStarting unchanged when the view has been destroyed
		// (_app is null) or no control object exists yet.
		if (_app == null) {
			return;
		}

		RedHorseControlExtension smartEyeglassControl = _app.getSmartEyeglassControl();
		if (smartEyeglassControl == null) {
			return;
		}

		smartEyeglassControl.stopCameraStream();

		_app.setSmartEyeglassCallback(null);
		_isCameraStarting = false;
	}

	/**
	 * フラッシュON/OFF
	 *
	 * @param isFlashOn true:ON、false:OFF
	 */
	public void setTorchOn(boolean isFlashOn) {
		// SmartEyeglassは詳細設定不可
	}

	/**
	 * プレビュー画面の表示切り替え
	 *
	 * @param visible true:表示、false:非表示
	 */
	public void setPreviewVisible(boolean visible) {
		_previewVisible = visible;
		// _previewBitmapView is assigned in initViewCondition, so this must be called while the
		// fragment's view exists.
		_previewBitmapView.setVisibility(_previewVisible ? View.VISIBLE : View.GONE);
	}

	//------------------------------------------------------------------------------------
	// イベント処理
	//------------------------------------------------------------------------------------


	//　ハードウェアの接続/切断監視用のブロードキャスタ
	private final BroadcastReceiver _receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				final Bundle extras = intent.getExtras();
				if (extras == null) {
					Log.e(TAG, "intent.getExtras() returns null.");
					return;
				}

				final BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				if (device== null) {
					Log.e(TAG, "BluetoothDevice.EXTRA_DEVICE does not exist in extras.");
					return;
				}

				// If a control object already exists, it is dropped along with its callback and
				// the running flag, so startCamera sets up streaming again for the newly connected
				// device.
				if (DeviceUtils.isSonySmartEyeglass(context, device)) {
					if (_app.getSmartEyeglassControl() != null) {
						_app.setSmartEyeglassCallback(null);
						_app.setSmartEyeglassControl(null);
						_isCameraStarting = false;
					}

					startCamera();
				}
			}
			else {
				Log.e(TAG, String.format("Unexpected: onReceive(%s)", action));
			}
		}
	};

	/** カメラの起動有無と、起動完了の通知を受け取るコールバック */
	RedHorseControlExtension.ICallback _callback = new RedHorseControlExtension.ICallback() {
		// The options are kept across frames. After the first decode, inBitmap points at the
		// previous bitmap, so later JPEGs decode into the same memory; this requires inMutable. As
		// a result, the bitmap given to the view, the parent and the recognizer can be overwritten
		// by the next frame.
		private BitmapFactory.Options _options = null;

		@Override
		public void onCameraStreamReceived(byte[] jpegData) {
			if (jpegData == null) {
				Log.d(TAG, "jpegData is null.");
				return;
			}

			// フレームを受信したのでカメラ起動中とする
			_isCameraStarting = true;
			// The first frame marks the stream as running. If a parent exists, it also reports
			// onCameraOpen(false) once and hides the not-found layout through runOnUiThread,
			// because views may only be changed on the UI thread. Without a parent, this check
			// runs again on every frame.
			if (!_isTheFirstFrameCaptured) {
				if (_parent != null) {
					_parent.onCameraOpen(false);
					_isTheFirstFrameCaptured = true;

					Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_layoutNoneSmartEyeglass.setVisibility(View.GONE);
							}
						});
					}
				}
			}

			// Bitmapでプレビュー表示
			Bitmap bmp = null;

			if (_options == null) {
				Log.d(TAG, "_options is null and allocate." + jpegData.length);
				_options = new BitmapFactory.Options();
				_options.inMutable = true;
				// A 16 KiB scratch buffer is given to the decoder and kept for the first reuse
				// cycle.
				_options.inTempStorage = new byte[16 * 1024];
				bmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, _options);
				_options.inBitmap = bmp;
			}
			else {
				// BitmapFactory throws IllegalArgumentException when inBitmap cannot hold the new
				// image, for example when 640x480 frames are followed by a larger one. The options
				// are then rebuilt, and the newly decoded bitmap becomes the reuse target.
				try {
					bmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, _options);
				}
				catch (IllegalArgumentException iae) {
					Log.e(TAG, String.format("BitmapFactory.decodeByteArray(%d) is failed.", jpegData.length));
					iae.printStackTrace();
					_options = new BitmapFactory.Options();
					_options.inMutable = true;
					bmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, _options);
					_options.inBitmap = bmp;
				}
			}

			// Frames go to the preview, the parent and the recognizer only while the view exists.
			// AR recognition runs only while the application's limit-target feature is on, and its
			// result comes back through onRecognized.
			if (_previewBitmapView != null) {
				_previewBitmapView.setBitmap(bmp, 0);
				_parent.onCameraPreviewFrame(bmp);
				if (_app.getLimitTargetFeature()) {
					_arRecognizer.recognizeOnThread(bmp);
				}
			}

			// 写真撮影
			synchronized (_photoFileLock) {
				// The raw JPEG bytes are saved, not the decoded bitmap. Holding the lock stops
				// takePicture from swapping the file during the write, and savePhoto clears
				// _photoFile, so each request writes one frame.
				if (_photoFile != null) {
					savePhoto(jpegData);
				}
			}
		}

		// Stream errors and open failures are both reported to the parent as onCameraOpenFailed.
		@Override
		public void onCameraStreamErrorReceived() {
			if (_parent != null) {
				_parent.onCameraOpenFailed();
			}
		}

		@Override
		public void onFailedToOpenCameraStream() {
			if (_parent != null) {
				_parent.onCameraOpenFailed();
			}
		}

		@Override
		public void onControlExtensionDestroy() {
			Log.d(TAG, "onControlExtensionDestroy");
			if (_parent != null) {
				_parent.onControlExtensionDestroy();
			}
			if (_previewBitmapView != null) {
				// Passing a null bitmap empties the preview once the control extension has gone
				// away.
				_previewBitmapView.setBitmap(null, 0);
			}
		}
	};

	//------------------------------------------------------------------------------------
	// 内部メソッド
	//------------------------------------------------------------------------------------

	/**
	 * UI定義の取得
	 *
	 * @param view プレビューが描画されるView
	 */
	private void initViewCondition(View view) {
		_previewBitmapView = (BitmapView)view.findViewById(R.id.bitmap_view_preview);
		_layoutNoneSmartEyeglass = (FrameLayout)view.findViewById(R.id.layout_none_smarteyeglass);

		// プレビュー設定
		_previewBitmapView.setVisibility(_parent.isPreviewVisible() ? View.VISIBLE : View.GONE);
		Context context = getContext();
		if (context != null) {
			// The not-found layout reflects the connection state when the view is created; the
			// first received frame hides it.
			if (DeviceUtils.isSonySmartEyeglassConnected(context)) {
				_layoutNoneSmartEyeglass.setVisibility(View.GONE);
			}
			else {
				_layoutNoneSmartEyeglass.setVisibility(View.VISIBLE);
			}
		}
		_previewVisible = _parent.isPreviewVisible();

		// Clicks anywhere on the fragment's view are forwarded to the parent if it is still
		// attached.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (_parent != null)
					_parent.onPreviewViewClicked(view);
			}
		});
	}

	/**
	 * 写真をファイルに保存
	 *
	 * @param pictureData 写真データ
	 */
	private void savePhoto(byte[] pictureData) {
		// The same bytes go to the requested file and to the cache preview file, which
		// StillImageFragment reads from the same directory and file names.
		boolean isSucceeded = true;

		try {
			if (!_photoFile.exists()) {
				_photoFile.createNewFile();
			}

			try (FileOutputStream outputStream = new FileOutputStream(_photoFile)) {
				outputStream.write(pictureData);
			}

			// dirCamera is not created here. If it is missing, the FileOutputStream throws
			// FileNotFoundException after the requested file has already been written, and the
			// save is reported as failed.
			File dirCamera = new File(getActivity().getCacheDir(), getString(R.string.dir_camera));
			File filePreview = new File(dirCamera, getString(R.string.file_preview));
			try (FileOutputStream previewStream = new FileOutputStream(filePreview)) {
				previewStream.write(pictureData);
			}
		}
		catch (IOException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			isSucceeded = false;
		}
		finally {
			// Runs on success and on failure, so the request is cleared and the attached parent
			// gets one onTakePicture call with the outcome.
			_photoFile = null;
			if (_parent != null)
				_parent.onTakePicture(isSucceeded);
		}
	}

	//------------------------------------------------------------------------------------
	// AR方式画像認識時のコールバック
	//------------------------------------------------------------------------------------
	/**
	 * ARTarget認識時のコールバック
	 * @param isRecognized : 入力画像にARTargetが含まれていればtrue,そうでなければfalse
	 */
	@Override
	public void onRecognized(boolean isRecognized) {
		// Passes AR results from _arRecognizer on to the activity if it implements the
		// limit-target callback.
		if(_arCallback != null) {
			_arCallback.onRecognized(isRecognized);
		}
	}
}

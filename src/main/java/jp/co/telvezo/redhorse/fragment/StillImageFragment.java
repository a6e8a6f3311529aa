/*
 * Shows the preview image that the camera fragment saves under the cache directory and releases
 * bitmaps as they are replaced. onCreate resolves the file path, onCreateView finds the gallery
 * view, and the first onResume after creation loads the file if it exists. Later refreshes come
 * only through updatePreview. The bitmap in _bmpPreview and the one inside the view's drawable are
 * both recycled when replaced and in onDestroy.
 */
package jp.co.telvezo.redhorse.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.io.File;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.gadget.GalleryView;
import jp.co.telvezo.redhorse.util.FileUtils;

//--------------------------------------------------------------------------------------------
/**
 * 静止画ギャラリーフラグメント
 */
public class StillImageFragment extends Fragment {

	private static final String TAG = "jp.co.telvezo.redhorse.fragment.StillImageFragment";

    //Activity-----------------------------------------------------------------
	Context _context = null;

	//Data, Tool---------------------------------------------------------------
	private File _previewFile;
	private boolean _isInitial = false;

    //View---------------------------------------------------------------------
	private GalleryView _imgPreview = null;

	//Output Data--------------------------------------------------------------
	private Bitmap _bmpPreview = null;


	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);

	    // The application context is kept rather than the activity; initDataCondition uses it in
	    // onCreate, which runs after onAttach.
	    _context = activity.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initDataCondition();

		// This flag makes only the first resume after onCreate load the file; later resumes keep
		// the shown image until updatePreview is called.
		_isInitial = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.pager_fragment_stillimage, container, false);
	    initViewCondition(view);

	    return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (_isInitial) {
			_isInitial = false;

			// Until a photo has been saved, the file is missing and the view stays empty.
			if (_previewFile.exists()) {
				updatePreview();
			}
		}
	}

	/**
	 * 破棄時にプレビュー画像を解放する
	 */
	@Override
	public void onDestroy() {
		if (_bmpPreview != null) {
			_bmpPreview.recycle();
			_bmpPreview = null;
		}

		if (_imgPreview != null && _imgPreview.getDrawable() != null) {
			Bitmap bmp = ((BitmapDrawable)_imgPreview.getDrawable()).getBitmap();
			// The isRecycled check avoids calling recycle() again on a bitmap that has already
			// been released.
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
			_imgPreview.setImageDrawable(null);
		}

		super.onDestroy();
	}

	//-------------------------------------------------------------------------
	// インタフェース
	//-------------------------------------------------------------------------

	/**
	 * プレビュー画像の更新
	 *
	 * プレビューファイルを読み込み、表示を差し替える。
	 */
	public void updatePreview() {
		// Both old bitmaps are recycled before the new one is decoded by GalleryView.createBmp and
		// shown with the rotation read from its EXIF data.
		String previewFileFullPath = _previewFile.getAbsolutePath();

		if (_bmpPreview != null)
			_bmpPreview.recycle();
		_bmpPreview = GalleryView.createBmp(previewFileFullPath);

		if (_imgPreview != null) {
			BitmapDrawable drawable = (BitmapDrawable)_imgPreview.getDrawable();
			if (drawable != null) {
				drawable.getBitmap().recycle();
			}
			_imgPreview.setImageDrawable(null);
		}

		// _imgPreview is set in onCreateView, so this method must run after the view has been
		// created.
		_imgPreview.setImageBitmap(_bmpPreview, FileUtils.getExifDegree(previewFileFullPath));
	}

	//-------------------------------------------------------------------------
	// 内部メソッド
	//-------------------------------------------------------------------------
	/**
	 * データの取得
	 */
	private void initDataCondition() {
		// This matches the path used by the camera fragment's savePhoto, so both fragments share
		// one preview file.
		File dirCamera	= new File(_context.getCacheDir(), getString(R.string.dir_camera));
		_previewFile	= new File(dirCamera, getString(R.string.file_preview));
	}

	/**
	 * UI定義の取得
	 *
	 * @param view 表示Layout
	 */
	private void initViewCondition(View view) {
		_imgPreview = (GalleryView)view.findViewById(R.id.img_preview);
	}
}

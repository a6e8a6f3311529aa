/*
 * Renders the views that a ViewEnumerator reports onto a caller's Canvas, each at its on-screen
 * position. draw() stores the canvas only for the duration of enumerate(), and each
 * onFindViewProgress callback paints one view into it. When the application reports no recognized
 * result, the preview and curtain views are hidden during that view's paint and restored
 * afterwards.
 */
package jp.co.telvezo.oview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;

/**
 * レンダリング中の保留されているウィンドウをエミュレートするための，{@link Canvas}へ描画するための{@link CanvasRenderer}実装．
 *
 */
public class CanvasRenderForViewEnuerator implements CanvasRenderer, ViewEnumerator.ICallback
{

	private final ViewEnumerator mViewEnumerator;
	private Context mContext;
	private Canvas mCanvas;

	/**
	 * インスタンスを生成します．
	 *
	 * @param viewEnumerator
	 *			描画対象のViewを列挙する{@link ViewEnumerator}
	 * @param context
	 *			アプリケーションの状態を参照するためのコンテキスト
	 */
	public CanvasRenderForViewEnuerator(final ViewEnumerator viewEnumerator, final Context context)
	{

		if (viewEnumerator == null) {
			throw new IllegalArgumentException("viewEnumerator must be not null.");
		}
		mViewEnumerator = viewEnumerator;
		mContext = context;
	}

	/**
	 * キャンバスに描画します．
	 *
	 * @param canvas
	 *			描画先バッファのキャンバス．
	 */
	@Override
	public void draw(final Canvas canvas)
	{

		// onFindViewProgress uses mCanvas, so it is set before enumeration starts and cleared once
		// enumeration returns.
		mCanvas = canvas;
		mViewEnumerator.enumerate(this);
		mCanvas = null;
	}

	/**
	 * {@link ViewEnumerator}のViewが列挙される度にコールバックされます．
	 *
	 * @param index
	 *			Viewの列挙番号
	 * @param view
	 *			描画するためのView
	 */
	@Override
	public void onFindViewProgress(final int index, final View view)
	{
		final Rect rect = new Rect();
		view.getFocusedRect(rect);
		// Views with an empty focused rectangle, such as a zero-width or zero-height view, are
		// skipped before any translation, so no undo is needed.
		if (rect.isEmpty()) {
			return;
		}

		final int[] surfacePt = {0, 0};
		view.getLocationOnScreen(surfacePt);

		// Moves the origin to the view's screen position. For a view at (100, 250) the canvas is
		// shifted by (100, 250), and the matching translate below shifts it back by (-100, -250).
		mCanvas.translate(surfacePt[0], surfacePt[1]);
		if (((RedHorseApplication) mContext.getApplicationContext()).getRecognizedResult()) {
			view.draw(mCanvas);
		} else {
			// プレビューとカーテンを一時的に隠して描画する
			int visibility = 0;
			// The curtain's visibility is saved before hiding and restored after the paint, while
			// the preview is set back to VISIBLE. Both are touched only when the preview view
			// exists in this view's tree.
			final View previewView = view.findViewById(R.id.bitmap_view_preview);
			final FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.curtain_layout);
			if (previewView != null) {
				visibility = frameLayout.getVisibility();
				previewView.setVisibility(View.INVISIBLE);
				frameLayout.setVisibility(View.INVISIBLE);
			}
			view.draw(mCanvas);
			if (previewView != null) {
				previewView.setVisibility(View.VISIBLE);
				frameLayout.setVisibility(visibility);
			}
		}
		// Undoing the shift keeps the canvas origin unchanged for the next enumerated view.
		mCanvas.translate(-surfacePt[0], -surfacePt[1]);
	}

	/**
	 * 処理開始時にコールバックされます．
	 *
	 * @param viewCount
	 *			描画対象のViewの個数
	 */
	@Override
	public void onFindViewBegin(final int viewCount)
	{

		// do nothing.
	}

	/**
	 * 処理終了時にコールバックされます．
	 */
	@Override
	public void onFindViewEnd()
	{

		// do nothing.
	}

}

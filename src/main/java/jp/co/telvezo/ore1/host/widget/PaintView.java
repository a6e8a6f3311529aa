/*
 * A View that paints whatever an IPaintViewCanvas holds. attach adds it over its parent and
 * subscribes to change notices, each of which schedules a redraw through postInvalidateDelayed,
 * and onDraw asks the canvas to draw. detach unsubscribes the view and removes it from its parent.
 */
package jp.co.telvezo.ore1.host.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.view.View;

/**
 * IPaintViewCanvas の内容を親ビューの全面に重ねて描くビュー。
 * クリックできないビューなので、タッチは下のビューに届く
 */
@SuppressLint("ViewConstructor")
public class PaintView extends View
{
	private final IPaintViewCanvas mCanvas;
	private final long mRedrawDelayMillis;

	/**
	 * The delay comes from the constructor. With 0 the invalidation is posted to the UI thread
	 * without delay.
	 */
	private final IPaintViewCanvas.IListener mListener = new IPaintViewCanvas.IListener()
	{
		@Override
		public void onChanged()
		{
			// Called on the painting thread; the redraw runs on the UI thread.
			postInvalidateDelayed(mRedrawDelayMillis);
		}
	};

	/**
	 * @param context コンテキスト
	 * @param canvas 描く内容
	 * @param redrawDelayMillis 内容が変わってから描き直すまでの時間(ミリ秒)
	 */
	public PaintView(Context context, IPaintViewCanvas canvas, long redrawDelayMillis)
	{
		super(context);
		mCanvas = canvas;
		mRedrawDelayMillis = redrawDelayMillis;
	}

	/**
	 * parent の最前面に全面で追加し、描く内容の変化を受け取り始める
	 */
	public void attach(ViewGroup parent)
	{
		parent.addView(this, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Subscribing after addView means change notices only ever request redraws of a view that
		// is already in the layout.
		mCanvas.setListener(mListener);
		// Draws strokes recorded before attach, since no change notice will arrive for them.
		invalidate();
	}

	/**
	 * 親から外し、描く内容の変化を受け取るのをやめる
	 */
	public void detach()
	{
		// Unsubscribing first means no new redraw is requested once the view leaves its parent.
		mCanvas.setListener(null);
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null)
		{
			parent.removeView(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// mCanvas.draw does the painting; PenPathPaintView holds its PenPath lock for the whole
		// call.
		mCanvas.draw(canvas);
	}
}

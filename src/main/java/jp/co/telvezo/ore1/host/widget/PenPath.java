package jp.co.telvezo.ore1.host.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * ペンの線(押してから離すまでを 1 本)を順に保持して描くクラス。スレッドセーフではない
 */
public class PenPath
{
	private static final float STROKE_WIDTH = 6f;

	private final List<Path> mStrokes = new ArrayList<Path>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path mCurrent = null;

	public PenPath()
	{
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(STROKE_WIDTH);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	/**
	 * 新しい線を (x, y) から始める。書きかけの線はそこで終わる
	 */
	public void start(int x, int y)
	{
		mCurrent = new Path();
		mCurrent.moveTo(x, y);
		// A lone press still shows as a dot, because a zero-length segment gets round caps.
		mCurrent.lineTo(x, y);
		mStrokes.add(mCurrent);
	}

	/**
	 * 書きかけの線を (x, y) まで延ばす
	 *
	 * @return 書きかけの線が無い場合 false
	 */
	public boolean lineTo(int x, int y)
	{
		if (mCurrent == null)
		{
			return false;
		}
		mCurrent.lineTo(x, y);
		return true;
	}

	/**
	 * 書きかけの線を (x, y) まで延ばして終える
	 *
	 * @return 書きかけの線が無い場合 false
	 */
	public boolean end(int x, int y)
	{
		boolean ret = lineTo(x, y);
		mCurrent = null;
		return ret;
	}

	public void clear()
	{
		mStrokes.clear();
		mCurrent = null;
	}

	public void draw(Canvas canvas)
	{
		for (Path stroke : mStrokes)
		{
			canvas.drawPath(stroke, mPaint);
		}
	}
}

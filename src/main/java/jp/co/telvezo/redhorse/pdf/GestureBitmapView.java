/*
 * Shows one bitmap scaled and positioned inside the view, and lets the user pan, fling, double-tap
 * and pinch to change which part is visible. All geometry lives in mViewRect, the bitmap's
 * destination rectangle in view coordinates, and mViewScale, its size relative to the bitmap;
 * onDraw only maps the whole bitmap onto that rectangle. Gestures and the public zoom and scroll
 * calls either change these two directly or start one of three Runnables that are posted to the
 * view and re-post themselves about every millisecond, easing along a quarter sine wave until
 * their span has passed. Scrolling goes through clipping helpers that keep a rectangle larger than
 * the view covering it and center a smaller one. setBitmap defers its layout work until the view
 * has a width, since the fit scale depends on the view size.
 */
package jp.co.telvezo.redhorse.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class GestureBitmapView extends View {

	public interface ScaleChangeListener {
		void onScaleChange(float newScale);
	}

	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;

	private ScaleChangeListener mScaleChangeListener;

	private Paint mPaint = null;
	private Bitmap mBitmap = null;
	private Rect mBitmapRect = new Rect();
	private boolean mScrollable = true;
	private boolean mFlingable = true;
	private boolean mZoomable = true;
	/**
	 * Fit scale; min and max stay 0 until updateScaleBase runs for a non-null bitmap, which sets
	 * them to 0.25 and 4.
	 */
	private float mScaleBase = 0f;
	private float mScaleMin = 0f;
	private float mScaleMax = 0f;
	/**
	 * -1 marks that no scale has been applied for the current bitmap; isStableSize reports it, and
	 * onSetBitmap resets to it so the first zoom is never rejected as unchanged.
	 */
	private float mViewScale = -1.0f;
	/**
	 * Its width and height are the bitmap size times mViewScale, up to truncation, and it can
	 * extend past the view edges when zoomed in.
	 */
	private Rect mViewRect = new Rect();
	private boolean mSmoothDrawEnabled = true;
	private boolean mScaleGestureEnabled = true;

	/**
	 * Posted by setBitmap when the view has no width yet.
	 */
	private final Runnable mOnSetBitmapTask = new Runnable() {
		@Override
		public void run() {
			onSetBitmap();
		}
	};

	public GestureBitmapView(Context context) {
		super(context);
		init(context);
	}

	public GestureBitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GestureBitmapView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		init(context);
	}

	private void init(Context context) {
		// Layout previews skip the detectors; the paint is still created so onDraw works there.
		if (!isInEditMode()) {
			mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
			mGestureDetector = new GestureDetector(context, mGestureListener);
			setClickable(true);
		}
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setDither(true);
	}

	public void setOnScaleChangeListener(final ScaleChangeListener listener) {
		mScaleChangeListener = listener;
	}

	public boolean isStableSize() {
		return mViewScale > 0;
	}

	public void setBitmap(Bitmap bitmap) {
		// Pending animations are stopped so none keep driving the old geometry against the new
		// bitmap.
		mZoomTask.stop();
		mFlingTask.stop();
		mScrollTask.stop();

		mBitmap = bitmap;
		if (bitmap == null) {
			mBitmapRect.set(0, 0, 0, 0);
		} else {
			mBitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
		// Before layout the width is 0 and no fit scale could be computed, so the reset is posted
		// to run later.
		if (getWidth() > 0) {
			onSetBitmap();
		} else {
			post(mOnSetBitmapTask);
		}
	}

	/**
	 * Source bitmapに対して画面に中心に収めた場合のスケールを取得する。
	 * 第一引数をsourceWidth, 第二引数をsourceHeightとし、destに
	 * sourceを画面の中心に収める場合のdest/sourceの倍率を取得する。
	 */
	public float calculateFitScale(float sourceWidth, float sourceHeight) {
		// A source wider in proportion than the view is bounded by width, otherwise by height.
		// Example: 1000x500 (ratio 2.0) into 1080x1920 (0.5625) gives 1080/1000 = 1.08.
		int destWidth = getWidth();
		int destHeight = getHeight();

		float sourceAspectRatio = getAspectRatio(sourceWidth, sourceHeight);
		float destAspectRatio = getAspectRatio(destWidth, destHeight);
		if (sourceAspectRatio > destAspectRatio)
			return destWidth / sourceWidth;
		else
			return destHeight / sourceHeight;
	}

	private void onSetBitmap() {
		// Resetting the scale and setting the rectangle to the bitmap's own size makes isReady
		// true for a non-empty bitmap; span 0 then applies the fit scale at once through
		// ZoomTask.start and setScale, centering the bitmap. With a null bitmap the rectangle is
		// empty, nothing is applied and the scale stays -1.
		mViewScale = -1.0f;
		mViewRect.set(mBitmapRect);

		updateScaleBase();
		zoomTo_internal(0, mScaleBase);
	}

	public boolean isScrollable() {
		return mScrollable;
	}

	public void setScrollable(boolean scrollable) {
		mScrollable = scrollable;
	}

	public boolean isFlingable() {
		return mFlingable;
	}

	public void setFlingable(boolean flingable) {
		mFlingable = flingable;
	}

	public void setMovable(boolean movable) {
		setScrollable(movable);
		setFlingable(movable);
	}

	public boolean isZoomable() {
		return mZoomable;
	}

	public void setZoomable(boolean zoomable) {
		mZoomable = zoomable;
	}

	public boolean isSmoothDrawEnabled() {
		return mSmoothDrawEnabled;
	}

	public void setSmoothDrawEnabled(boolean smoothDrawEnabled) {
		mSmoothDrawEnabled = smoothDrawEnabled;
	}

	public boolean isScaleGestureEnabled() {
		return mScaleGestureEnabled;
	}

	public void setScaleGestureEnabled(boolean scaleGestureEnabled) {
		mScaleGestureEnabled = scaleGestureEnabled;
	}

	/**
	 * @return フィット時の倍率を取得する。
	 */
	public float getScaleToFit() {
		return mScaleBase;
	}

	/**
	 * @return 現在の画面のBitmapに対する倍率を取得する。
	 */
	public float getScale() {
		return mViewScale;
	}

	public boolean setScaleToOriginal() {
		if (!isReady())
			return false;

		setScale(1.0f);
		return true;
	}

	public boolean setScaleToFit() {
		if (!isReady())
			return false;

		setScale(mScaleBase);
		return true;
	}

	public boolean toggleScaleMode() {
		if (!isReady())
			return false;

		float scale = getToggledScale();
		// Equal scales occur when the fit scale is exactly 1.0, leaving nothing to toggle.
		if (scale == mViewScale)
			return false;

		setScale(scale);
		return true;
	}

	public boolean zoomTo(long span, float scale) {
		// Only this entry point clamps its target into [mScaleMin, mScaleMax].
		return zoomTo_internal(span, Math.max(mScaleMin, Math.min(scale, mScaleMax)));
	}

	public boolean zoomToOriginal(long span) {
		return zoomTo_internal(span, 1.0f);
	}

	public boolean zoomToFit(long span) {
		return zoomTo_internal(span, mScaleBase);
	}

	public boolean toggleZoomMode(long span) {
		return zoomTo_internal(span, getToggledScale());
	}

	public boolean scrollByOffset(long span, int dx, int dy) {
		return mScrollTask.start(span, dx, dy);
	}

	public boolean scrollByPage(long span, float pageCountWidth, float pageCountHeight) {
		// Page counts are fractions of the view size, so 0.5 on a 1080-pixel-wide view scrolls 540
		// pixels; positive values reveal more of the right and bottom, because the offset is
		// subtracted from left and top.
		return scrollByOffset(span, (int) (getWidth() * pageCountWidth), (int) (getHeight() * pageCountHeight));
	}

	/**
	 * True between onScaleBegin and onScaleEnd of a pinch.
	 */
	private boolean mScalingByGesture = false;

	public boolean isScalingByGesture() {
		return mScalingByGesture;
	}

	public void processTouchEventForScaleGesture(MotionEvent event) {
		// Feeds the scale detector regardless of mScaleGestureEnabled and of the gesture
		// detector's result.
		mScaleGestureDetector.onTouchEvent(event);
	}

	/**
	 * @return 画面全体に対応するBitmapの表示領域を保持する矩形を取得する。現在の表示範囲である、と
	 * 言い換えることも出来る。
	 */
	public boolean getViewRect(Rect result) {
		if (result == null)
			return false;

		result.set(mViewRect);
		return true;
	}

	public boolean getViewRect(Rect result, Rect bitmapRect) {
		if (result == null)
			return false;

		if (bitmapRect == null)
			return getViewRect(result);

		// Maps a rectangle in bitmap pixels to view coordinates. Example: view rectangle left
		// -200, scale 2, bitmapRect.left 50 gives 50*2 - 200 = -100.
		float left = mViewRect.left + bitmapRect.left * mViewScale;
		float top = mViewRect.top + bitmapRect.top * mViewScale;
		result.set(
				(int) left, (int) top,
				(int) (left + bitmapRect.width() * mViewScale),
				(int) (top + bitmapRect.height() * mViewScale)
		);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap != null && !mBitmap.isRecycled())
			canvas.drawBitmap(mBitmap, mBitmapRect, mViewRect, getPaint());
	}

	private Paint getPaint() {
		// A null Paint draws without the anti-alias, filtering and dither set up in init.
		return mSmoothDrawEnabled ? mPaint : null;
	}

	private void setScale(float scale) {
		// Centers without clipping, so a bitmap larger than the view gets negative left and top.
		// Example: 1000 wide at scale 2 in a 1080 view gives left (1080 - 2000)/2 = -460.
		PointF bitmapSize = getScaledBitmapSize(scale);
		float pl = (getWidth() - bitmapSize.x) / 2.0f;
		float pt = (getHeight() - bitmapSize.y) / 2.0f;
		float pr = bitmapSize.x + pl;
		float pb = bitmapSize.y + pt;

		setViewScale(scale);
		mViewRect.set((int) pl, (int) pt, (int) pr, (int) pb);
		invalidate();
	}

	private void setViewScale(float newScale) {
		// Repeated frames at an unchanged scale don't notify the listener.
		if (mViewScale != newScale) {
			mViewScale = newScale;
			if (mScaleChangeListener != null) {
				mScaleChangeListener.onScaleChange(newScale);
			}
		}
	}

	private float getToggledScale() {
		// Example: with fit 0.96, showing 0.96 gives 1.0, while showing 1.0 or 2.5 gives 0.96;
		// with fit 1.0 the result is always 1.0.
		return (mViewScale == mScaleBase && mScaleBase != 1.0f) ? 1.0f : mScaleBase;
	}

	private boolean isReady() {
		return !mBitmapRect.isEmpty() && !mViewRect.isEmpty();
	}

	private void updateScaleBase() {
		if (mBitmap == null) {
			return;
		}
		mScaleBase = getScaleBase();
		mScaleMin = 0.25f;
		mScaleMax = 4.0f;
	}

	private boolean zoomTo_internal(long span, float newScale) {
		// Span 0 applies the scale immediately, a positive span animates it, and ZoomTask.start
		// rejects a negative span.
		if (!isReady())
			return false;

		if (!canZoom())
			return false;

		if (mViewScale == newScale)
			return false;

		return mZoomTask.start(span, newScale);
	}

	private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener
			= new ScaleGestureDetector.OnScaleGestureListener() {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mScalingByGesture = true;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The detector's factor is relative to the previous onScale, so multiplying it into
			// the current scale accumulates the pinch.
			if (updateScaleByScaleFactor(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY())) {
				invalidate();
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mScalingByGesture = false;
		}
	};

	private boolean updateScaleByScaleFactor(float scaleFactor, float focusx, float focusy) {
		if (!isReady()) {
			return false;
		}
		if (!canZoom()) {
			return false;
		}
		final float newScale = getClippedScale(scaleFactor);
		if (newScale == mViewScale)
			return false;

		// The rectangle is first resized about its own center, then shifted so the bitmap point
		// under the focus stays under it.
		PointF bitmapSize = getScaledBitmapSize(newScale);
		float dw = mViewRect.width() - bitmapSize.x;
		float dh = mViewRect.height() - bitmapSize.y;
		float left = mViewRect.left + dw / 2.0f;
		float top = mViewRect.top + dh / 2.0f;
		float right = left + bitmapSize.x;
		float bottom = top + bitmapSize.y;

		// Example: old 1, new 2, focus 100 px right of center; after resizing that point sits 200
		// px from center, and dx = (2/1 - 1)*100 = 100 moves it back.
		float kscale = newScale / mViewScale - 1.0f;
		float dx = kscale * (focusx - mViewRect.centerX());
		float dy = kscale * (focusy - mViewRect.centerY());
		mViewRect.set((int) left, (int) top, (int) right, (int) bottom);

		// The shift passes through clipping, so near an edge it can be cut short, and a rectangle
		// smaller than the view is re-centered.
		scrollViewRectByOffset(dx, dy);

		setViewScale(newScale);
		return true;
	}

	private boolean updateScale(float newScale, float focusx, float focusy) {
		// Without an applied scale there is no geometry to resize from.
		if (mViewScale <= 0)
			return false;

		PointF bitmapSize = getScaledBitmapSize(newScale);
		float dw = mViewRect.width() - bitmapSize.x;
		float dh = mViewRect.height() - bitmapSize.y;
		float left = mViewRect.left + dw / 2.0f;
		float top = mViewRect.top + dh / 2.0f;
		float right = left + bitmapSize.x;
		float bottom = top + bitmapSize.y;

		// Same resize-and-shift as the gesture path, but the shift is weighted by 1 - old/new: old
		// 1, new 2 and focus 100 px right give dx = 50. ZoomTask passes the view center as focus.
		float kscale = 1.0f - mViewScale / newScale;
		float dx = kscale * (focusx - mViewRect.centerX());
		float dy = kscale * (focusy - mViewRect.centerY());
		mViewRect.set((int) left, (int) top, (int) right, (int) bottom);

		scrollViewRectByOffset(dx, dy);

		setViewScale(newScale);
		return true;
	}

	private PointF getScaledBitmapSize(final float scale) {
		return new PointF(mBitmapRect.width() * scale, mBitmapRect.height() * scale);
	}

	private float getClippedScale(float scaleFactor) {
		// Example: at 2.0 a factor of 2.5 gives 5.0, cut to 4.0.
		float newScale = mViewScale * scaleFactor;
		if (newScale > mScaleMax)
			newScale = mScaleMax;
		else if (newScale < mScaleMin)
			newScale = mScaleMin;
		return newScale;
	}

	/**
	 * Bitmapの表示のベースのスケールを計算する。
	 */
	private float getScaleBase() {
		// Example: a 1000x2000 bitmap (0.5) in a 1080x1920 view (0.5625) is bounded by height:
		// 1920/2000 = 0.96.
		int destWidth = getWidth();
		int destHeight = getHeight();

		float bitmapAspectRatio = getAspectRatio(mBitmapRect);
		float destAspectRatio = getAspectRatio(destWidth, destHeight);
		if (bitmapAspectRatio > destAspectRatio) {
			return destWidth / (float) mBitmapRect.width();
		} else {
			return destHeight / (float) mBitmapRect.height();
		}
	}

	private float getAspectRatio(float width, float height) {
		return width / height;
	}

	private float getAspectRatio(Rect rect) {
		return getAspectRatio(rect.width(), rect.height());
	}

	private static final float MIN_SCROLL_THRESHOLD = 2.0f;

	private boolean canScroll(float dx, float dy) {
		if (!mScrollable)
			return false;

		// Movements under 2 pixels on both axes are dropped rather than scrolled.
		if (Math.abs(dx) >= MIN_SCROLL_THRESHOLD)
			return true;

		if (Math.abs(dy) >= MIN_SCROLL_THRESHOLD)
			return true;

		return false;
	}

	private boolean canFling() {
		return mFlingable;
	}

	private boolean canZoom() {
		return mZoomable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees only events the gesture detector returns false for, and only
		// while scale gestures are enabled; super keeps click handling, since init made the view
		// clickable.
		if (!mGestureDetector.onTouchEvent(event)) {
			if (mScaleGestureEnabled)
				mScaleGestureDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	private final GestureDetector.SimpleOnGestureListener mGestureListener
			= new GestureDetector.SimpleOnGestureListener() {
		private static final long DEFAULT_ZOOM_SPAN = 200;

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Toggles between the fit scale and 1.0 over 200 ms.
			zoomTo_internal(DEFAULT_ZOOM_SPAN, getToggledScale());
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch halts any coasting fling.
			mFlingTask.stop();
			return super.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!canFling()) {
				return false;
			}
			// The span runs from the gesture's first down to its last event; spans of 500 ms or
			// more are rejected by FlingTask, so slow drags don't coast.
			long span = e2.getEventTime() - e1.getEventTime();
			mFlingTask.start(span, velocityX, velocityY);
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!canScroll(distanceX, distanceY)) {
				return false;
			}

			mFlingTask.stop();
			mZoomTask.stop();
			// distanceX/Y are previous minus current position and are subtracted from left/top, so
			// the bitmap follows the finger.
			scrollViewRectByOffset(distanceX, distanceY);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	};

	private int getClippedLeft(int left) {
		int dx = getWidth() - mViewRect.width();
		// A wider rectangle has its left clamped to [dx, 0] so no gap opens at either edge; a
		// narrower one is centered. Example: view 1080, rectangle 2000 gives left within [-920,
		// 0]; rectangle 800 gives 140.
		return dx < 0 ? Math.max(dx, Math.min(left, 0)) : dx / 2;
	}

	private int getClippedTop(int top) {
		int dy = getHeight() - mViewRect.height();
		return dy < 0 ? Math.max(dy, Math.min(top, 0)) : dy / 2;
	}

	private boolean scrollViewRect(int left, int top) {
		left = getClippedLeft(left);
		top = getClippedTop(top);

		// An unchanged clipped position returns false and skips the invalidate.
		if (mViewRect.left == left && mViewRect.top == top)
			return false;

		mViewRect.offsetTo(left, top);
		invalidate();

		return true;
	}

	private boolean scrollViewRectByOffset(int dx, int dy) {
		int newLeft = mViewRect.left - dx;
		int newTop = mViewRect.top - dy;
		return scrollViewRect(newLeft, newTop);
	}

	private boolean scrollViewRectByOffset(float dx, float dy) {
		// Truncation toward zero means 1.9 pixels moves 1.
		return scrollViewRectByOffset((int) dx, (int) dy);
	}

	private static final long MAX_FLING_SPAN_THRESHOLD = 500;

	private class FlingTask implements Runnable {
		private static final long ANIMATION_INTERVAL_MILLIS = 1;
		private long mSpan = 0;
		private float mVelocityX = 0;
		private float mVelocityY = 0;
		private long mTimeBegin = 0;
		private float mElapsed = 0;

		public boolean start(long span, float velocityX, float velocityY) {
			if (span >= MAX_FLING_SPAN_THRESHOLD)
				return false;

			// The coast lasts four times the gesture's duration and covers a quarter of the
			// velocity in pixels. Example: a 200 ms swipe at 2000 px/s coasts 500 px over 800 ms.
			mSpan = span * 4;
			mVelocityX = velocityX / 4;
			mVelocityY = velocityY / 4;
			mTimeBegin = System.currentTimeMillis();
			mElapsed = 0;
			return post(this);
		}

		public void stop() {
			removeCallbacks(this);
		}

		@Override
		public void run() {
			long now = System.currentTimeMillis();
			float elapsed = getElapsed(now);

			// Each frame moves by the velocity times the growth of the sine since the last frame,
			// so steps shrink toward the end; the subtraction in scrollViewRectByOffset turns the
			// negative difference into movement in the fling's direction.
			double scrollFactor1 = Math.sin(mElapsed * Math.PI / 2);
			double scrollFactor2 = Math.sin(elapsed * Math.PI / 2);
			float dx = mVelocityX;
			float dy = mVelocityY;
			scrollViewRectByOffset(
					(int) (dx * scrollFactor1 - dx * scrollFactor2),
					(int) (dy * scrollFactor1 - dy * scrollFactor2)
			);

			mElapsed = elapsed;
			// The last frame runs with elapsed 1.0, so the curve reaches its full total.
			if (elapsed < 1.0f) {
				postDelayed(this, ANIMATION_INTERVAL_MILLIS);
			}
		}

		private float getElapsed(long currentTime) {
			long span = currentTime - mTimeBegin;
			// Capped at 1.0; a zero span also yields 1.0, avoiding a division by zero.
			return (span >= mSpan) ? 1.0f : (float) span / mSpan;
		}
	}

	private final FlingTask mFlingTask = new FlingTask();

	private class ZoomTask implements Runnable {
		private static final long ANIMATION_INTERVAL_MILLIS = 1;
		private long mSpan = 0;
		private float mScaleBegin = 0;
		private float mScaleEnd = 0;
		private long mTimeBegin = 0;

		public boolean start(long span, float scaleBegin, float scaleEnd) {
			if (span < 0)
				return false;

			// Span 0 sets the target at once, centered through setScale.
			if (span == 0) {
				setScale(scaleEnd);
				invalidate();
				return true;
			}

			mSpan = span;
			mScaleBegin = scaleBegin;
			mScaleEnd = scaleEnd;
			mTimeBegin = System.currentTimeMillis();
			return post(this);
		}

		public boolean start(long span, float scaleEnd) {
			// Starts from whatever scale is showing, including partway through an earlier zoom.
			return start(span, mViewScale, scaleEnd);
		}

		public void stop() {
			removeCallbacks(this);
		}

		@Override
		public void run() {
			long now = System.currentTimeMillis();
			float elapsed = getElapsed(now);
			// Halfway through the span the scale has covered about 71% of the change (sin 45°).
			float scale = mScaleBegin + (mScaleEnd - mScaleBegin) * (float) Math.sin(elapsed * Math.PI / 2);
			updateScale(scale, getWidth() / 2, getHeight() / 2);
			invalidate();

			if (elapsed < 1.0f) {
				postDelayed(this, ANIMATION_INTERVAL_MILLIS);
			}
		}

		private float getElapsed(long currentTime) {
			long span = currentTime - mTimeBegin;
			return (span >= mSpan) ? 1.0f : (float) span / mSpan;
		}
	}

	private final ZoomTask mZoomTask = new ZoomTask();

	private class ScrollTask implements Runnable {
		private static final long ANIMATION_INTERVAL_MILLIS = 1;
		private long mSpan = 0;
		private int mLeftBegin = 0;
		private int mTopBegin = 0;
		private int mLeftEnd = 0;
		private int mTopEnd = 0;
		private long mTimeBegin = 0;

		public boolean start(long span, int dx, int dy) {
			if (span < 0) {
				return false;
			}
			// The target is clipped up front so the animation ends inside the allowed range;
			// already being there counts as success.
			int newLeft = getClippedLeft(mViewRect.left - dx);
			int newTop = getClippedTop(mViewRect.top - dy);
			if (mViewRect.left == newLeft && mViewRect.top == newTop) {
				return true;
			}
			if (span == 0) {
				scrollViewRect(newLeft, newTop);
				return true;
			}

			mSpan = span;
			mLeftBegin = mViewRect.left;
			mTopBegin = mViewRect.top;
			mLeftEnd = newLeft;
			mTopEnd = newTop;
			mTimeBegin = System.currentTimeMillis();

			return post(this);
		}

		public void stop() {
			removeCallbacks(this);
		}

		@Override
		public void run() {
			long now = System.currentTimeMillis();
			float elapsed = getElapsed(now);
			float s = (float) Math.sin(elapsed * Math.PI / 2);
			// Offsets are taken from the fixed start each frame rather than accumulated, so
			// truncation doesn't build up, and elapsed 1.0 lands exactly on the target.
			int dx = (int) ((mLeftEnd - mLeftBegin) * s);
			int dy = (int) ((mTopEnd - mTopBegin) * s);

			int newLeft = mLeftBegin + dx;
			int newTop = mTopBegin + dy;
			scrollViewRect(newLeft, newTop);

			if (elapsed < 1.0f) {
				postDelayed(this, ANIMATION_INTERVAL_MILLIS);
			}
		}

		private float getElapsed(long currentTime) {
			long span = currentTime - mTimeBegin;
			return (span >= mSpan) ? 1.0f : (float) span / mSpan;
		}
	}

	private final ScrollTask mScrollTask = new ScrollTask();

}

/*
 * Supplies screen frames to the Rtc video pipeline by taking screenshots on a fixed interval.
 * start stores the signal, creates a ScreenshotClient and schedules a task on the given Handler.
 * Each time the task runs it holds mLock, captures a scaled bitmap unless paused, posts it with a
 * rotation derived from the last orientation, and reschedules itself. stop takes the same lock to
 * unschedule the task, close the client, recycle the bitmap and clear the signal, which isRunning
 * checks.
 */
package jp.co.telvezo.orkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.WindowManager;

import jp.co.telvezo.android.framebuffer.FrameBufferScaler;
import jp.co.telvezo.graphics.ScreenshotClient;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.common.RtcVideoCaptureSignal;
import jp.co.telvezo.orcp1.common.RtcVideoFormat;

public class ScreenCapturer implements Rtc.IVideoCapturer {
	
	private final Handler mHandler;
	private final WindowManager mWM;
	/**
	 * Guards the signal, client and bitmap so that stop cannot release them while the task is
	 * capturing.
	 */
	private final Object mLock = new Object();
	/**
	 * Reused across ticks: the previous bitmap is passed into ScreenshotClient.update and replaced
	 * by its result.
	 */
	private Bitmap mLocalBitmap;
	private RtcVideoCaptureSignal mSignal;
	private ScreenshotClient mScreenshotClient;
	private boolean mPaused;
	private float mScale;
	private long mCaptureIntervalMillis;
	
	public ScreenCapturer(Context context, Handler handler) {
		if (context == null) {
			throw new NullPointerException("context must be not null.");
		}
		if (handler == null) {
			throw new NullPointerException("handler must be not null.");
		}
		mHandler = handler;
		mWM = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		mScale = FrameBufferScaler.getReasonableScale(mWM);
		mCaptureIntervalMillis = 20;
	}
	
	public void setScale(float scale) {
		// Values outside 0.1 to 1.0 are silently ignored and the old scale is kept.
		if (scale >= 0.1f && scale <= 1.0f) {
			mScale = scale;
		}
	}
	
	public void setCaptureIntervalMillis(long milliseconds) {
		// Negative values are ignored; zero is accepted and makes the task repost itself with no
		// delay.
		if (milliseconds >= 0) {
			mCaptureIntervalMillis = milliseconds;
		}
	}
	
	public void pause() {
		mPaused = true;
	}
	
	public void resume() {
		mPaused = false;
	}

	@Override
	public RtcVideoFormat[] getSupportedVideoFormats() {
		
		RtcVideoFormat fmt = new RtcVideoFormat();
		// A single 320x240 format with fourcc 4 is advertised, using whatever interval is set when
		// this is called.
		fmt.widthPixels = 320;
		fmt.heightPixels = 240;
		fmt.intervalMillis = mCaptureIntervalMillis;
		fmt.fourcc = 4;
		return new RtcVideoFormat[] { fmt };
	}


	@Override
	public boolean start(RtcVideoFormat format, RtcVideoCaptureSignal signal) {
		mSignal = signal;
		mScreenshotClient = new ScreenshotClient();
		// The first capture happens one interval after start, not immediately.
		mHandler.postDelayed(mPostFrameTask, mCaptureIntervalMillis);
		return true;
	}

	@Override
	public void stop() {
		synchronized (mLock) {
			// Removal happens inside the lock, so a repost made by a task that was running when
			// stop was called is removed too.
			mHandler.removeCallbacks(mPostFrameTask);
			if (mScreenshotClient != null) {
				mScreenshotClient.close();
				mScreenshotClient = null;
			}
			if (mLocalBitmap != null) {
				mLocalBitmap.recycle();
				mLocalBitmap = null;
			}
			mSignal = null;
		}
	}

	@Override
	public boolean isRunning() {
		return mSignal != null;
	}

	@Override
	public int[] getPreferedFourccs() {
		return new int[] { 4 };
	}

	@Override
	public boolean isScreencast() {
		return true;
	}

	private final Runnable mPostFrameTask = new Runnable() {
		@Override
		public void run() {
			synchronized (mLock) {
				if (mSignal != null && mScreenshotClient != null && !mPaused) {
					update();
				}
				// Rescheduling happens even when paused or idle, so the task keeps ticking until
				// stop removes it.
				mHandler.postDelayed(this,
						mCaptureIntervalMillis);
			}
		}
		
		private void update() {
			mLocalBitmap = mScreenshotClient.update(mLocalBitmap, mScale);
			if (mLocalBitmap != null) {
				int ori = mScreenshotClient.getLastOrientation();
				// Frames are posted at offset 0,0 with the rotation from getRotation.
				mSignal.postFrame(mLocalBitmap, 0, 0, getRotation(ori));
			}
		}
		
		// Converts the screen orientation (quarter turns) into a rotation in degrees
		private int getRotation(int ori) {
			// For example, orientation 1 gives 270 and orientation 0 gives 360.
			return 360 - ori * 90;
		}

	};
}

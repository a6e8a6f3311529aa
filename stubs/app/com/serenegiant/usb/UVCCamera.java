// Stand-in for the UVCCamera library's camera (com.serenegiant.usb, saki4510t/UVCCamera, which
// drives a USB Video Class camera through native libuvc/libusb). No USB camera exists here: this
// one is the device. Its controls hold the values set, in percent as the library reports them; it
// offers 1280x720 and 640x480 and reports auto focus. The run provides the picture: postFrame(
// deviceId, bitmap) is one frame of the camera with that USB device id. While previewing, the
// frame is scaled to the preview size, queued into the preview SurfaceTexture (the software GL
// pipeline of the graphics.gpu stand-ins, SoftGl.queueFrame) and handed to the frame callback in
// its pixel format, on the caller's thread.
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.telvezo.graphics.gpu.SoftGl;

public class UVCCamera
{
	public static final int PIXEL_FORMAT_RGB565 = 2;

	/**
	 * Camera terminal control bit of auto focus, as checkSupportFlag takes it.
	 */
	private static final long CTRL_FOCUS_AUTO = 0x00020000L;
	private static final long SUPPORTED_CONTROLS = CTRL_FOCUS_AUTO;
	private static final int[][] SUPPORTED_SIZES = { { 1280, 720 }, { 640, 480 } };

	private static final Map<Integer, UVCCamera> sOpenCameras = new ConcurrentHashMap<>();

	private final Object mLock = new Object();
	private USBMonitor.UsbControlBlock mCtrlBlock;
	private SurfaceTexture mPreviewTexture;
	private IFrameCallback mFrameCallback;
	private int mPixelFormat;
	private boolean mPreviewing;
	private int mPreviewWidth = 640;
	private int mPreviewHeight = 480;

	private boolean mAutoFocus = true;
	private int mFocus = 50;
	private boolean mAutoWhiteBalance = true;
	private int mWhiteBalance = 50;
	private int mBrightness = 50;
	private int mContrast = 50;
	private int mSharpness = 50;
	private int mGain = 50;
	private int mGamma = 50;
	private int mSaturation = 50;
	private int mHue = 50;
	private int mPowerlineFrequency = 1;
	private int mZoom = 0;

	/**
	 * One frame of the USB camera with that device id.
	 *
	 * @return false when that camera is not open and previewing
	 */
	public static boolean postFrame(int deviceId, Bitmap frame)
	{
		UVCCamera camera = sOpenCameras.get(deviceId);
		return camera != null && camera.deliver(frame);
	}

	/**
	 * The device went away: its camera stops streaming.
	 */
	static void disconnect(USBMonitor.UsbControlBlock ctrlBlock)
	{
		UVCCamera camera = sOpenCameras.remove(ctrlBlock.getDeviceId());
		if (camera != null) {
			camera.stopPreview();
		}
	}

	/**
	 * @throws IllegalStateException when the device is not connected or already open
	 */
	public void open(USBMonitor.UsbControlBlock ctrlBlock)
	{
		if (ctrlBlock == null) {
			throw new IllegalStateException("no USB device");
		}
		synchronized (mLock) {
			if (sOpenCameras.putIfAbsent(ctrlBlock.getDeviceId(), this) != null) {
				throw new IllegalStateException("device " + ctrlBlock.getDeviceId() + " is already open");
			}
			mCtrlBlock = ctrlBlock;
		}
	}

	/**
	 * Reads the controls back from the device; they are held here, so nothing changes.
	 */
	public void updateCameraParams()
	{
	}

	public List<Size> getSupportedSizeList()
	{
		List<Size> sizes = new ArrayList<>();
		for (int[] size : SUPPORTED_SIZES) {
			sizes.add(new Size(size[0], size[1]));
		}
		return sizes;
	}

	public boolean checkSupportFlag(long flag)
	{
		return (SUPPORTED_CONTROLS & flag) == flag;
	}

	/**
	 * @throws IllegalArgumentException for a size the camera does not offer
	 */
	public void setPreviewSize(int width, int height, int minFps, int maxFps, int frameFormat, float bandwidthFactor)
	{
		for (int[] size : SUPPORTED_SIZES) {
			if (size[0] == width && size[1] == height) {
				synchronized (mLock) {
					mPreviewWidth = width;
					mPreviewHeight = height;
				}
				return;
			}
		}
		throw new IllegalArgumentException("unsupported preview size " + width + "x" + height);
	}

	public void setPreviewTexture(SurfaceTexture surfaceTexture)
	{
		synchronized (mLock) {
			mPreviewTexture = surfaceTexture;
		}
	}

	public void setFrameCallback(IFrameCallback callback, int pixelFormat)
	{
		synchronized (mLock) {
			mFrameCallback = callback;
			mPixelFormat = pixelFormat;
		}
	}

	public void startPreview()
	{
		synchronized (mLock) {
			mPreviewing = (mCtrlBlock != null);
		}
	}

	public void stopPreview()
	{
		synchronized (mLock) {
			mPreviewing = false;
		}
	}

	public void destroy()
	{
		synchronized (mLock) {
			mPreviewing = false;
			mFrameCallback = null;
			mPreviewTexture = null;
			if (mCtrlBlock != null) {
				sOpenCameras.remove(mCtrlBlock.getDeviceId(), this);
				mCtrlBlock = null;
			}
		}
	}

	private boolean deliver(Bitmap frame)
	{
		SurfaceTexture texture;
		IFrameCallback callback;
		int pixelFormat;
		int width;
		int height;
		synchronized (mLock) {
			if (!mPreviewing) {
				return false;
			}
			texture = mPreviewTexture;
			callback = mFrameCallback;
			pixelFormat = mPixelFormat;
			width = mPreviewWidth;
			height = mPreviewHeight;
		}
		int[] pixels = scale(frame, width, height);
		if (texture != null) {
			Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			scaled.setPixels(pixels, 0, width, 0, 0, width, height);
			SoftGl.queueFrame(texture, scaled);
		}
		if (callback != null && pixelFormat == PIXEL_FORMAT_RGB565) {
			callback.onFrame(toRgb565(pixels));
		}
		return true;
	}

	/**
	 * Nearest-neighbour scaling to the preview size.
	 */
	private static int[] scale(Bitmap frame, int width, int height)
	{
		int sourceWidth = frame.getWidth();
		int sourceHeight = frame.getHeight();
		int[] source = new int[sourceWidth * sourceHeight];
		frame.getPixels(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int sy = y * sourceHeight / height;
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = source[sy * sourceWidth + x * sourceWidth / width];
			}
		}
		return pixels;
	}

	/**
	 * RGB565 as Bitmap.Config.RGB_565 keeps it: one little-endian 16-bit value per pixel.
	 */
	private static ByteBuffer toRgb565(int[] pixels)
	{
		ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int argb : pixels) {
			int r = (argb >> 19) & 0x1f;
			int g = (argb >> 10) & 0x3f;
			int b = (argb >> 3) & 0x1f;
			buffer.putShort((short) ((r << 11) | (g << 5) | b));
		}
		buffer.flip();
		return buffer;
	}

	public boolean getAutoFocus() { return mAutoFocus; }

	public void setAutoFocus(boolean autoFocus) { mAutoFocus = autoFocus; }

	public int getFocus() { return mFocus; }

	public void setFocus(int focus) { mFocus = focus; }

	public boolean getAutoWhiteBlance() { return mAutoWhiteBalance; }

	public void setAutoWhiteBlance(boolean autoWhiteBalance) { mAutoWhiteBalance = autoWhiteBalance; }

	public int getWhiteBlance() { return mWhiteBalance; }

	public void setWhiteBlance(int whiteBalance) { mWhiteBalance = whiteBalance; }

	public int getBrightness() { return mBrightness; }

	public void setBrightness(int brightness) { mBrightness = brightness; }

	public int getContrast() { return mContrast; }

	public void setContrast(int contrast) { mContrast = contrast; }

	public int getSharpness() { return mSharpness; }

	public void setSharpness(int sharpness) { mSharpness = sharpness; }

	public int getGain() { return mGain; }

	public void setGain(int gain) { mGain = gain; }

	public int getGamma() { return mGamma; }

	public void setGamma(int gamma) { mGamma = gamma; }

	public int getSaturation() { return mSaturation; }

	public void setSaturation(int saturation) { mSaturation = saturation; }

	public int getHue() { return mHue; }

	public void setHue(int hue) { mHue = hue; }

	public int getPowerlineFrequency() { return mPowerlineFrequency; }

	public void setPowerlineFrequency(int powerlineFrequency) { mPowerlineFrequency = powerlineFrequency; }

	public int getZoom() { return mZoom; }

	public void setZoom(int zoom) { mZoom = zoom; }
}

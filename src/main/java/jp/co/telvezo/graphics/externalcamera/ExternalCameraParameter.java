/*
 * Holds a snapshot of a UVC camera's image controls, read once in the constructor after
 * camera.updateCameraParams(), plus the supported preview sizes and an auto focus support flag.
 * Most int controls go through setters that accept only 0 to 100: they log and return 1 for other
 * values and return 0 when the value is stored. FPS and preview size start at fixed values rather
 * than values read from the camera, and nothing in this class sends values back to the camera. The
 * size list getter hands out the internal list, which ExternalCameraUtils sorts in place.
 */
package jp.co.telvezo.graphics.externalcamera;

import android.util.Log;
import android.util.Pair;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;

import java.util.ArrayList;
import java.util.List;

public class ExternalCameraParameter {

    private static final String TAG = ExternalCameraParameter.class.getSimpleName();

    private boolean mAutoFocus;

    private int mFocus;

    private boolean mAutoWhiteBalance;

    private int mWhiteBalance;

    private int mBrightness;

    private int mContrast;

    private int mSharpness;

    private int mGain;

    private int mGamma;

    private int mSaturation;

    private int mHue;

    private int mPowerlineFrequency;

    private int mZoom;

    /**
     * Frame-rate bounds last stored by setFps, read back together by getFps as (min, max).
     */
    private int mMinFps;
    private int mMaxFps;

    /**
     * Width and height last stored by setPreviewSize, which ExternalCameraUtils overwrites with
     * its selected size.
     */
    private int mMaxWidth;
    private int mMaxHeight;

    /**
     * setSupportFpsList creates this list but adds nothing to it, so it stays empty.
     */
    private List<Float> mSupportFpsList;

    /**
     * The camera's sizes copied as (width, height) pairs at construction and shared with callers
     * by reference.
     */
    private List<Pair<Integer, Integer>> mSupportPreviewSizeList;

    /**
     * Support flag read once from the camera; mAutoFocus instead holds the value getAutoFocus
     * reported.
     */
    private boolean mHasAutoFocus;

    /**
     * The setters' return codes are ignored here. A reported value outside 0..100 only logs an
     * error and leaves that field at its default of 0.
     */
    public ExternalCameraParameter(final UVCCamera camera) {
        camera.updateCameraParams();

        setAutoFocus(camera.getAutoFocus());
        setFocus(camera.getFocus());
        setAutoWhiteBalance(camera.getAutoWhiteBlance());
        setWhiteBalance(camera.getWhiteBlance());
        setBrightness(camera.getBrightness());
        setContrast(camera.getContrast());
        setSharpness(camera.getSharpness());
        setGain(camera.getGain());
        setGamma(camera.getGamma());
        setSaturation(camera.getSaturation());
        setHue(camera.getHue());
        setPowerlineFrequency(camera.getPowerlineFrequency());
        setZoom(camera.getZoom());
        setFps(1, 30); // TODO: 対応FPSと設定可能FPS範囲を取得する
        setPreviewSize(640, 480); // TODO: 対応プレビューサイズと設定可能なサイズ範囲を取得する

        setSupportFpsList(camera);
        setSupportPreviewSizeList(camera);
        setHasAutoFocus(camera);
    }

    /**
     * Stores any value and always returns 0, following the setters' convention of 0 for stored and
     * 1 for rejected.
     */
    public int setAutoFocus(boolean autoFocus) {
        mAutoFocus = autoFocus;
        return 0;
    }

    public boolean getAutoFocus() {
        return mAutoFocus;
    }

    /**
     * A rejected value keeps the previous focus. For example, setFocus(150) logs, returns 1 and
     * leaves getFocus() unchanged.
     */
    public int setFocus(int focus) {
        if (!validatePercentValue(focus)) {
            Log.e(TAG, String.format("setFocus(%d) is invalid. Please select 0 to 100.", focus));
            return 1;
        }
        mFocus = focus;
        return 0;
    }

    public int getFocus() {
        return mFocus;
    }

    public int setAutoWhiteBalance(boolean autoWhiteBalance) {
        mAutoWhiteBalance = autoWhiteBalance;
        return 0;
    }

    public boolean getAutoWhiteBalance() {
        return mAutoWhiteBalance;
    }

    public int setWhiteBalance(int whiteBalance) {
        if (!validatePercentValue(whiteBalance)) {
            Log.e(TAG, String.format("setWhiteBalance(%d) is invalid. Please select 0 to 100.", whiteBalance));
            return 1;
        }
        mWhiteBalance = whiteBalance;
        return 0;
    }

    public int getWhiteBalance() {
        return mWhiteBalance;
    }

    public int setBrightness(int brightness) {
        if (!validatePercentValue(brightness)) {
            Log.e(TAG, String.format("setBrightness(%d) is invalid. Please select 0 to 100.", brightness));
            return 1;
        }
        mBrightness = brightness;
        return 0;
    }

    public int getBrightness() {
        return mBrightness;
    }

    public int setContrast(int contrast) {
        if (!validatePercentValue(contrast)) {
            Log.e(TAG, String.format("setContrast(%d) is invalid. Please select 0 to 100.", contrast));
            return 1;
        }
        mContrast = contrast;
        return 0;
    }

    public int getContrast() {
        return mContrast;
    }

    public int setSharpness(int sharpness) {
        if (!validatePercentValue(sharpness)) {
            Log.e(TAG, String.format("setSharpness(%d) is invalid. Please select 0 to 100.", sharpness));
            return 1;
        }
        mSharpness = sharpness;
        return 0;
    }

    public int getSharpness() {
        return mSharpness;
    }

    public int setGain(int gain) {
        if (!validatePercentValue(gain)) {
            Log.e(TAG, String.format("setGain(%d) is invalid. Please select 0 to 100.", gain));
            return 1;
        }
        mGain = gain;
        return 0;
    }

    public int getGain() {
        return mGain;
    }

    public int setGamma(int gamma) {
        if (!validatePercentValue(gamma)) {
            Log.e(TAG, String.format("setGamma(%d) is invalid. Please select 0 to 100.", gamma));
            return 1;
        }
        mGamma = gamma;
        return 0;
    }

    public int getGamma() {
        return mGamma;
    }

    public int setSaturation(int saturation) {
        if (!validatePercentValue(saturation)) {
            Log.e(TAG, String.format("setSaturation(%d) is invalid. Please select 0 to 100.", saturation));
            return 1;
        }
        mSaturation = saturation;
        return 0;
    }

    public int getSaturation() {
        return mSaturation;
    }

    public int setHue(int hue) {
        if (!validatePercentValue(hue)) {
            Log.e(TAG, String.format("setHue(%d) is invalid. Please select 0 to 100.", hue));
            return 1;
        }
        mHue = hue;
        return 0;
    }

    public int getHue() {
        return mHue;
    }

    /**
     * Any value is stored; always returns 0.
     */
    public int setPowerlineFrequency(int powerlineFrequency) {
        // TODO: 適切なバリデートを行う
        mPowerlineFrequency = powerlineFrequency;
        return 0;
    }

    public int getPowerlineFrequency() {
        return mPowerlineFrequency;
    }

    public int setZoom(int zoom) {
        if (!validatePercentValue(zoom)) {
            Log.e(TAG, String.format("setZoom(%d) is invalid. Please select 0 to 100.", zoom));
            return 1;
        }
        mZoom = zoom;
        return 0;
    }

    public int getZoom() {
        return mZoom;
    }

    /**
     * Stores both bounds as given without checking that min is at most max; always returns 0.
     */
    public int setFps(int min, int max) {
        // TODO: 適切なバリデートを行う
        mMinFps = min;
        mMaxFps = max;
        return 0;
    }


    /**
     * Builds a new Pair of (min, max) on each call.
     */
    public Pair<Integer, Integer> getFps() {
        return new Pair<>(mMinFps, mMaxFps);
    }

    /**
     * Any size is stored; always returns 0.
     */
    public int setPreviewSize(int width, int height) {
        // TODO: 適切なバリデートを行う
        mMaxWidth = width;
        mMaxHeight = height;
        return 0;
    }

    public Pair<Integer, Integer> getPreviewSize() {
        return new Pair<>(mMaxWidth, mMaxHeight);
    }

    /**
     * Ignores the camera and installs an empty list, so getSupportFpsList is non-null after
     * construction but has no entries.
     */
    private int setSupportFpsList(UVCCamera camera) {
        mSupportFpsList = new ArrayList<>();
        return 0;
    }

    public List<Float> getSupportFpsList() {
        return mSupportFpsList;
    }

    /**
     * Copies each Size into a Pair in the order the camera returns them.
     */
    private int setSupportPreviewSizeList(UVCCamera camera) {
        List<Size> sizes = camera.getSupportedSizeList();
        List<Pair<Integer, Integer>> sizeList = new ArrayList<>();
        for (Size size : sizes) {
            sizeList.add(new Pair<>(size.width, size.height));
        }
        mSupportPreviewSizeList = sizeList;
        return 0;
    }

    /**
     * Returns the internal list itself, so sorting it elsewhere reorders this object's list.
     */
    public List<Pair<Integer, Integer>> getSupportPreviewSizeList() {
        return mSupportPreviewSizeList;
    }

    /**
     * Read once during construction; getHasAutoFocus returns this stored result.
     */
    private void setHasAutoFocus(UVCCamera camera) {
        // auto focus control flag
        mHasAutoFocus = camera.checkSupportFlag(131072L);
    }

    public boolean getHasAutoFocus() {
        return mHasAutoFocus;
    }

    /**
     * The range is inclusive: 0 and 100 pass, while -1 and 101 fail.
     */
    private boolean validatePercentValue(int value) {
        return 0 <= value && value <= 100;
    }
}

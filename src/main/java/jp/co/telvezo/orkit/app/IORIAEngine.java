package jp.co.telvezo.orkit.app;

import android.view.ViewGroup;

import jp.co.telvezo.oda.inapp.IBitmapProvider;

/**
 * In-app access: the frames the operator sees and the overlays the operator draws on.
 */
public interface IORIAEngine {
    void setBitmapProvider(IBitmapProvider bitmapProvider);
    void attachPaintView(ViewGroup parent);
    void detachPaintView();
    void attachPointView(ViewGroup parent);
    void detachPointView();
}

/*
 * AsyncTaskLoader base that caches the last delivered result and re-delivers it on start instead
 * of loading again, calling forceLoad only while nothing is cached. Cancelling sets a flag that a
 * subclass's background work can poll with isCancelRequested, which reads and clears it in one
 * synchronized step.
 */
package jp.co.telvezo.redhorse.gadget;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * 非同期処理クラスAsyncTaskLoaderを抽象化したクラスを定義
 * 読み込み結果の保持と、実行中断指示フラグの管理をする。
 */
public abstract class CustomLoader<T> extends AsyncTaskLoader<T> {

    protected T _result = null;
    private boolean _isCancelRequested = false;

    public CustomLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        // After reset, late results are dropped and not cached, keeping _result null until the
        // next load.
        if (isReset()) {
            // onReset()後に呼び出された！？
            return;
        }
        _result = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (_result != null) {
            deliverResult(_result);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // 実行状態をクリアしておく
        onStopLoading();
        _result = null;
    }
    
    @Override
    public boolean cancelLoad() {
        boolean result = super.cancelLoad();
        setCancelRequest();
        return result;
    }

    /**
     * 「実行中断指示」フラグを取得し、クリアする。
     */
    protected synchronized boolean isCancelRequested() {
        // Read-and-clear means a second check returns false; a flag set by an earlier cancel,
        // including the one from onReset, stays set until read or cleared.
        boolean result = _isCancelRequested;
        _isCancelRequested = false;
        return result;
    }

    /**
     * 「実行中断指示」フラグをセットする。
     */
    private synchronized void setCancelRequest() {
        _isCancelRequested = true;
    }

    /**
     * 「実行中断指示」フラグをクリアする。
     */
    protected synchronized void clearCancelRequest() {
        _isCancelRequested = false;
    }
}

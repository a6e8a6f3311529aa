package jp.co.telvezo.redhorse.gadget;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * 子Fragment（CallbackDialogFragmentクラスの子クラス）が利用する定型処理を定義する。
 */
public abstract class CallbackDialogFragment extends DialogFragment {

    /** @{ Bundle key */
    protected static final String BUNDLE_KEY_LISTENER_ID = "listener_id";
    /**
     * If both keys are present, getCallerFragment looks up the ID and ignores the tag.
     */
    protected static final String BUNDLE_KEY_LISTENER_TAG = "listener_tag";
    /** @} */

    /**
     * 呼び出し元Fragmentの識別IDを指定して表示する。
     * @param manager (非null)
     * @param tag (非null)
     * @param listenerId 呼び出し元Fragmentの識別ID
     * @see DialogFragment#show(FragmentManager, String)
     * @see FragmentManager#findFragmentById(int)
     */
    public void show(FragmentManager manager, String tag, int listenerId) {
        // This overload replaces any arguments set earlier with a new bundle that holds only the
        // listener ID.
        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_LISTENER_ID, listenerId);
        setArguments(args);
        super.show(manager, tag);
        manager.executePendingTransactions();  // コールバックメソッドが動作する前に、アタッチ完了待ち
    }

    public void show(FragmentManager manager, String tag, String listenerTag) {
        // When listenerTag is null, the arguments already set are kept and no caller tag is
        // stored, so the callback falls back to the activity.
        if (listenerTag != null) {
            Bundle args = new Bundle();
            args.putString(BUNDLE_KEY_LISTENER_TAG, listenerTag);
            setArguments(args);
        }
        super.show(manager, tag);
        manager.executePendingTransactions();  // コールバックメソッドが動作する前に、アタッチ完了待ち
    }

    /**
     * 引数のBundleに呼び出し元Fragmentの識別IDを追加して表示する。
     * @param manager (非null)
     * @param tag (非null)
     * @param arguments (非null)
     * @param listenerId 呼び出し元Fragmentの識別ID
     * @see #show(FragmentManager, String, int)
     */
    public void show(FragmentManager manager, String tag, Bundle arguments, int listenerId) {
        // The caller's bundle is changed in place and becomes this fragment's arguments, so it
        // should not be reused for another dialog.
        arguments.putInt(BUNDLE_KEY_LISTENER_ID, listenerId);
        setArguments(arguments);
        super.show(manager, tag);
        manager.executePendingTransactions();  // コールバックメソッドが動作する前に、アタッチ完了待ち
    }

    /**
     * 引数のBundleに呼び出し元Fragmentの識別タグを追加して表示する。
     * @param manager (非null)
     * @param tag (非null)
     * @param arguments (非null)
     * @param listenerTag 呼び出し元Fragmentの識別タグ
     * @see #show(FragmentManager, String, String)
     */
    public void show(FragmentManager manager, String tag, Bundle arguments, String listenerTag) {
        // With a null tag the bundle is still applied, just without a caller tag.
        if (listenerTag != null)
            arguments.putString(BUNDLE_KEY_LISTENER_TAG, listenerTag);
        setArguments(arguments);
        super.show(manager, tag);
        manager.executePendingTransactions();  // コールバックメソッドが動作する前に、アタッチ完了待ち
    }

    /**
     * コールバック機能のためのリスナーを取得する。<br>
     * 以下の優先順で取得する。<br>
     * １．<code>this</code>を呼び出したFragmentクラス<br>
     * ２．親となるActivityクラス
     * @param <I> リスナーのインターフェース型
     * @param cls リスナーのクラス
     * @return リスナーオブジェクト
     * @see #getCallerFragment()
     */
    @SuppressWarnings("unchecked")
    protected <I> I getCallbackListener(Class<I> cls) {
        // isInstance(null) is false, so a caller fragment that is not found falls through to the
        // activity. The result is null when neither implements cls, and callers must check for
        // that.
        Fragment fragment = getCallerFragment();
        if (cls.isInstance(fragment))
            return (I)fragment;

        Activity activity = getActivity();
        if (cls.isInstance(activity))
            return (I)activity;
        return null;
    }

    /**
     * 引数にて指定された識別ID・タグから呼び出し元Fragmentを取得する。<br>
     * @return 呼び出し元Fragment
     */
    private Fragment getCallerFragment() {
        // This returns null before attach or when no arguments were set. The ID key is checked
        // before the tag key.
        Activity activity = getActivity();
        Bundle arguments = getArguments();
        if ((activity != null) && (arguments != null)) {
            if (arguments.containsKey(BUNDLE_KEY_LISTENER_ID)) {
                return activity.getFragmentManager().findFragmentById(arguments.getInt(BUNDLE_KEY_LISTENER_ID));
            } else if (arguments.containsKey(BUNDLE_KEY_LISTENER_TAG)) {
                return activity.getFragmentManager().findFragmentByTag(arguments.getString(BUNDLE_KEY_LISTENER_TAG));
            }
        }
        return null;
    }
}

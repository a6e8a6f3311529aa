/*
 * Shows a ProgressDialog with a message taken from the arguments. Cancellation is forwarded to the
 * hosting activity when it implements DialogInterface.OnCancelListener. The three-argument show
 * stores the message and executes pending transactions, so the dialog is added before it returns.
 */
package jp.co.telvezo.redhorse.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * プログレス表示ダイアログです。
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * プログレスダイアログ表示メッセージのキーです。
     */
    private static final String BUNDLE_KEY_MESSAGE = "message";

    /**
     * コールバック リスナー。
     */
    private DialogInterface.OnCancelListener _listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs arguments, which show(manager, tag, message) sets; showing without them leaves
        // getArguments() null, and the getString call then fails.
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getArguments().getString(BUNDLE_KEY_MESSAGE));
        return progressDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities without OnCancelListener get no cancel notice.
        if (activity instanceof DialogInterface.OnCancelListener) {
            _listener = (DialogInterface.OnCancelListener) activity;
        }
    }

    @Override
    public void onDetach() {
        _listener = null;
        super.onDetach();
    }
    @Override    
    public void onCancel(DialogInterface dialog){
        if(_listener != null){
            _listener.onCancel(dialog);
        }
        super.onCancel(dialog);
    }

    /**
     * 引数付きでプログレスダイアログを表示します。
     * @param manager {@link android.app.FragmentManager}
     * @param tag タグ
     * @param message メッセージ
     */
    public void show(FragmentManager manager, String tag, String message) {
        Bundle arg = new Bundle();
        arg.putString(BUNDLE_KEY_MESSAGE, message);
        setArguments(arg);
        super.show(manager, tag);
        // Runs the queued show transaction at once, so a caller can find or dismiss the fragment
        // right after this returns.
        manager.executePendingTransactions();
    }
}

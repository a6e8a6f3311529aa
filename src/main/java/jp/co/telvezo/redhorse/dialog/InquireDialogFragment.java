/*
 * Shows a yes/no question dialog whose labels, title and message come from the argument bundle. It
 * reports the user's choice to an ICallback obtained through getCallbackListener at each event.
 * Yes calls onAccept and No calls onReject, each with the fragment tag, and cancelling also calls
 * onReject. Every close also passes through onDismiss, so the listener gets onDismiss after each
 * of these: a Yes press yields onAccept, then onDismiss.
 */
package jp.co.telvezo.redhorse.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.gadget.CallbackDialogFragment;
import jp.co.telvezo.redhorse.gadget.CompatAlertDialogBuilder;

/**
 * 問い合わせダイアログフラグメントです。
 */
public class InquireDialogFragment extends CallbackDialogFragment
    implements DialogInterface.OnClickListener {

    /**
     * 問い合わせダイアログのキーです (YESボタンテキスト)。
     */
    public static final String BUNDLE_KEY_YES_BTN_TITLE_ID
        = "yes_title";

    /**
     * 問い合わせダイアログのキーです (NOボタンテキスト)。
     */
    public static final String BUNDLE_KEY_NO_BTN_TITLE_ID = "no_title";

    /**
     * 問い合わせダイアログのキーです (タイトル)。
     */
    public static final String BUNDLE_KEY_TITLE = "title";

    /**
     * 問い合わせダイアログのキーです (メッセージ)。
     */
    public static final String BUNDLE_KEY_MESSAGE = "message";
    
    /**
     * Theme resource for the builder. Values above 0 select the themed constructor, otherwise the
     * default one is used, and it must be set before the dialog is created.
     */
    private int _resourceId = 0;
    
    public void setTheme(int resourceId) {
        this._resourceId = resourceId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arg = getArguments();
        // A missing key reads as 0, which selects the default Yes and No strings.
        int yesBtnTitleId = arg.getInt(BUNDLE_KEY_YES_BTN_TITLE_ID);
        if (yesBtnTitleId == 0) {
            yesBtnTitleId = R.string.yes;
        }
        int noBtnTitleId = arg.getInt(BUNDLE_KEY_NO_BTN_TITLE_ID);
        if (noBtnTitleId == 0) {
            noBtnTitleId = R.string.no;
        }
        final String title = arg.getString(BUNDLE_KEY_TITLE);
        final String message = arg.getString(BUNDLE_KEY_MESSAGE);
        if (this._resourceId > 0) {
            return new CompatAlertDialogBuilder(getActivity(), this._resourceId)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(yesBtnTitleId, this)
            .setNegativeButton(noBtnTitleId, this)
            .create();
        } else {
            return new CompatAlertDialogBuilder(getActivity())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(yesBtnTitleId, this)
            .setNegativeButton(noBtnTitleId, this)
            .create();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is looked up on every event instead of being stored, and a null result
        // skips notification.
        ICallback listener = getCallbackListener(ICallback.class);
        if (listener != null) {
            listener.onDismiss(getTag());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel, such as the back key or a touch outside, is reported as a rejection, the same
        // as the No button.
        ICallback listener = getCallbackListener(ICallback.class);
        if (listener != null) {
            listener.onReject(getTag());
        }
        super.onCancel(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ICallback listener = getCallbackListener(ICallback.class);
        if (listener == null) {
            return;
        }
        // Other button values are ignored; only the positive and negative buttons are set.
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            listener.onAccept(getTag());
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            listener.onReject(getTag());
            break;
        }
    }

    /**
     * 問い合わせダイアログイベントリスナーです。
     */
    public interface ICallback {
        /**
         * はいボタンが押下された時にコールされます。
         * @param tagName ダイアログのタグ名
         */
        public void onAccept(String tagName);

        /**
         * いいえボタンが押下された時にコールされます。
         * @param tagName ダイアログのタグ名
         */
        public void onReject(String tagName);

        /**
         * ダイアログが閉じられた時にコールされます。
         * @param tagName ダイアログのタグ名
         */
        public void onDismiss(String tagName);
    }
}

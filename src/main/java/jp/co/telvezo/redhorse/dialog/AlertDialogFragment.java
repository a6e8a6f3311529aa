/*
 * Shows a one-button message dialog whose title, message and button label come from the argument
 * bundle. It reports the dialog closing to an activity implementing
 * InquireDialogFragment.ICallback through onDismiss, passing the error code argument when present
 * and the fragment tag otherwise. onClick and onCancel may notify first and set mDismissNotified.
 * The following onDismiss then skips its own call and clears the flag, so one close normally
 * yields one notification.
 */
package jp.co.telvezo.redhorse.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.activity.GroupDetailActivity;
import jp.co.telvezo.redhorse.activity.MultiEndpointActivity;
import jp.co.telvezo.redhorse.gadget.CallbackDialogFragment;
import jp.co.telvezo.redhorse.gadget.CompatAlertDialogBuilder;

public class AlertDialogFragment extends CallbackDialogFragment implements
        DialogInterface.OnClickListener {

    private static String TAG = "AlertDialogFragment";

    public static final String BUNDLE_KEY_OK_BTN_TITLE_ID = "ok_title";
    public static final String BUNDLE_KEY_TITLE = "title";
    public static final String BUNDLE_KEY_MESSAGE = "message";
    public static final String BUNDLE_KEY_ERROR_CODE = "error_code";
    /**
     * Set in onAttach only when the activity implements the callback, and cleared in onDetach;
     * while it is null nothing is reported.
     */
    protected InquireDialogFragment.ICallback mListener;
    /**
     * True after onClick or onCancel has already notified, so the next onDismiss returns early; it
     * is reset there so a later close notifies again.
     */
    private boolean mDismissNotified;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arg = getArguments();
        // getInt returns 0 when the key is absent, so a missing label falls back to the standard
        // OK string.
        int okBtnTitleId = arg.getInt(BUNDLE_KEY_OK_BTN_TITLE_ID);
        if (okBtnTitleId == 0) {
            okBtnTitleId = R.string.ok;
        }
        final String title = arg.getString(BUNDLE_KEY_TITLE);
        final String message = arg.getString(BUNDLE_KEY_MESSAGE);
        return new CompatAlertDialogBuilder(getActivity()).setTitle(title)
                .setMessage(message).setPositiveButton(okBtnTitleId, this)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onDismiss(getTag());
            // A dialog with an error code still reports the code when it is dismissed.
            mDismissNotified = getArguments().getString(BUNDLE_KEY_ERROR_CODE) == null;
        }
        super.onCancel(dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Support of new added activity
        if (activity instanceof InquireDialogFragment.ICallback) {
            mListener = (InquireDialogFragment.ICallback) activity;
        } else if ((activity instanceof GroupDetailActivity)
                || (activity instanceof MultiEndpointActivity)) {
            Log.d(TAG, "newly added activities");
        } else {
            throw new ClassCastException("listener faild");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mListener != null) {
            String errorCode =
                    getArguments().getString(BUNDLE_KEY_ERROR_CODE);
            if (errorCode != null) {
                mListener.onDismiss(errorCode);
            } else {
                mListener.onDismiss(getTag());
            }
            // The dialog closes after the button press and onDismiss then sees this flag, so the
            // listener is called once per click.
            mDismissNotified = true;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissNotified) {
            mDismissNotified = false;
            return;
        }
        // Reached when nothing was reported yet, such as a cancel on a dialog with an error code:
        // the listener first got the tag from onCancel and now gets the error code.
        String errorCode =
                getArguments().getString(BUNDLE_KEY_ERROR_CODE);
        if (mListener == null) {
            Log.d(TAG, "mListener is null.");

        } else if (errorCode != null) {
            mListener.onDismiss(errorCode);

        } else {
            mListener.onDismiss(getTag());
        }
    }
}

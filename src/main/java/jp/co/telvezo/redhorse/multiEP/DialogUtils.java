/*
 * Builds a non-cancelable ProgressDialog, setting the title and message only when their resource
 * ids are positive.
 */
package jp.co.telvezo.redhorse.multiEP;

import android.app.Activity;
import android.app.ProgressDialog;

public class DialogUtils {
    public static ProgressDialog createProgressDialog(Activity activity, int titleId, int messageId) {
        ProgressDialog d = new ProgressDialog(activity);
        d.setCancelable(false);
        if (titleId > 0) d.setTitle(titleId);
        if (messageId > 0) d.setMessage(activity.getString(messageId));
        return d;
    }
}

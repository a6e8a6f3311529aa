/*
 * Fetches the device's Firebase instance-ID token and reports it through a BaseTask.ICallback
 * under FLAG_FCM_REGISTER, wrapped in a ResponseInfo like the HTTP tasks' results. execute turns
 * on FCM auto-init and starts the asynchronous token request. mOnCompleteListener receives the
 * outcome, fills a ResponseInfo and hands it to onPostExecute, which forwards it to the callback.
 * checkPlayServices is a static, stateless check of Google Play services availability that shows a
 * dialog when the services are unusable.
 */
package jp.co.telvezo.redhorse.net.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.net.ResponseInfo;

public class FcmRegisterTask {
    private static final String TAG = FcmRegisterTask.class.getName();
    /**
     * Request code passed to the Play services error dialog; it comes back to the activity's
     * onActivityResult when the user finishes the resolution flow.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private BaseTask.ICallback _callback = null;
    private Context _context = null;

    /**
     * Rejects a null callback or context with IllegalArgumentException, so later code can call
     * _callback without checks.
     */
    public FcmRegisterTask(BaseTask.ICallback callback, Context context) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null.");
        }
        if (context == null) {
            throw new IllegalArgumentException("context must be not null.");
        }

        _callback = callback;
        _context = context;
    }

    public void execute() {
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        fm.setAutoInitEnabled(true);

        // The token request is asynchronous, so execute returns before the callback fires; the
        // result arrives on mOnCompleteListener.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(mOnCompleteListener);
    }

    /**
     * Maps the outcome onto ResponseInfo: success with a token gives status 200 and the token as
     * body; success with a null token gives status 400 and no body; failure sets error code 1 for
     * IOException or 2 for any other exception. Each path ends in exactly one onPostExecute call.
     */
    final OnCompleteListener<InstanceIdResult> mOnCompleteListener = new OnCompleteListener<InstanceIdResult>() {
        @Override
        public void onComplete(Task<InstanceIdResult> task) {
            ResponseInfo responseInfo = new ResponseInfo();

            if (task.isSuccessful()) {
                String token = task.getResult().getToken();
                if (null != token) {
                    responseInfo.setStatusCode(200);
                    responseInfo.setBody(token);
                } else {
                    responseInfo.setStatusCode(400);
                }
            } else {
                try {
                    // Rethrowing lets the catch clauses sort the failure by type; a null exception
                    // makes throw raise NullPointerException, which lands in the second clause as
                    // error code 2.
                    throw task.getException();
                } catch (IOException e) {
                    e.printStackTrace();
                    responseInfo.setErrorCode(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    responseInfo.setErrorCode(2);
                }
            }

            onPostExecute(responseInfo);
        }
    };

    protected void onProgressUpdate(Void... values) {
        _callback.onProgress(BaseTask.FLAG_FCM_REGISTER);
    }

    /**
     * Tagging with FLAG_FCM_REGISTER lets a callback shared with the HTTP tasks tell this response
     * apart.
     */
    protected void onPostExecute(ResponseInfo responseInfo) {
        _callback.onResponse(BaseTask.FLAG_FCM_REGISTER, responseInfo);
    }

    /**
     * 端末がGoogle Play Servicesをサポートしているかチェックする。
     */
    public static boolean checkPlayServices(Activity activity) {

        // Google Play Services APKの存在をチェックする。
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        // Any status other than SUCCESS returns false after one dialog: the library's resolution
        // dialog when the error is user-recoverable, or an OK-only unsupported-device alert
        // otherwise; the Activity parameter is needed to show either.
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                // 何らかの理由で失敗した場合、復旧可能かチェックする。
                GooglePlayServicesUtil.getErrorDialog(status, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.err_reg_fcm_title))
                        .setMessage(activity.getString(R.string.err_reg_fcm_unsupported))
                        .setPositiveButton(activity.getString(R.string.ok), null)
                        .show();
            }
            return false;
        }

        return true;
    }
}

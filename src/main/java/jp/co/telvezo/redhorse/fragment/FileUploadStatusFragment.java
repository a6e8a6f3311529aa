/*
 * Shows a small upload status panel with a status message, a reconnect spinner and a "files left"
 * line, and hides the whole panel when there is nothing to report. The host passes the stub from
 * getServiceCallback to the upload service. Each callback moves to the UI thread, then updates the
 * file count, then the status, then the panel's visibility, in that order, so the visibility check
 * sees both new values. The host can also force a status through the three public setters. Upload
 * errors open an AlertDialog kept in _dialog, which is dismissed when the fragment is destroyed.
 */
package jp.co.telvezo.redhorse.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.gadget.DialogMessageHelper;
import jp.co.telvezo.redhorse.net.ICacheUploadServiceCallback;
import jp.co.telvezo.redhorse.util.LogUtils;

public class FileUploadStatusFragment extends Fragment {


    private static final String TAG = "FileUploadStatusFragment";

    /**
     * Error code that onNetworkErrorOnUploading compares against to choose TIME_OUT instead of
     * OFFLINE.
     */
    private static final int FILE_UP_LOAD_TIME_OUT = 4;

    /**
     * statusToString gives TIME_OUT the same text as RECONNECTING, but only RECONNECTING gets the
     * spinner and the reconnect text color. NONE hides the status text.
     */
    public enum Status {
        NONE,
        UPLOADING,
        OFFLINE,
        RECONNECTING,
        LOGGING_IN,
        TIME_OUT,
    }

    /**
     * The latest upload error dialog. It is replaced when a new error arrives and dismissed in
     * onDestroy so it does not outlive the fragment.
     */
    private AlertDialog _dialog;

    /**
     * Kept as a field, so onCreateView can reapply it when the view is rebuilt.
     */
    private Status _status = Status.NONE;
    private ProgressBar _prgrsbrReconnecting = null;
    private TextView _txtStatus = null;
    private TextView _txtFilesRemaining = null;

    public FileUploadStatusFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog that is still showing before dropping the reference, so its window is
        // not left attached to the activity.
        if (_dialog != null && _dialog.isShowing()) {
            _dialog.dismiss();
        }
        _dialog = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_file_upload_status, container, false);
        _prgrsbrReconnecting = view.findViewById(R.id.prgrsbr_reconnecting);
        _txtStatus = view.findViewById(R.id.txt_status);
        _txtFilesRemaining = view.findViewById(R.id.txt_files_remaining);

        _prgrsbrReconnecting.setVisibility(View.GONE);
        _txtStatus.setText("");
        _txtFilesRemaining.setText("");
        setStatus(_status);
        // Sets visibility on the local view directly, because getView() still returns null inside
        // onCreateView, and setVisible would only log an error here.
        view.setVisibility(((_status != Status.NONE)
                || (_txtFilesRemaining.getVisibility() == View.VISIBLE)) ? View.VISIBLE : View.GONE);

        updateSelfVisible();

        return view;
    }

    /**
     * 再接続中ステータスを設定する。
     *
     * @param isReconnecting 再接続中かどうか
     */
    public void setReconnecting(boolean isReconnecting) {
        // Passing false sets NONE whatever the current status is, so it also clears UPLOADING or
        // OFFLINE. setStatus writes to views that are assigned in onCreateView.
        if (isReconnecting) {
            setStatus(Status.RECONNECTING);
        } else {
            setStatus(Status.NONE);
        }
        updateSelfVisible();
    }

    /**
     * ログイン中ステータスを設定する。
     *
     * @param isLoggingIn ログイン中かどうか
     */
    public void setLoggingInStatus(boolean isLoggingIn) {
        // As with setReconnecting, false resets the status to NONE unconditionally.
        if (isLoggingIn) {
            setStatus(Status.LOGGING_IN);
        } else {
            setStatus(Status.NONE);
        }
        updateSelfVisible();
    }

    /**
     * オフライン時ステータスを設定する。
     *
     * @param isOffLine オフラインかどうか
     */
    public void setOfflineStatus(boolean isOffLine) {
        // As with setReconnecting, false resets the status to NONE unconditionally.
        if (isOffLine) {
            setStatus(Status.OFFLINE);
        } else {
            setStatus(Status.NONE);
        }
        updateSelfVisible();
    }

    /**
     * The host registers this stub with the upload service. Its calls arrive on a binder thread,
     * which is why every callback posts its work with runOnUiThread.
     */
    public ICacheUploadServiceCallback.Stub getServiceCallback() {
        return _cacheUploadServiceCallback;
    }

    /**
     * When the view has not been created yet, or has been destroyed, this only logs and changes
     * nothing.
     */
    private void setVisible(boolean isVisible) {
        Log.d(TAG, "setVisible");
        View view = getView();
        if (view == null) {
            Log.e(TAG, "getView() returns null.");
        }
        if (view != null) {
            view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A count below 1, including negative values, hides the line. For example, 3 is formatted into
     * the files-left string with String.format. Without a context, the line is hidden as well.
     */
    private void setNumberOfFilesRemaining(long numberOfFilesRemaining) {
        Log.d(TAG, "setNumberOfFilesRemaining");
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "getView() returns null.");
            _txtFilesRemaining.setText("");
            _txtFilesRemaining.setVisibility(View.GONE);
            return;
        }
        if (numberOfFilesRemaining < 1) {
            _txtFilesRemaining.setText("");
            _txtFilesRemaining.setVisibility(View.GONE);
        } else {
            String msg = context.getString(R.string.file_upload_status_files_left);
            _txtFilesRemaining.setText(String.format(msg, numberOfFilesRemaining));
            _txtFilesRemaining.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The field and the text are updated before the attachment check, so even while detached
     * _status stays current, but colors, spinner and visibility are not updated. The text is also
     * empty then, because statusToString needs a context.
     */
    private void setStatus(Status status) {
        Log.d(TAG, "setStatus");
        _status = status;
        _txtStatus.setText(statusToString(status));

        if (getActivity() == null) {
            Log.e(TAG, "getActivity() returns null. Not attached to Activity.");
            return;
        }

        boolean isReconnecting = (status == Status.RECONNECTING);

        Resources resources = getResources();
        if (resources == null) {
            Log.e(TAG, "getResources() returns null.");
        } else {
            _txtStatus.setTextColor(isReconnecting ?
                    resources.getColor(R.color.file_upload_status_message_text_reconnect) :
                    resources.getColor(R.color.file_upload_status_message_text));
        }

        _prgrsbrReconnecting.setVisibility(isReconnecting ? View.VISIBLE : View.GONE);
        // Every status except NONE shows the text, including TIME_OUT.
        boolean isVisible = (status == Status.NONE) ? false : true;
        _txtStatus.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The panel stays visible while any status is set or the count line is shown. For example,
     * with NONE and 2 files left, only the count is visible.
     */
    private void updateSelfVisible() {
        setVisible((_status != Status.NONE) || (_txtFilesRemaining.getVisibility() == View.VISIBLE));
    }

    /**
     * Returns an empty string when the fragment has no context, and also for NONE.
     */
    private String statusToString(Status status) {
        Log.d(TAG, "statusToString");
        Context context = getContext();
        if (context == null) {
            return "";
        }
        switch (status) {
            case LOGGING_IN:
                return context.getString(R.string.file_upload_status_logging_in);
            case UPLOADING:
                return context.getString(R.string.file_upload_status_uploading);
            case OFFLINE:
                return context.getString(R.string.file_upload_status_offline);
            case RECONNECTING:
            case TIME_OUT:
                return context.getString(R.string.file_upload_status_reconnecting);
            default:
                return "";
        }
    }

    /**
     * Every callback returns early if the fragment is detached, so service events received then
     * are dropped.
     */
    private ICacheUploadServiceCallback.Stub _cacheUploadServiceCallback = new ICacheUploadServiceCallback.Stub() {
        @Override
        public void onStartToUpload(final long numberOfFilesRemaining) throws RemoteException {
            Log.d(TAG, "onStartToUpload");
            Activity activity = getActivity();
            if (activity == null) {
                Log.e(TAG, "getActivity() returns null.");
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setNumberOfFilesRemaining(numberOfFilesRemaining);
                    // A start report does not replace RECONNECTING, so the reconnect indicator
                    // stays until something else clears it.
                    if (_status != Status.RECONNECTING) {
                        setStatus(Status.UPLOADING);
                    }
                    updateSelfVisible();
                }
            });
        }

        @Override
        public void onSucceededToUpload(final long numberOfFilesRemaining) throws RemoteException {
            Log.d(TAG, "onSucceededToUpload");
            Activity activity = getActivity();
            if (activity == null) {
                Log.e(TAG, "getActivity() returns null.");
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setNumberOfFilesRemaining(numberOfFilesRemaining);
                    // Unlike the other callbacks, a success sets UPLOADING even over RECONNECTING,
                    // and 0 left clears the status.
                    if (numberOfFilesRemaining < 1) {
                        setStatus(Status.NONE);
                    } else {
                        setStatus(Status.UPLOADING);
                    }
                    updateSelfVisible();
                }
            });

        }

        @Override
        public void onNetworkErrorOnUploading(final long numberOfFilesRemaining, int errorCode) throws RemoteException {
            Log.d(TAG, "onNetworkErrorOnUploading");
            Activity activity = getActivity();
            if (activity == null) {
                Log.e(TAG, "getActivity() returns null.");
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setNumberOfFilesRemaining(numberOfFilesRemaining);
                    // With nothing left the status clears. While reconnecting, the error is
                    // ignored. Otherwise the error code picks TIME_OUT or OFFLINE. For example, 5
                    // files left, UPLOADING and an error code equal to FILE_UP_LOAD_TIME_OUT gives
                    // TIME_OUT, which shows the reconnecting text without the spinner.
                    if (numberOfFilesRemaining < 1) {
                        setStatus(Status.NONE);
                    } else if (_status != Status.RECONNECTING) {
                        if (errorCode == FILE_UP_LOAD_TIME_OUT){
                            setStatus(Status.TIME_OUT);
                        } else {
                            setStatus(Status.OFFLINE);
                        }
                    }
                    updateSelfVisible();
                }
            });
        }

        @Override
        public void onCurrentStatus(final long numberOfFilesRemaining) throws RemoteException {
            Log.d(TAG, "onCurrentStatus");
            Activity activity = getActivity();
            if (activity == null) {
                Log.e(TAG, "getActivity() returns null.");
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same rule as onStartToUpload, except that a count below 1 clears the status.
                    setNumberOfFilesRemaining(numberOfFilesRemaining);
                    if (numberOfFilesRemaining < 1) {
                        setStatus(Status.NONE);
                    } else if (_status != Status.RECONNECTING) {
                        setStatus(Status.UPLOADING);
                    }
                    updateSelfVisible();
                }
            });
        }

        // Leaves the status and count alone and only shows a dialog built from the HTTP status and
        // error code.
        @Override
        public void onFileUploadError(int httpStatus, int errorCode) throws RemoteException {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            Activity activity = getActivity();
            if (activity == null) {
                Log.e(TAG, "getActivity() returns null.");
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips the dialog when the activity is finishing, so no dialog is attached to
                    // an activity that is going away.
                    if (activity.isFinishing()) {
                        return;
                    }
                    Bundle args = DialogMessageHelper.makeArgsForFileUploadError(activity,
                            0, httpStatus, errorCode);
                    // Only one error dialog is kept. The previous one is dismissed even when the
                    // helper returns null and no new dialog is shown.
                    if (_dialog != null && _dialog.isShowing()) {
                        _dialog.dismiss();
                    }
                    if (args != null) {
                        // The empty listener still closes the dialog, because AlertDialog buttons
                        // dismiss it by default.
                        _dialog = new AlertDialog.Builder(activity)
                                .setMessage(args.getString("message"))
                                .setTitle(args.getString("title"))
                                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 何もしない
                                    }
                                }).show();
                    }
                }
            });
        }
    };

}

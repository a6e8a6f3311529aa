/*
 * Shows a screen with a grant button for the camera permission. newInstance stores a request code
 * in the arguments, and onAttach reads it back. Clicking the button either asks for the permission
 * with that code or opens the app's settings screen, depending on UserPermissionUtils.
 */
package jp.co.telvezo.redhorse.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.util.UserPermissionUtils;

public class PermissionsRequestFragment extends Fragment implements View.OnClickListener {


    private static final String TAG = "PermissionsRequestFragment";

    /**
     * Argument key shared by newInstance and onAttach.
     */
    private static final String ARGUMENT_KEY_REQUEST_CODE = "request_code";

    /**
     * Stays 0 when no arguments were set, for example when the fragment was built with the plain
     * constructor.
     */
    private int _requestCode = 0;

    /**
     * The code is passed through the arguments Bundle instead of a field, so the framework
     * restores it when it recreates the fragment.
     */
    public static PermissionsRequestFragment newInstance(int requestCode) {
        Log.d(TAG, "newInstance");
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_KEY_REQUEST_CODE, requestCode);
        PermissionsRequestFragment fragment = new PermissionsRequestFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");

        // Read in onAttach, so the code is available before any click can happen.
        Bundle arguments = getArguments();
        if (arguments != null) {
            _requestCode = arguments.getInt(ARGUMENT_KEY_REQUEST_CODE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_permissions_request, container, false);
        Button button = view.findViewById(R.id.btn_grant);
        button.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");
        if (v.getId() == R.id.btn_grant) {
            requestCameraPermission();
        }
    }

    private void requestCameraPermission() {
        Log.d(TAG, "requestCameraPermission");

        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "getActivity() returns null.");
            return;
        }

        // When the utility says a rationale should be shown, the permission is requested with the
        // stored code. Otherwise the user is sent to the app's settings screen.
        if (UserPermissionUtils.shouldShowRequestCameraPermissionRationale(activity)) {
            UserPermissionUtils.requestCameraPermissions(activity, _requestCode);
        } else {
            UserPermissionUtils.startDetailsSettingsActivity(activity);
        }
    }
}

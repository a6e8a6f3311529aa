package jp.co.telvezo.redhorse.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 画面回転のロック・解除
 */
public class ActivityRotationLocker {

    private static final String TAG = ActivityRotationLocker.class.getSimpleName();

    /**
     * Locks the screen to the rotation it has now, or gives the activity back the orientation
     * its manifest entry declares.
     *
     * @param activity 対象のアクティビティ
     * @param lock trueでロック、falseで解除
     */
    public static void setRotationLock(Activity activity, boolean lock) {
        if (lock) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            return;
        }
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        try {
            orientation = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), 0).screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "setRotationLock: " + activity.getComponentName() + " is not declared.");
        }
        activity.setRequestedOrientation(orientation);
    }
}

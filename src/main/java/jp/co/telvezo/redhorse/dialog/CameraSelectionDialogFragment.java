/*
 * Builds a camera-choice dialog from a single-choice list and preselects the row stored under the
 * "setting.selected.camera" preference. A row click goes to the callback given through
 * setCallback, and the dialog is then dismissed. Position 0 maps to the out-camera callback and
 * position 1 to the smart-eyeglass callback. A theme resource set through setTheme before the
 * dialog is created selects which builder constructor is used.
 */
package jp.co.telvezo.redhorse.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.gadget.CallbackDialogFragment;
import jp.co.telvezo.redhorse.gadget.CompatAlertDialogBuilder;

/**
 * カメラ選択ダイアログフラグメントです。
 */
public class CameraSelectionDialogFragment
        extends CallbackDialogFragment
        implements AdapterView.OnItemClickListener {

    /**
     * ログ用のタグです。
     */
    private static final String TAG = "CameraSelectionDialogFragment";

    /**
     * アイテム0の位置です。(外部カメラ)
     */
    private static final int POSITION_OUT_CAMERA = 0;

    /**
     * アイテム1の位置です。(スマートアイグラス)
     */
    private static final int POSITION_SMART_EYEGLASS = 1;

    /**
     * 配列アダプターです。
     */
    private ArrayAdapter<String> mArrayAdapter = null;
    /**
     * 自身のコールバックリスナーです。
     */
    private ICallback mCallback = null;
    
    /**
     * Theme resource for the dialog builder; 0 or below means the default theme. It is read only
     * in onCreateDialog, so setting it afterwards does not restyle a dialog already built.
     */
    private int _resourceId = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dlg_camera_select, null, false);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults to 0, the out-camera position, when nothing has been stored.
        int selected_camera = pref.getInt("setting.selected.camera", 0);

        // The adapter is backed by this empty array.
        String[] rows = new String[0];
        ListView listView = (ListView) view.findViewById(R.id.listview_devices);
        mArrayAdapter = new ArrayAdapter<String>(
                activity, android.R.layout.simple_list_item_single_choice, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Both the enabled and the disabled state map to black, so rows keep black text
                // even when disabled.
                CheckedTextView view = (CheckedTextView) super
                        .getView(position, convertView, parent);
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_enabled},};
                int[] colors = new int[]{Color.BLACK, Color.BLACK};
                ColorStateList csl = new ColorStateList(states, colors);
                view.setTextColor(csl);


                return view;
            }
        };
        listView.setAdapter(mArrayAdapter);
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Marks the stored position as checked; this only sets list state and triggers no
        // callback.
        listView.setItemChecked(selected_camera, true);

        if (this._resourceId > 0) {
            return new CompatAlertDialogBuilder(activity, this._resourceId)
                    .setTitle(R.string.menu_camera_selection)
                    .setView(view)
                    .create();
        } else {
            return new CompatAlertDialogBuilder(activity)
                    .setTitle(R.string.menu_camera_selection)
                    .setView(view)
                    .create();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = new Intent("com.sonyericsson.extras.liveware.aef.registration.ACCESSORY_CONNECTION");
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> l, View v, int position, long id) {
        // Without a callback the click is ignored and the dialog stays open.
        if (mCallback == null) {
            return;
        }

        // Call the listener according to the click location, and dismiss.
        switch (position) {
            case POSITION_OUT_CAMERA:
                mCallback.onCameraOutCameraSelected();
                break;
            case POSITION_SMART_EYEGLASS:
                mCallback.onSmartEyeglassSelected();
                break;
            // Any row beyond the two known positions throws, so a list with more rows needs
            // matching cases here.
            default:
                throw new RuntimeException("Unexpected position: " + position);
        }
        // Reached only after a callback has run, so the dialog closes after each handled
        // selection.
        dismiss();
    }

    /**
     * The callback is held in a private field set only here, so a newly created instance has none
     * until this is called.
     */
    public void setCallback(ICallback callback) {
        mCallback = callback;
    }
    
    
    public void setTheme(int resourceId) {
        this._resourceId = resourceId;
    }


    /**
     * カメラ選択ダイアログイベントリスナーです。
     */
    public interface ICallback {

        /**
         * カメラアウトカメラが選択された時に呼び出されます。
         */
        public void onCameraOutCameraSelected();

        /**
         * スマートアイグラスが選択された時に呼び出されます。
         */
        public void onSmartEyeglassSelected();
    }
}

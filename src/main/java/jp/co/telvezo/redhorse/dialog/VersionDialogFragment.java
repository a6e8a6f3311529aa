/*
 * Shows the application name as the title above the dlg_version layout, with a single Close
 * button.
 */
package jp.co.telvezo.redhorse.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.gadget.CallbackDialogFragment;
import jp.co.telvezo.redhorse.gadget.CompatAlertDialogBuilder;

/**
 * バージョン表示ダイアログです。
 */
public class VersionDialogFragment extends CallbackDialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dlg_version, null, false);
        
        return new CompatAlertDialogBuilder(getActivity())
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.close, this)
                .setView(view)
                .create();
    }

    /**
     * Empty because an AlertDialog closes itself after a button press, so Close needs no handling
     * here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        
    }
}

/*
 * Shows a number-entry dialog with Cancel and Register buttons, prefilled from setNumber. Register
 * stays enabled only while the text has at least CONNECTION_NUMBER_LENGTH characters. The listener
 * comes from the target fragment when it implements CustomListener, otherwise from the activity.
 * Register passes the field's current text to onPositive and Cancel calls onNegative; closing with
 * the back key triggers neither.
 */
package jp.co.telvezo.redhorse.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.telvezo.redhorse.R;

public class RegistrationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, TextWatcher {

    public static interface CustomListener {
        public void onPositive(String number);

        public void onNegative();
    }

    /**
     * Minimum length for enabling Register: "12345" keeps it disabled and "123456" enables it.
     * Only the length is checked, not the characters.
     */
    private static final int CONNECTION_NUMBER_LENGTH = 6;
    
    CustomListener _listener = null;
    View _content = null;
    /**
     * Initial text for the field; it must be set before onCreateDialog runs to appear.
     */
    String _number = null;
    
    AlertDialog mDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Context context = getActivity();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _content = inflater.inflate(R.layout.dlg_number_register, null);

        EditText inputNumber = (EditText) _content.findViewById(R.id.input_number);
        inputNumber.setText(_number);
        // The watcher is added after setText, so the prefill does not trigger afterTextChanged.
        inputNumber.addTextChangedListener(this);

        mDialog = builder.setView(_content)
                .setNegativeButton(R.string.cancel, this)
                .setPositiveButton(R.string.register, this).create();
        
        // Dialog buttons are only available once the dialog is shown, so the initial enabled state
        // is set in onShow from the prefilled number.
        mDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button btnOk = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                boolean ok = (_number != null)&&(_number.length() >= CONNECTION_NUMBER_LENGTH );
                btnOk.setEnabled(ok);
            }
        });
        
        return mDialog;
    }

    public void setNumber(String number) {
        _number = number;
    }
    
    public static RegistrationDialogFragment newInstance(Bundle args) {
        RegistrationDialogFragment f = new RegistrationDialogFragment();
        f.setArguments(args);
        return f;
    }
    public static RegistrationDialogFragment newInstance(Bundle args, Fragment target) {
        RegistrationDialogFragment f = new RegistrationDialogFragment();
        f.setArguments(args);
        f.setTargetFragment(target, 0);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Fragment target = this.getTargetFragment();
        // The target fragment takes precedence over the activity; if neither implements
        // CustomListener, clicks do nothing.
        if (target != null && target instanceof CustomListener) {
            _listener = (CustomListener) target;
            return;
        }

        if (activity instanceof CustomListener) {
            _listener = (CustomListener) activity;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        
        if (_listener == null) {
            return;
        }

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Reads the field's current text rather than _number, so edits made in the dialog
                // are what the listener receives.
                TextView input = (TextView) _content.findViewById(R.id.input_number);
                _listener.onPositive(input.getText().toString());
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                _listener.onNegative();
                break;

            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Guards against text changes before the dialog is shown, when its positive button is not
        // yet available.
        if ( mDialog.isShowing() ) {
            Button btnOk = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnOk.setEnabled(s.length() >= CONNECTION_NUMBER_LENGTH );
        }
    }

}

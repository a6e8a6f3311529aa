/*
 * Wraps AlertDialog.Builder so most settings pass straight through, while the title is held back
 * and applied at create time as a custom title view inflated from R.layout.dialog_title.
 * Resource-id overloads resolve their string through the stored context and then call the
 * CharSequence or String overload. The dialog from the last create call is kept so its positive
 * and negative buttons can be fetched afterwards, and those getters throw until create has run.
 */
package jp.co.telvezo.redhorse.gadget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.telvezo.redhorse.R;

/**
 * タイトルを独自レイアウトで表示するAlertDialogBuilderクラス
 */
public class CompatAlertDialogBuilder {

    private AlertDialog.Builder _builder = null;
    /**
     * Set only by create, and each create call replaces it, so the button getters refer to the
     * latest dialog built.
     */
    private AlertDialog _builderDlg = null;
    private Context _context;
    private String _title;

    public CompatAlertDialogBuilder(Context context) {
        _context = context;
        _builder = new AlertDialog.Builder(_context);
    }

    public CompatAlertDialogBuilder(Context context, int theme) {
        _context = context;
        _builder = new AlertDialog.Builder(_context, theme);
    }

    public CompatAlertDialogBuilder setTitle(int resId) {
        if (_context != null)
            setTitle(_context.getString(resId));
        return this;
    }

    /**
     * The title is only stored here and never passed to the wrapped builder, so it appears solely
     * through the custom title view that create builds.
     */
    public CompatAlertDialogBuilder setTitle(String title) {
        _title = title;
        return this;
    }

    public CompatAlertDialogBuilder setMessage(int resId) {
        if (_context != null)
            setMessage(_context.getString(resId));
        return this;
    }

    public CompatAlertDialogBuilder setMessage(CharSequence text) {
        _builder.setMessage(text);
        return this;
    }

    public CompatAlertDialogBuilder setCancelable(boolean cancelable) {
        _builder.setCancelable(cancelable);
        return this;
    }

    public CompatAlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        _builder.setOnCancelListener(listener);
        return this;
    }

    public CompatAlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        if (_context != null)
            setPositiveButton(_context.getString(textId), listener);
        return this;
    }

    public CompatAlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        _builder.setPositiveButton(text, listener);
        return this;
    }

    public CompatAlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        if (_context != null)
            setNegativeButton(_context.getString(textId), listener);
        return this;
    }

    public CompatAlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
    	_builder.setNegativeButton(text, listener);
    	return this;
    }

    public Button getNegativeButton() throws Exception {
        if (_builderDlg == null)
            throw new Exception("Before Created Dialog");
        // AlertDialog creates its buttons when the dialog is first shown, so this can be null if
        // create ran but the dialog has not been shown yet.
        return _builderDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
    }

    public Button getPositiveButton() throws Exception {
        if (_builderDlg == null)
            throw new Exception("Before Created Dialog");
        return _builderDlg.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    public CompatAlertDialogBuilder setView(View view) {
        _builder.setView(view);
        return this;
    }

    public AlertDialog create() {
        _builderDlg = _builder.create();
        // With no title set, no title view is installed, and the dialog has no title at all
        // because the wrapped builder was never given one.
        if (_title != null) {
            LayoutInflater inflater = _builderDlg.getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_title, null, false);
            TextView title = (TextView)view.findViewById(android.R.id.title);
            title.setText(_title);
            _builderDlg.setCustomTitle(view);
        }
        return _builderDlg;
    }
}

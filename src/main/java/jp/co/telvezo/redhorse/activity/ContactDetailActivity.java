/*
 * Shows one contact's name and number and returns the user's choice to the calling screen as an
 * activity result. The contact arrives as a serialized ContactItem extra, together with an
 * operator id string, and both are passed on unchanged to EditActivity for editing. Every exit
 * path sets RESULT_OK, so the caller tells the outcomes apart by the extras: the item alone means
 * close or back, the item plus SUPPORT_REQUEST=true means a support request, and no item at all
 * means deletion. Confirmation dialogs are not opened directly: a show method builds the arguments
 * and posts a what code through sendUIEvent. handleUIEvent turns that code into an
 * InquireDialogFragment, and its accept callback finishes the screen.
 */
package jp.co.telvezo.redhorse.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.dialog.InquireDialogFragment;
import jp.co.telvezo.redhorse.gadget.CustomActivity;
import jp.co.telvezo.redhorse.gadget.DatabaseAdapter;

/**
 * 選択されたアイテムの詳細画面
 */
public class ContactDetailActivity extends CustomActivity
        implements View.OnClickListener , InquireDialogFragment.ICallback {

    private final static String TAG = ContactDetailActivity.class.getName();

    /**
     * Event codes posted through sendUIEvent and matched in handleUIEvent; they only need to
     * differ from each other within this activity.
     */
    private static final int WHAT_SHOW_REQUEST = 1;
    private static final int WHAT_SHOW_DELETE  = 2;

    /**
     * Each dialog tag has two uses: checking whether that dialog is already showing, and telling
     * onAccept which dialog was accepted.
     */
    private static final String DLG_TAG_REQUEST = "request";
    private static final String DLG_TAG_DELETE  = "delete";

    /**
     * Result extra key that is set to true only after the user confirms a support request; no
     * other result carries it.
     */
    public  static final String SUPPORT_REQUEST  = "REQUEST";

    private TextView _textDestName = null;
    private TextView _textDestNumber = null;

    private Button _btnConnect = null;
    private Button _btnEdit = null;
    private Button _btnDelete = null;
    private Button _btnCancel = null;
    private Button _btnOkToolbar = null;
    private Button _btnCancelToolbar = null;

    /**
     * Operator id read from the launching intent; it is only passed on to EditActivity.
     */
    private String _uniqueId = null;
    /**
     * Current contact; it is null if the intent lacked the extra, and it is replaced by the edited
     * copy when EditActivity returns.
     */
    private DatabaseAdapter.ContactItem _item = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);

        Intent intent = getIntent();
        if (intent != null) {
            _uniqueId = intent.getStringExtra("X-Optimal-Remote-Operator-Id");
            _item = (DatabaseAdapter.ContactItem) intent
                            .getSerializableExtra(DatabaseAdapter.ContactItem.KEY);
        }

        _textDestName = (TextView) findViewById(R.id.text_dest_name);
        _textDestNumber = (TextView) findViewById(R.id.text_dest_number);
        // A null item blanks both fields instead of failing, which matters because the extra may
        // be missing.
        setItemInfo(_item);

        _btnConnect = (Button)findViewById(R.id.btn_connect);
        _btnConnect.setOnClickListener(this);

        _btnEdit = (Button)findViewById(R.id.btn_edit);
        _btnEdit.setOnClickListener(this);

        _btnDelete = (Button)findViewById(R.id.btn_delete);
        _btnDelete.setOnClickListener(this);

        _btnCancel = (Button)findViewById(R.id.btn_cancel);
        _btnCancel.setOnClickListener(this);

        _btnOkToolbar = (Button) findViewById(R.id.btn_ok_toolbar);
        _btnOkToolbar.setOnClickListener(this);

        _btnCancelToolbar = (Button) findViewById(R.id.btn_cancel_toolbar);
        _btnCancelToolbar.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            // Before super handles the key, the possibly edited item is recorded as the result so
            // the caller can refresh its display.
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                intent.putExtra(DatabaseAdapter.ContactItem.KEY, _item);
                setResult(RESULT_OK, intent);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode){
            // 編集画面からの戻り
            case LobbyActivity.EDIT_ACTIVITY:
                // A cancelled edit sets no result, so it is ignored here and the shown item stays
                // as it was.
                if (resultCode == RESULT_OK && intent != null) {
                    Log.d(TAG, "RESULT_OK");
                    _item = (DatabaseAdapter.ContactItem) intent
                            .getSerializableExtra(DatabaseAdapter.ContactItem.KEY);
                    // A null item means EditActivity took its delete path and returned an empty
                    // intent; this screen passes the deletion on to its own caller the same way,
                    // so both screens close.
                    if (_item == null) {
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                    else {
                        setItemInfo(_item);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // This only asks for confirmation; the request itself is sent as a result in onAccept.
            case R.id.btn_connect:
                showRequestConfig();
                break;
            case R.id.btn_edit:
                intent = new Intent(getApplicationContext(), EditActivity.class);
                intent.putExtra("X-Optimal-Remote-Operator-Id", _uniqueId);
                intent.putExtra(DatabaseAdapter.ContactItem.KEY, _item);
                // onActivityResult matches on the LobbyActivity.EDIT_ACTIVITY request code used
                // here.
                startActivityForResult(intent, LobbyActivity.EDIT_ACTIVITY);
                break;
            case R.id.btn_delete:
                showDeleteConfig();
                break;
            // OK and both cancel buttons end the same way as back: the current item is returned
            // with RESULT_OK.
            case R.id.btn_ok_toolbar:
            case R.id.btn_cancel_toolbar:
            case R.id.btn_cancel:
                intent = new Intent();
                intent.putExtra(DatabaseAdapter.ContactItem.KEY, _item);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * Handle UI based on event.
     */
    @Override
    protected void handleUIEvent(int what, Bundle args) {
        // Both cases build a cancelable InquireDialogFragment; the tag given to show comes back in
        // onAccept and picks the branch there.
        switch(what){
            case WHAT_SHOW_DELETE:
                InquireDialogFragment deleteDialog = new InquireDialogFragment();
                deleteDialog.setCancelable(true);
                deleteDialog.show(getFragmentManager(), DLG_TAG_DELETE, args, null);
                break;
            case WHAT_SHOW_REQUEST:
                InquireDialogFragment requestDialog = new InquireDialogFragment();
                requestDialog.setCancelable(true);
                requestDialog.show(getFragmentManager(), DLG_TAG_REQUEST, args, null);
                break;
        }
    }

    @Override
    public void onAccept(String tag) {
        switch (tag) {
            // The caller receives SUPPORT_REQUEST=true along with the item to contact.
            case DLG_TAG_REQUEST:
                Intent intent = new Intent();
                intent.putExtra(SUPPORT_REQUEST, true);
                intent.putExtra(DatabaseAdapter.ContactItem.KEY, _item);
                setResult(RESULT_OK, intent);

                finish();
                break;
            // No database call is made here; an intent without the item extra is the whole
            // deletion signal.
            case DLG_TAG_DELETE:
                setResult(RESULT_OK, new Intent());
                finish();
                break;
        }
    }

    /**
     * Rejecting or dismissing either dialog leaves the screen open with nothing changed.
     */
    @Override
    public void onReject(String tag) {

    }

    @Override
    public void onDismiss(String tag) {

    }

    private void setItemInfo(DatabaseAdapter.ContactItem item) {
        if (item != null) {
            _textDestName.setText(item.getDestName());
            _textDestNumber.setText(item.getDestNumber());
        }
        else {
            _textDestName.setText("");
            _textDestNumber.setText("");
        }
    }

    /**
     *　相手側にサポート要請を送るか確認ダイアログを表示する
     */
    private void showRequestConfig() {
        // Prevents a second request dialog from stacking when the button is tapped again while one
        // is already showing.
        if (isDlgFragmentShowing(DLG_TAG_REQUEST)) {
            return;
        }

        Bundle args = new Bundle();
        // The number is read back from the TextView, so the message shows exactly what is on
        // screen, filled into the format string from resources.
        args.putString("message",
                String.format(getString(R.string.config_support_request_message),
                        _textDestNumber.getText().toString()));

        sendUIEvent(WHAT_SHOW_REQUEST, args);
    }

    /**
     * データ削除するよう確認ダイアログを表示する
     */
    private void showDeleteConfig() {
        // Same guard against stacking a second delete dialog.
        if (isDlgFragmentShowing(DLG_TAG_DELETE)) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("message",
                                    String.format(getString(R.string.config_delete_message)));
        sendUIEvent(WHAT_SHOW_DELETE, args);
    }
}

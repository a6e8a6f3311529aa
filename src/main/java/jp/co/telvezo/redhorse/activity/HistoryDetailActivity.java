/*
 * Shows one call-history item passed in as a serialized extra and returns the user's choice
 * through the activity result. Connect and delete each go through a confirmation dialog. The
 * button handler builds the message, sendUIEvent carries it to handleUIEvent, which shows an
 * InquireDialogFragment under a tag, and onAccept maps that tag back to a result. Each button path
 * sets RESULT_OK, so the caller tells them apart by the extras: the item alone for back or cancel,
 * the item plus SUPPORT_REQUEST for a request, and no extras at all for delete.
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
import jp.co.telvezo.redhorse.gadget.HistoryView;

/**
 * 選択された履歴の詳細画面
 */
public class HistoryDetailActivity extends CustomActivity
        implements View.OnClickListener, InquireDialogFragment.ICallback {

    private final static String TAG = HistoryDetailActivity.class.getName();

    /**
     * Event codes read by handleUIEvent; each one pairs with one dialog tag below.
     */
    private static final int WHAT_SHOW_REQUEST = 1;
    private static final int WHAT_SHOW_DELETE  = 2;

    /**
     * The tags tell onAccept which dialog was confirmed, and they let the show methods skip
     * opening a second copy of the same dialog.
     */
    private static final String DLG_TAG_REQUEST = "request";
    private static final String DLG_TAG_DELETE  = "delete";

    /**
     * Result extra that is set to true when the user confirmed a support request.
     */
    public  static final String SUPPORT_REQUEST  = "REQUEST";

    private TextView _textTime = null;
    private TextView _textDestNumber = null;

    private Button _btnConnect = null;
    private Button _btnDelete = null;
    private Button _btnCancel = null;

    /**
     * Stays null when the intent carries no item; setItemInfo then blanks the screen.
     */
    private DatabaseAdapter.HistoryItem _item = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);

        Intent intent = getIntent();
        if (intent != null) {
            // The cast holds only if the caller stored a HistoryItem under this key; any other
            // Serializable there throws ClassCastException.
            _item = (DatabaseAdapter.HistoryItem) intent
                    .getSerializableExtra(DatabaseAdapter.HistoryItem.KEY);
        }

        _textTime = (TextView) findViewById(R.id.text_time);
        _textDestNumber = (TextView) findViewById(R.id.text_dest_number);

        _btnConnect = (Button) findViewById(R.id.btn_connect);
        _btnConnect.setOnClickListener(this);

        _btnDelete = (Button) findViewById(R.id.btn_delete);
        _btnDelete.setOnClickListener(this);

        _btnCancel = (Button) findViewById(R.id.btn_cancel);
        _btnCancel.setOnClickListener(this);

        // Must run after the views are found, because it writes the texts and decides whether
        // connect is enabled.
        setItemInfo(_item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns the item with RESULT_OK, just like the cancel button. It is set
        // before super handles the key, so the result is in place when the activity closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra(DatabaseAdapter.HistoryItem.KEY, _item);
            setResult(RESULT_OK, intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_connect:
                showRequestConfig();
                break;
            case R.id.btn_delete:
                showDeleteConfig();
                break;
            case R.id.btn_cancel:
                Intent intent = new Intent();
                intent.putExtra(DatabaseAdapter.HistoryItem.KEY, _item);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void handleUIEvent(int what, Bundle args) {
        // Both dialogs are cancelable, so closing one without confirming reaches neither branch of
        // onAccept and leaves this screen open with no result set.
        switch (what) {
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
            // The caller sends a support request to the item's number.
            case DLG_TAG_REQUEST:
                Intent intent = new Intent();
                intent.putExtra(SUPPORT_REQUEST, true);
                intent.putExtra(DatabaseAdapter.HistoryItem.KEY, _item);
                setResult(RESULT_OK, intent);
                finish();
                break;
            // No item in the result: the caller deletes the history entry.
            case DLG_TAG_DELETE:
                setResult(RESULT_OK, new Intent());
                finish();
                break;
        }
    }

    /**
     * Declining a dialog changes nothing; the user stays on this screen.
     */
    @Override
    public void onReject(String tag) {

    }

    @Override
    public void onDismiss(String tag) {

    }

    private void setItemInfo(DatabaseAdapter.HistoryItem item) {
        // With no item, both texts are blanked and connect is disabled. Delete stays enabled and
        // would return the empty result.
        if (item == null) {
            _textTime.setText("");
            _textDestNumber.setText("");
            _btnConnect.setEnabled(false);
            return;
        }
        _textTime.setText(item.getTimeString());
        // A one-time session has no number to call back.
        if (item.getType() == HistoryView.ONE_TIME) {
            _textDestNumber.setText(R.string.tab_onetime);
            _btnConnect.setEnabled(false);
        } else {
            _textDestNumber.setText(item.getDestNumber());
            _btnConnect.setEnabled(true);
        }
    }

    /**
     * 相手側にサポート要請を送るか確認ダイアログを表示する
     */
    private void showRequestConfig() {
        // A second tap while the dialog is up is ignored, so at most one request dialog exists at
        // a time.
        if (isDlgFragmentShowing(DLG_TAG_REQUEST)) {
            return;
        }

        Bundle args = new Bundle();
        // The destination number fills the placeholder of the formatted message.
        args.putString("message",
                String.format(getString(R.string.config_support_request_message),
                        _item.getDestNumber()));
        sendUIEvent(WHAT_SHOW_REQUEST, args);
    }

    /**
     * 履歴を削除するか確認ダイアログを表示する
     */
    private void showDeleteConfig() {
        if (isDlgFragmentShowing(DLG_TAG_DELETE)) {
            return;
        }

        Bundle args = new Bundle();
        // The delete message is fixed text and takes nothing from the item.
        args.putString("message", getString(R.string.history_detail_delete_message));
        sendUIEvent(WHAT_SHOW_DELETE, args);
    }
}

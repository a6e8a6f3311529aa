/*
 * Lets the user create a contact or edit an existing one, and returns the outcome as an activity
 * result. The mode depends on whether a ContactItem extra arrived. With none, the shared
 * btn_add_del view becomes a disabled Add button; with one, it becomes a Delete button and the
 * fields are prefilled. A text watcher on both fields enables OK, and Add, only while the name is
 * non-empty and the number meets a minimum length read from resources. Saving returns the item
 * with RESULT_OK, a confirmed delete returns RESULT_OK with an empty intent, and cancel sets no
 * result.
 */
package jp.co.telvezo.redhorse.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.dialog.InquireDialogFragment;
import jp.co.telvezo.redhorse.gadget.CustomActivity;
import jp.co.telvezo.redhorse.gadget.DatabaseAdapter;

/**
 * 接続先編集の画面
 */
public class EditActivity extends CustomActivity
        implements View.OnClickListener, TextWatcher, InquireDialogFragment.ICallback {

    private final static String TAG = EditActivity.class.getName();

    /**
     * イベントコードの定義
     */
    private static final int WHAT_SHOW_DELETE  = 1;

    /**
     * ダイアログタグの定義
     */
    private static final String DLG_TAG_DELETE  = "delete";

    /**
     * ボタン
     */
    private Button _buttonDone = null;
    private Button _buttonCancel = null;
    /**
     * onCreate sets exactly one of _buttonAdd and _buttonDel, and both refer to the same view;
     * onClick uses whichever is non-null to tell add mode from delete mode.
     */
    private Button _buttonAdd = null;
    private Button _buttonDel = null;
    /**
     * 入力フィールド
     */
    private EditText _editName = null;
    private EditText _editPhoneNumber = null;

    /**
     * 電話番号の最小文字数
     */
    private int _minLength = -1;

    /**
     * Operator id from the intent; it is used only as the owner when a new ContactItem is created.
     */
    private String _userId = null;
    /**
     * Null means add mode; in edit mode, finishDone changes this object in place.
     */
    private DatabaseAdapter.ContactItem _item = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        /**
         *　電話番号の最小文字数をリソースから取得する
         */
        _minLength = getResources().getInteger(R.integer.dest_number_min_limit);

        Intent intent = getIntent();
        if (intent != null) {
            _userId = intent.getStringExtra("X-Optimal-Remote-Operator-Id");
            _item = (DatabaseAdapter.ContactItem) intent
                            .getSerializableExtra(DatabaseAdapter.ContactItem.KEY);
        }


        _buttonDone = (Button)findViewById(R.id.btn_ok_toolbar);
        // In edit mode OK starts enabled without checking the prefilled values; the watcher
        // re-evaluates them on the first text change.
        _buttonDone.setEnabled(_item != null);
        _buttonDone.setOnClickListener(this);

        _buttonCancel = (Button)findViewById(R.id.btn_cancel_toolbar);
        _buttonCancel.setOnClickListener(this);

        //追加の場合のみ追加ボタンを表示する
        if (_item == null) {
            _buttonAdd = (Button) findViewById(R.id.btn_add_del);
            _buttonAdd.setText(getString(R.string.contact_add));
            _buttonAdd.setBackgroundResource(R.drawable.btn_contact_edit_add);
            _buttonAdd.setOnClickListener(this);
            // Add starts disabled because both fields start empty; afterTextChanged enables it.
            _buttonAdd.setEnabled(false);
        }
        //編集の場合のみ削除ボタンを表示する
        else {
            _buttonDel = (Button) findViewById(R.id.btn_add_del);
            _buttonDel.setText(getString(R.string.contact_delete));
            _buttonDel.setBackgroundResource(R.drawable.btn_contact_edit_del);
            _buttonDel.setOnClickListener(this);
        }

        _editName = (EditText)findViewById(R.id.edit_name);
        if (_item != null && _item.getDestName() != null) {
            _editName.setText(_item.getDestName());
        }
        // Listeners are attached after setText, so prefilling does not run afterTextChanged.
        _editName.addTextChangedListener(this);

        _editPhoneNumber = (EditText)findViewById(R.id.edit_phone_number);
        if (_item != null && _item.getDestNumber() != null) {
            _editPhoneNumber.setText(_item.getDestNumber());
        }
        _editPhoneNumber.addTextChangedListener(this);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_cancel_toolbar:
                // Finishing without setResult gives the caller RESULT_CANCELED, which
                // ContactDetailActivity ignores.
                finish();
                break;
            /**
             * nullなら追加、そうでなければ削除の処理を行う
             */
            case R.id.btn_add_del:
                if (_buttonAdd != null) {
                    finishDone();
                } else if (_buttonDel != null) {
                    showDeleteConfig();
                }
                break;
            case R.id.btn_ok_toolbar:
                finishDone();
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
        /**
         * 「OK」ボタンの表示切り替え
         */
        boolean enabled = !(_editName.getText().toString().isEmpty())
                            && (_editPhoneNumber.getText().length() >= _minLength);
        // Example: with a resource minimum of 10, the name "A" and a 9-digit number leave OK
        // disabled, and typing a 10th digit enables it; an empty name disables it whatever the
        // number. length counts every character, spaces and hyphens included.
        _buttonDone.setEnabled(enabled);

        /**
         * 「追加」ボタンの表示切り替え
         */
        if (_buttonAdd!=null) {
            _buttonAdd.setEnabled(enabled);
        }

    }

    /**
     *  round-trip with a fragment via callback.
     * Handle UI based on event.
     */
    @Override
    protected void handleUIEvent(int what, Bundle args) {
        // The single case shows a cancelable confirmation whose tag comes back in onAccept.
        switch(what){
            case WHAT_SHOW_DELETE:
                InquireDialogFragment deleteDialog = new InquireDialogFragment();
                deleteDialog.setCancelable(true);
                deleteDialog.show(getFragmentManager(), DLG_TAG_DELETE, args, null);
                break;
        }
    }

    @Override
    public void onAccept(String tag) {
        // Only the delete confirmation arrives here; rejecting or dismissing it keeps the screen
        // unchanged.
        switch (tag) {
            case DLG_TAG_DELETE:
                finishDelete();
                break;
        }
    }

    @Override
    public void onReject(String tag) {

    }

    @Override
    public void onDismiss(String tag) {

    }

    /**
     * データ削除するよう確認ダイアログを表示する
     */
    private void showDeleteConfig() {
        // Prevents a second delete dialog from stacking when Delete is tapped again.
        if (isDlgFragmentShowing(DLG_TAG_DELETE)) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("message",
                        String.format(getString(R.string.config_delete_message)));
        sendUIEvent(WHAT_SHOW_DELETE, args);
    }

    /**
     *　追加・OKボタンを押した後処理
     */
    private void finishDone() {
        // Values are taken as typed, without trimming; the enabled state of OK and Add is the only
        // validation.
        String name = _editName.getText().toString();
        String phoneNumber = _editPhoneNumber.getText().toString();

        if (_item != null) {
            // This changes the object deserialized from the intent extra; the caller sees the
            // change only through the returned extra.
            _item.setDestName(name);
            _item.setDestNumber(phoneNumber);
        }
        else {
            // The new item is owned by the intent's operator id, which is null if that extra was
            // missing.
            _item = new DatabaseAdapter.ContactItem(_userId, name, phoneNumber);
        }

        Intent intent = new Intent();
        intent.putExtra(DatabaseAdapter.ContactItem.KEY, _item);
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * 削除ボタンを押してからの後処理
     */
    private void finishDelete() {
        // ContactDetailActivity reads the missing ContactItem extra as a deletion.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}

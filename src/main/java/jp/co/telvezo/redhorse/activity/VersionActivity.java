/*
 * Shows the version screen from its layout, with one close button that finishes the activity.
 * handleUIEvent is empty because nothing here sends UI events.
 */
package jp.co.telvezo.redhorse.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.gadget.CustomActivity;

/**
 * バージョン情報画面。VersionDialogFragment と同じ内容（アプリ名、dlg_version）を表示する。
 */
public class VersionActivity extends CustomActivity implements View.OnClickListener {

    private Button _btnClose = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);

        _btnClose = (Button) findViewById(R.id.btn_close);
        _btnClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The close button is the only view that uses this listener.
        if (v.getId() == R.id.btn_close) {
            finish();
        }
    }

    @Override
    protected void handleUIEvent(int what, Bundle args) {
    }
}

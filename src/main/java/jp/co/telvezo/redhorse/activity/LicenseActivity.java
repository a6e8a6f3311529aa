/*
 * Shows the licence screen from its layout and closes it from the close button. Nothing here sends
 * UI events, so handleUIEvent does nothing.
 */
package jp.co.telvezo.redhorse.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.gadget.CustomActivity;

/**
 * ライセンス情報画面
 */
public class LicenseActivity extends CustomActivity implements View.OnClickListener {

    private Button _btnClose = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The copyright and the licence notice are static text in the layout.
        setContentView(R.layout.activity_license);

        _btnClose = (Button) findViewById(R.id.btn_close);
        _btnClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the close button is wired to this listener; any other id falls through.
        if (v.getId() == R.id.btn_close) {
            finish();
        }
    }

    @Override
    protected void handleUIEvent(int what, Bundle args) {
    }
}

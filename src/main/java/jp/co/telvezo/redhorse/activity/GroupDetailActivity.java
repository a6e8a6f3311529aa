/*
 * Shows one group picked from a list and, from its start button, opens MultiEndpointActivity for
 * that group. onCreate reads the name and id extras into fields. startMultiEndpoint later combines
 * the id, the server URL and the application's request info into the extras of the launch intent.
 * The start button is disabled when no id arrived, so a click cannot start the next screen with a
 * null room. The close button only finishes the screen.
 */
package jp.co.telvezo.redhorse.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.gadget.CustomActivity;
import jp.co.telvezo.redhorse.net.RequestInfo;

/**
 * 選択されたグループの詳細画面。グループ名を表示し、そのグループのマルチエンドポイント画面を開始する。
 */
public class GroupDetailActivity extends CustomActivity implements View.OnClickListener {

    private final static String TAG = GroupDetailActivity.class.getName();

    public static final String EXTRA_GROUP_NAME = "GROUP_NAME";
    public static final String EXTRA_GROUP_ID = "GROUP_ID";

    /**
     * The same codec name goes to the multi-endpoint screen for every group.
     */
    private static final String VIDEO_CODEC = "VP8";

    private TextView _textGroupName = null;
    private Button _btnStart = null;
    private Button _btnClose = null;

    private String _groupName = null;
    private String _groupId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _groupName = extras.getString(EXTRA_GROUP_NAME);
            // The id is taken as text whatever type the list put it in.
            Object groupId = extras.get(EXTRA_GROUP_ID);
            // The id is converted to text whatever its type. For example, an id stored as the
            // number 12 becomes "12". A missing key leaves _groupId null, which disables the start
            // button below.
            _groupId = (groupId != null) ? String.valueOf(groupId) : null;
        }

        _textGroupName = (TextView) findViewById(R.id.text_group_name);
        _textGroupName.setText(_groupName);

        _btnStart = (Button) findViewById(R.id.btn_start);
        _btnStart.setOnClickListener(this);
        // The start button is usable only when a group id arrived; the group name may still be
        // null and is then shown as empty text.
        _btnStart.setEnabled(_groupId != null);

        _btnClose = (Button) findViewById(R.id.btn_close);
        _btnClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                startMultiEndpoint();
                break;
            case R.id.btn_close:
                finish();
                break;
        }
    }

    /**
     * The group's room is entered by its id, on the room server of the SecondSight server's host,
     * as the participant the server knows this login by (the operator id), with the login's API key
     * as the token.
     */
    private void startMultiEndpoint() {
        RedHorseApplication app = (RedHorseApplication) getApplication();
        RequestInfo reqInfo = app.getRequestInfo();
        Intent intent = new Intent(getApplicationContext(), MultiEndpointActivity.class);
        // The group id is used both as the room id and as the group id extra.
        intent.putExtra(MultiEndpointActivity.EXTRA_ROOM_ID, _groupId);
        intent.putExtra(MultiEndpointActivity.EXTRA_GROUP_ID, _groupId);
        intent.putExtra(MultiEndpointActivity.EXTRA_VIDEO_CODEC, VIDEO_CODEC);
        // Only the authority part of the configured server URL is sent: the host and any port,
        // without the scheme or the path.
        intent.putExtra(MultiEndpointActivity.EXTRA_ROOM_SERVER_HOST, Uri.parse(app.getSecondSightServerURL()).getEncodedAuthority());
        intent.putExtra(MultiEndpointActivity.EXTRA_PARTICIPANT_ID, reqInfo.getUniqueId());
        intent.putExtra(MultiEndpointActivity.EXTRA_PARTICIPANT_TOKEN, reqInfo.getApiKey());
        startActivity(intent);
    }

    /**
     * This screen sends no UI events, so there is nothing to handle here.
     */
    @Override
    protected void handleUIEvent(int what, Bundle args) {
    }
}

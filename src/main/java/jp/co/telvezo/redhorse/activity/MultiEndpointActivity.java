/*
 * Runs one multi-party video room session. It reads room, media and participant settings from the
 * launching intent and starts the Omp SDK. The SDK's callbacks supply the room client and the
 * paint, sticker, remote-control, video-chat and data channels, and the activity then joins the
 * room over a websocket. Each member is either a client, which sends its camera preview, or an
 * operator, which sees the client's video full screen and can draw strokes, show a pointer or
 * inject taps on it. Member types come from a room-info HTTP call, are switched by an update call,
 * and peers are told through data messages to fetch them again. mRendererInfos, guarded by
 * mLockObj, ties each remote participant to one of four views and to the paint and point renderers
 * at that view's index; the GPU render callback draws those renderers over the local camera
 * preview.
 */
package jp.co.telvezo.redhorse.activity;

import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.telvezo.graphics.camera.CameraCaptureSession;
import jp.co.telvezo.graphics.gpu.GpuBitmapTexture;
import jp.co.telvezo.graphics.gpu.GpuRenderCallback;
import jp.co.telvezo.omp.Capability;
import jp.co.telvezo.omp.Data;
import jp.co.telvezo.omp.MutableBoolean;
import jp.co.telvezo.omp.MutableString;
import jp.co.telvezo.omp.Omp;
import jp.co.telvezo.omp.Paint;
import jp.co.telvezo.omp.Participant;
import jp.co.telvezo.omp.Proxy;
import jp.co.telvezo.omp.RemoteControl;
import jp.co.telvezo.omp.RoomClient;
import jp.co.telvezo.omp.Sticker;
import jp.co.telvezo.omp.VideoChat;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.common.RtcVideoFrame;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.dialog.AlertDialogFragment;
import jp.co.telvezo.redhorse.dialog.ProgressDialogFragment;
import jp.co.telvezo.redhorse.multiEP.DialogUtils;
import jp.co.telvezo.redhorse.multiEP.PaintRenderer;
import jp.co.telvezo.redhorse.multiEP.PointRenderer;
import jp.co.telvezo.redhorse.multiEP.RemoteConnectionActivityBase;
import jp.co.telvezo.redhorse.multiEP.RtcVideoFrameView;
import jp.co.telvezo.redhorse.net.OkHttpManager;
import jp.co.telvezo.redhorse.smarteyeglass.RedHorseControlExtension;
import jp.co.telvezo.redhorse.util.DeviceUtils;
import jp.co.telvezo.redhorse.util.LogUtils;
import jp.co.telvezo.redhorse.util.PhoneStateUtils;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Rect;
import org.opencv.core.Size;

/**
 * Activity for one room session. It relies on members inherited from RemoteConnectionActivityBase:
 * mCameraCaptureSession, mUseBackCamera, mVideoCapturer, mSignal, openCamera, startPreview(int,
 * int), stopPreview, releasePreview, sendUIEvent and the dialog-fragment helpers.
 */
public class MultiEndpointActivity extends RemoteConnectionActivityBase {
    private static final String TAG = MultiEndpointActivity.class.getSimpleName();

    /**
     * Keys of the launching intent's extras. onCreate reads the room id, the audio and video
     * switches, bitrates and codec, the room server host, the participant id and token, the group
     * id and the requested member type under these keys.
     */
    public static final String EXTRA_ROOM_ID = "room_id";
    public static final String EXTRA_AUDIO_ENABLED = "audio_enabled";
    public static final String EXTRA_AUDIO_BITRATE = "audio_bitrate";
    public static final String EXTRA_STEREO_INPUT = "stereo_input";
    public static final String EXTRA_STEREO_OUTPUT = "stereo_output";
    public static final String EXTRA_AUDIO_RECORD = "audio_record";
    public static final String EXTRA_VIDEO_ENABLED = "video_enabled";
    public static final String EXTRA_VIDEO_CODEC = "video_codec";
    public static final String EXTRA_VIDEO_BITRATE = "video_bitrate";
    public static final String EXTRA_GET_STATS = "get_stats";
    public static final String EXTRA_ROOM_SERVER_HOST = "room_server_host";
    public static final String EXTRA_PARTICIPANT_ID = "participant_id";
    public static final String EXTRA_PARTICIPANT_TOKEN = "token";
    public static final String EXTRA_EMERGENCY_LOCAL_MEMBER_TYPE  = "emergency_local_member_type";
    public static final String EXTRA_GROUP_ID = "group_id";
    public static final String EXTRA_SESSION_ID = "session_id";

    /**
     * Kinds passed as the int kind of data.send and matched in dataCallback.onReceived. UPDATE
     * tells peers to fetch the member list again. SCREEN_ORIENTATION carries the sender's
     * orientation as decimal text. The chat and zoom kinds are only handled on receipt in this
     * class.
     */
    private static final int DATA_KIND_UPDATE = 100;
    private static final int DATA_KIND_MUTE_VIDEO = 200;
    private static final int DATA_KIND_SCREEN_ORIENTATION = 300;
    private static final int DATA_KIND_CHAT_RECEIVE = 210;
    private static final int DATA_KIND_CHAT_CANCEL = 211;
    private static final int DATA_KIND_PREVIEW_ZOOM_RESET = 220;
    private static final int DATA_KIND_PREVIEW_ZOOM_IN = 221;
    private static final int DATA_KIND_PREVIEW_ZOOM_OUT = 222;

    /**
     * What codes for sendUIEvent. handleUIEvent acts on WHAT_SHOW_PROGRESS and WHAT_ALPHA_OVERLAY
     * and lets the rest fall through without effect.
     */
    private static final int WHAT_SHOW_NONE = 0;
    private static final int WHAT_SHOW_LOGIN = 1;
    private static final int WHAT_SHOW_PROGRESS = 2;
    private static final int WHAT_SHOW_REQUEST = 3;
    private static final int WHAT_SHOW_RESPONSE = 4;
    private static final int WHAT_SHOW_FAILED = 5;
    private static final int WHAT_SHOW_VERSION = 6;
    private static final int WHAT_SHOW_OTHER_USERS = 7;
    private static final int WHAT_SHOW_AUTO_LOGIN_FAILED = 8;
    private static final int WHAT_SHOW_RETRY_LOGIN = 9;
    private static final int WHAT_ALPHA_OVERLAY = 10;

    /**
     * Orientation codes sent as text in SCREEN_ORIENTATION messages and kept in
     * mCurrentScreenOrientation and mReceivedScreenOrientation. convertScreenOrientation maps
     * Configuration values onto these two codes.
     */
    private static final int SCREEN_ORIENTATION_LANDSCAPE = 0;
    private static final int SCREEN_ORIENTATION_PORTRAIT = 1;

    /**
     * Stroke sizes that updateRemoteViewsLayout picks from the current Configuration orientation.
     * The chosen size goes into every Paint.Style that the touch handler sends.
     */
    private static final int PAINT_SIZE_LANDSCAPE = 10;
    private static final int PAINT_SIZE_PORTRAIT = 5;

    /**
     * Zoom steps for the client's camera. zoomInPreview and zoomOutPreview move mPreviewScale to
     * the neighbouring entry of SCALES, bounded by MAX and MIN, and pass the scale times 100 to
     * setZoom, so 1.5 becomes 150.
     */
    private static final float PREVIEW_SCALE_MAX = 3.0f;
    private static final float PREVIEW_SCALE_MIN = 1.0f;
    private static final float[] SCALES = new float[]{1.0f, 1.5f, 2.0f, 2.5f, 3.0f};

    /**
     * Static, so every instance of this activity shares it. It is held around each read and write
     * of mRendererInfos, around the whole layout update and around sendGroupsNotice's send loop.
     */
    private static final Object mLockObj = new Object();

    /**
     * Fragment tag of the progress dialog. showProgress shows it through handleUIEvent, and it is
     * dismissed when the member list reports a new client or when a member-type update fails.
     */
    private static final String DLG_TAG_PROGRESS = "progress";
    private static final String DLG_HANDLE_KEY_MSG = "msg";

    /**
     * Tags that select the title and message in showErrorDialog. Each is also the fragment tag
     * under which that alert is shown.
     */
    private static final String DLG_TAG_ERR_GET_ROOM_INFO = "DLG_TAG_ERR_GET_ROOM_INFO";
    private static final String DLG_TAG_ERR_UPDATE_MEMBER_TYPE = "DLG_TAG_ERR_UPDATE_MEMBER_TYPE";

    /**
     * SDK handles, each stored by the matching ICallback.onCreate. The paint, sticker,
     * remoteControl and videoChat callbacks set their field back to null in onDestroy, which is
     * why most users check for null first.
     */
    private Omp omp;
    /**
     * Set to null in onCreate. It is passed to omp.connect and videoChat.setProxy, and addProxy
     * configures an OkHttp builder from it only when it has a host name.
     */
    private Proxy proxy;

    private RoomClient roomClient;

    private VideoChat videoChat;
    private Data data;

    private Paint paint;

    private Sticker sticker;

    private RemoteControl remoteControl;

    private FrameLayout mFrameLayout;
    private RelativeLayout mVideosLayout;
    private RelativeLayout mVideoLayout;
    /**
     * Four remote views whose tags 0 to 3 are fixed in onCreate. A tag is both the view's slot for
     * getNextRemoteViewIndex and the index into mPaintRenderers and mPointRenderers.
     */
    private RtcVideoFrameView[] mRemoteViews;
    private final int mRemoteViewsCount = 4;
    /**
     * One entry per remote video track that got a view, in the order the tracks arrived. Entries
     * are added by the renderer factory and removed by removeRenderer and clearRenderers.
     */
    private List<RendererInfo> mRendererInfos = new ArrayList<>();
    /**
     * Room id of the member whose member_type was client in the last room-info response. It is ""
     * until such a member is found, and getGroupMembers resets the buttons only when this value
     * changes.
     */
    private String mClientParticipantId = "";

    private TextureView mLocalTextureView;
    /**
     * Tag of the local preview view. The touch handler returns early for it, so touches on the own
     * preview are not annotated.
     */
    private final int mLocalViewTag = -1;
    private ImageButton mCameraChangeButton;
    private ImageButton mPaintButton;
    private ImageButton mStickerButton;
    private ImageButton mControlButton;
    private ImageButton mExitButton;
    private ImageButton mMuteButton;
    private ImageButton mSpeakerButton;
    private ImageButton mShareButton;
    private ImageButton mVideoMuteButton;

    private ImageButton mPaletteButton;

    private LinearLayout mTextChatLayout;
    private TextView mTextChatMessage;
    private RectF mBmpRect;
    private Timer mAlphaTimer;

    private String intentRoomId;
    private boolean intentAudioEnabled;
    private String intentAudioBitrate;
    private boolean intentVideoEnabled;
    private String intentVideoCodec;
    private String intentVideoBitrate;
    private String intentRoomServerHost;
    private String intentParticipantId;
    private String intentToken;
    private String intentGroupId;
    /**
     * Member type asked for at launch, or -1. setScreenShare uses it for the first update while
     * this member has no type yet, and getGroupMembers puts it back to -1 once this member is
     * client or operator.
     */
    private int intentMemberType = -1;

    /**
     * This member's own type as listed by the room-info call: TYPE_CLIENT (1), TYPE_OPERATOR (2),
     * or -1 until the response lists it.
     */
    private int mMemberType = -1;
    private final int TYPE_CLIENT = 1;
    private final int TYPE_OPERATOR = 2;

    /**
     * Participant that paint, sticker and remote-control commands target. The layout update sets
     * it to the client when this member is the operator, the touch handler sets it to the touched
     * view's participant, and a client clears it when the client changes.
     */
    private Participant annotatingParticipant;
    /**
     * True once updateRemoteViewsLayout has rebuilt the children of the videos layout. Clearing it
     * forces the next layout update to rebuild them. While it is true, a layout update first stops
     * the camera preview and finishes in onCameraStatus.
     */
    private boolean annotating = false;
    /**
     * Modes set by the peers' onResponse answers; accepting one clears the other two, so at most
     * one is true. btnRemoteReset clears all three.
     */
    private boolean annotatingPaint = false;
    private boolean annotatingSticker = false;
    private boolean annotatingControl = false;
    /**
     * True only when this member is the operator and the current client has a renderer entry. It
     * enables the paint, sticker and control buttons, and while it is false each touch on a remote
     * view triggers a layout update.
     */
    private boolean operatorButtonEnabled = false;
    /**
     * Index into colorList, starting at -1 so that the first setPaintColor call selects index 0.
     */
    private int mPaintColorNum = -1;
    private String[] colorList;
    /**
     * Stroke colour packed as RGBA with alpha fixed at 0xff in the low byte. For example,
     * "#FF8000" is stored as 0xFF8000FF, and onPress on the receiving side unpacks the bytes in
     * that order.
     */
    private int mPaintColor = -1;
    private int mPaintSize = 5;

    /**
     * Set by onConfigurationChanged when the orientation changes. The next global layout pass
     * consumes it and rebuilds the layout instead of opening the camera.
     */
    private boolean mScreenRotated;
    private int mCurrentScreenOrientation = -1;
    /**
     * Last orientation received from the client. It starts equal to this device's own orientation,
     * so only a differing value triggers the toast and the relayout.
     */
    private int mReceivedScreenOrientation = -1;
    /**
     * Width and height of the latest frame from the client's video, updated in renderFrame.
     * getTouchRect fits this size into the frame layout.
     */
    private Size mClientScreenSize = new Size();
    /**
     * Area of the full-screen client view that touches are measured against. Touch coordinates
     * become offsets from its corner and are sent together with its width and height.
     */
    private Rect mTouchRect = new Rect();
    private float mPreviewScale = 1.0f;
    /**
     * Hands the local TextureView's surface to the camera session as the rendering target, and
     * passes new sizes on when they change.
     */
    TextureView.SurfaceTextureListener mLocalTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
            Log.d(TAG, "onSurfaceTextureAvailable");
            mCameraCaptureSession.setRenderingTarget(surfaceTexture, i, i1);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
            mCameraCaptureSession.setRenderingTarget(surfaceTexture, i, i1);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // On destroy, the preview is stopped and the target detached before returning true.
            // Returning true tells the TextureView to release the SurfaceTexture itself.
            if (mCameraCaptureSession != null) {
                stopPreview();
                mCameraCaptureSession.setRenderingTarget(null, -1, -1);
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

    /**
     * One paint and one point renderer per remote view index. They are built in onRenderStart,
     * closed and nulled in onRenderStop, and exist only between those two calls.
     */
    private PaintRenderer[] mPaintRenderers = new PaintRenderer[mRemoteViewsCount];
    private PointRenderer[] mPointRenderers = new PointRenderer[mRemoteViewsCount];
    private PaintRenderer mLocalPaintRenderer;
    private PointRenderer mLocalPointRenderer;

    /**
     * Render callback of the camera session. It creates the annotation renderers when rendering
     * starts, draws them after each camera frame and closes them when rendering stops.
     */
    private GpuRenderCallback mCameraCaptureSessionRenderCallback = new GpuRenderCallback() {
        @Override
        public void onRenderStart() {
            // Each renderer gets a texture decoded from a drawable, and the decoded Bitmap is
            // recycled right after the texture is built. The initial colour (1, 0, 0, 0) is
            // replaced by each onPress with the sender's stroke colour.
            for (int i = 0; i < mRemoteViewsCount; i++) {
                Bitmap bmpPaint = BitmapFactory.decodeResource(getResources(), R.drawable.paint_brush);
                mPaintRenderers[i] = new PaintRenderer();
                mPaintRenderers[i].setTexture(new GpuBitmapTexture(bmpPaint));
                mPaintRenderers[i].setColor(1f, 0f, 0f, 0f);
                mPaintRenderers[i].start();
                bmpPaint.recycle();
                Bitmap bmpPoint = BitmapFactory.decodeResource(getResources(), R.drawable.optimal_remote_pointer_normal);
                mPointRenderers[i] = new PointRenderer();
                mPointRenderers[i].setTexture(new GpuBitmapTexture(bmpPoint));
                mPointRenderers[i].hide();
                mPointRenderers[i].start();
                bmpPoint.recycle();
            }
            // Renderers for annotations that come from this participant itself; getPaintRenderer
            // and getPointRenderer return them when the sender is roomClient.getMe().
            Bitmap bmpPaint = BitmapFactory.decodeResource(getResources(), R.drawable.paint_brush);
            mLocalPaintRenderer = new PaintRenderer();
            mLocalPaintRenderer.setTexture(new GpuBitmapTexture(bmpPaint));
            mLocalPaintRenderer.setColor(1f, 0f, 0f, 0f);
            mLocalPaintRenderer.start();
            bmpPaint.recycle();
            Bitmap bmpPoint = BitmapFactory.decodeResource(getResources(), R.drawable.optimal_remote_pointer_normal);
            mLocalPointRenderer = new PointRenderer();
            mLocalPointRenderer.setTexture(new GpuBitmapTexture(bmpPoint));
            mLocalPointRenderer.setColor(1f, 0f, 0f, 1f);
            mLocalPointRenderer.hide();
            mLocalPointRenderer.start();
            bmpPoint.recycle();
        }

        @Override
        public void onPostRender(int width, int height) {
            // Remote strokes and pointers are drawn first and the local ones last, so the local
            // annotations end up on top of the frame.
            for (int i = 0; i < mRemoteViewsCount; i++) {
                mPaintRenderers[i].render(width, height);
                renderPoint(width, height, mPointRenderers[i]);
            }
            mLocalPaintRenderer.render(width, height);
            renderPoint(width, height, mLocalPointRenderer);
        }

        @Override
        public void onRenderStop() {
            // After this runs, the arrays hold nulls until the next onRenderStart.
            // getPaintRenderer and getPointRenderer therefore index the arrays at each call
            // instead of keeping references.
            for (int i = 0; i < mRemoteViewsCount; i++) {
                mPaintRenderers[i].close();
                mPaintRenderers[i] = null;
                mPointRenderers[i].close();
                mPointRenderers[i] = null;
            }
            mLocalPaintRenderer.close();
            mLocalPaintRenderer = null;
            mLocalPointRenderer.close();
            mLocalPointRenderer = null;
        }

        // Scales the pointer so it is drawn one tenth of the frame width wide. With a 1280 px
        // frame and getSize() of 64, the scale is 128 / 64 = 2.0.
        private void renderPoint(float width, float height, PointRenderer renderer) {
            final float scale = (width / 10.0f) / renderer.getSize();
            renderer.setScale(scale);
            renderer.render(width, height);
        }
    };

    /**
     * Reconnect progress dialog, shown by onReconnecting or by a DISCONNECTED video state and
     * dismissed in onEntered.
     */
    private ProgressDialog mReconnectingDialog;
    private HeadSetPlugReceiver mHeadsetReceiver;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires the views, camera session and buttons from the intent settings, creates the Omp
        // instance whose callback then connects to the room, and starts the first room-info
        // request.
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // The received orientation starts equal to the own orientation, so a client that reports
        // the same orientation causes no toast and no relayout.
        mCurrentScreenOrientation = convertScreenOrientation(getResources().getConfiguration().orientation);
        mReceivedScreenOrientation = mCurrentScreenOrientation;

        proxy = null;

        intentRoomId = getIntent().getStringExtra(EXTRA_ROOM_ID);
        intentAudioEnabled = getIntent().getBooleanExtra(EXTRA_AUDIO_ENABLED, true);
        intentAudioBitrate = getIntent().getStringExtra(EXTRA_AUDIO_BITRATE);
        intentVideoEnabled = getIntent().getBooleanExtra(EXTRA_VIDEO_ENABLED, true);
        intentVideoCodec = getIntent().getStringExtra(EXTRA_VIDEO_CODEC);
        intentVideoBitrate = getIntent().getStringExtra(EXTRA_VIDEO_BITRATE);
        intentRoomServerHost = getIntent().getStringExtra(EXTRA_ROOM_SERVER_HOST);
        intentParticipantId = getIntent().getStringExtra(EXTRA_PARTICIPANT_ID);
        intentToken = getIntent().getStringExtra(EXTRA_PARTICIPANT_TOKEN);
        intentGroupId = getIntent().getStringExtra(EXTRA_GROUP_ID);
        // 指定がない場合は -1.
        intentMemberType = getIntent().getIntExtra(EXTRA_EMERGENCY_LOCAL_MEMBER_TYPE, -1);

        Log.d(TAG, String.format("Room ID: %s", intentRoomId));
        Log.d(TAG, String.format("audio enabled: %s", intentAudioEnabled ? "true" : "false"));
        Log.d(TAG, String.format("audio bitrate: %s", intentAudioBitrate));
        Log.d(TAG, String.format("video enabled: %s", intentVideoEnabled ? "true" : "false"));
        Log.d(TAG, String.format("video codec: %s", intentVideoCodec));
        Log.d(TAG, String.format("video bitrate: %s", intentVideoBitrate));
        // Only the first six characters of the token reach the log, through maskToken.
        Log.d(TAG, String.format("token: %s", maskToken(intentToken)));

        // Registered here and unregistered in onDestroy; accepting an incoming call makes the
        // listener disconnect the session.
        PhoneStateUtils.Companion.registerListener(getApplicationContext(), mPhoneStateListener);

        setContentView(R.layout.activity_multi_endpoint);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mFrameLayout = (FrameLayout) findViewById(R.id.viewLayout);
        mVideosLayout = (RelativeLayout) findViewById(R.id.layout_videos);

        mRemoteViews = new RtcVideoFrameView[mRemoteViewsCount];
        mRemoteViews[0] = (RtcVideoFrameView) findViewById(R.id.textureView_remote0);
        mRemoteViews[1] = (RtcVideoFrameView) findViewById(R.id.textureView_remote1);
        mRemoteViews[2] = (RtcVideoFrameView) findViewById(R.id.textureView_remote2);
        mRemoteViews[3] = (RtcVideoFrameView) findViewById(R.id.textureView_remote3);

        mLocalTextureView = (TextureView) findViewById(R.id.textureView_local);

        mMuteButton = (ImageButton) findViewById(R.id.button_mute);
        mCameraChangeButton = (ImageButton) findViewById(R.id.button_camera_change);
        mPaintButton = (ImageButton) findViewById(R.id.button_paint);
        mStickerButton = (ImageButton) findViewById(R.id.button_sticker);
        mControlButton = (ImageButton) findViewById(R.id.button_control);
        mSpeakerButton = (ImageButton) findViewById(R.id.button_speaker);
        mExitButton = (ImageButton) findViewById(R.id.button_exit);
        mShareButton = (ImageButton) findViewById(R.id.button_share);
        mVideoMuteButton = (ImageButton) findViewById(R.id.button_video_mute);
        mPaletteButton = (ImageButton) findViewById(R.id.button_palette);

        // The tag is the view index that the touch handler, getNextRemoteViewIndex and the
        // renderer lookups read back.
        for (int i = 0; i < mRemoteViewsCount; i++) {
            mRemoteViews[i].setTag(i);
            mRemoteViews[i].setPerformanceLogEnabled(false);
            mRemoteViews[i].setOnTouchEventListener(videoOnTouchListener);
        }
        mLocalTextureView.setSurfaceTextureListener(mLocalTextureListener);
        mLocalTextureView.setTag(mLocalViewTag);
        mLocalTextureView.setOnTouchListener(videoOnTouchListener);

        // The camera session must exist before the layout listener below opens the camera and
        // before frames and status callbacks arrive.
        mCameraCaptureSession = new CameraCaptureSession(this, mCameraCaptureSessionCallback);
        mCameraCaptureSession.setShutterSoundEnabled(false);
        mCameraCaptureSession.setRenderCallback(mCameraCaptureSessionRenderCallback);
        mCameraCaptureSession.setCameraStatusCallback(mCameraStatusCallback);

        if (intentVideoEnabled) {
            // Runs on each layout pass of the local view. After a rotation it rebuilds the layout,
            // lets a client report the new orientation and clears the flag; on other passes it
            // opens the camera and starts the preview, which startPreview allows only for a client
            // with video on.
            mLocalTextureView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mScreenRotated) {
                        // 画面の向きが変わっていた場合はレイアウトを更新する。
                        annotating = false;
                        updateRemoteViewsLayout();
                        if (mMemberType == TYPE_CLIENT) {
                            sendGroupsNotice(DATA_KIND_SCREEN_ORIENTATION);
                        }
                        mScreenRotated = false;
                    } else {
                        openCamera();
                        startPreview();
                    }
                }
            });
        }

        mPaintButton.setOnClickListener(btnOnClickListener);
        mStickerButton.setOnClickListener(btnOnClickListener);
        mControlButton.setOnClickListener(btnOnClickListener);
        mCameraChangeButton.setOnClickListener(btnOnClickListener);
        // Flag inherited from the base class; it starts on the back camera and is flipped by the
        // camera-change button.
        mUseBackCamera = true;
        mMuteButton.setOnClickListener(btnOnClickListener);
        // A selected mute button means the microphone track is sent. onConnected passes
        // isSelected() to setLocalPrimaryAudioTrackEnabled, so the session starts unmuted.
        mMuteButton.setSelected(true);
        mExitButton.setOnClickListener(btnOnClickListener);
        mSpeakerButton.setOnClickListener(btnOnClickListener);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (isBluetoothHeadsetConnected() || audioManager.isWiredHeadsetOn()) {
//            ヘッドセットが繋がっているときは、スピーカーボタンがはずされる
            mSpeakerButton.setSelected(false);
        } else {
//            ヘッドセットが繋がっていなければ、スピーカーボタンがつけられる
            mSpeakerButton.setSelected(true);
        }
        // adjustAudioIo reads the speaker button's selection set just above to choose between
        // headset and speaker routing.
        adjustAudioIo();
        mShareButton.setOnClickListener(btnOnClickListener);
        mVideoMuteButton.setOnClickListener(btnOnClickListener);
        // 初期化時は、立ち上げ時に指定された設定に従う.
        mVideoMuteButton.setSelected(intentVideoEnabled);
        mPaletteButton.setOnClickListener(btnOnClickListener);

        // Entries are "#RRGGBB" strings, as parsed by setPaintColor. The call that follows picks
        // the first entry, because mPaintColorNum is still -1.
        colorList = getResources().getStringArray(R.array.color_list);
        setPaintColor();

        // 再接続ダイアログ
        mReconnectingDialog = DialogUtils.createProgressDialog(MultiEndpointActivity.this,
                R.string.title_dialog_reconnecting,
                -1);
        // Both cancelling the dialog and its negative button go through onBackPressed, which
        // disconnects and then finishes the activity.
        mReconnectingDialog.setCancelable(true);
        mReconnectingDialog.setCanceledOnTouchOutside(false);
        mReconnectingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onBackPressed();
            }
        });
        mReconnectingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, this.getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });

        mTextChatLayout = (LinearLayout) findViewById(R.id.layout_overlay);
        mTextChatMessage = (TextView) findViewById(R.id.text_overlay);

        // When init fails the activity finishes. Otherwise Omp.create leads to
        // ompCallback.onCreate, which stores the instance and calls connect.
        boolean result = Omp.init(this);
        if (!result) {
            Log.e(TAG, "Omp.init() failed.");
            finish();
        } else {
            Omp.create(ompCallback, roomClientCallback);
        }

        // イヤホンの接続を監視するレシーバーを生成
        mHeadsetReceiver = new HeadSetPlugReceiver();

        // The member list is requested at once, independently of the SDK connection that
        // Omp.create starts.
        getGroupMembers();

        // This looks up the same layout id as mVideosLayout. drawDialog uses its size to scale the
        // chat overlay onto outgoing frames.
        mVideoLayout = (RelativeLayout) findViewById(R.id.layout_videos);
    }

    /**
     * Posts the group id with the API key header to room/get_room_info and derives from the
     * "members" array both the client's participant id and this member's own type. A changed
     * client resets the annotation buttons and the layout. A client then reports its orientation,
     * and a member that is still untyped asks for a type through setScreenShare.
     */
    public void getGroupMembers() {
        Log.d(TAG, "getGroupMembers");

        RedHorseApplication apl = (RedHorseApplication) getApplication();
        apl.setChangeState(RedHorseApplication.STATE_CONNECT);

        // Header に APIKEY を設定
        HashMap<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("X-Oss-Api-Key", apl.getRequestInfo().getApiKey());

        // JSON生成
        JSONObject json = new JSONObject();
        try {
            json.put("group_id", intentGroupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpManager.Builder.newInstance()
                .setUrl(apl.getSecondSightServerURL() + "/room/get_room_info")
                .setHeaders(headerMap)
                .setJSONObject(json)
                .setTag("TAG_GET_GROUP")
                .setCallback(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "グループ情報取得API 失敗: " + e.toString());

                        // No HTTP code and no detail code are known here, so the dialog shows the
                        // base message without a suffix.
                        showErrorDialog(DLG_TAG_ERR_GET_ROOM_INFO, 0, "");

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String responseBody = response.body().string();
                            Log.d(TAG, "グループ情報取得API 成功: " + responseBody);

                            try {

                                JSONObject json = new JSONObject(responseBody);
                                JSONArray jsonArray = json.getJSONArray("members");
                                String newClientParticipantId = "";
                                int otherMemberType = -1;
                                // Entries whose member_type is missing, empty or the text "null"
                                // are skipped. When several members are clients, the last one in
                                // the array wins, and the entry whose participant_id equals ours
                                // sets mMemberType.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String memberType = jsonArray.getJSONObject(i).getString("member_type");
                                    if (memberType != null && !memberType.isEmpty() && !memberType.equals("null")) {
                                        otherMemberType = Integer.parseInt(memberType);
                                        if (otherMemberType == MultiEndpointActivity.this.TYPE_CLIENT) {
                                            newClientParticipantId = jsonArray.getJSONObject(i).getString("participant_id");
                                        }
                                        if (jsonArray.getJSONObject(i).getString("participant_id").equals(intentParticipantId)) {
                                            mMemberType = otherMemberType;
                                        }
                                    }
                                }
                                Log.e(TAG, "old client : " + mClientParticipantId);
                                Log.e(TAG, "new client : " + newClientParticipantId);
                                // Only a changed client id resets the annotation buttons, clears
                                // the layout flag, rebuilds the views and dismisses the progress
                                // dialog; an unchanged client leaves them as they are.
                                if (!mClientParticipantId.equals(newClientParticipantId)) {
                                    // 注釈ボタンの状態をリセットする.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnRemoteReset(null, false);
                                        }
                                    });
                                    // A client has nobody to annotate, so its target is dropped;
                                    // an operator gets the new client assigned during the layout
                                    // update.
                                    if (mMemberType == TYPE_CLIENT) {
                                        annotatingParticipant = null;
                                    }
                                    mClientParticipantId = newClientParticipantId;
                                    annotating = false;
                                    updateRemoteViewsLayout();
                                    dismissDlgFragment(DLG_TAG_PROGRESS);
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "グループ情報取得API 失敗: " + e.toString());

                                showErrorDialog(DLG_TAG_ERR_GET_ROOM_INFO, 0, "");
                            }

                            if (mMemberType == TYPE_CLIENT) {
                                sendGroupsNotice(DATA_KIND_SCREEN_ORIENTATION);
                            }

                            // Once this member is client or operator, the launch member type has
                            // been used up. An untyped member calls setScreenShare: for example, a
                            // launch type of 1 is sent as the first update, the reply leads to
                            // another fetch, and that fetch finds this member as client.
                            if (mMemberType == TYPE_CLIENT || mMemberType == TYPE_OPERATOR) {
                                intentMemberType = -1;
                            } else {
                                setScreenShare();
                            }

                        } else {
                            Log.d(TAG, response.toString());

                            // The detail code comes from the custom response header; when the
                            // header is absent it is "", and showErrorDialog then shows the HTTP
                            // code alone.
                            String errorCode = response.header("X-Oss-Error-Code", "");

                            // ポップアップ表示(グループ情報取得エラー)
                            showErrorDialog(DLG_TAG_ERR_GET_ROOM_INFO, response.code(), errorCode);
                            response.close();

                        }
                    }
                })
                .build()
                .postEnqueue();


    }

    /**
     * Picks the member type to request and posts it to room/update_member_type. While this member
     * has no type and a launch type was given, that launch type is used. Otherwise the type is
     * flipped: a client asks for operator, and an operator or untyped member asks for client. On
     * success it notifies peers, clears its own annotations and fetches the member list again.
     */
    public void setScreenShare() {
        Log.d(TAG, "setScreenShare");

        int updateType = TYPE_CLIENT;

        // 指定のメンバータイプがあり、まだ未設定の場合はそれを使う.
        if (intentMemberType != -1 && mMemberType != TYPE_CLIENT && mMemberType != TYPE_OPERATOR) {
            updateType = intentMemberType;
        } else {
            // メンバータイプを切り替える.
            if (mMemberType == TYPE_CLIENT) {
                updateType = TYPE_OPERATOR;
            } else {
                updateType = TYPE_CLIENT;
            }
        }

        RedHorseApplication apl = (RedHorseApplication) getApplication();

        // Header に APIKEY を設定
        HashMap<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("X-Oss-Api-Key", apl.getRequestInfo().getApiKey());

        // JSON生成
        JSONObject json = new JSONObject();
        try {
            json.put("group_id", intentGroupId);
            json.put("member_type", updateType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpManager.Builder.newInstance()
                .setUrl(apl.getSecondSightServerURL() + "/room/update_member_type")
                .setHeaders(headerMap)
                .setJSONObject(json)
                .setTag("TAG_UPDATE_MEMBER_TYPE")
                .setCallback(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "メンバータイプ更新API 失敗: " + e.toString());

                        // The progress dialog that the share button opened is closed before the
                        // error dialog appears.
                        dismissDlgFragment(DLG_TAG_PROGRESS);

                        showErrorDialog(DLG_TAG_ERR_UPDATE_MEMBER_TYPE, 0, "");

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String responseBody = response.body().string();
                            Log.d(TAG, "メンバータイプ更新API 成功: " + responseBody);

                            // Peers get an UPDATE notice so that they fetch the new member types
                            // too. The own paint and pointer on the old target are cleared before
                            // the fresh member list arrives.
                            sendGroupsNotice(DATA_KIND_UPDATE);
                            if (paint != null) {
                                paint.clear(annotatingParticipant);
                            }
                            if (sticker != null) {
                                sticker.hide(annotatingParticipant);
                            }

                            getGroupMembers();
                        } else {
                            Log.e(TAG, "メンバータイプ更新API 失敗: " + response.toString());

                            dismissDlgFragment(DLG_TAG_PROGRESS);

                            String errorCode = response.header("X-Oss-Error-Code", "");

                            // ポップアップ表示(メンバータイプ更新エラー)
                            showErrorDialog(DLG_TAG_ERR_UPDATE_MEMBER_TYPE, response.code(), errorCode);
                            response.close();

                        }
                    }
                })
                .build()
                .postEnqueue();
    }

    /**
     * Shows a non-cancelable alert whose title and message depend on the tag. It is posted to the
     * main looper, so callers on any thread can use it.
     */
    private void showErrorDialog(String dialog_tag, int errorCode, String errorResp) {
        String title = "";
        String msg = "";

        switch (dialog_tag) {
            case DLG_TAG_ERR_GET_ROOM_INFO:
                title = getString(R.string.err_titile_get_room_info);
                msg = getString(R.string.err_msg_get_room_info);
                break;
            case DLG_TAG_ERR_UPDATE_MEMBER_TYPE:
                title = getString(R.string.err_titile_update_member_type);
                msg = getString(R.string.err_msg_update_member_type);
                break;
            default:
                break;
        }

        // The message gets a suffix. For example, a 403 with detail "1000" gives "msg(403:1000)"
        // plus the duplication note on a new line. A 500 with no detail gives "msg(500)", and a
        // code of 0 with no detail gives no suffix.
        if (!TextUtils.isEmpty(errorResp)) {
            //カスタムヘッダーから取得された場合

            msg = msg + "(" + errorCode + ":" + errorResp + ")";

        } else if (errorCode != 0) {
            //エラー内容が取得できない場合でもエラーコードはポップアップ内に表示する(code == 0 の場合は意味がないためコードは付けない)

            msg = msg + "(" + errorCode + ")";
        }

        // Code が 403 かつ詳細コードが 1000 の場合はメッセージを追加
        if(errorCode == 403 && errorResp.equals("1000")) {
            msg +="\n"+getString(R.string.err_msg_room_duplication);
        }

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", msg);

        final AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setCancelable(false);

        // ダイアログ表示
        final String dialogTag = dialog_tag;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.show(getFragmentManager(), dialogTag, args, null);
            }
        });

    }

    /**
     * Sends one data message of the given kind to each participant that has a renderer entry, so
     * members without a view receive nothing. It does nothing until the data channel exists, and a
     * failed send is logged while the loop goes on.
     */
    private void sendGroupsNotice(int code) {

        if (data == null) {
            return;
        }

        String toSend = String.format("%s loves \uD83C\uDF63", Build.DEVICE);

        // An orientation notice carries "0" for landscape or "1" for portrait. Every other kind
        // carries a text with the device name, which the UPDATE receiver decodes but does not
        // read.
        if (code == DATA_KIND_SCREEN_ORIENTATION) {
            toSend = Integer.toString(mCurrentScreenOrientation);
        } else {
            toSend = String.format("%sさんが最後の更新", Build.DEVICE);
        }

        Log.d(TAG, String.format("send: %s, code: %d", toSend, code));

        try {
            synchronized (mLockObj) {
                for (int i = 0; i < mRendererInfos.size(); i++) {
                    RendererInfo info = mRendererInfos.get(i);
                    Participant participant = info.participant;
                    jp.co.telvezo.omp.Error error = data.send(new Participant[]{participant}, code, toSend.getBytes("UTF-8"));
                    if (error != jp.co.telvezo.omp.Error.OK) {
                        Log.e(TAG, String.format("data.send() failed(%s).", error));
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private Bitmap mMuteBitmap;

    /**
     * Builds a bitmap of the local preview's current size, stores a copy in mMuteBitmap and
     * returns the bitmap it built; later calls return the stored copy. The video-mute button posts
     * it to mSignal in place of camera frames.
     */
    private Bitmap getMuteBitmap() {
        if (mMuteBitmap != null) {
            return mMuteBitmap;
        }
        final int width = mLocalTextureView.getWidth();
        final int height = mLocalTextureView.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, width, height, new android.graphics.Paint());
        mMuteBitmap = Bitmap.createBitmap(bitmap);
        return bitmap;
    }

    /**
     * Undoes what onCreate and adjustAudioIo set up: it unregisters the phone listener, stops the
     * fade timer, closes the reconnect dialog, resets audio routing and disconnects the SDK.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        // 着信を監視しているリスナー登録解除
        PhoneStateUtils.Companion.unregisterListener(getApplicationContext(), mPhoneStateListener);

        // Cancelling the timer stops any pending FadeoutTask from posting alpha events after the
        // activity is gone.
        cancelTimer();

        if (mReconnectingDialog != null) {
            if (mReconnectingDialog != null && mReconnectingDialog.isShowing()) {
                mReconnectingDialog.dismiss();
            }
            mReconnectingDialog = null;
        }

        // Leaves the in-call audio mode and the Bluetooth SCO link that adjustAudioIo sets.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            setStartingBluetoothHeadset(false, am);
            am.setMode(AudioManager.MODE_NORMAL);
        }

        if (omp != null) {
            omp.disconnect();
        }

        super.onDestroy();
    }

    /**
     * The headset receiver is registered only while the activity is resumed; onPause unregisters
     * it, so the two calls must stay paired.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        // イヤホンの接続を監視
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mHeadsetReceiver, filter);

        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        // イヤホンの接続を監視しているリスナー登録解除
        unregisterReceiver(mHeadsetReceiver);

        super.onPause();
    }

    @Override
    protected void handleUIEvent(int what, Bundle param) {
        Log.d(TAG, "handleUIEvent");
        switch (what) {
            case WHAT_SHOW_OTHER_USERS:
                break;
            case WHAT_SHOW_PROGRESS:
                String msg = param.getString(DLG_HANDLE_KEY_MSG);

                ProgressDialogFragment pd = new ProgressDialogFragment();
                pd.setCancelable(false);
                pd.show(getFragmentManager(), DLG_TAG_PROGRESS, msg);

                break;
            case WHAT_ALPHA_OVERLAY: {
                float f = mTextChatLayout.getAlpha() - 0.2f;
                if (f >= 0) {
                    mTextChatLayout.setAlpha(f);
                } else {
                    hideChatMessage();
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Disconnects before the default back handling finishes the activity; the reconnect dialog's
     * cancel paths come here as well.
     */
    @Override
    public void onBackPressed() {
        disconnect();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        // 画面の向きが変わったときのみの処理を行う.
        // カメラプレビューの破棄は onSurfaceTextureDestroyed にある
        if (convertScreenOrientation(newConfig.orientation) != mCurrentScreenOrientation) {
            Log.d(TAG, "Previous screen orientation: " + mCurrentScreenOrientation + ", Current screen orientation: " + convertScreenOrientation(newConfig.orientation));
            mCurrentScreenOrientation = convertScreenOrientation(newConfig.orientation);
            mScreenRotated = true;
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Adds an HTTP proxy from the proxy field to an OkHttp builder. When the proxy has a user
     * name, a proxy authenticator answers proxy challenges with Basic credentials in
     * Proxy-Authorization. Without a host name the builder is returned unchanged.
     */
    private OkHttpClient.Builder addProxy(OkHttpClient.Builder builder) {
        if (proxy != null && proxy.hostName != null) {
            builder = builder.proxy(new java.net.Proxy(java.net.Proxy.Type.HTTP,
                    new InetSocketAddress(proxy.hostName, proxy.port)));
            if (proxy.userName != null) {
                builder = builder.proxyAuthenticator(new Authenticator() {
                    @Override
                    public Request authenticate(Route route, Response response) throws IOException {
                        String credential = Credentials.basic(proxy.userName, proxy.password);
                        return response.request().newBuilder().header("Proxy-Authorization", credential).build();
                    }
                });
            }
        }
        return builder;
    }

    /**
     * Button handler. Paint, sticker and control route through btnRemoteReset with the inverted
     * selection. Mute flips its selection only when the SDK accepts the change. Speaker flips and
     * then reroutes audio. Share shows progress and requests the other member type.
     */
    private View.OnClickListener btnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_camera_change:
                    // 前面/背面カメラを切り替える
                    mUseBackCamera = !mUseBackCamera;
                    // The camera is released and reopened so that the flipped mUseBackCamera takes
                    // effect before the preview restarts.
                    releasePreview();
                    openCamera();
                    startPreview();
                    break;
                case R.id.button_control:
                    btnRemoteReset(mControlButton, !view.isSelected());
                    break;
                case R.id.button_exit:
                    onBackPressed();
                    break;
                case R.id.button_mute:
                    if (videoChat == null) {
                        return;
                    }
                    if (videoChat.setLocalPrimaryAudioTrackEnabled(!view.isSelected()) == jp.co.telvezo.omp.Error.OK) {
                        view.setSelected(!view.isSelected());
                    }
                    break;
                case R.id.button_paint:
                    btnRemoteReset(mPaintButton, !view.isSelected());
                    break;
                case R.id.button_palette:
                    setPaintColor();
                    break;
                case R.id.button_share:
                    showProgress(getString(R.string.message_dialog_rtc_switching));
                    setScreenShare();
                    break;
                case R.id.button_speaker:
                    view.setSelected(!view.isSelected());
                    adjustAudioIo();
                    break;
                case R.id.button_sticker:
                    btnRemoteReset(mStickerButton, !view.isSelected());
                    break;
                case R.id.button_video_mute:
                    // Deselecting stops the preview, posts the mute bitmap once and hides the
                    // local view. Because onCameraPreviewFrame skips while the button is
                    // deselected, no camera frames follow. Selecting restarts the preview and
                    // shows the view.
                    view.setSelected(!view.isSelected());
                    if (!view.isSelected()) {
                        // 動画停止中はミュート用の画像を送る
                        stopPreview();
                        if (mSignal != null) {
                            mSignal.postFrame(getMuteBitmap(), 0, System.nanoTime());
                        }
                        mLocalTextureView.setVisibility(View.INVISIBLE);
                        break;
                    }
                    startPreview();
                    mLocalTextureView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * SDK lifecycle callbacks. onCreate stores the instance and calls connect. A final disconnect
     * finishes the activity on the UI thread. Reconnecting clears all renderer entries and shows
     * the reconnect dialog once.
     */
    private Omp.ICallback ompCallback = new Omp.ICallback() {
        @Override
        public jp.co.telvezo.omp.Error onCreate(Omp o) {
            omp = o;

            connect();

            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onDestroy() {
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onConnected() {
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onDisconnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onReconnecting() {
            Log.d(TAG, "onReconnecting");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mReconnectingDialog != null && !mReconnectingDialog.isShowing()) {
                        clearRenderers();
                        mReconnectingDialog.setMessage(getString(R.string.message_dialog_rtc_is_disconnected));
                        mReconnectingDialog.show();
                    }
                }
            });
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onError(Omp.Reason reason) {
            return jp.co.telvezo.omp.Error.OK;
        }
    };

    /**
     * Room callbacks. Entering dismisses the reconnect dialog and starts video chat, a new
     * participant triggers a fresh member list, and a leaving participant has its annotations and
     * renderer removed.
     */
    private RoomClient.ICallback roomClientCallback = new RoomClient.ICallback() {
        @Override
        public jp.co.telvezo.omp.Error onCreate(RoomClient rc) {
            roomClient = rc;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onDestroy() {
            return jp.co.telvezo.omp.Error.OK;
        }

        // Besides logging, this restores the session after a reconnect. The video capturer is
        // attached before videoChat.connect, so local frames have a source once media flows.
        @Override
        public jp.co.telvezo.omp.Error onEntered(Participant me,
                                               Participant[] others,
                                               RoomClient.Protocol[] protocols) {
            Log.d(TAG, "[onEntered]");

            Log.d(TAG, "me {");
            debugLog(me, "  ");
            Log.d(TAG, "}");

            Log.d(TAG, String.format("participants(%d) [", others.length));
            for (int i = 0; i < others.length; i++) {
                Log.d(TAG, String.format("  participants[%d] {", i));
                debugLog(others[i], "    ");
                Log.d(TAG, "  }");
            }
            Log.d(TAG, "}");

            Log.d(TAG, String.format("protocols(%d) [", protocols.length));
            for (int i = 0; i < protocols.length; i++) {
                Log.d(TAG, String.format("  protocols[%d] {", i));
                debugLog(protocols[i], "    ");
                Log.d(TAG, "  }");
            }
            Log.d(TAG, "}");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After a reconnect, a former client is set to operator so that
                    // setScreenShare's flip requests client again. That flip applies even when a
                    // launch member type is set, because mMemberType is no longer untyped.
                    if (mReconnectingDialog != null && mReconnectingDialog.isShowing()) {
                        mReconnectingDialog.dismiss();
                        if (mMemberType == TYPE_CLIENT) {
                            // 切断前が client の場合、client として復帰させる
                            mMemberType = TYPE_OPERATOR;
                            setScreenShare();
                        }
                    }
                }
            });

            if (videoChat != null) {
                videoChat.setCapturer(mVideoCapturer);
                jp.co.telvezo.omp.Error error = videoChat.connect();
                if (error != jp.co.telvezo.omp.Error.OK) {
                    Log.e(TAG, String.format("videoChat.connect() failed(%s).", error));
                }
            }

            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onFailedToEnter(String roomId, long ecode) {
            Log.d(TAG, "[onFailedToEnter]");
            Log.d(TAG, String.format("roomId: %s", roomId));
            Log.d(TAG, String.format("ecode: %d", ecode));
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onExited(String roomId) {
            Log.d(TAG, "[onExited]");
            Log.d(TAG, String.format("roomId: %s", roomId));
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onFailedToExit(String roomId, long ecode) {
            Log.d(TAG, "[onFailedToExit]");
            Log.d(TAG, String.format("roomId: %s", roomId));
            Log.d(TAG, String.format("ecode: %d", ecode));
            return jp.co.telvezo.omp.Error.OK;
        }

        // A newcomer can change who is client, so the member list is fetched again.
        @Override
        public jp.co.telvezo.omp.Error onIncoming(Participant participant) {
            Log.d(TAG, "[onIncoming]");
            debugLog(participant, "");

            getGroupMembers();

            return jp.co.telvezo.omp.Error.OK;
        }

        // The leaving participant's strokes and pointer are cleared through the same callbacks
        // that remote clear and hide messages use. When the client leaves, all buttons, the layout
        // flag and all entries are reset; then its own entry is removed if video chat exists.
        @Override
        public jp.co.telvezo.omp.Error onOutgoing(Participant participant) {
            Log.d(TAG, "[onOutgoing]");
            debugLog(participant, "");

            paintCallback.onClear(participant);
            stickerCallback.onHide(participant);

            if (participant.getIdInRoom().equals(mClientParticipantId)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // すべてのボタンを解除する
                        mPaintButton.setSelected(false);
                        mStickerButton.setSelected(false);
                        mPaletteButton.setVisibility(View.INVISIBLE);
                    }
                });
                annotating = false;
                clearRenderers();
            }

            if (videoChat != null) {
                removeRenderer(participant);
            }

            return jp.co.telvezo.omp.Error.OK;
        }

        // Only logs the notification, its recipients and its protocols.
        @Override
        public jp.co.telvezo.omp.Error onNotify(Participant from,
                                              Participant[] to,
                                              RoomClient.Protocol[] protocols) {
            Log.d(TAG, "[onNotify]");

            Log.d(TAG, "from {");
            debugLog(from, "  ");
            Log.d(TAG, "}");

            Log.d(TAG, String.format("to(%d) [", to.length));
            for (int i = 0; i < to.length; i++) {
                Log.d(TAG, String.format("  to[%d] {", i));
                debugLog(to[i], "    ");
                Log.d(TAG, "  }");
            }
            Log.d(TAG, "}");

            Log.d(TAG, String.format("protocols(%d) [", protocols.length));
            for (int i = 0; i < protocols.length; i++) {
                Log.d(TAG, String.format("  protocols[%d] {", i));
                debugLog(protocols[i], "    ");
                Log.d(TAG, "  }");
            }
            Log.d(TAG, "}");

            return jp.co.telvezo.omp.Error.OK;
        }
    };

    /**
     * Paint callbacks. Incoming strokes are drawn on the renderer that getPaintRenderer finds for
     * the sender, and each change requests a new camera render so the overlay updates.
     */
    private Paint.ICallback paintCallback = new Paint.ICallback() {
        @Override
        public jp.co.telvezo.omp.Error onCreate(Paint p) {
            paint = p;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onDestroy() {
            paint = null;
            return jp.co.telvezo.omp.Error.OK;
        }

        // Requests from others to start a paint session are answered by setting the MutableBoolean
        // cancel to true.
        @Override
        public jp.co.telvezo.omp.Error onStarted(Participant from, MutableBoolean cancel) {
            cancel.value = true;
            return jp.co.telvezo.omp.Error.OK;
        }

        // Peer's answer to our paint.start. Acceptance turns paint mode on and the other two modes
        // off, and a refusal only clears paint mode; the layout is updated either way.
        @Override
        public jp.co.telvezo.omp.Error onResponse(Participant from, boolean accept) {
            annotatingPaint = accept;
            if (annotatingPaint) {
                annotatingSticker = false;
                annotatingControl = false;
            }
            updateRemoteViewsLayout();
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onPress(
                Participant from, Paint.Position position, Paint.Style style) {
            PaintRenderer renderer = getPaintRenderer(from);
            if (renderer == null) {
                Log.w(TAG, String.format("cannot find PaintRenderer for %s.", from.getIdInRoom()));
                return jp.co.telvezo.omp.Error.OK;
            }
            // Unpacks the RGBA colour byte by byte into 0 to 1 floats. For example, 0xFF8000FF
            // becomes (1.0, about 0.502, 0.0, 1.0).
            renderer.setColor(
                    ((style.color >> 24) & 0xff) / 255.0f,
                    ((style.color >> 16) & 0xff) / 255.0f,
                    ((style.color >> 8) & 0xff) / 255.0f,
                    (style.color & 0xff) / 255.0f);
            // Positions are normalised by the sender's area: x = 320 in w = 640 becomes 0.5.
            renderer.press((float) position.x / position.w, (float) position.y / position.h);
            mCameraCaptureSession.requestRender();
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onMove(Participant from, Paint.Position position) {
            PaintRenderer renderer = getPaintRenderer(from);
            if (renderer == null) {
                Log.w(TAG, String.format("cannot find PaintRenderer for %s.", from.getIdInRoom()));
                return jp.co.telvezo.omp.Error.OK;
            }
            renderer.move((float) position.x / position.w, (float) position.y / position.h);
            mCameraCaptureSession.requestRender();
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onRelease(Participant from, Paint.Position position) {
            PaintRenderer renderer = getPaintRenderer(from);
            if (renderer == null) {
                Log.w(TAG, String.format("cannot find PaintRenderer for %s.", from.getIdInRoom()));
                return jp.co.telvezo.omp.Error.OK;
            }
            renderer.release((float) position.x / position.w, (float) position.y / position.h);
            mCameraCaptureSession.requestRender();
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onClear(Participant from) {
            PaintRenderer renderer = getPaintRenderer(from);
            if (renderer == null) {
                Log.w(TAG, String.format("cannot find PaintRenderer for %s.", from.getIdInRoom()));
                return jp.co.telvezo.omp.Error.OK;
            }
            renderer.clear();
            mCameraCaptureSession.requestRender();
            return jp.co.telvezo.omp.Error.OK;
        }
    };

    /**
     * Sticker callbacks, drawn as the pointer renderer of the sender. Requests from others to
     * start are cancelled, and our own start takes effect through onResponse.
     */
    private Sticker.ICallback stickerCallback = new Sticker.ICallback() {
        @Override
        public jp.co.telvezo.omp.Error onCreate(Sticker s) {
            sticker = s;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onDestroy() {
            sticker = null;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onStarted(
                Participant from,
                Sticker.Preload[] preloads,
                MutableBoolean cancel) {
            cancel.value = true;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onResponse(Participant from, boolean accept) {
            annotatingSticker = accept;
            if (annotatingSticker) {
                annotatingPaint = false;
                annotatingControl = false;
            }
            updateRemoteViewsLayout();
            return jp.co.telvezo.omp.Error.OK;
        }

        // Makes the sender's pointer visible and hands the raw position and area to the renderer,
        // then asks the camera session for a new render.
        @Override
        public jp.co.telvezo.omp.Error onShow(
                Participant from, Sticker.Position position, String alias) {
            PointRenderer renderer = getPointRenderer(from);
            if (renderer == null) {
                Log.w(TAG, String.format("cannot find PointRenderer for %s.", from.getIdInRoom()));
                return jp.co.telvezo.omp.Error.OK;
            }
            renderer.show();
            renderer.setPosition(position.x, position.y, position.w, position.h);
            mCameraCaptureSession.requestRender();
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onHide(Participant from) {
            PointRenderer renderer = getPointRenderer(from);
            if (renderer == null) {
                Log.w(TAG, String.format("cannot find PointRenderer for %s.", from.getIdInRoom()));
                return jp.co.telvezo.omp.Error.OK;
            }
            renderer.hide();
            mCameraCaptureSession.requestRender();
            return jp.co.telvezo.omp.Error.OK;
        }
    };

    /**
     * Injects pointer events built from incoming remote-control mouse messages.
     */
    Instrumentation mInstrumentation = new Instrumentation();
    /**
     * Remote-control callbacks. Incoming start requests are cancelled, the peer's answer sets
     * control mode, mouse messages become injected touches, and wheel and key messages are only
     * logged.
     */
    private RemoteControl.ICallback remoteControlCallback = new RemoteControl.ICallback() {
        @Override
        public jp.co.telvezo.omp.Error onCreate(RemoteControl rc) {
            remoteControl = rc;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onDestroy() {
            remoteControl = null;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onStarted(Participant from, MutableBoolean cancel) {
            cancel.value = true;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onResponse(Participant from, boolean accept) {
            annotatingControl = accept;
            if (annotatingControl) {
                annotatingPaint = false;
                annotatingSticker = false;
            }
            updateRemoteViewsLayout();
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onMouse(Participant from, RemoteControl.Mouse mouse) {
            Log.d(TAG, String.format(
                    "onMouse(w: %d, h: %d, x: %d, y: %d, button: %s, state: %s)",
                    mouse.w, mouse.h,
                    mouse.x, mouse.y,
                    mouse.button.toString(),
                    mouse.state.toString()));

            final float dw = (float) mouse.w;
            final float dh = (float) mouse.h;
            final float dx = (float) mouse.x;
            final float dy = (float) mouse.y;
            final float vw = (float) getWindow().getDecorView().getWidth();
            final float vh = (float) getWindow().getDecorView().getHeight();
            // Maps the sender's area onto the decor view size. For example, x = 320 in w = 640 on
            // a 1080 px wide window gives 540.
            final float x = dx / dw * vw;
            final float y = dy / dh * vh;
            final long t = SystemClock.uptimeMillis();
            int kind;
            switch (mouse.state) {
                case DOWN:
                    kind = MotionEvent.ACTION_DOWN;
                    break;
                case UP:
                    kind = MotionEvent.ACTION_UP;
                    break;
                default:
                    kind = MotionEvent.ACTION_MOVE;
                    break;
            }
            // Each event is obtained with a down time of now and an event time 100 ms later. Any
            // mouse state other than DOWN or UP is sent as a move.
            MotionEvent event = MotionEvent.obtain(t, t + 100, kind, x, y, 0);
            try {
                // Injecting into windows outside this app needs a system permission and throws
                // SecurityException, which is logged here instead of ending the callback.
                mInstrumentation.sendPointerSync(event);
            } catch (SecurityException e) {
                Log.w(TAG, "SecurityException occured in sendPointerSync.", e);
            }
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onWheel(Participant from, RemoteControl.Wheel wheel) {
            Log.d(TAG, String.format("onWheel(delta: %d)", wheel.delta));
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onKey(Participant from, RemoteControl.Key key) {
            Log.d(TAG, String.format("onKey(state: %s, code: %x)", key.state.toString(), key.code));
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onFinished(Participant from) {
            return jp.co.telvezo.omp.Error.OK;
        }
    };

    /**
     * Video-chat callbacks. onCreate applies the intent's media settings and installs the renderer
     * factory. onConnected syncs mute and audio routing, then notifies peers. A DISCONNECTED state
     * shows the reconnect dialog.
     */
    private VideoChat.ICallback videoChatCallback = new VideoChat.ICallback() {
        @Override
        public jp.co.telvezo.omp.Error onCreate(VideoChat vc) {
            videoChat = vc;
            videoChat.setProxy(proxy);
            videoChat.setSendVideoEnabled(intentVideoEnabled);
            videoChat.setReceiveVideoEnabled(true);
            videoChat.setSendAudioEnabled(intentAudioEnabled);
            videoChat.setReceiveAudioEnabled(true);
            // Only "VP8", "H.264" and "VP9" select a codec; any other string is logged and no
            // codec is set here.
            if (intentVideoCodec.equals("VP8")) {
                videoChat.setVideoCodec(VideoChat.VideoCodec.VP8);
            } else if (intentVideoCodec.equals("H.264")) {
                videoChat.setVideoCodec(VideoChat.VideoCodec.H264);
            } else if (intentVideoCodec.equals("VP9")) {
                videoChat.setVideoCodec(VideoChat.VideoCodec.VP9);
            } else {
                Log.w(TAG, String.format("unknown video codec: %s", intentVideoCodec));
            }
            try {
                // A missing or non-numeric bitrate makes parseInt throw NumberFormatException, and
                // 0 is passed instead; the same holds for the audio bitrate below.
                videoChat.setVideoBitRate(Integer.parseInt(intentVideoBitrate));
            } catch (NumberFormatException e) {
                videoChat.setVideoBitRate(0);
            }
            videoChat.setAudioCodec(VideoChat.AudioCodec.OPUS);
            try {
                videoChat.setAudioBitRate(Integer.parseInt(intentAudioBitrate));
            } catch (NumberFormatException e) {
                videoChat.setAudioBitRate(0);
            }
            videoChat.setRendererFactory(mVideoRendererFactory);
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onDestroy() {
            videoChat = null;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onConnected() {
            // The microphone state follows the mute button, whose selection means the track is
            // sent.
            if (videoChat != null && mMuteButton != null) {
                videoChat.setLocalPrimaryAudioTrackEnabled(mMuteButton.isSelected());
            }
            adjustAudioIo();
            updateRemoteViewsLayout();

            // Peers are told to fetch the member list again, and a client also sends its
            // orientation, so operators can lay out its video.
            sendGroupsNotice(DATA_KIND_UPDATE);

            if (mMemberType == TYPE_CLIENT) {
                sendGroupsNotice(DATA_KIND_SCREEN_ORIENTATION);
            }

            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onDisconnected() {
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onSFUClientID(VideoChat.SFUClientID[] ids) {
            Log.d(TAG, "onSFUClientID");
            for (int i = 0; i < ids.length; i++) {
                Log.d(TAG, String.format("participant: %s", ids[i].participant.getIdInRoom()));
                Log.d(TAG, String.format("sfuClientID: %s", ids[i].sfuClientID));
                Log.d(TAG, String.format("participant.idInSFU: %s", ids[i].participant.getIdInSFU()));
            }
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onStateChanged(
                VideoChat.State previousState,
                VideoChat.State currentState) {
            Log.d(TAG, String.format(
                    "onStateChanged(%d -> %d)",
                    previousState.getId(),
                    currentState.getId()));

            // Same handling as ompCallback.onReconnecting; the isShowing check keeps the two paths
            // from showing the dialog twice.
            if (currentState == VideoChat.State.DISCONNECTED) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mReconnectingDialog != null && !mReconnectingDialog.isShowing()) {
                            clearRenderers();
                            mReconnectingDialog.setMessage(getString(R.string.message_dialog_rtc_is_disconnected));
                            mReconnectingDialog.show();
                        }
                    }
                });
            }
            return jp.co.telvezo.omp.Error.OK;
        }
    };

    /**
     * Data callbacks. onCreate stores the channel that sendGroupsNotice needs, and onReceived
     * dispatches each message by kind.
     */
    private Data.ICallback dataCallback = new Data.ICallback() {
        @Override
        public jp.co.telvezo.omp.Error onCreate(Data d) {
            data = d;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onDestroy() {
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onReceived(Participant from, int kind, byte[] data) {
            Log.d(TAG, "data received.");
            switch (kind) {
                // Chat text arrives as UTF-8 bytes and is shown with full opacity, which restarts
                // the 10 s fade delay.
                case DATA_KIND_CHAT_RECEIVE:
                    try {
                        String text = new String(data, "UTF-8");
                        showChatMessage(text);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                case DATA_KIND_CHAT_CANCEL:
                    cancelChatMessage();
                    break;
                case DATA_KIND_PREVIEW_ZOOM_RESET:
                    zoomResetPreview();
                    break;
                case DATA_KIND_PREVIEW_ZOOM_IN:
                    zoomInPreview();
                    break;
                case DATA_KIND_PREVIEW_ZOOM_OUT:
                    zoomOutPreview();
                    break;
                // The payload text is decoded but not used; only the arrival matters, which starts
                // a member-list fetch on the UI thread.
                case DATA_KIND_UPDATE: {

                    try {
                        String text = new String(data, "UTF-8");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // メンバー情報を取得し直す.
                                getGroupMembers();
                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case DATA_KIND_SCREEN_ORIENTATION: {
                    Log.d(TAG, "DATA_SCREEN_ORIENTATION received");

                    try {
                        String text = new String(data, "UTF-8");

                        int nScreenOrientationNew = Integer.parseInt(text);
                        Log.d(TAG, String.format("NEW DATA_SCREEN_ORIENTATION: %d", nScreenOrientationNew));

                        // Only a value that differs from the last received one produces a toast,
                        // updates mReceivedScreenOrientation and rebuilds the layout on the UI
                        // thread.
                        if (mReceivedScreenOrientation != nScreenOrientationNew) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (nScreenOrientationNew == SCREEN_ORIENTATION_PORTRAIT) {
                                        Toast.makeText(getApplicationContext(), "クライアントの縦向きで画面が回転しました。", Toast.LENGTH_SHORT).show();
                                    } else if (nScreenOrientationNew == SCREEN_ORIENTATION_LANDSCAPE) {
                                        Toast.makeText(getApplicationContext(), "クライアントの横向きで画面が回転しました。", Toast.LENGTH_SHORT).show();
                                    }
                                    mReceivedScreenOrientation = Integer.parseInt(text);
                                    updateRemoteViewsLayout();
                                }
                            });
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                default:
                    Log.d(TAG, String.format("unknown data kind: %d", kind));
                    break;
            }
            return jp.co.telvezo.omp.Error.OK;
        }
    };

    /**
     * Gives the SDK a renderer for each new video track and records which participant and view it
     * belongs to.
     */
    private Rtc.IVideoRendererFactory mVideoRendererFactory = new Rtc.IVideoRendererFactory() {
        // Resolves the track to its stream id and then to the participant with that SFU id. Its
        // own stream gets no renderer, and when all four views are taken it also returns null.
        @Override
        public Rtc.IVideoRenderer getRenderer(String videoTrackId) {
            MutableString s = new MutableString("");
            videoChat.getStreamIdFromTrackId(videoTrackId, s);
            Participant participant = getParticipantFromSfuId(s.value);
            if (participant == roomClient.getMe()) {
                // エコーさせない.
                return null;
            }
            final int index = getNextRemoteViewIndex();
            if (index < 0) {
                Log.e(TAG, "failed to find empty view.");
                return null;
            }
            final RtcVideoFrameView view = mRemoteViews[index];
            RendererInfo info = new RendererInfo();
            // Anonymous renderer bound to one view and participant through init, because an
            // anonymous class has no constructor.
            info.renderer = new Rtc.IVideoRenderer() {
                private RtcVideoFrameView view;
                private Participant participant;

                @Override
                public void renderFrame(RtcVideoFrame frame) {
                    // Only frames of the current client are posted, so other participants' views
                    // stay blank. The client's frame size is kept for getTouchRect.
                    if(participant != null && participant.getIdInRoom().equals(mClientParticipantId)){
                        // クライアント側の解像度を取得し、当該解像度でアノテーションの範囲を作成する
                        if(mClientScreenSize.width != frame.getWidth()){
                            mClientScreenSize.width = frame.getWidth();
                        }
                        if(mClientScreenSize.height != frame.getHeight()){
                            mClientScreenSize.height = frame.getHeight();
                        }
                        view.postFrame(frame);
                    }

                }

                public Rtc.IVideoRenderer init(RtcVideoFrameView f, Participant p) {
                    view = f;
                    participant = p;

                    return this;
                }
            }.init(view, participant);
            info.participant = participant;
            info.view = view;
            // The paint and point renderers at the view's index (its tag) are this participant's,
            // so annotations from them land on their own overlay. They are looked up when used,
            // because a render restart rebuilds them.
            // mRendererInfos is read from UI, camera and SDK callbacks, so every access takes
            // mLockObj.
            synchronized (mLockObj) {
                // The entry takes the view slot that getNextRemoteViewIndex reported free, and the
                // layout update that follows shows it.
                mRendererInfos.add(info);
            }

            updateRemoteViewsLayout();
            return info.renderer;
        }

        // Track removal is not handled here; entries leave mRendererInfos through removeRenderer
        // in onOutgoing and through clearRenderers.
        @Override
        public void removeRenderer(String videoTrackId) {
        }
    };


    /**
     * Keeps the first six characters for logging: "abcdefgh" becomes "abcdef...", while a token of
     * six or fewer characters is returned whole.
     */
    private String maskToken(String token) {
        if (token.length() <= 6) {
            return token;
        }
        return String.format("%s...", token.substring(0, 6));
    }

    /**
     * Every Configuration orientation other than landscape, including square and undefined, maps
     * to portrait.
     */
    private int convertScreenOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return SCREEN_ORIENTATION_LANDSCAPE;
        }
        return SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * For each camera frame, while video is selected and a signal exists, draws the visible chat
     * overlay into the frame and posts it.
     */
    @Override
    public void onCameraPreviewFrame(Bitmap bitmap) {
        if (mSignal != null && mVideoMuteButton.isSelected()) {
            Bitmap sendBitmap = createSendBitmap(bitmap);
            mSignal.postFrame(sendBitmap, 0, System.nanoTime());
        }
    }

    /**
     * Starts the preview at the local view's current size, but only for a client with video
     * selected; operators never send a camera preview.
     */
    private void startPreview() {
        // Client かつ動画送信が有効な場合のみプレビューを開始する
        if (mMemberType == TYPE_CLIENT && mVideoMuteButton.isSelected()) {
            startPreview(mLocalTextureView.getWidth(), mLocalTextureView.getHeight());
        }
    }

    private void connect() {
        if (omp == null) {
            Log.e(TAG, "omp == null");
            return;
        }
        omp.enablePaint(paintCallback);
        omp.enableSticker(stickerCallback);
        omp.enableRemoteControl(remoteControlCallback);
        omp.enableVideoChat(videoChatCallback);
        omp.enableData(dataCallback);

        final String roomServerUrl = "wss://" + intentRoomServerHost + "/api/room/websocket";
        omp.connect(roomServerUrl, proxy, intentRoomId, intentParticipantId, intentToken);
    }

    /**
     * Marks the result as OK, resets the annotation buttons and sessions, blocks the calling
     * thread for 100 ms and then disconnects the SDK.
     */
    private void disconnect() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        setResult(RESULT_OK, new Intent());
        btnRemoteReset(null, false);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (omp != null) {
            omp.disconnect();
        }
    }

    /**
     * Logs the room id, the SFU id and the capabilities of a participant, with the capabilities
     * joined by ", ".
     */
    private void debugLog(Participant participant, String indent) {
        Log.d(TAG, String.format(
                "%sid(room): %s",
                indent,
                participant.getIdInRoom()));
        Log.d(TAG, String.format(
                "%sid(SFU): %s",
                indent,
                participant.getIdInSFU()));
        {
            StringBuilder builder = new StringBuilder();
            Capability[] capabilities = participant.getCapabilities();
            boolean first = true;
            for (Capability c : capabilities) {
                if (first == false) {
                    builder.append(", ");
                }
                builder.append(c.toString());
                first = false;
            }
            Log.d(TAG, String.format(
                    "%scapabilities: [ %s ]",
                    indent,
                    builder.toString()));
        }
    }

    private void debugLog(RoomClient.Protocol protocol, String indent) {
        Log.d(TAG, String.format(
                "%s%s",
                indent,
                protocol == null ? "null" : protocol.toString()));
    }

    /**
     * Reroutes audio when ACTION_HEADSET_PLUG reports state 0 (unplugged); state 1 (plugged) is
     * only logged.
     */
    private class HeadSetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        // ヘッドセットが抜かれたときの処理
                        Log.d(TAG, "Headset is unplugged");
                        adjustAudioIo();
                        break;
                    case 1:
                        // ヘッドセットが刺されたときの処理
                        Log.d(TAG, "Headset is plugged");
                        break;
                    default:

                }
            }
        }
    }

    /**
     * Clears all three annotation buttons, the palette and all modes, and clears our paint and
     * pointer on the current target. With a non-null button it then applies isSelect to it and
     * starts the matching SDK session on annotatingParticipant. The mode stays off until the
     * peer's onResponse accepts.
     */
    private void btnRemoteReset(ImageButton button, boolean isSelect) {
        mPaintButton.setSelected(false);
        mStickerButton.setSelected(false);
        mControlButton.setSelected(false);
        mPaletteButton.setVisibility(View.INVISIBLE);

        annotatingControl = false;
        annotatingPaint = false;
        annotatingSticker = false;

        // remote 側のペイントアニメーション初期化
        if (paint != null) {
            paint.clear(annotatingParticipant);
        }
        if (sticker != null) {
            sticker.hide(annotatingParticipant);
        }
        // Only the paint session shows the palette. The sticker session starts with an empty
        // preload array.
        if (button != null) {
            button.setSelected(isSelect);
            // 選択されてる場合
            if (mPaintButton.isSelected()) {
                paint.start(annotatingParticipant);
                mPaletteButton.setVisibility(View.VISIBLE);
            }
            if (mStickerButton.isSelected()) {
                int size = 0;
                Sticker.Preload[] preload = new Sticker.Preload[size];
                sticker.start(annotatingParticipant, preload);
            }

            if (mControlButton.isSelected()) {
                remoteControl.start(annotatingParticipant);
            }
        }
    }

    /**
     * Moves to the next colour in colorList, wrapping after the last one: with four colours, index
     * 3 goes to 0 and -1 goes to 0. It then packs the hex into mPaintColor and tints the palette
     * button.
     */
    private void setPaintColor() {
        int tmp = 0;
        for (int i = 0; i < colorList.length; i++) {
            if (i == mPaintColorNum) {
                if (i == colorList.length - 1) {
                    tmp = 0;
                } else {
                    tmp = i + 1;
                }
            }
        }
        mPaintColorNum = tmp;
        String hex = colorList[mPaintColorNum];
        int all = 0;
        // "#FF8000" gives 0xFF << 24 | 0x80 << 16 | 0x00 << 8 | 0xFF, which is 0xFF8000FF.
        all |= Integer.parseInt(hex.substring(1, 3), 16) << 24;
        all |= Integer.parseInt(hex.substring(3, 5), 16) << 16;
        all |= Integer.parseInt(hex.substring(5), 16) << 8;
        all |= 0xff;
        mPaintColor = all;
        mPaletteButton.getBackground().setColorFilter(Color.parseColor(colorList[mPaintColorNum]), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Does nothing while the progress fragment is showing; otherwise the dialog is shown through
     * sendUIEvent and handleUIEvent.
     */
    private void showProgress(String msg) {
        if (isDlgFragmentShowing(DLG_TAG_PROGRESS)) {
            return;
        }

        // メッセージ表示
        Bundle args = new Bundle();
        args.putString(DLG_HANDLE_KEY_MSG, msg);

        sendUIEvent(WHAT_SHOW_PROGRESS, args);
    }


    /**
     * Marks the view tags of all entries as used and returns the lowest free index; when tags 0
     * and 2 are taken it returns 1, and when all four are taken it returns -1.
     */
    private int getNextRemoteViewIndex() {
        boolean[] used = new boolean[mRemoteViewsCount];
        Arrays.fill(used, false);
        synchronized (mLockObj) {
            final int count = mRendererInfos.size();
            for (int i = 0; i < count; i++) {
                RendererInfo info = mRendererInfos.get(i);
                int index = (int) info.view.getTag();
                used[index] = true;
            }
        }
        for (int i = 0; i < mRemoteViewsCount; i++) {
            if (used[i] == false) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the entry whose view has this tag, or null when that view is not assigned.
     */
    private RendererInfo getRendererInfo(int viewIndex) {
        synchronized (mLockObj) {
            for (RendererInfo info : mRendererInfos) {
                if ((int) info.view.getTag() == viewIndex) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Matches participants by reference, so only the instance stored by the renderer factory is
     * found; when none matches it logs and returns null.
     */
    private RendererInfo getRendererInfo(Participant participant) {
        synchronized (mLockObj) {
            for (RendererInfo info : mRendererInfos) {
                if (info.participant == participant) {
                    return info;
                }
            }
        }
        Log.w(TAG, String.format("cannot find RendererInfo for %s.", participant.getIdInRoom()));
        return null;
    }

    /**
     * Returns the local renderer when the participant is roomClient.getMe(), and otherwise the
     * renderer at the participant's view tag. It returns null when the participant has no entry,
     * and an array slot may also be null outside onRenderStart and onRenderStop.
     */
    private PaintRenderer getPaintRenderer(Participant participant) {
        if (participant == roomClient.getMe()) {
            return mLocalPaintRenderer;
        }
        RendererInfo info = getRendererInfo(participant);
        if (info == null) {
            return null;
        }
        return mPaintRenderers[(int) info.view.getTag()];
    }

    private PointRenderer getPointRenderer(Participant participant) {
        if (participant == roomClient.getMe()) {
            return mLocalPointRenderer;
        }
        RendererInfo info = getRendererInfo(participant);
        if (info == null) {
            return null;
        }
        return mPointRenderers[(int) info.view.getTag()];
    }

    /**
     * Checks this member first and then the other participants by SFU id; it returns null when
     * none matches.
     */
    private Participant getParticipantFromSfuId(String sfuId) {
        if (roomClient.getMe().getIdInSFU().equals(sfuId)) {
            return roomClient.getMe();
        }
        Participant[] others = roomClient.getOtherParticipants();
        for (Participant other : others) {
            if (other.getIdInSFU().equals(sfuId)) {
                return other;
            }
        }
        return null;
    }

    /**
     * Removes only the first entry for the participant and updates the layout while still holding
     * the lock. The break also keeps the loop from indexing past the shortened list.
     */
    private void removeRenderer(Participant toRemove) {
        synchronized (mLockObj) {
            int count = mRendererInfos.size();
            for (int i = 0; i < count; i++) {
                RendererInfo info = mRendererInfos.get(i);
                if (info.participant == toRemove) {
                    mRendererInfos.remove(i);
                    updateRemoteViewsLayout();
                    break;
                }
            }
        }
    }

    /**
     * Drops every entry, for example during reconnects or when the client leaves, so that the
     * views are assigned again when the tracks return.
     */
    private void clearRenderers() {
        synchronized (mLockObj) {
            mRendererInfos.clear();
            updateRemoteViewsLayout();
        }
    }

    /**
     * Layout work waiting for the preview to stop; onCameraStatus runs it once and clears it.
     */
    private Runnable mOnPreviewStopped = null;

    /**
     * On the stop-preview status, runs the pending layout work on the UI thread and clears it, so
     * each stop runs that work at most once.
     */
    @Override
    public void onCameraStatus(int status) {
        // 3: プレビュー停止
        if (status == CameraCaptureSession.CAMERA_STATUS_STOP_PREVIEW) {
            if (mOnPreviewStopped != null) {
                runOnUiThread(mOnPreviewStopped);
                mOnPreviewStopped = null;
            }
        }
    }

    /**
     * Applies the role-dependent button set, the stroke size and the view arrangement. While the
     * views are already built, the preview is stopped first, and the work runs from onCameraStatus
     * followed by startPreview. Otherwise the work runs on the UI thread at once.
     */
    private void updateRemoteViewsLayout() {
        Runnable remaining = new Runnable() {
            @Override
            public void run() {
                synchronized (mLockObj) {

                    // Clients get the camera controls and no annotation or share buttons.
                    // Operators get paint, sticker and share. An untyped member keeps the current
                    // visibilities.
                    if (mMemberType == TYPE_CLIENT) {
                        mPaletteButton.setVisibility(View.INVISIBLE);
                        mPaintButton.setVisibility(View.INVISIBLE);
                        mStickerButton.setVisibility(View.INVISIBLE);
                        
                        mCameraChangeButton.setVisibility(View.VISIBLE);
                        mCameraChangeButton.setEnabled(intentVideoEnabled);

                        mVideoMuteButton.setVisibility(View.VISIBLE);
                        mVideoMuteButton.setEnabled(intentVideoEnabled);

                        mShareButton.setVisibility(View.INVISIBLE);
                        // With fewer than two cameras there is nothing to switch to, so the
                        // camera-change button is disabled.
                        if (mCameraChangeButton.isEnabled()) {
                            if (Camera.getNumberOfCameras() < 2) {
                                // カメラが複数なければ変更ボタンを非アクティブに変更する
                                mCameraChangeButton.setEnabled(false);
                            }
                        }

                    } else if (mMemberType == TYPE_OPERATOR) {
                        mPaintButton.setVisibility(View.VISIBLE);
                        mStickerButton.setVisibility(View.VISIBLE);

                        mCameraChangeButton.setVisibility(View.INVISIBLE);
                        mVideoMuteButton.setVisibility(View.INVISIBLE);

                        mShareButton.setVisibility(View.VISIBLE);
                    }

                    int orientation = getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mPaintSize = PAINT_SIZE_PORTRAIT;
                    } else {
                        mPaintSize = PAINT_SIZE_LANDSCAPE;
                    }

                    // On the one device model that DeviceUtils checks here, the speaker button is
                    // disabled while no Bluetooth headset is connected.
                    if (DeviceUtils.isVuzixM300()) {
                        if (!isBluetoothHeadsetConnected()) {
                            // M300 でヘッドセットが接続されていない場合は
                            // スピーカーボタンを押下させない
                            mSpeakerButton.setEnabled(false);
                        }
                    }

                    int fw = mFrameLayout.getWidth();
                    int fh = mFrameLayout.getHeight();
                    int lw;
                    int lh;


                    // Check Operator
                    operatorButtonEnabled = false;

                    // The children are rebuilt only when the layout flag is clear: the four remote
                    // views are added, and a client adds its local preview last, so it is drawn
                    // over them at full frame size.
                    if (!annotating) {
                        mVideosLayout.removeAllViews();
                        for (int i = 0; i < mRemoteViewsCount; i++) {
                            mVideosLayout.addView(mRemoteViews[i]);
                        }
                        // Client の場合のみ、自画面を映す
                        if (mMemberType == TYPE_CLIENT) {
                            lw = fw;
                            lh = fh;
                            mVideosLayout.addView(mLocalTextureView);
                            ViewGroup.LayoutParams lp = mLocalTextureView.getLayoutParams();
                            lp.width = lw;
                            lp.height = lh;
                            mLocalTextureView.setLayoutParams(lp);

                            mLocalTextureView.setVisibility(mVideoMuteButton.isSelected() ? View.VISIBLE : View.INVISIBLE);
                            // The video button stays selected only when video was enabled at
                            // launch and the button was already selected.
                            mVideoMuteButton.setSelected(intentVideoEnabled && mVideoMuteButton.isSelected());
                        }

                        annotating = true;
                    }

                    // All remote views are hidden first. For an operator only the client's view is
                    // shown full frame, and it also becomes the annotation target.
                    for (int i = 0; i < mRemoteViewsCount; i++) {
                        mRemoteViews[i].setVisibility(View.INVISIBLE);
                    }
                    final int count = mRendererInfos.size();
                    for (int i = 0; i < count; i++) {
                        RendererInfo info = mRendererInfos.get(i);

                        // View情報
                        View view = info.view;
                        Participant participant = info.participant;

                        // Check Operator
                        if(participant != null) {
                            if (participant.getIdInRoom().equals(mClientParticipantId) &&
                                    mMemberType == TYPE_OPERATOR ) {
                                operatorButtonEnabled = true;

                                // Operator の場合は、client の映像を全面に表示する
                                annotatingParticipant = participant;
                                ViewGroup.LayoutParams lp = view.getLayoutParams();
                                lp.width = fw;
                                lp.height = fh;
                                view.setLayoutParams(lp);
                                view.setVisibility(View.VISIBLE);

                                // The touch area is the client frame fitted into the frame layout,
                                // so operator touches map onto the client's picture.
                                mTouchRect = getTouchRect(mClientScreenSize, new Size(fw, fh));
                            }
                        }
                    }

                    // Annotation buttons are usable only while an operator sees a client; the mute
                    // button follows the launch audio setting.
                    mPaintButton.setEnabled(operatorButtonEnabled);
                    mStickerButton.setEnabled(operatorButtonEnabled);
                    mControlButton.setEnabled(operatorButtonEnabled);
                    mMuteButton.setEnabled(intentAudioEnabled);
                }
            }
        };

        // While the flag is true the preview is stopped before the views are changed, and the
        // pending runnable restarts it afterwards.
        if (annotating) {
            mOnPreviewStopped = new Runnable() {
                @Override
                public void run() {
                    remaining.run();
                    startPreview();
                }
            };
            stopPreview();
        } else {
            runOnUiThread(remaining);
        }
    }

    /**
     * Returns true only when a default Bluetooth adapter exists and reports the headset profile as
     * connected.
     */
    private boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Log.d(TAG, "BluetoothAdapter is not found.");
            return false;
        } else if (mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED) {
            return true;
        }

        return false;
    }

    /**
     * Turns Bluetooth SCO routing on or off. If the audio manager throws NullPointerException, the
     * speakerphone is turned on unless a wired headset is plugged in.
     */
    private void setStartingBluetoothHeadset(boolean startBluetoothSco, AudioManager audioManager) {

        if (audioManager == null) {
            Log.e(TAG, "Error, audioManager must be not null.");
            return;
        }

        try {
            if (startBluetoothSco) {
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
            } else {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
        }
    }

    /**
     * Puts audio into in-call mode, unmutes the microphone and picks the output. A wired headset
     * wins over Bluetooth, and either one is used only while the speaker button is deselected.
     * Tablets always force the speaker on and return before the volume step.
     */
    private void adjustAudioIo(){
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            Log.e(TAG, "Failed to Context#getSystemService(Context.AUDIO_SERVICE)");
            return;
        }

        if (am.getMode() != AudioManager.MODE_IN_CALL) {
            am.setMode(AudioManager.MODE_IN_CALL);
        }

        boolean micMuted = am.isMicrophoneMute();
        Log.d(TAG, "AudioManager#isMicrophoneMute(): " + micMuted);
        if (micMuted) {
            am.setMicrophoneMute(false);
        }

        // A wired headset with the speaker off also stops Bluetooth SCO, so that output goes to
        // the wire.
        if (am.isWiredHeadsetOn() && (!mSpeakerButton.isSelected())) {
            Log.d(TAG, "Wired Headset ON");
            am.setSpeakerphoneOn(false);

            if (isBluetoothHeadsetConnected()) {
                setStartingBluetoothHeadset(false, am);
            }
        } else if (isBluetoothHeadsetConnected() && (!mSpeakerButton.isSelected())) {
            Log.d(TAG, "Bluetooth Headset ON");
            am.setSpeakerphoneOn(false);
            setStartingBluetoothHeadset(true, am);
        } else {
            Log.d(TAG, "Speakerphone ON");
            // On tablets the speaker button is selected and the speakerphone turned on regardless
            // of the earlier choice. Phones follow the button's selection.
            if ( getResources().getBoolean(R.bool.isTablet) ) {
                Log.d(TAG, "isTablet");
                mSpeakerButton.setSelected(true);
                am.setSpeakerphoneOn(true);
                return;
            } else {
                am.setSpeakerphoneOn(mSpeakerButton.isSelected());
            }
        }
        // On the device models that DeviceUtils checks here, call volume is raised to its maximum.
        if (DeviceUtils.isTelepathyJapan() || DeviceUtils.isVuzixM100()) {
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

        }
    }

    /**
     * Fits the client frame into the layout and centres it. For a 640x480 frame in 1920x1080, the
     * rates are 3 and 2.25, the smaller is used, and the result is 1440x1080 at x = 240, y = 0. A
     * zero width or height on either size yields an all-zero rectangle.
     */
    private Rect getTouchRect(Size viewSize, Size screenSize) {
        Rect ret = new Rect();

        if ((viewSize.width == 0.0) || (viewSize.height == 0.0)
                || (screenSize.width == 0.0) || (screenSize.height == 0.0)) {
            return ret;
        }

        // クライアント画像に対する表示領域の幅/高さの比
        float widthRate = (float) screenSize.width / (float)  viewSize.width;
        float heightRate = (float) screenSize.height / (float)  viewSize.height;

        // ここで比率は、もっとも小さい方を採用する
        double aspectRate = Math.min(widthRate, heightRate) * 1;

        // クライアント画像サイズに対するアノテーション操作エリアサイズ
        // X,Y : Viewエリアの中央位置(切り捨て)
        ret.width = (int) (viewSize.width * aspectRate);
        ret.height = (int) (viewSize.height * aspectRate);
        ret.x = (int) (screenSize.width - ret.width) / 2;
        ret.y = (int) (screenSize.height - ret.height) / 2;

        return ret;
    }

    /**
     * Moves to the first step above the current scale and passes it to the camera; at 3.0 or more
     * nothing changes. For example, 1.0 becomes 1.5 and setZoom gets 150.
     */
    private void zoomInPreview() {
        if (PREVIEW_SCALE_MAX <= mPreviewScale) {
            return;
        }
        // 現在より 1 段階大きい倍率にする
        for (int i = 0; i < SCALES.length; i++) {
            if (mPreviewScale < SCALES[i]) {
                mPreviewScale = SCALES[i];
                break;
            }
        }
        mCameraCaptureSession.setZoom(Math.round(mPreviewScale * 100.0f));
    }

    /**
     * Moves to the closest step below the current scale; at 1.0 or less nothing changes. For
     * example, 2.5 becomes 2.0 and setZoom gets 200.
     */
    private void zoomOutPreview() {
        if (mPreviewScale <= PREVIEW_SCALE_MIN) {
            return;
        }
        // 現在より 1 段階小さい倍率にする
        for (int i = SCALES.length - 1; i >= 0; i--) {
            if (mPreviewScale > SCALES[i]) {
                mPreviewScale = SCALES[i];
                break;
            }
        }
        mCameraCaptureSession.setZoom(Math.round(mPreviewScale * 100.0f));
    }

    /**
     * Returns the camera to the minimum scale of 1.0, which is a setZoom value of 100.
     */
    private void zoomResetPreview() {
        mPreviewScale = PREVIEW_SCALE_MIN;
        mCameraCaptureSession.setZoom(Math.round(PREVIEW_SCALE_MIN * 100.0f));
    }

    /**
     * Reacts to phone calls: accepting an incoming call disconnects the session, and refusing one
     * leaves the session running.
     */
    private final PhoneStateUtils.IListener mPhoneStateListener = new PhoneStateUtils.IListener() {
        @Override
        public void onAccept() {
            // 着信に応答した場合は切断
            disconnect();
        }

        @Override
        public void onRefuse() {
            /* Do Nothing */
        }
    };

    /**
     * Turns touches on a remote view into paint, sticker or remote-control messages for the
     * participant shown in that view. Coordinates are taken relative to mTouchRect and sent with
     * its size, so touches outside the rectangle give negative or oversized values. Returning true
     * keeps the move and up events of the gesture coming.
     */
    private View.OnTouchListener videoOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // RemoteView先のイベントを基準にペインティングアニメーションを実現する
            int viewIndex = (int) view.getTag();

            // The log line shows the touch normalised by the view size, which can differ from what
            // is sent when mTouchRect is smaller than the view.
            Log.d(TAG, String.format("onTouch[%d]; %f, %f",
                    viewIndex,
                    motionEvent.getX() / (float) view.getWidth(),
                    motionEvent.getY() / (float) view.getHeight()));
            if (viewIndex == mLocalViewTag) {
                // 自画面は処理をしない
                return false;
            }
            RendererInfo info = getRendererInfo(viewIndex);
            if (info == null) {
                // 表示されていないView
                return false;
            }
            // While operator buttons are off, each touch runs a layout update, which can bring in
            // the client view and enable the buttons.
            if (!operatorButtonEnabled) {
                updateRemoteViewsLayout();
            }
            annotatingParticipant = info.participant;

            float x = motionEvent.getX() - mTouchRect.x;
            float y = motionEvent.getY() - mTouchRect.y;
            float w = (float)mTouchRect.width;
            float h = (float)mTouchRect.height;
            Paint.Position position = new Paint.Position((long) w, (long) h, (long) x, (long) y);
            Paint.Style style = new Paint.Style(Paint.Shape.LINE, mPaintColor, mPaintSize);
            Sticker.Position stickerPos = new Sticker.Position((long) w, (long) h, (long) x, (long) y);
            RemoteControl.Mouse mouse = new RemoteControl.Mouse((long) w, (long) h, (long) x, (long) y, RemoteControl.MouseButton.LEFT, RemoteControl.MouseState.UP);

            // Only the active mode sends anything. The sticker is shown again on down, move and up
            // alike, so the pointer follows the finger and stays where it is lifted.
            final int action = motionEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (annotatingPaint) paint.press(annotatingParticipant, position, style);
                    if (annotatingSticker) {
                        sticker.show(annotatingParticipant, stickerPos, "test_alias");
                    }

                    if (annotatingControl) {
                        mouse.state = RemoteControl.MouseState.DOWN;
                        remoteControl.mouse(annotatingParticipant, mouse);
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    if (annotatingPaint) paint.release(annotatingParticipant, position);
                    if (annotatingSticker) {
                        sticker.show(annotatingParticipant, stickerPos, "test_alias");
                    }

                    if (annotatingControl) {
                        mouse.state = RemoteControl.MouseState.UP;
                        remoteControl.mouse(annotatingParticipant, mouse);
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (annotatingPaint) paint.move(annotatingParticipant, position);
                    if (annotatingSticker) {
                        sticker.show(annotatingParticipant, stickerPos, "test_alias");
                    }

                    if (annotatingControl) {
                        mouse.state = RemoteControl.MouseState.MOVE;
                        remoteControl.mouse(annotatingParticipant, mouse);
                    }

                    break;
            }

            return true;
        }
    };

    /**
     * Shows the text at full opacity on the UI thread, mirrors it to the application's control
     * extension when one exists, and restarts the fade timer.
     */
    private void showChatMessage(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextChatMessage.setText(text);
                mTextChatLayout.setAlpha(1.0f);

                RedHorseApplication apl = (RedHorseApplication) getApplication();
                RedHorseControlExtension extension = apl.getSmartEyeglassControl();
                if (extension != null) {
                    // SmartEyeglassへメッセージを送る
                    extension.showMessageOnSmartEyeglass(text);
                }
                startTimer();
            }
        });
    }

    /**
     * Sets the overlay to fully transparent and hides the mirrored message. createSendBitmap stops
     * drawing the overlay once its alpha is 0.
     */
    private void hideChatMessage() {
        // テキストを隠す
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextChatLayout.setAlpha(0.0f);

                // SmartEyeglassに送ったメッセージを隠す
                RedHorseApplication apl = (RedHorseApplication) getApplication();
                RedHorseControlExtension extension = apl.getSmartEyeglassControl();
                if (extension != null) {
                    extension.hideMessageOnSmartEyeglass();
                }
            }
        });
    }

    /**
     * Stops the fade timer before hiding, so no later tick acts on the hidden overlay.
     */
    private void cancelChatMessage() {
        cancelTimer();
        hideChatMessage();
    }

    /**
     * Any earlier timer is cancelled, so a new message restarts the wait.
     */
    private void startTimer() {
        //残っているTaskは破棄
        cancelTimer();

        //Task
        mAlphaTimer = new Timer();
        // The first fade tick comes 10 000 ms after the message and then every 100 ms.
        mAlphaTimer.schedule(new FadeoutTask(), 10000L, 100L);
    }

    private void cancelTimer() {
        if (mAlphaTimer != null) {
            mAlphaTimer.cancel();
            mAlphaTimer = null;
        }
    }

    /**
     * Runs on the Timer's thread and only queues WHAT_ALPHA_OVERLAY, so the alpha change happens
     * in handleUIEvent.
     */
    public class FadeoutTask extends TimerTask {

        @Override
        public void run() {

            //フェードアウト処理
            sendUIEvent(WHAT_ALPHA_OVERLAY);
        }
    }

    /**
     * Returns the frame unchanged while the overlay is fully transparent. Otherwise it draws the
     * overlay into that same bitmap and returns it.
     */
    private Bitmap createSendBitmap(Bitmap bitmap) {
        if (mTextChatLayout.getAlpha() <= 0.0f) {
            return bitmap;
        }

        Canvas canvas = new Canvas(bitmap);
        drawDialog(canvas);
        return bitmap;
    }

    /**
     * Snapshots the chat layout into an ARGB_4444 bitmap and draws it scaled into the frame,
     * centred near the bottom edge. The scale is the smaller of the frame-to-layout width and
     * height ratios, so the box keeps its on-screen proportions.
     */
    private void drawDialog(Canvas canvas) {
        int canvas_w = canvas.getWidth();
        int canvas_h = canvas.getHeight();
        int view_w = mVideoLayout.getWidth();
        int view_h = mVideoLayout.getHeight();
        int dialog_w = mTextChatLayout.getWidth();
        int dialog_h = mTextChatLayout.getHeight();
        // For a 640x360 frame and a 1920x1080 layout, the ratio is 1/3, so a 900x150 box becomes
        // 300x50.
        float ratio = Math.min((float) canvas_w / (float) view_w, (float) canvas_h / (float) view_h);

        int scaled_dialog_w = Math.round((float) dialog_w * ratio);
        int scaled_dialog_h = Math.round((float) dialog_h * ratio);

        // generate dialog bitmap
        Bitmap bmp = Bitmap.createBitmap(dialog_w, dialog_h, Bitmap.Config.ARGB_4444);

        Canvas layout = new Canvas(bmp);
        mTextChatLayout.draw(layout);


        // The edge margin scales by the same ratio: 48 px becomes 16 px.
        int margin = Math.round((int) getResources().getDimension(R.dimen.room_overlay_edge_margin) * ratio);
        // draw scaled dialog bitmap
        if(mBmpRect == null){
            mBmpRect = new RectF();
        }
        // Continuing the example: left = (640 - 300) / 2 = 170, right = 470, bottom = 360 - 16 =
        // 344, top = 294.
        mBmpRect.left   = (canvas_w - scaled_dialog_w) / 2;
        mBmpRect.right  = (canvas_w + scaled_dialog_w) / 2;
        mBmpRect.bottom = canvas_h - margin;
        mBmpRect.top    = mBmpRect.bottom - scaled_dialog_h;
        canvas.drawBitmap(bmp, null, mBmpRect, null);
    }

    /**
     * Returning true with nothing added gives an empty options menu; the two overrides below also
     * just return true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }


    /**
     * Binds a video-track renderer to the participant and view it draws. The participant can be
     * null when no participant matched the SFU id, and the view's tag is the index for the paint
     * and point renderers.
     */
    private class RendererInfo {
        Rtc.IVideoRenderer renderer;
        Participant participant;
        RtcVideoFrameView view;
    }
}

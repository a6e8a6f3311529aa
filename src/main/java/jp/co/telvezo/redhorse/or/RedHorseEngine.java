/*
 * Extends the core remote-session engine with this app's behaviour: it builds the text chat, file
 * transfer, URL push, voice and drawing/pointer components and routes their events to one
 * IRedHorseEngineListener. Incoming chat text is checked first for an embedded command token (zoom
 * or a direction), and otherwise it is parsed into a plain message or a question. Outgoing yes/no
 * replies and photo sends are posted to the engine thread through runOnEngineThread. Photo sending
 * is tracked by an atomic flag that sendPhotoFile sets and that a queue failure or the file
 * reader's close clears, while received files land in a cache subfolder whose latest path is kept
 * for the completion callback. The voice callback switches audio between wired headset, Bluetooth
 * SCO and speaker, registering a broadcast receiver in onCreate that onDestroy unregisters.
 */
package jp.co.telvezo.redhorse.or;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telvezo.oda.inapp.IBitmapProvider;
import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.common.EchoBuilderDefault;
import jp.co.telvezo.orcp1.common.Filex;
import jp.co.telvezo.orcp1.common.FilexCallback;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.common.RtcAudioRendererSamples;
import jp.co.telvezo.orcp1.common.RtcAudioRendererSpec;
import jp.co.telvezo.orcp1.common.RtcCallback;
import jp.co.telvezo.orcp1.host.Input;
import jp.co.telvezo.orcp1.host.InputCallback;
import jp.co.telvezo.orcp1.host.SupportLog;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.orcp1.host.Textchat;
import jp.co.telvezo.orcp1.host.TextchatCallback;
import jp.co.telvezo.orcp1.host.Timer;
import jp.co.telvezo.orcp1.host.TimerBuilderDefault;
import jp.co.telvezo.orcp1.host.UrlPush;
import jp.co.telvezo.orcp1.host.UrlPushCallback;
import jp.co.telvezo.ore1.host.widget.IPaintView;
import jp.co.telvezo.ore1.host.widget.IPaintViewCanvas;
import jp.co.telvezo.ore1.host.widget.IPointView;
import jp.co.telvezo.ore1.host.widget.PaintView;
import jp.co.telvezo.ore1.host.widget.PenPath;
import jp.co.telvezo.ore1.host.widget.PointView;
import jp.co.telvezo.ore1.host.widget.PointViewContainerProxy;
import jp.co.telvezo.ore1.host.widget.PointViewContainerViewGroup;
import jp.co.telvezo.orkit.ORCoreEngine;
import jp.co.telvezo.orkit.ORRoomListenerAdaptor;
import jp.co.telvezo.orkit.app.IOREngineBuilder;
import jp.co.telvezo.orkit.app.IORIAEngine;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.util.DeviceUtils;
import jp.co.telvezo.redhorse.util.TextchatUtils;
import jp.co.telvezo.redhorse.util.UserPermissionUtils;

/**
 * Uses _context, runOnEngineThread, the Rtc/Textchat/Filex handle getters, _bitmapProviderProxy
 * and mScale, all declared outside this class; the create* overrides supply the components the
 * engine asks for.
 */
public class RedHorseEngine extends ORREngine implements IORIAEngine {

    private static final String TAG = "RedHorseEngine";

    /**
     * Single receiver of all app-level events; every call site checks it for null, so events that
     * arrive before setListener are dropped.
     */
    private IRedHorseEngineListener _listener = null;
    /**
     * Path of the file most recently opened by createWriter; onRecvStateChanged hands it to onFile
     * when a receive completes, so the writer must exist before that state arrives. It is null
     * until the first receive.
     */
    private String _rcvFilePath = null;
    /**
     * True from the moment sendPhotoFile is called until a queue step fails or the file reader is
     * closed; atomic because it is set on the caller's thread and cleared from the posted engine
     * task or the reader.
     */
    private AtomicBoolean _isSending = new AtomicBoolean(false);

    /**
     * Command tokens look like [?#cmd:rh:zoomin]; the prefix and suffix are stripped literally to
     * leave the command word.
     */
    private final static String _cmdPrefix = "[?#cmd:rh:";
    private final static String _cmdSuffix = "]";
    /**
     * Matches a token anywhere in the message; .* is greedy, so the match runs to the last ']' in
     * the text.
     */
    private final static String _cmdRegex = "\\[\\?#cmd:rh:.*\\]";
    private static final String CMD_ZOOM_IN = "zoomin";
    private static final String CMD_ZOOM_OUT = "zoomout";
    /**
     * A chat body ending in [?] is treated as a question; replies sent by sendYes and sendNo end
     * in [?r] instead, so when received here they fall through to onMessage.
     */
    private static final String _questionSuffix = "[?]";
    private static final String _answerSuffix = "[?r]";
    private final static Pattern _ptnCmd = Pattern.compile(_cmdRegex);

    /**
     * Inflates the two pointer views once, without a parent; the same objects are handed to every
     * PointView this engine creates and removed again in detachPointView.
     */
    public RedHorseEngine(Context context, ORCoreEngine engine, IOREngineBuilder builder) {
        super(context, engine, builder);

        _views = new View[] {
                LayoutInflater.from(context).inflate(R.layout.point_normal, null),
                LayoutInflater.from(context).inflate(R.layout.point_good, null)
        };
    }

    /**
     * Wires both directions: the activity gets a room controller built by this engine, and the
     * engine's host callback is taken from an ORRoomListenerAdaptor built around the activity.
     */
    public void connectEngine(RedHorseRoomActivity activity) {
        activity.setController(createRoomController());
        setHostCallback(new ORRoomListenerAdaptor(activity).getHostCallback());
    }

    public void setListener(IRedHorseEngineListener listener) {
        _listener = listener;
    }

    /**
     * The track change is posted to the engine thread, so it takes effect asynchronously after
     * this method returns.
     */
    public void setMicEnabled(boolean enable) {
        runOnEngineThread(
                new Runnable() {
                    @Override
                    public void run() {
                        getRtcHandle().setLocalPrimaryAudioTrackEnabled(enable);
                    }
                });
    }

    /**
     * The reply text is resolved on the calling thread and tagged with the answer suffix, then
     * sent as UTF-8 chat from the engine thread; for example, if R.string.yes were Yes, the peer
     * would receive Yes[?r].
     */
    public void sendYes() {
        final String yes = _context.getString(R.string.yes) + _answerSuffix;
        runOnEngineThread(
                new Runnable() {
                    @Override
                    public void run() {
                        getTextchatHandle().sendMessageUTF8(yes);
                    }
                });
    }

    /**
     * Same flow as sendYes, using the no string.
     */
    public void sendNo() {
        final String no = _context.getString(R.string.no) + _answerSuffix;
        runOnEngineThread(
                new Runnable() {
                    @Override
                    public void run() {
                        getTextchatHandle().sendMessageUTF8(no);
                    }
                });
    }

    /**
     * Marks sending before the task is posted, so isPhotoSending returns true at once. On the
     * engine thread the four Filex steps run in order and short-circuit: the first false clears
     * the flag and returns without any listener call. On success the listener gets progress 0;
     * later progress comes from the wrapped reader's read and close.
     */
    public void sendPhotoFile(final String filePath) {
        _isSending.set(true);
        runOnEngineThread(
                new Runnable() {
                    @Override
                    public void run() {
                        final Filex filexHandle = getFilexHandle();
                        if (!filexHandle.canOperate(0) ||
                                !filexHandle.queuePush(filePath) ||
                                !filexHandle.canOperate(2) ||
                                !filexHandle.queueCommit()) {
                            _isSending.set(false);
                            return;
                        }

                        if (_listener != null) {
                            _listener.onSenderProgress(0);
                        }
                    }
                });
    }

    //VoIPをOPENし、回線をCONNECTの状態にします
    public boolean acceptFromPeerOpen() {
        // Returns false, after logging, when there is no Rtc handle, when the handle's operation
        // check refuses, or when answer() fails; true only after answer() succeeded.
        final Rtc rtc = getRtcHandle();
        if (rtc == null) {
            Log.e(TAG, "rtc is null");
            return false;
        }

        if (!rtc.canOperate(4)) {
            Log.e(TAG, "Failed to Rtc#canOperate(ANSWER)");
            return false;
        }

        if (!rtc.answer()) {
            Log.e(TAG, "Failed to Rtc#answer()");
            return false;
        }

        return true;
    }

    /**
     * Reads the flag set by sendPhotoFile and cleared on queue failure or reader close.
     */
    public boolean isPhotoSending() {
        return _isSending.get();
    }

    @Override
    protected SparseIntArray setupDesktopDefaultParam(SparseIntArray graphicParam) {
        graphicParam = super.setupDesktopDefaultParam(graphicParam);
        graphicParam.put(1, 1);
        graphicParam.put(2, 60);
        if(DeviceUtils.isTelepathyWalker()) {
            graphicParam.put(4, 65534);
        } else
        if(DeviceUtils.isTelepathyJumpber()) {
            graphicParam.put(4, 32768);
        } else
        if(DeviceUtils.isMoverioBT200()){
            graphicParam.put(4, 32768);
        }
        graphicParam.put(8,
                _context.getResources().getInteger(R.integer.bitmap_provide_interval_millis));
        return graphicParam;
    }

    /**
     * Echo and timer use the library's default builders; support log and system info use project
     * classes built on _context.
     */
    @Override
    public Echo.IBuilder createEchoBuilder() {
        return new EchoBuilderDefault();
    }

    @Override
    public Timer.IBuilder createTimerBuilder() {
        return new TimerBuilderDefault();
    }

    @Override
    public SupportLog.IBuilder createSupportLogBuilder() {
        return new RedHorseSupportLog(_context);
    }

    @Override
    public SysInfo.IBuilder createSysInfoBuilder() {
        return new RedHorseSysInfo(_context);
    }

    @Override
    public UrlPush.IBuilder createUrlPushBuilder() {
        // Each pushed URL is passed unchanged to the listener's onUrl; with no listener it is
        // dropped.
        return new UrlPush.IBuilder() {
            @Override
            public UrlPush.ICallback getCallback() {
                return new UrlPushCallback() {
                    @Override
                    public void onPush(String url) {
                        if (_listener != null) {
                            _listener.onUrl(url);
                        }
                    }
                };
            }

            @Override
            public UrlPush.Param getParam() {
                return new UrlPush.Param();
            }
        };
    }

    /**
     * Maps a command word to a Directions constant by upper-casing it and comparing it with the
     * enum names, so panup or PanUp both select PANUP. Locale.ROOT keeps the case mapping
     * independent of the device language. A word that names no constant, such as spin, is ignored
     * silently.
     */
    private void directionsCallback(final String command) {
        if (_listener == null) {
            return;
        }

        final String command2 = command.toUpperCase(Locale.ROOT);
        for (IRedHorseEngineListener.Directions value : IRedHorseEngineListener.Directions.values()) {
            if (TextUtils.equals(value.name(), command2)) {
                _listener.onDirections(value);
                break;
            }
        }
    }

    @Override
    public Textchat.IBuilder createTextchatBuilder() {
        return new Textchat.IBuilder() {
            @Override
            public Textchat.ICallback getCallback() {
                return new TextchatCallback() {
                    @Override
                    public void onMessage(String message) {
                        // The command pattern is tried first; only messages without a command
                        // token are examined by the chat parser, though a parser is created for
                        // every message.
                        final Matcher matcher = _ptnCmd.matcher(message);
                        final TextchatUtils.ChatParser chatParser = TextchatUtils.createChatParser(message);

                        if (matcher.find()) {
                            // Worked example: go [?#cmd:rh:left] gives the group [?#cmd:rh:left];
                            // stripping the prefix and suffix leaves left, which is neither zoom
                            // word and so goes to directionsCallback, which selects LEFT.
                            final String command =
                                    matcher.group()
                                            .replace(_cmdPrefix, "")
                                            .replace(_cmdSuffix, "");
                            // Zoom words are compared case-sensitively, unlike direction words:
                            // ZoomIn would reach directionsCallback and match no constant.
                            if (TextUtils.equals(command, CMD_ZOOM_IN)) {
                                if (_listener != null) {
                                    _listener.onZoomIn();
                                }
                            } else if (TextUtils.equals(command, CMD_ZOOM_OUT)) {
                                if (_listener != null) {
                                    _listener.onZoomOut();
                                }
                            } else {
                                directionsCallback(command);
                            }
                        } else if (chatParser.find()) {
                            final String body = chatParser.extract();
                            if (_listener != null) {
                                if (body.endsWith(_questionSuffix)) {
                                    // Worked example: body Ready?[?] ends with the suffix,
                                    // lastIndexOf gives 6, and onQuestion receives Ready?. Any
                                    // other body, including yes/no replies ending in [?r], goes to
                                    // onMessage unchanged.
                                    final int index = body.lastIndexOf(_questionSuffix);
                                    final String question = body.substring(0, index);
                                    _listener.onQuestion(question);
                                } else {
                                    _listener.onMessage(body);
                                }
                            }
                        }
                    }
                };
            }

            @Override
            public jp.co.telvezo.orcp1.common.Textchat.TextchatParam getParam() {
                return new jp.co.telvezo.orcp1.common.Textchat.TextchatParam();
            }
        };
    }

    @Override
    public Input.IBuilder createInputBuilder() {
        // Supplies a plain InputCallback with no overrides, so this engine adds no input handling
        // of its own; a new Param is built on each getParam call.
        return new Input.IBuilder() {
            @Override
            public Input.ICallback getCallback() {
                return new InputCallback();
            }

            @Override
            public Input.Param getParam() {
                return new Input.Param(true, true);
            }
        };
    }

    @Override
    public IPaintView createPaintView() {
        // Returns the one canvas created with the engine, so every caller shares the same drawing
        // state.
        return getPaintViewCanvas();
    }

    @Override
    public IPointView createPointView() {
        // Each call builds a new PointView, but hands it the same container proxy and the same two
        // inflated views, plus a Handler bound to the context's main looper.
        return new PointView(
                getPointViewContainerProxy(),
                createPointViews(),
                new Handler(_context.getMainLooper())
        );
    }

    @Override
    public Filex.IBuilder createFilexBuilder() {
        return new Filex.IBuilder() {
            @Override
            public Filex.ICallback getCallback() {
                return new FilexCallback() {
                    @Override
                    public void onRecvStateChanged(final Filex filex, final int id, final int state) {
                        // State 1 triggers acceptReceiving at once, with no further check in this
                        // code; state 8 reports the path stored by createWriter. Every other state
                        // is only logged.
                        Log.d(TAG, String.format("onRecvStateChanged:%d", state));

                        if (state == 1) {
                            getFilexHandle().acceptReceiving();
                        } else if (state == 8) {
                            if (_listener != null) {
                                _listener.onFile(_rcvFilePath);
                            }
                        }
                    }

                    @Override
                    public void onSendStateChanged(final Filex filex, final int id, final int state) {
                        Log.d(TAG, String.format("onSendStateChanged:%d", state));
                        // Logs, then defers to the base callback; sender progress is reported by
                        // the wrapped reader instead.
                        super.onSendStateChanged(filex, id, state);
                    }

                    // File info lists sent by the peer are ignored.
                    @Override
                    public void onRecvFileInfos(Filex filex, Filex.Info[] infos) {
                    }
                };
            }

            @Override
            public Filex.IReaderWriterFactory getFactory() {
                return new Filex.IReaderWriterFactory() {
                    // Received files go to a subfolder of the app cache directory named by the
                    // dir_rcv string resource.
                    private final File _rcvDir =
                            new File(_context.getCacheDir(), _context.getString(R.string.dir_rcv));

                    @Override
                    public String extractFileNameForPeer(String path) {
                        // Keeps everything from the last separator on, so /sdcard/DCIM/a.jpg gives
                        // /a.jpg with its leading separator; a path with no separator makes
                        // lastIndexOf return -1, and substring then throws
                        // StringIndexOutOfBoundsException.
                        final String fileName = path.substring(path.lastIndexOf(File.separator));
                        Log.d(TAG, "extractFileNameForPeer: " + fileName);

                        return fileName;
                    }

                    @Override
                    public Filex.Writer createWriter(String fileName, long length) {
                        // The peer's name is lower-cased and prefixed with the current date-time
                        // string and an underscore, so repeated sends of the same name get
                        // distinct files as long as their timestamps differ.
                        fileName = DeviceUtils.getFormatSysDateString(DeviceUtils.NSEP_DATETIME_FORMAT) + "_" + fileName.toLowerCase(Locale.ROOT);
                        final File file = new File(_rcvDir, fileName);

                        try {
                            // The appended separator makes the prefix test exact: a name that
                            // resolves outside the folder, for example through .. segments, or
                            // into a sibling folder whose name merely starts with the same text,
                            // fails, and createWriter returns null.
                            final String rcvDirPath = _rcvDir.getCanonicalPath() + File.separator;
                            if (!file.getCanonicalPath().startsWith(rcvDirPath)) {
                                return null;
                            }
                            // An existing file with the same name is reused; an IOException from
                            // canonicalisation or creation also returns null, leaving _rcvFilePath
                            // unchanged.
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                        } catch (IOException e) {
                            return null;
                        }

                        // Stored only after all checks pass; the receive-completion branch reads
                        // this field.
                        _rcvFilePath = file.getAbsolutePath();
                        Log.d(TAG, "createWriter: " + _rcvFilePath);
                        return new FilexWriter(_rcvFilePath, length);
                    }

                    @Override
                    public Filex.Reader createReader(String path) {
                        Log.d(TAG, "createReader: " + path);
                        // Wraps the reader so the listener sees progress: the value of
                        // getProgress() before each chunk is read, and 100 once the reader closes,
                        // which also clears the sending flag.
                        return new FilexReader(path) {
                            @Override
                            public byte[] read(int maxLength) {
                                if (_listener != null) {
                                    _listener.onSenderProgress(getProgress());
                                }
                                return super.read(maxLength);
                            }

                            @Override
                            public void close() {
                                super.close();
                                _isSending.set(false);
                                if (_listener != null) {
                                    _listener.onSenderProgress(100);
                                }
                            }
                        };
                    }
                };
            }

            @Override
            public Filex.Param getParam() {
                return new Filex.Param();
            }
        };
    }

    /**
     * Puts the device in communication mode; createRtcCallback calls it before building the
     * callback, and the callback's onDestroy sets the mode back to normal.
     */
    private void adjustAudioSettings() {
        final AudioManager audioManager =
                (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Log.e(TAG, "Failed to get the AudioManager object.");
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    /**
     * Receives raw recorded and played audio from the renderer, together with the sample rate of
     * each buffer.
     */
    public interface VoIPListener {
        void onRecord(byte[] buffer, int samplesPerSec);
        void onPlay(byte[] buffer, int samplesPerSec);
    }
    private VoIPListener mVoipListener = null;
    public void setVoIPListener(VoIPListener listener) {
        mVoipListener = listener;
    }

    /**
     * One renderer instance is set on every Rtc that uses the callback from createRtcCallback; its
     * lifecycle methods only log.
     */
    private final Rtc.IAudioRenderer mAudioRenderer = new Rtc.IAudioRenderer() {
        @Override
        public void audioRendererOnCreate() {
            Log.i(TAG, "audioRendererOnCreate");
        }

        @Override
        public void audioRendererOnDestroy() {
            Log.i(TAG, "audioRendererOnDestroy");
        }

        @Override
        public void audioRendererOnOpen(
                RtcAudioRendererSpec recordSpec, RtcAudioRendererSpec playSpec) {
            Log.i(TAG, String.format("audioRendererOnOpen("
                            + "recordSpec(%d, %d, %d), "
                            + "playSpec(%d, %d, %d)"
                            + ")",
                    recordSpec.bitsPerSample,
                    recordSpec.channels,
                    recordSpec.samplesPerSec,
                    playSpec.bitsPerSample,
                    playSpec.channels,
                    playSpec.samplesPerSec));
        }

        @Override
        public void audioRendererOnClose() {
            Log.i(TAG, "audioRendererOnClose");
        }

        @Override
        public void audioRendererOnRecord(RtcAudioRendererSamples samples) {
            if (mVoipListener != null) {
                // The listener gets its own copy of the buffer, so it may keep or change the array
                // without touching samples.buffer; nothing is copied when no listener is set.
                mVoipListener.onRecord(Arrays.copyOf(samples.buffer, samples.buffer.length), samples.samplesPerSec);
            }
        }

        @Override
        public void audioRendererOnPlay(RtcAudioRendererSamples samples) {
            if (mVoipListener != null) {
                mVoipListener.onPlay(Arrays.copyOf(samples.buffer, samples.buffer.length), samples.samplesPerSec);
            }
        }
    };

    @Override
    public Rtc.ICallback createRtcCallback() {
        adjustAudioSettings();
        return new RtcCallback() {
            // Starts with the wired-headset action only; onCreate adds the SCO action to this same
            // filter just before registering the receiver.
            private final IntentFilter _intentFilter =
                    new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);

            // VOIP音声を流すヘッドセットの切替のため、BroadcastReceiverを登録します
            //   AudioManager.ACTION_HEADSET_PLUG:
            //   　有線ヘッドセットの追加・削除を検知する動作
            //   AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
            //   　BTヘッドセットの追加・削除を検知する動作
            private final BroadcastReceiver _receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any other action is ignored; for the two headset actions the route is
                    // recomputed from the current AudioManager and Bluetooth state, not from the
                    // intent's extras.
                    String action = intent.getAction();
                    if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
                        Log.d(TAG, "onReceive(Intent.ACTION_HEADSET_PLUG)");
                    } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                        Log.d(TAG, "onReceive(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)");
                    } else {
                        return;
                    }

                    final AudioManager audioManager =
                            (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager == null) {
                        Log.i(TAG, "Failed to Context#getSystemService(Context.AUDIO_SERVICE)");
                        return;
                    }

                    adjustAudioIo(audioManager);
                }
            };

            @Override
            public void onCreate(final Rtc rtc) {
                // VOIP自動承諾
                rtc.configureAutoAcceptEnabled(true);

                // 録音権限がある場合のみ自動応答
                if (UserPermissionUtils.hasRecordAudioPermission(_context)) {
                    // Without record-audio permission, auto-answer is not enabled here, and
                    // acceptFromPeerOpen is the method in this class that answers explicitly.
                    rtc.configureAutoAnswerEnabled(true);
                }

                // 音声データをレンダラーで受け取る
                rtc.setAudioRenderer(mAudioRenderer);

                // The receiver registered here is unregistered in onDestroy; Android's
                // unregisterReceiver throws IllegalArgumentException for a receiver that was never
                // registered, so onDestroy relies on onCreate having reached this point.
                _intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                _context.registerReceiver(_receiver, _intentFilter);

                final AudioManager audioManager =
                        (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager == null) {
                    Log.i(TAG, "Failed to Context#getSystemService(Context.AUDIO_SERVICE)");
                    return;
                }

                // A system-wide microphone mute left on elsewhere is cleared so the call can
                // capture audio.
                final boolean micIsMuted = audioManager.isMicrophoneMute();
                Log.d(TAG, "AudioManager#isMicrophoneMute(): " + micIsMuted);
                if (micIsMuted) {
                    audioManager.setMicrophoneMute(false);
                }

                // Initial routing uses the same rules the receiver applies on later headset
                // changes.
                adjustAudioIo(audioManager);

                // 対象端末では通話音量を最大にする。
                if (DeviceUtils.isTelepathyJapan() || DeviceUtils.isVuzixM100()) {
                    // The flags argument 0 changes the volume without showing UI or playing a
                    // sound.
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_VOICE_CALL,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                            0);
                }
            }

            @Override
            public void onDestroy() {
                // Reverses onCreate and adjustAudioSettings: receiver removed, mode back to
                // normal, speakerphone and SCO turned off.
                _context.unregisterReceiver(_receiver);

                final AudioManager audioManager =
                        (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                resetAudioIo(audioManager);
            }

            // Bluetoothヘッドセットが接続されているかチェックします。
            private boolean isBluetoothHeadsetConnected() {
                // Reports connected only when the headset profile state is STATE_CONNECTED; a
                // device with no Bluetooth adapter, where getDefaultAdapter returns null, counts
                // as not connected.
                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null) {
                    Log.d(TAG, "BluetoothAdapter is not found.");
                    return false;
                }
                return (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                        == BluetoothAdapter.STATE_CONNECTED);
            }

            // AudioManagerの設定を変更、BluetoothHeadsetの状態を変更します。
            private void setStartingBluetoothHeadset(final boolean isStart,
                                                     final AudioManager audioManager) {
                if (audioManager == null) {
                    Log.i(TAG, "Error, audioManager must be not null.");
                    return;
                }
                try {
                    if (isStart) {
                        // 接続開始
                        audioManager.setBluetoothScoOn(true);
                        audioManager.startBluetoothSco();
                    } else {
                        // 接続終了
                        audioManager.setBluetoothScoOn(false);
                        audioManager.stopBluetoothSco();
                    }
                } catch (final NullPointerException nullPointerException) {
                    // 例外時は有線ヘッドセットの有無でスピーカー出力を切り替える
                    nullPointerException.printStackTrace();
                    audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
                }
            }

            // ヘッドセットの接続状態に応じて音声入出力を切り替えます
            private void adjustAudioIo(final AudioManager audioManager) {
                if (audioManager == null) {
                    Log.e(TAG, "Error, audioManager must be not null.");
                    return;
                }

                // Priority is wired headset, then Bluetooth, then speaker: with both headsets
                // present, SCO is stopped so audio stays on the wired headset.
                if (audioManager.isWiredHeadsetOn()) {
                    // Wired Headset
                    Log.i(TAG, "Wired Headset ON");
                    audioManager.setSpeakerphoneOn(false);
                    if (isBluetoothHeadsetConnected()) {
                        setStartingBluetoothHeadset(false, audioManager);
                    }
                } else if (isBluetoothHeadsetConnected()) {
                    // Bluetooth Headset
                    Log.i(TAG, "Bluetooth Headset ON");
                    audioManager.setSpeakerphoneOn(false);
                    setStartingBluetoothHeadset(true, audioManager);
                } else {
                    // Speakerphone
                    Log.i(TAG, "Speakerphone ON");
                    audioManager.setSpeakerphoneOn(true);
                }
            }

            // Turns off every route adjustAudioIo may have chosen; it expects a non-null manager,
            // unlike adjustAudioIo, which checks.
            private void resetAudioIo(final AudioManager audioManager) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        };
    }

    /**
     * Guards replacement of the bitmap provider; in this class only setBitmapProvider takes this
     * lock.
     */
    private final Object _bitmapProviderLock = new Object();

    @Override
    public void setBitmapProvider(IBitmapProvider bitmapProvider) {
        synchronized (_bitmapProviderLock) {
            _bitmapProviderProxy.setProvider(bitmapProvider);
        }
    }

    /**
     * Created once with the engine and never replaced, so attachPaintView, createPaintView and
     * setScale all act on the same canvas and the same container proxy.
     */
    private final IPaintViewCanvas _paintViewCanvas = new PenPathPaintViewWrapper(new PenPath());
    private final PointViewContainerProxy _pointViewContainerProxy = new PointViewContainerProxyWrapper();
    private PaintView _paintView = null;

    @Override
    public void attachPaintView(ViewGroup parent) {
        // Any previous PaintView is detached first, so at most one is attached at a time; the new
        // one draws from the shared canvas.
        detachPaintView();

        final Context context = parent.getContext();
        _paintView = new PaintView(context, getPaintViewCanvas(), 2L);
        _paintView.attach(parent);
    }

    @Override
    public void detachPaintView() {
        if (_paintView != null) {
            _paintView.detach();
            _paintView = null;
        }
    }

    @Override
    public void attachPointView(ViewGroup parent) {
        // Detaching first removes the pointer views from any earlier container before the proxy is
        // pointed at the new parent.
        detachPointView();

        getPointViewContainerProxy().setContainer(
                new PointViewContainerViewGroup(parent));
    }

    @Override
    public void detachPointView() {
        // Both inflated views are removed through the proxy before its container is cleared, so a
        // later container starts without them.
        for (View v : _views) {
            getPointViewContainerProxy().removeView(v);
        }
        getPointViewContainerProxy().setContainer(null);
    }

    private final View[] _views;
    /**
     * Returns the shared array, not new views; every PointView gets the same two view objects.
     */
    private View[] createPointViews() {
        return _views;
    }

    private IPaintViewCanvas getPaintViewCanvas() {
        return _paintViewCanvas;
    }

    private PointViewContainerProxy getPointViewContainerProxy() {
        return _pointViewContainerProxy;
    }

    /**
     * Non-positive scales, zero included, are ignored. Because both fields are always initialised
     * with the wrapper types, both instanceof checks hold, and the scale reaches the canvas and
     * the pointer container as well as mScale.
     */
    public void setScale(float scale) {
        if (scale <= 0) {
            return;
        }
        mScale = scale;

        if (_paintViewCanvas instanceof PenPathPaintViewWrapper) {
            ((PenPathPaintViewWrapper) _paintViewCanvas).setScale(scale);
        }
        if (_pointViewContainerProxy instanceof PointViewContainerProxyWrapper) {
            ((PointViewContainerProxyWrapper) _pointViewContainerProxy).setScale(scale);
        }
    }

    /**
     * Every method is invoked from callbacks in this class; Directions names are matched
     * case-insensitively against chat command words, so adding a constant adds a command.
     */
    public interface IRedHorseEngineListener {
        void onSenderProgress(final int percent);
        void onZoomIn();
        void onZoomOut();
        void onFile(String filePath);
        void onUrl(String url);
        void onMessage(String message);
        void onQuestion(String message);
        void onDirections(final Directions directions);
        /**
         * Constant names double as command words: [?#cmd:rh:positionin] selects POSITIONIN.
         */
        enum Directions {
            UP,
            DOWN,
            LEFT,
            RIGHT,
            BACK,
            PANUP,
            PANDOWN,
            PANLEFT,
            PANRIGHT,
            STOP,
            POSITIONIN,
            POSITIONOUT,
        }
    }
}

/*
 * Wraps pocketsphinx keyword spotting in a process-wide singleton with two engines: a
 * SpeechRecognizer that reads the microphone itself, driven by messages on a private
 * HandlerThread, and a raw Decoder fed 16-bit PCM by callers or by the recordSelf capture thread.
 * Setup, listener swaps, listening start and decoder creation run in order on that worker, while
 * stop, pause and destroy clear its pending messages when called from other threads. createDecoder
 * tears down the SpeechRecognizer first, so only one engine is live at a time. Separately, it
 * holds a Bluetooth headset proxy and reacts to headset broadcasts by starting or stopping headset
 * voice recognition, posting toasts to the main thread.
 */
package jp.co.telvezo.redhorse.pocketsphinx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.util.LogUtils;

public class RedHorseRecognizer {
    private static final String TAG = RedHorseRecognizer.class.getSimpleName();
    private HandlerThread _workerThread = null;
    private Handler _handler = null;
    private static final int MSG_SETUP = 0;
    private static final int MSG_SET_LISTENER = 1;
    private static final int MSG_START_LISTENING = 2;
    private static final int MSG_CREATE_DECODER = 3;

    private static RedHorseRecognizer instance;
    private Context app = null;
    private SpeechRecognizer _recognizer = null;
    private Decoder _decoder = null;
    private boolean isSpeech = false;
    /**
     * Created by createDecoder and guards _decoder between decode and decoderReset on caller
     * threads and destroy; it stays null until the first decoder is built.
     */
    private Object decoder_lock;
    private BluetoothAdapter _bluetoothAdapter = null;
    private BluetoothHeadset _bluetoothHeadset = null;
    //Bluetooth音声認識起動中フラグ
    private boolean _isBTRecognition = false;
    /**
     * Remembered so that the next MSG_SET_LISTENER or destroy can remove it, keeping at most one
     * listener from setListener attached.
     */
    private RecognitionListener latestListener;

    private Thread recordThread = null;

    /**
     * The worker thread is started before the Handler is built because the Handler needs its
     * Looper; the application context is kept so the singleton outlives any activity.
     */
    private RedHorseRecognizer(Context context)
    {
        _workerThread = new HandlerThread("workerThread");
        _workerThread.start();

        app = context.getApplicationContext();

        _handler = new Handler( _workerThread.getLooper() )
        {
            @Override
            public void handleMessage(Message msg)
            {
                Log.d(TAG, LogUtils.getCurrentMethodName() + " what=" + msg.what);
                switch( msg.what )
                {
                    case MSG_SETUP:
                    {
                        // setListener and start can each queue MSG_SETUP before the first one
                        // runs, so later copies must do nothing.
                        if( _recognizer == null )
                        {
                            setup(app);
                        }
                        break;
                    }
                    case MSG_SET_LISTENER:
                    {
                        // If setup failed, _recognizer is still null and the listener is dropped
                        // without being stored.
                        if( _recognizer != null )
                        {
                            _recognizer.removeListener(latestListener);
                            _recognizer.addListener((RecognitionListener) msg.obj);
                            latestListener = (RecognitionListener) msg.obj;
                        }
                        break;
                    }
                    case MSG_START_LISTENING:
                    {
                        if( _recognizer != null )
                            _recognizer.startListening(PocketSphinxRecognizerContract.SETTING_KEYPHRASE);
                        break;
                    }
                    case MSG_CREATE_DECODER:
                    {
                        if(_decoder == null)
                            createDecoder();
                        break;
                    }

                    default:
                        break;
                }
            }
        };

        // Queued at once so asset syncing and model loading happen on the worker, not on the
        // caller of createInstance.
        _handler.sendEmptyMessage(MSG_SETUP);

        _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (_bluetoothAdapter != null) {
            // The proxy arrives later through _profileListener, not as a return value.
            _bluetoothAdapter.getProfileProxy(app, _profileListener, BluetoothProfile.HEADSET);
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            app.registerReceiver(_bluetoothDeviceReceiver, filter);
        }

    }

    /**
     * Only the context from the first call is used; later calls return the existing instance.
     */
    public static RedHorseRecognizer createInstance(Context context)
    {
        if( instance == null )
        {
            instance = new RedHorseRecognizer(context);
        }
        return instance;
    }

    private void setup(Context context)
    {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        if( _recognizer != null )
        {
            return;
        }
        // Clears any Decoder and capture thread left over from buffer-input mode; because this
        // runs on the worker, the messages queued behind MSG_SETUP are kept.
        destroy();

        try {
            Assets assets = new Assets(context);
            // Copies the bundled model files to storage and returns their directory, which the
            // model paths below are resolved against.
            File assetDir = assets.syncAssets();
            _recognizer = SpeechRecognizerSetup.defaultSetup()
                    .setAcousticModel(new File(assetDir, PocketSphinxRecognizerContract.SETTING_ACOUSTIC_MODEL))
                    .setDictionary(new File(assetDir, PocketSphinxRecognizerContract.SETTING_DICTIONARY))
                    .setKeywordThreshold(PocketSphinxRecognizerContract.SETTING_KEYWORD_THRESHOLD)
                    .getRecognizer();
            _recognizer.addKeywordSearch(PocketSphinxRecognizerContract.SETTING_KEYPHRASE, new File(assetDir, PocketSphinxRecognizerContract.SETTING_GRAM));
        } catch (IOException e) {
            // _recognizer stays null here, so the next setListener or start queues MSG_SETUP
            // again.
            Log.e(TAG, "cannot load speech models", e);
            return;
        }

    }

    /**
     * Posts its work to the worker; when no recognizer exists yet, MSG_SETUP is queued first, and
     * since the queue runs in order the listener is added after setup.
     */
    public void setListener(final RecognitionListener listener)
    {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if( _recognizer == null )
        {
            _handler.sendEmptyMessage(MSG_SETUP);
        }
        _handler.obtainMessage(MSG_SET_LISTENER, listener).sendToTarget();
    }

    /**
     * Same ordering as setListener: setup, if needed, is queued ahead of MSG_START_LISTENING.
     */
    public void start()
    {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if( _recognizer == null )
        {
            _handler.sendEmptyMessage(MSG_SETUP);
        }
        _handler.sendEmptyMessage(MSG_START_LISTENING);
    }

    public void stop()
    {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // Dropping queued messages keeps a pending setup or start from restarting listening after
        // this returns.
        _handler.removeCallbacksAndMessages(null);

        if( _recognizer != null )
        {
            // stop lets listeners receive a final result, whereas pause uses cancel, which
            // discards it.
            _recognizer.stop();
        }
    }

    public void pause()
    {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        _handler.removeCallbacksAndMessages(null);

        if( _recognizer != null )
        {
            _recognizer.cancel();
        }
    }

    /**
     * Releases the recognizer, the capture thread and the Decoder; setup and createDecoder also
     * call it before building an engine.
     */
    public void destroy()
    {
        // On the worker (from setup and createDecoder) the requests queued after the current one stay.
        if (Looper.myLooper() != _workerThread.getLooper()) {
            _handler.removeCallbacksAndMessages(null);
        }

        if( _recognizer != null )
        {
            _recognizer.removeListener(latestListener);
            latestListener = null;
            _recognizer.cancel();
            _recognizer.shutdown();
            _recognizer = null;
        }

        if (recordThread != null) {
            // The capture loop checks isInterrupted between reads, and its finally block stops and
            // releases the AudioRecord.
            recordThread.interrupt();
            recordThread = null;
        }

        if(_decoder != null){
            // Holding the lock makes a concurrent decode either finish before deletion or see null
            // on its re-check.
            synchronized (decoder_lock){
                _decoder.endUtt();
                _decoder.delete();
                _decoder = null;
            }
        }
    }

    /**
     * Queued on the worker so decoder creation runs in order with any pending setup.
     */
    public void changeBufferInputMode(){
        _handler.sendEmptyMessage(MSG_CREATE_DECODER);
    }

    //using decoder instead of recognizer
    private void createDecoder(){

        // Only one engine is kept: the SpeechRecognizer is torn down before the raw-buffer Decoder
        // replaces it.
        if(_recognizer != null)
            destroy();

        // A fresh lock object is created for each Decoder.
        decoder_lock = new Object();

        File file = null;
        try {
            Assets assets = new Assets(app);
            file = assets.syncAssets();
        } catch (IOException e) {
            Log.e(TAG, "cannot open assets", e);
            return;
        }

        // Uses the same model files and threshold as setup; -samprate fixes the input rate, which
        // is why decode downsamples to it.
        Config config = Decoder.defaultConfig();
        config.setString("-hmm", new File(file, PocketSphinxRecognizerContract.SETTING_ACOUSTIC_MODEL).getPath());
        config.setString("-dict", new File(file, PocketSphinxRecognizerContract.SETTING_DICTIONARY).getPath());
        config.setFloat("-kws_threshold", PocketSphinxRecognizerContract.SETTING_KEYWORD_THRESHOLD);
        config.setFloat("-samprate", PocketSphinxRecognizerContract.SETTING_SAMPLE_RATE);

        _decoder = new Decoder(config);

        // The Decoder is left inside an open utterance; decoderReset closes and reopens it, and
        // destroy closes it.
        _decoder.setKws(PocketSphinxRecognizerContract.SETTING_KEYPHRASE, new File(file, PocketSphinxRecognizerContract.SETTING_GRAM).getPath());
        _decoder.setSearch(PocketSphinxRecognizerContract.SETTING_KEYPHRASE);
        _decoder.startUtt();
    }

    //decodes 16-bit little-endian PCM; returns a hypothesis only while no speech is in progress
    public Hypothesis decode(byte[] buffer, int sourceSampleRate) {
        if(_decoder == null){
            Log.w(TAG, "decoder is not created");
            return null;
        }

        // Two bytes make one sample, so a 3200-byte buffer gives 1600 shorts, and an odd trailing
        // byte is ignored.
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        short[] array = new short[buffer.length / 2];
        byteBuffer.asShortBuffer().get(array);
        array = downSampling(array, sourceSampleRate, PocketSphinxRecognizerContract.SETTING_SAMPLE_RATE);

        // Conversion happens outside the lock so only the native calls contend with decoderReset
        // and destroy.
        synchronized (decoder_lock){
            if(_decoder == null){
                return null;
            }
            // The two false flags keep search running and treat the buffer as part of an ongoing
            // utterance.
            _decoder.processRaw(array, array.length, false, false);


            Hypothesis hypo = null;

            // The hypothesis is read only once the decoder reports no speech in progress.
            if(!_decoder.getInSpeech()){
                hypo = _decoder.hyp();
            }
            if(hypo != null){
                return hypo;
            }
        }
        return null;
    }

    /**
     * Ending and restarting the utterance clears what the Decoder has gathered so far; the outer
     * null check avoids locking, and the inner one covers destroy clearing it meanwhile.
     */
    public void decoderReset(){

        if(_decoder != null){
            synchronized (decoder_lock){
                if(_decoder == null){
                    return;
                }
                _decoder.endUtt();
                _decoder.startUtt();
            }
        }

    }

    /**
     * Keeps every (from / to)-th sample with no filtering, using integer division; for example,
     * 48000 to 16000 gives a factor of 3, so 4800 samples become 1600. Equal or lower source rates
     * return an unchanged copy.
     */
    private short[] downSampling(short []buffer, int from, int to){

        if(from <= to)
            return Arrays.copyOf(buffer, buffer.length);

        // The output length is floored, and the index check drops the tail: 10 samples with factor
        // 3 give out of length 3 from indices 0, 3 and 6, while index 9 is skipped.
        short[] out = new short[buffer.length / (from / to)];
        for(int i=0; i < buffer.length; i++){
            if((i % (from / to)) == 0 && i / (from / to) < out.length)
                out[i / (from / to)] = buffer[i];
        }
        return out;
    }

    /**
     * Needs a Decoder from changeBufferInputMode, otherwise it returns false; a previous capture
     * thread is interrupted and replaced, and each hypothesis is delivered to the listener as
     * onPartialResult on the main thread.
     */
    public boolean recordSelf(final RecognitionListener listener){

        if(_decoder == null)
            return false;

        if(recordThread != null)
            recordThread.interrupt();

        recordThread = new Thread(){
            public void run(){

                // The capture rate equals the decoder rate, so decode below does no downsampling.
                int recorder_buffer_size = AudioRecord.getMinBufferSize(PocketSphinxRecognizerContract.SETTING_SAMPLE_RATE,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);

                AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,PocketSphinxRecognizerContract.SETTING_SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,recorder_buffer_size);

                recorder.startRecording();

                try {
                    byte[] buffer = new byte[recorder_buffer_size];

                    // This first buffer is read and never decoded.
                    recorder.read(buffer, 0, buffer.length);

                    while (!isInterrupted()){
                        recorder.read(buffer, 0, buffer.length);
                        final Hypothesis hyp = decode(buffer, PocketSphinxRecognizerContract.SETTING_SAMPLE_RATE);
                        if(hyp != null){
                            // Posting to the main looper means listener callbacks never run on the
                            // capture thread.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(listener != null)
                                        listener.onPartialResult(hyp);
                                }
                            });
                        }
                    }
                } finally {
                    // Runs even when decode throws, so the microphone is released whenever the
                    // loop ends.
                    recorder.stop();
                    recorder.release();
                }
            }
        };
        recordThread.start();
        return  true;
    }

    public RecognitionListener getLatestListener() {
        return latestListener;
    }

    /**
     * Requests the headset proxy again; onServiceConnected ignores it while _bluetoothHeadset is
     * already set.
     */
    public void obtainBTProxy(){
        if(_bluetoothAdapter != null) {
            _bluetoothAdapter.getProfileProxy(app, _profileListener, BluetoothProfile.HEADSET);
        }
    }

    public void releaseProxy(){
        if(_bluetoothAdapter != null) {
            _bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, _bluetoothHeadset);
        }

    }

    // BluetoothProfile取得イベントリスナー
    private BluetoothProfile.ServiceListener _profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Only the first headset proxy is kept, and if a headset is already connected, voice
            // recognition starts on the first connected device.
            if (profile == BluetoothProfile.HEADSET && _bluetoothHeadset == null) {
                Log.d(TAG, "onServiceConnected");

                _bluetoothHeadset = (BluetoothHeadset) proxy;

                //既に接続済みの場合
                if (isAvailableBTHeadset()) {
                    startVoiceRecognition(_bluetoothHeadset.getConnectedDevices().get(0));
                }
            }
        }
        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {

                // The toast is shown only when headset recognition was active.
                _bluetoothHeadset = null;

                if(_isBTRecognition) {
                    showToast(app.getString(R.string.toast_disconnect_bluetooth_headset));
                    _isBTRecognition = false;
                }
            }
        }
    };

    /**
     * Starts headset recognition only when a proxy and device exist, it is not already running,
     * and the application setting allows it; the application context must be a
     * RedHorseApplication. If the call throws, the flag stays false.
     */
    private void startVoiceRecognition (BluetoothDevice device) {
        //見つかったら確保.複数台接続するにはどうすれば？
        if (_bluetoothHeadset != null && device != null
                && !_isBTRecognition && ((RedHorseApplication)app).getUseBTHeadset()) {
            try {
                _isBTRecognition = _bluetoothHeadset.startVoiceRecognition(device);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "startVoiceRecognition result = " + _isBTRecognition);
            if (_isBTRecognition) {
                showToast(app.getString(R.string.toast_connect_bluetooth_headset));
            }
        }
    }
    /**
     * Callers must first check isAvailableBTHeadset, since this reads the proxy and the first
     * connected device without checks.
     */
    public void startVoiceRecognition(){
        startVoiceRecognition(_bluetoothHeadset.getConnectedDevices().get(0));
    }

    private void stopVoiceRecognition(BluetoothDevice device) {
        Log.d(TAG, "stopVoiceRecognition");
        if(_bluetoothHeadset != null && device != null && _bluetoothHeadset.stopVoiceRecognition(device)) {
            showToast(app.getString(R.string.toast_disconnect_bluetooth_headset));
        }
        // The flag is cleared whether or not the stop call succeeded; the toast appears only on
        // success.
        _isBTRecognition = false;
    }
    /**
     * Acts only while headset recognition is flagged as running, on the first connected device.
     */
    public void stopVoiceRecognition() {
        if(_isBTRecognition) {
            stopVoiceRecognition(_bluetoothHeadset.getConnectedDevices().get(0));
        }
    }

    /**
     * Requires a Bluetooth adapter on the device; _bluetoothAdapter is null otherwise.
     */
    public boolean isBluetoothEnabled() {
        return _bluetoothAdapter.isEnabled();
    }

    public boolean isAvailableBTHeadset() {
        return ((_bluetoothHeadset != null) && (_bluetoothHeadset.getConnectedDevices().size() > 0));
    }

    /**
     * Posting to the main looper lets this be called from any thread, including Bluetooth
     * callbacks.
     */
    private void showToast(final String msg){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private final BroadcastReceiver _bluetoothDeviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            // Adapter on and off changes are only logged.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE , -1);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "Bluetooth OFF!");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "Bluetooth ON!");
                        break;
                    default:
                        break;
                }
            } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE , -1);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                switch (state) {
                    case BluetoothHeadset.STATE_CONNECTED:
                        Log.d(TAG, "BluetoothHeadset Connected!");

                        Handler handler = new Handler(Looper.getMainLooper());
                        // Starts headset recognition 2000 ms after the connect broadcast, on the
                        // main thread.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                startVoiceRecognition(device);
                            }
                        }, 2000);
                        break;
                    case BluetoothHeadset.STATE_DISCONNECTED:
                        Log.d(TAG, "BluetoothHeadset disconnect!");
                        // Called directly with the device from the broadcast; it also clears the
                        // running flag.
                        stopVoiceRecognition(device);
                        break;
                    default:
                        break;
                }

            }
        }
    };
}

// Stand-in for PocketSphinx's SpeechRecognizer (edu.cmu.pocketsphinx). The engine and the microphone
// cannot be had here, so the run speaks instead: hear(phrase) gives the phrase to every recognizer
// that is listening, whose Decoder stand-in spots the keyphrases of the active search in it. As the
// real recognizer does, events reach the listeners on the main thread: onBeginningOfSpeech, then
// onPartialResult with the detections so far (only when a keyphrase was found), then onEndOfSpeech;
// stop() ends listening and delivers onResult, cancel() ends it without a result.
package edu.cmu.pocketsphinx;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SpeechRecognizer {
    private static final Set<SpeechRecognizer> listening = new CopyOnWriteArraySet<>();

    private final Decoder decoder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Collection<RecognitionListener> listeners = new HashSet<>();
    private boolean isListening = false;

    /**
     * The run says a phrase to the microphone. Returns true if a listening recognizer heard it
     * (whether or not it held a keyphrase); false if none was listening.
     */
    public static boolean hear(String phrase) {
        boolean heard = false;
        for (SpeechRecognizer recognizer : listening) {
            heard |= recognizer.onHeard(phrase);
        }
        return heard;
    }

    SpeechRecognizer(Config config) throws IOException {
        decoder = new Decoder(config);
    }

    public void addKeywordSearch(String name, File file) {
        decoder.setKws(name, file.getPath());
    }

    public void addListener(RecognitionListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(RecognitionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public synchronized boolean startListening(String searchName) {
        if (isListening) {
            return false;
        }
        decoder.setSearch(searchName);
        decoder.startUtt();
        isListening = true;
        listening.add(this);
        return true;
    }

    public boolean stop() {
        if (!stopListening()) {
            return false;
        }
        final Hypothesis hypothesis = decoder.hyp();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RecognitionListener listener : copyListeners()) {
                    listener.onResult(hypothesis);
                }
            }
        });
        return true;
    }

    public boolean cancel() {
        return stopListening();
    }

    public void shutdown() {
        stopListening();
    }

    private synchronized boolean stopListening() {
        if (!isListening) {
            return false;
        }
        isListening = false;
        listening.remove(this);
        decoder.endUtt();
        // Events of the ended utterance that have not been delivered yet are dropped.
        mainHandler.removeCallbacksAndMessages(null);
        return true;
    }

    private boolean onHeard(String phrase) {
        final Hypothesis hypothesis;
        synchronized (this) {
            if (!isListening) {
                return false;
            }
            hypothesis = decoder.spot(phrase) ? decoder.hyp() : null;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RecognitionListener listener : copyListeners()) {
                    listener.onBeginningOfSpeech();
                }
            }
        });
        if (hypothesis != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (RecognitionListener listener : copyListeners()) {
                        listener.onPartialResult(hypothesis);
                    }
                }
            });
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RecognitionListener listener : copyListeners()) {
                    listener.onEndOfSpeech();
                }
            }
        });
        return true;
    }

    private List<RecognitionListener> copyListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }
}

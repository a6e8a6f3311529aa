// Stand-in for PocketSphinx's RecognitionListener (edu.cmu.pocketsphinx): the callbacks the stand-in
// SpeechRecognizer delivers on the main thread.
package edu.cmu.pocketsphinx;

public interface RecognitionListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onError(Exception e);

    void onTimeout();
}

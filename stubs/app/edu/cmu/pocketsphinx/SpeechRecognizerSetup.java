// Stand-in for PocketSphinx's SpeechRecognizerSetup (edu.cmu.pocketsphinx): builds the Config the
// stand-in SpeechRecognizer and its Decoder read.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

public class SpeechRecognizerSetup {
    private final Config config;

    private SpeechRecognizerSetup(Config config) {
        this.config = config;
    }

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup(Decoder.defaultConfig());
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        return new SpeechRecognizer(config);
    }

    public SpeechRecognizerSetup setAcousticModel(File model) {
        config.setString("-hmm", model.getPath());
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File dictionary) {
        config.setString("-dict", dictionary.getPath());
        return this;
    }

    public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
        config.setFloat("-kws_threshold", threshold);
        return this;
    }
}

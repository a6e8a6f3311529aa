// Stand-in for PocketSphinx's Decoder (edu.cmu.pocketsphinx, a SWIG wrapper of the native engine, which
// no served package can run here). It loads the dictionary and the keyword lists the code names, and
// instead of decoding audio it spots keyphrases in phrases the run says: a phrase given to hear() is
// the speech in the next audio buffer passed to processRaw(); the SpeechRecognizer stand-in hands it
// the phrases it hears. A keyphrase is detected when its words occur in the phrase in a row; hyp()
// lists the detections of the utterance newest first, as the engine's keyword search does.
package edu.cmu.pocketsphinx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Decoder {
    private static final Queue<String> heard = new ConcurrentLinkedQueue<>();

    private final Set<String> dictionary = new HashSet<>();
    private final Map<String, List<String[]>> searches = new HashMap<>();
    private final LinkedList<String> detections = new LinkedList<>();
    private final int samplesPerFrame;
    private List<String[]> search = null;
    private boolean inSpeech = false;

    /**
     * Queues a phrase as the speech carried by the next audio buffer given to processRaw.
     */
    public static void hear(String phrase) {
        heard.add(phrase);
    }

    public static Config defaultConfig() {
        return new Config();
    }

    public Decoder(Config config) {
        String hmm = config.getString("-hmm");
        if (hmm == null || !new File(hmm).isDirectory()) {
            throw new RuntimeException("acoustic model directory not found: " + hmm);
        }
        String dict = config.getString("-dict");
        if (dict == null) {
            throw new RuntimeException("no dictionary given");
        }
        for (String line : readLines(dict)) {
            String[] fields = line.split("\\s+");
            dictionary.add(fields[0]);
        }
        // The engine works in frames of 1/100 s.
        samplesPerFrame = (int) (config.getFloat("-samprate") / 100);
    }

    /**
     * Adds a keyword search named name from a keyword list file: one keyphrase a line, optionally
     * followed by a /threshold/.
     */
    public void setKws(String name, String keyfile) {
        List<String[]> phrases = new ArrayList<>();
        for (String line : readLines(keyfile)) {
            int slash = line.indexOf('/');
            String phrase = (slash < 0 ? line : line.substring(0, slash)).trim();
            if (phrase.isEmpty()) {
                continue;
            }
            String[] words = phrase.split("\\s+");
            for (String word : words) {
                if (!dictionary.contains(word)) {
                    throw new RuntimeException("Word '" + word + "' in phrase '" + phrase + "' is missing in the dictionary");
                }
            }
            phrases.add(words);
        }
        searches.put(name, phrases);
    }

    public void setSearch(String name) {
        List<String[]> phrases = searches.get(name);
        if (phrases == null) {
            throw new RuntimeException("no search named " + name);
        }
        search = phrases;
    }

    public void startUtt() {
        synchronized (detections) {
            detections.clear();
        }
        inSpeech = false;
    }

    public void endUtt() {
        inSpeech = false;
    }

    public void delete() {
    }

    public int processRaw(short[] data, long size, boolean noSearch, boolean fullUtt) {
        String phrase = size > 0 ? heard.poll() : null;
        // A buffer carrying speech leaves the decoder in speech; the next one without speech ends it.
        inSpeech = phrase != null;
        if (phrase != null && !noSearch) {
            spot(phrase);
        }
        return (int) (size / samplesPerFrame);
    }

    public boolean getInSpeech() {
        return inSpeech;
    }

    public Hypothesis hyp() {
        synchronized (detections) {
            if (detections.isEmpty()) {
                return null;
            }
            return new Hypothesis(String.join(" ", detections));
        }
    }

    /**
     * Adds the keyphrases of the active search found in the phrase; true if any was found.
     */
    boolean spot(String phrase) {
        if (search == null) {
            return false;
        }
        String[] words = phrase.trim().split("\\s+");
        boolean found = false;
        for (int i = 0; i < words.length; i++) {
            for (String[] keyphrase : search) {
                if (i + keyphrase.length <= words.length
                        && Arrays.equals(keyphrase, Arrays.copyOfRange(words, i, i + keyphrase.length))) {
                    synchronized (detections) {
                        detections.addFirst(String.join(" ", keyphrase));
                    }
                    found = true;
                    i += keyphrase.length - 1;
                    break;
                }
            }
        }
        return found;
    }

    private static List<String> readLines(String path) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + path, e);
        }
        return lines;
    }
}

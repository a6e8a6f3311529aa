// Stand-in for PocketSphinx's Config (edu.cmu.pocketsphinx, a SWIG wrapper of the native engine's
// command-line settings). This stand-in keeps the settings in a map that the stand-in Decoder reads.
package edu.cmu.pocketsphinx;

import java.util.HashMap;
import java.util.Map;

public class Config {
    private final Map<String, Object> values = new HashMap<>();

    Config() {
        values.put("-samprate", 16000.0);
    }

    public void setString(String key, String value) {
        values.put(key, value);
    }

    public void setFloat(String key, double value) {
        values.put(key, value);
    }

    String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    double getFloat(String key) {
        return ((Number) values.get(key)).doubleValue();
    }
}

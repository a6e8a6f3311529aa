// Stand-in for PocketSphinx's Hypothesis (edu.cmu.pocketsphinx, a SWIG wrapper of a native result).
// It holds the text the stand-in Decoder spotted; delete() has no native memory to free.
package edu.cmu.pocketsphinx;

public class Hypothesis {
    private final String hypstr;

    Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    public String getHypstr() {
        return hypstr;
    }

    public void delete() {
    }
}

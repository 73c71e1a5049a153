package com.teltavio.jarvis.home.common.engine.util;

/**
 * An object containing the original and cleaned text.
 * The rest is the original with the removed phrases replaced by spaces.
 */
public class AnalysedSentence {
    private SentenceId id;
    private String original;
    private String rest;

    /**
     * Resets rest to the full original, discarding earlier removals. Must be called before
     * removePhrase.
     */
    public void setOriginal(String original) {
        this.original = original;
        this.rest = original;
    }

    public void setId(SentenceId id) {
        this.id = id;
    }

    public SentenceId getId() {
        return id;
    }

    public String getRest() {
        return rest;
    }

    public void removePhrase(String phrase) {
        // Every occurrence becomes three spaces so neighbouring words stay apart; trim only drops
        // spaces at the ends. Example: removing "turn" from "turn on" leaves "on".
        rest = rest.replace(phrase, "   ").trim();
    }

    @Override
    public String toString() {
        return "Rest:" + rest + " original cleaned: " + original;
    }


}

/*
 * Holder that ties a sentence text to its number, the dialog listener it came from and the logger
 * used while processing it. Every field is set once in the constructor and has no setter, and the
 * number is read only by toString.
 */
package com.teltavio.jarvis.home.common.engine.util;

import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.feedback.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Identifies a sentence: its number, its text, the dialog it belongs to and the logger to use.
 */
public class SentenceId {
    private static AtomicInteger idCounter = new AtomicInteger(1);
    private int number;
    private String text;
    private EngineListener dialog;
    private Logger logger;


    public SentenceId(Logger logger, EngineListener dialog, int number, String text) {
        this.text = text;
        this.dialog = dialog;
        this.logger = logger;
        this.number = number;
    }

    public String getText() {
        return text;
    }

    public EngineListener getDialog() {
        return dialog;
    }

    public Logger getLogger() {
        return logger;
    }

    @Override
    public String toString() {
        // Example: number 3 and text "lights on" print as "SentenceId: 3=> lights on".
        return "SentenceId: " + number + "=> " + text;
    }


}

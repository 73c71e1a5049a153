/*
 * Wraps one RecognitionEngine built from a trigger's recognition id, with no activity, and
 * forwards matching to it. isTriggered is true only for a trigger that recognizes any sentence. In
 * that case getSentences returns one placeholder line; otherwise it returns the recognition's
 * patterns.
 */
package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.config.bean.v1.Trigger;
import com.teltavio.jarvis.home.common.engine.util.AnalysedSentence;

import java.util.LinkedList;
import java.util.List;

/**
 * Wraps the recognition of a trigger. Without a trigger, match returns null, isTriggered is
 * false and getSentences is empty.
 */
public class TriggerEngine {
    private RecognitionEngine triggerEngine = null;
    private ConfigEngine configEngine;

    public TriggerEngine(ConfigEngine configEngine, Trigger trigger) {
        this.configEngine = configEngine;
        if(trigger!=null) {
            // No activity is passed; the recognition is compiled here, once.
            triggerEngine = new RecognitionEngine(configEngine, trigger.getRecognitionId(), trigger.getRefInfo(),null);
        }
    }

    public RecognitionEngine.MatchResult match(AnalysedSentence message) {
        return triggerEngine!=null?triggerEngine.match(message):null;
    }

    public boolean isTriggered() {
        // A trigger with a concrete pattern still reports false; only match-any counts.
        return triggerEngine!=null && triggerEngine.isMatchAny();
    }

    // <editor-fold defaultstate="collapsed" desc="String methods"> 
    @Override
    public String toString() {
        return "TriggerEngine{configEngine=" + configEngine + ", triggerRecognitionEngine=" + triggerEngine + "}";
    }
    //</editor-fold>

    public List<String> getSentences() {
        List<String> sentences = new LinkedList<>();
        if(isTriggered()) {
            // One placeholder entry stands for "any sentence".
            sentences.add("@@@@@@@@ ANY SENTENCE @@@@@@@@@");
        } else if (triggerEngine != null) {
            // Returns the RecognitionEngine's own list, which is null when its recognition was not
            // found or had no sentences.
            sentences=triggerEngine.getSentencePatterns();
        }
        return sentences;
    }
}

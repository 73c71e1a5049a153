/*
 * Picks the text to speak for a Speech from those of its contexts whose conditions hold. Each
 * context taken looks up its sentence list by id. Sequential contexts rotate through an index kept
 * per id across calls; other contexts pick at random. The chosen sentence is evaluated in the
 * scope and stored on the result. A later taken context overwrites the text of an earlier one, so
 * the last context taken wins.
 */
package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.config.bean.v1.Speech;
import com.teltavio.jarvis.home.common.config.bean.v1.SpeechContext;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SpeechEngine {
    private Random random = new Random();
    /**
     * Last index used per speech id by sequential contexts. It lives as long as this engine, so
     * the rotation continues between calls.
     */
    private Map<Integer, Integer> sequenceIndexes = new HashMap<>();
    private ConfigEngine configEngine;

    public SpeechEngine(ConfigEngine configEngine) {
        this.configEngine=configEngine;
    }

    public SpeechResult buildSpeech(Logger logger, ScopeContext scope, Speech speech) {
        SpeechResult speechResult = new SpeechResult(speech.getName());
        // Set once a context is taken; while it is false, an "else" context is taken without
        // evaluation.
        boolean doneConditions=false;
        for(SpeechContext context:speech.getContexts()) {
            String condition = context.getCondition();
            // an "else" context is taken without evaluation while no earlier context was taken
            if (condition == null || (!doneConditions && "else".equalsIgnoreCase(condition.trim())) || scope.evaluateCondition(logger, condition)) {
                // Taking an "else" context sets the flag back to false; taking any other context,
                // including one with no condition, sets it to true.
                doneConditions = condition != null && "else".equalsIgnoreCase(condition.trim()) ? false : true;

                SpeechContext.SortType sortType = context.getSort();
                int speechId = context.getId();
                ArrayList<String> sentences = configEngine.getSentences(speechId);
                // A missing or empty list leaves the result's text and condition as they were.
                if (sentences != null && sentences.size() > 0) {
                    speechResult.setCondition(condition);
                    String sentence;
                    if (sortType == SpeechContext.SortType.SEQUENTIAL) {
                        Integer index = sequenceIndexes.get(speechId);
                        // Wraps around: with 3 sentences and a stored index of 2, the index
                        // becomes 0. The first call also gets 0.
                        if (index == null || index + 1 >= sentences.size()) {
                            index = 0;
                        } else {
                            index = index + 1;
                        }
                        sequenceIndexes.put(context.getId(), index);
                        sentence = sentences.get(index);
                    } else {
                        // Passes size - 1, and randomIndex includes that bound, so every sentence
                        // can be picked.
                        int index = randomIndex(sentences.size() - 1);
                        sentence = sentences.get(index);
                    }
                    sentence = scope.evaluateValue(logger, sentence);
                    speechResult.setText(sentence);
                }
            }
        }

        return speechResult;
    }

    private int randomIndex(int max) {
        int min = 0;
        // nextInt is exclusive, hence the + 1: a max of 3 gives nextInt(4), which yields 0 to 3.
        return min + random.nextInt(max - min + 1);
    }


    // <editor-fold defaultstate="collapsed" desc="String methods"> 
    @Override
    public String toString() {
        return "SpeechEngine{configEngine=" + configEngine + "}";
    }
    //</editor-fold>

    public static class SpeechResult {
        /**
         * Stays null when no context with sentences was taken.
         */
        private String text;
        private String condition;
        private String speechName;

        public SpeechResult( String speechName) {
            this.speechName = speechName;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        // <editor-fold defaultstate="collapsed" desc="String methods">
        @Override
        public String toString() {
            // Returns only the text, which is null when nothing was chosen.
            return text;
        }
        //</editor-fold>
    }
}

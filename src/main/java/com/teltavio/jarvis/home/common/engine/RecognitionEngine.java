/*
 * Turns a recognition from the configuration into one regular expression and finds it in
 * sentences. A recognition id of -1 means any sentence matches. Otherwise each sentence name of
 * the recognition is cleaned, rewritten through the synonyms, and wrapped in word boundaries. The
 * names are joined with "|" into a single pattern, with duplicates dropped. match searches the
 * sentence's remaining text and returns a MatchResult with the matched text and offsets, or null.
 * If the recognition is not found or the pattern fails to compile, pattern stays null and match
 * returns null unless the engine matches any sentence.
 */
package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractActivity;
import com.teltavio.jarvis.home.common.config.bean.v1.Recognition;
import com.teltavio.jarvis.home.common.config.bean.v1.Sentence;
import com.teltavio.jarvis.home.common.engine.util.AnalysedSentence;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecognitionEngine {
    /**
     * Null when the recognition is missing, has no sentences, or failed to compile.
     */
    private Pattern pattern = null;
    private ConfigEngine configEngine;
    private boolean matchAny;
    /**
     * Every wrapped pattern in configuration order, duplicates included; it stays null until a
     * first sentence is read.
     */
    private List<String>sentencePatterns;

    /**
     * Only stored and returned here; TriggerEngine passes null.
     */
    private AbstractActivity activity;

    public RecognitionEngine(ConfigEngine configEngine, int recognitionId, String refInfo, AbstractActivity activity) {
        this.configEngine=configEngine;
        this.activity=activity;
        compilePatterns(recognitionId, refInfo);
    }

    private void compilePatterns(int recognitionId, String refInfo) {
        matchAny=false;
        // -1 is the id for recognizing any sentence; no configuration lookup is done.
        if(recognitionId==-1) {
            matchAny=true;
        } else {
            Recognition recognition = configEngine.getRecognition(recognitionId);
            if(recognition!=null){
                Set<String> jarvisThoughts = new HashSet<>();
                String patterns = null;
                for (Sentence sentence : recognition.getSentences()) {
                    String jarvisThought = sentence.getName();
                    jarvisThought=configEngine.getCleaner().clean(jarvisThought);
                    jarvisThought=configEngine.getSynonyms().applySynonyms(jarvisThought);

                    // The boundaries stop "light" from matching inside "lights". The cleaned text
                    // goes into the regex as written, so its special characters act as regex
                    // syntax.
                    String pattern = "\\b"+jarvisThought+"\\b";

                    if(sentencePatterns==null)
                        sentencePatterns = new LinkedList<>();
                    sentencePatterns.add(pattern);

                    // The first pattern starts the string with no separator; each later new
                    // pattern is prefixed with "|".
                    if(patterns==null) {
                        patterns = "";
                        jarvisThoughts.add(pattern);
                    } else {
                        if(jarvisThoughts.add(pattern)) {
                            patterns+="|";
                        } else {
                            // A duplicate becomes empty, so nothing is appended. Sentences "on",
                            // "on", "off" give "\bon\b|\boff\b".
                            pattern="";
                        }
                    }
                    patterns += pattern;
                }
                try {
                    // A recognition with no sentences leaves patterns null, so pattern stays null
                    // too.
                    pattern = patterns == null?null:Pattern.compile(patterns);
                } catch (Exception e){
                    configEngine.logError("RecognitionEngine","Error with a cleaning sentence",e);
                    pattern=null;
                }
            } else {
                configEngine.log("RecognitionEngine","In Config: "+configEngine+" Recognition Id: "+recognitionId+" not found! It was previously linked to: "+refInfo);
            }
        }
    }

    public MatchResult match(AnalysedSentence sentence){
        MatchResult match = null;
        if(matchAny) {
            // A match-any result carries a placeholder text and the empty range 0..0.
            match = new MatchResult(sentence, this, "@@@@@@@@@@@@@@@@@", 0, 0);
        } else if (pattern!=null) {
            // Searches getRest, so the offsets refer to that text. find takes the first occurrence
            // only.
            Matcher m = pattern.matcher(sentence.getRest());
            if (m.find()) {
                match = new MatchResult(sentence, this,m.group(),m.start(), m.end());
            }
        }
        return match;
    }

    public boolean isMatchAny() {
        return matchAny;
    }

    public AbstractActivity getActivity() {
        return activity;
    }

    public List<String> getSentencePatterns() {
        return sentencePatterns;
    }

    @Override
    public String toString() {
        // A null pattern here is shown as "Called by a scenario".
        return matchAny?"Recognize any sentence":pattern==null?"Called by a scenario":"Recognize: "+pattern.toString();
    }

    public class MatchResult {
        /**
         * Null until a caller assigns it with setAction.
         */
        private DiscussionEngine action;

        private RecognitionEngine recognitionEngine;
        private int matchStartIndex;
        private int matchEndIndex;

        private AnalysedSentence message;

        private String sentenceMatching;

        public MatchResult(AnalysedSentence sentence, RecognitionEngine recognitionEngine, String sentenceMatching, int matchStartIndex, int matchEndIndex) {
            this.recognitionEngine=recognitionEngine;
            this.matchStartIndex=matchStartIndex;
            this.matchEndIndex=matchEndIndex;
            this.message=sentence;
            this.sentenceMatching=sentenceMatching;
        }

        public int getMatchStartIndex() {
            return matchStartIndex;
        }

        public int getMatchEndIndex() {
            return matchEndIndex;
        }

        public RecognitionEngine getRecognitionEngine() {
            return recognitionEngine;
        }

        public AnalysedSentence getMessage() {
            return message;
        }

        public String getSentenceMatching() {
            return sentenceMatching;
        }

        @Override
        public String toString() {
            return "MatchResult{" +
                    "recognitionEngine=" + recognitionEngine +
                    ", matchStartIndex=" + matchStartIndex +
                    ", matchEndIndex=" + matchEndIndex +
                    ", sentenceMatching='" + sentenceMatching + '\'' +
                    ", jarvisMessageDecorated=" + message +
                    '}';
        }

        public void setAction(DiscussionEngine action) {
            this.action = action;
        }

        public DiscussionEngine getAction() {
            return action;
        }
    }
}

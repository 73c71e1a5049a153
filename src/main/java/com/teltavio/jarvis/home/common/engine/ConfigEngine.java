/*
 * Builds, from one Config, everything a configuration needs at run time: a phrase cleaner, a
 * synonym engine, a speech resolver, a state engine, a scope context bound to itself, and maps
 * from id to recognition, discussion, scenario, speech and speech-context sentence list. analyse
 * turns raw sentence text into the current AnalysedSentence, which discussions later read through
 * getCurrentSentence. findDiscussions then asks each discussion, in configuration order, whether
 * that sentence belongs to it.
 */
package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.config.bean.v1.Config;
import com.teltavio.jarvis.home.common.config.bean.v1.ConfigData;
import com.teltavio.jarvis.home.common.config.bean.v1.Discussion;
import com.teltavio.jarvis.home.common.config.bean.v1.Recognition;
import com.teltavio.jarvis.home.common.config.bean.v1.Scenario;
import com.teltavio.jarvis.home.common.config.bean.v1.Speech;
import com.teltavio.jarvis.home.common.config.bean.v1.SpeechContext;
import com.teltavio.jarvis.home.common.config.bean.v1.Variable;
import com.teltavio.jarvis.home.common.engine.util.GlobalContext;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.engine.util.AnalysedSentence;
import com.teltavio.jarvis.home.common.engine.util.SentenceId;
import com.teltavio.jarvis.home.common.feedback.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ConfigEngine {
    private StateEngine stateEngine;
    private Logger logger;
    private ScopeContext context;
    private List<Variable> variables;
    /**
     * Keyed by SpeechContext id, not Speech id. Each value holds that context's non-blank sentence
     * lines.
     */
    private Map<Integer, ArrayList<String>> sentencesByContext = new HashMap();
    private Map<Integer, Speech> speechById = new HashMap();
    private Map<Integer, Recognition> recognitionById = new HashMap();
    private Map<Integer, Scenario> scenarioById = new HashMap();
    /**
     * The list keeps configuration order for findDiscussions, while the map serves id lookups.
     * With duplicate ids, both entries stay in the list but the map keeps only the later one.
     */
    private List<DiscussionEngine> discussions = new LinkedList();
    private Map<Integer, DiscussionEngine> discussionById = new HashMap();
    private Config config;
    private PhraseCleaner cleaner;
    private SynonymEngine synonyms;
    private SpeechEngine resolver;
    private AnalysedSentence currentSentence;

    public ConfigEngine(GlobalContext globalContext, Logger logger, Config config) {
        // config must be assigned before the discussion loop, because DiscussionEngine's
        // constructor calls toString, which reads config.getName().
        this.config = config;
        ConfigData data = config.getData();
        this.logger = logger;
        this.cleaner = new PhraseCleaner(data.getCleaning());
        // The synonym engine is given the cleaner, so the cleaner has to exist first.
        this.synonyms = new SynonymEngine(logger, this.cleaner, data.getSynonyms());
        // SpeechEngine and ScopeContext receive this object before the maps below are filled.
        this.resolver = new SpeechEngine(this);
        this.stateEngine = new StateEngine(data.getCategories());
        this.variables = data.getVariables();
        this.context = new ScopeContext(logger, globalContext, this);

        for (Recognition recognition : data.getRecognitions()) {
            // HashMap put means a later recognition with a repeated id replaces the earlier one.
            // The scenario and speech maps behave the same way.
            this.recognitionById.put(recognition.getId(), recognition);
        }

        for (Discussion discussionData : data.getDiscussions()) {
            DiscussionEngine discussion = new DiscussionEngine(this, discussionData);
            this.discussions.add(discussion);
            this.discussionById.put(discussionData.getId(), discussion);
        }

        for (Scenario scenario : data.getScenarios()) {
            this.scenarioById.put(scenario.getId(), scenario);
        }

        for (Speech speech : data.getSpeeches()) {
            this.speechById.put(speech.getId(), speech);

            for (SpeechContext speechContext : speech.getContexts()) {
                // Example: "  turn on\n\n lights on " splits into three pieces and yields ["turn
                // on", "lights on"]; blank lines are dropped after trimming.
                String[] lines = speechContext.getSentences().split("\n");
                ArrayList<String> linesList = new ArrayList<String>();

                for (String line : lines) {
                    line = line.trim();
                    if (line.length() > 0) {
                        linesList.add(line);
                    }
                }

                // If two speeches share a context id, the context processed later wins.
                this.sentencesByContext.put(speechContext.getId(), linesList);
            }
        }

    }

    public void log(String tag, String message) {
        this.logger.info(tag, message);
    }

    public void logError(String tag, String message, Throwable e) {
        this.logger.error(tag, message, e);
    }

    /**
     * A discussion's matches can remove the trigger phrase from the message, so each later
     * discussion in the loop sees the reduced sentence.
     */
    public List<DiscussionEngine> findDiscussions(AnalysedSentence message) {
        List<DiscussionEngine> list = new LinkedList<DiscussionEngine>();

        for (DiscussionEngine discussion : this.discussions) {
            if (discussion.matches(message)) {
                list.add(discussion);
            }
        }

        return list;
    }

    public SynonymEngine getSynonyms() {
        return this.synonyms;
    }

    public Recognition getRecognition(int id) {
        // Returns null for an unknown id. The same holds for the other id getters.
        return this.recognitionById.get(id);
    }

    public PhraseCleaner getCleaner() {
        return this.cleaner;
    }

    public Speech getSpeech(int id) {
        return this.speechById.get(id);
    }

    public AnalysedSentence getCurrentSentence() {
        return this.currentSentence;
    }

    public Scenario getScenario(int id) {
        return this.scenarioById.get(id);
    }

    /**
     * Replaces the current sentence on every call. The stored original is the cleaned,
     * synonym-applied text, while the SentenceId keeps the raw text that updateLastSentence
     * reports.
     */
    public AnalysedSentence analyse(SentenceId sentenceId) {
        this.currentSentence = new AnalysedSentence();
        this.currentSentence.setId(sentenceId);
        String cleanSentence = this.cleaner.clean(sentenceId.getText());
        String actualSentence = this.getSynonyms().applySynonyms(cleanSentence);
        this.currentSentence.setOriginal(actualSentence);
        return this.currentSentence;
    }

    public SpeechEngine getResolver() {
        return this.resolver;
    }

    public ArrayList<String> getSentences(int id) {
        return this.sentencesByContext.get(id);
    }

    public DiscussionEngine getDiscussion(int discussionId) {
        return this.discussionById.get(discussionId);
    }

    public StateEngine getStateEngine() {
        return this.stateEngine;
    }

    public ScopeContext getContext() {
        return this.context;
    }

    public List<Variable> getVariables() {
        return this.variables;
    }

    @Override
    public String toString() {
        // The configuration name, used in DiscussionEngine's refInfo strings and its log output.
        return this.config.getName();
    }

    public Config getConfig() {
        return this.config;
    }
}

/*
 * Runs one configured discussion. The constructor sorts its enabled events into lists by the
 * moment they react to, and turns recognition events into RecognitionEngines. matches decides
 * whether an incoming sentence concerns this discussion, using the trigger first and the
 * recognizers once triggered. analyse and onMatch collect matches and fire the matched activity.
 * Each firing builds a HIGH-priority ActivityLaunch on the configuration's shared context, with
 * the owner as handler, and passes it to the ActivityLauncher singleton. So from a non-main thread
 * the activities run before the call returns.
 */
package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractActivity;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractEvent;
import com.teltavio.jarvis.home.common.config.bean.v1.Discussion;
import com.teltavio.jarvis.home.common.config.bean.v1.event.ChangeEvent;
import com.teltavio.jarvis.home.common.config.bean.v1.event.ChangeEventWithDelay;
import com.teltavio.jarvis.home.common.config.bean.v1.event.RecognitionEvent;
import com.teltavio.jarvis.home.common.engine.activity.ActivityEngine;
import com.teltavio.jarvis.home.common.engine.util.AnalysedSentence;
import com.teltavio.jarvis.home.common.exception.ConfigException;
import com.teltavio.jarvis.home.common.feedback.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DiscussionEngine {
    private List<ChangeEvent> beforeMatchEvents = new LinkedList<ChangeEvent>();
    private List<ChangeEvent> afterMatchEvents = new LinkedList<ChangeEvent>();
    private List<ChangeEvent> beforeOtherConfigEvents = new LinkedList<ChangeEvent>();
    private List<ChangeEvent> afterOtherConfigEvents = new LinkedList<ChangeEvent>();
    private List<ChangeEvent> startEvents = new LinkedList<ChangeEvent>();
    private List<ChangeEvent> terminateEvents = new LinkedList<ChangeEvent>();
    private List<ChangeEvent> noMatchEvents = new LinkedList<ChangeEvent>();
    private List<ChangeEventWithDelay> delayedEvents = new LinkedList<ChangeEventWithDelay>();
    private List<ChangeEvent> allMatchedEvents = new LinkedList<ChangeEvent>();
    private List<RecognitionEngine> recognizers = new LinkedList<RecognitionEngine>();
    private ConfigEngine configEngine;
    private Discussion discussion;
    private TriggerEngine trigger;
    /**
     * null until onDiscussionStart runs. After that, analyse, onMatch and setSentenceMatchState
     * update it to record the outcome of the latest sentence.
     */
    private DiscussionEngine.DiscussionState state = null;
    private EngineListener owner;
    /**
     * Makes onDiscussionStart fire its start events only once until onDiscussionTerminate clears
     * it.
     */
    private boolean started;

    public DiscussionEngine(ConfigEngine configEngine, Discussion discussion) {
        this.configEngine = configEngine;
        this.discussion = discussion;
        this.started = false;
        this.trigger = new TriggerEngine(configEngine, discussion.getTrigger());

        for (AbstractEvent event : discussion.getEvents()) {
            // Disabled events are skipped. So are events that are neither ChangeEvent nor
            // RecognitionEvent, and change events whose name is not one of the cases below.
            if (event.isEnabled()) {
                if (event instanceof ChangeEvent) {
                    ChangeEvent changeEvent = (ChangeEvent) event;
                    ChangeEvent.DiscussionEvent evtName = changeEvent.getEventData().getEvtName();
                    switch (evtName) {
                        case beforeEachMatch:
                            this.beforeMatchEvents.add(changeEvent);
                            break;
                        case afterEachMatch:
                            this.afterMatchEvents.add(changeEvent);
                            break;
                        case beforeEachMatchInAnotherConf:
                            this.beforeOtherConfigEvents.add(changeEvent);
                            break;
                        case afterEachMatchInAnotherConf:
                            this.afterOtherConfigEvents.add(changeEvent);
                            break;
                        case whenDiscussionStart:
                            this.startEvents.add(changeEvent);
                            break;
                        case whenDiscussionTerminate:
                            this.terminateEvents.add(changeEvent);
                            break;
                        case whenSentenceReceivedButNothingMatch:
                            this.noMatchEvents.add(changeEvent);
                            break;
                        case whenNoSentenceReceived:
                            // Events named whenNoSentenceReceived must be ChangeEventWithDelay
                            // instances; a plain ChangeEvent here throws ClassCastException out of
                            // the constructor.
                            this.delayedEvents.add((ChangeEventWithDelay) changeEvent);
                            break;
                        case whenAllMatchesAreExecuted:
                            this.allMatchedEvents.add(changeEvent);
                    }
                } else if (event instanceof RecognitionEvent) {
                    RecognitionEvent recognitionEvent = (RecognitionEvent) event;
                    int recognitionId = recognitionEvent.getEventData().getRecognitionId();
                    // Describes where the recognition comes from, for the recognizer's own
                    // messages.
                    String refInfo = recognitionEvent.getEventData().getRefInfo() + " in discussion " + discussion.getName() + " in config " + configEngine.toString();
                    this.recognizers.add(new RecognitionEngine(configEngine, recognitionId, refInfo, recognitionEvent.getActivityData()));
                }
            }
        }

        // shortest delay first
        Collections.sort(this.delayedEvents, new Comparator<ChangeEventWithDelay>() {
            @Override
            public int compare(ChangeEventWithDelay first, ChangeEventWithDelay second) {
                // Example: delays 5000 and 30000 give -25000, so the 5000 event sorts first.
                return first.getEventData().getAfterDelay() - second.getEventData().getAfterDelay();
            }
        });
    }

    /**
     * While the trigger is not triggered, only the trigger is tried, and a hit removes the
     * matching phrase from the message. Once triggered, recognizers are tried in order and the
     * first non-null match ends the loop, leaving the message untouched. Having no recognizers, or
     * an exception, gives false.
     */
    public boolean matches(AnalysedSentence message) {
        try {
            RecognitionEngine.MatchResult match = null;
            if (this.trigger.isTriggered()) {
                Iterator<RecognitionEngine> it = this.recognizers.iterator();
                do {
                    if (!it.hasNext()) {
                        break;
                    }
                    match = it.next().match(message);
                } while (match == null);
            } else {
                match = this.trigger.match(message);
                if (match != null) {
                    message.removePhrase(match.getSentenceMatching());
                }
            }

            return match != null;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            System.out.println("E: " + e);
            return false;
        }
    }

    public ConfigEngine getConfigEngine() {
        return this.configEngine;
    }

    public void setOwner(EngineListener handler) {
        this.owner = handler;
    }

    public EngineListener getOwner() {
        return this.owner;
    }

    /**
     * Only acts when not started. It then resets state, records the last sentence, runs any start
     * events in one launch and refreshes the global timestamp. fireNoMatchEvents measures its
     * delays from that timestamp.
     */
    public void onDiscussionStart(Logger logger) throws ConfigException {
        if (!this.started) {
            this.started = true;
            this.state = DiscussionEngine.DiscussionState.NO_SENTENCE_RECEIVED;
            this.updateLastSentence();
            if (this.startEvents.size() > 0) {
                ActivityLauncher.ActivityLaunch activity = this.newLaunch(logger, this.owner);
                this.addActivities(activity, this.startEvents);
                ActivityLauncher.getInstance().launch(activity);
            }

            // Updated after launch returns, so when the start activities ran inline they have
            // already finished.
            this.configEngine.getContext().getGlobalContext().updateTimestamp();
        }

    }

    /**
     * Terminate events fire whether or not the discussion was started, and clearing started lets
     * the next onDiscussionStart fire again.
     */
    public void onDiscussionTerminate(Logger logger) throws ConfigException {
        this.started = false;
        if (this.terminateEvents.size() > 0) {
            ActivityLauncher.ActivityLaunch activity = this.newLaunch(logger, this.owner);
            this.addActivities(activity, this.terminateEvents);
            ActivityLauncher.getInstance().launch(activity);
        }

    }

    public void updateLastSentence() {
        AnalysedSentence msg = this.configEngine.getCurrentSentence();
        if (msg != null) {
            String mainSentence = msg.getId().getText();
            String restOfSentence = msg.getRest();
            // Passes the raw text from the sentence id together with the still-unmatched rest of
            // the sentence.
            this.configEngine.getContext().getGlobalContext().getConfig().getFunctionSystem().setLastSentence(mainSentence, restOfSentence);
        }

    }

    /**
     * Requires configEngine.analyse to have run first: a null current sentence fails at getId().
     * The state is set to "nothing match" up front and stays that way unless onMatch is called
     * later. Unlike matches, this method collects every recognizer's match and tags each one with
     * this discussion through setAction.
     */
    public List<RecognitionEngine.MatchResult> analyse() {
        this.state = DiscussionEngine.DiscussionState.SENTENCE_RECEIVED_BUT_NOTHING_MATCH;
        AnalysedSentence message = this.configEngine.getCurrentSentence();
        Logger logger = message.getId().getLogger();
        logger.debug("DiscussionEngine", this + " analyse: " + message.getRest());
        this.updateLastSentence();
        List<RecognitionEngine.MatchResult> matches = new LinkedList<RecognitionEngine.MatchResult>();

        for (RecognitionEngine recognizer : this.recognizers) {
            RecognitionEngine.MatchResult match = recognizer.match(message);
            if (match != null) {
                match.setAction(this);
                matches.add(match);
            }
        }

        return matches;
    }

    public List<ChangeEventWithDelay> getDelayedEvents() {
        return this.delayedEvents;
    }

    public List<ChangeEvent> getBeforeOtherConfigEvents() {
        return this.beforeOtherConfigEvents;
    }

    public List<ChangeEvent> getAfterOtherConfigEvents() {
        return this.afterOtherConfigEvents;
    }

    /**
     * Unlike the start, terminate and all-matched handlers, this method launches even when the
     * event list is empty, giving a launch with no tasks. onAfterOtherConfig does the same.
     */
    public void onBeforeOtherConfig(Logger logger) throws ConfigException {
        ActivityLauncher.ActivityLaunch activity = this.newLaunch(logger, this.owner);
        this.addActivities(activity, this.beforeOtherConfigEvents);
        ActivityLauncher.getInstance().launch(activity);
    }

    public void onAfterOtherConfig(Logger logger) throws ConfigException {
        ActivityLauncher.ActivityLaunch activity = this.newLaunch(logger, this.owner);
        this.addActivities(activity, this.afterOtherConfigEvents);
        ActivityLauncher.getInstance().launch(activity);
    }

    /**
     * Adds one task per event, in list order. If ActivityEngine.create throws ConfigException, the
     * exception reaches the caller before any launch call.
     */
    public void addActivities(ActivityLauncher.ActivityLaunch activity, List<ChangeEvent> events) throws ConfigException {
        for (ChangeEvent changeEvent : events) {
            ActivityEngine activityEngine = ActivityEngine.create(changeEvent.getActivityData());
            activity.addTask(activityEngine, this.configEngine);
        }

    }

    public ActivityLauncher.ActivityLaunch newLaunch(Logger logger, EngineListener handler) {
        // No caller device, HIGH priority, and the configuration's shared scope context.
        return new ActivityLauncher.ActivityLaunch(logger, this.configEngine.getContext(), handler, null, ActivityLauncher.Priority.HIGH);
    }

    public void onAllMatchesExecuted(Logger logger) throws ConfigException {
        if (this.allMatchedEvents.size() > 0) {
            ActivityLauncher.ActivityLaunch activity = this.newLaunch(logger, this.owner);
            this.addActivities(activity, this.allMatchedEvents);
            ActivityLauncher.getInstance().launch(activity);
        }

    }

    /**
     * Each eligible no-match event gets its own launch. A plain ChangeEvent counts as delay 0.
     * Example: with timestamp 10000 and delay 3000, the event is skipped at time 12000 and fires
     * from 13000 on.
     */
    public void fireNoMatchEvents(Logger logger) throws ConfigException {
        for (ChangeEvent noMatchEvent : this.noMatchEvents) {
            int delay = 0;
            if (noMatchEvent instanceof ChangeEventWithDelay) {
                delay = ((ChangeEventWithDelay) noMatchEvent).getEventData().getAfterDelay();
            }

            long time = System.currentTimeMillis();
            long timestamp = this.configEngine.getContext().getGlobalContext().getTimestamp();
            if (timestamp + (long) delay <= time) {
                ActivityLauncher.ActivityLaunch activity = this.newLaunch(logger, this.owner);
                ActivityEngine activityEngine = ActivityEngine.create(noMatchEvent.getActivityData());
                activity.addTask(activityEngine, this.configEngine);
                ActivityLauncher.getInstance().launch(activity);
            }
        }
    }

    /**
     * Removes the matched phrase first, so the message's rest no longer contains it when the
     * activity runs. It then adds one to the function system's match counter before firing.
     */
    public void onMatch(RecognitionEngine.MatchResult match) throws ConfigException {
        this.state = DiscussionEngine.DiscussionState.SENTENCE_MATCH;
        AnalysedSentence message = match.getMessage();
        Logger logger = message.getId().getLogger();
        logger.debug("DiscussionEngine", this + " recognize: " + match.getSentenceMatching());
        message.removePhrase(match.getSentenceMatching());
        AbstractActivity activity = match.getRecognitionEngine().getActivity();
        int nb = this.configEngine.getContext().getGlobalContext().getConfig().getFunctionSystem().nbOfMatch();
        this.configEngine.getContext().getGlobalContext().getConfig().getFunctionSystem().setNbOfMatch(nb + 1);
        this.fireActivity(message.getId().getLogger(), this.owner, activity);
    }

    /**
     * Everything goes into one launch, so the tasks run in order. Example: before-match [B1],
     * activity X and after-match [A1] run as B1, X, A1.
     */
    public void fireActivity(Logger logger, EngineListener handler, AbstractActivity activity) throws ConfigException {
        ActivityLauncher.ActivityLaunch launch = this.newLaunch(logger, handler);
        this.addActivities(launch, this.beforeMatchEvents);
        ActivityEngine activityEngine = ActivityEngine.create(activity);
        launch.addTask(activityEngine, this.configEngine);
        this.addActivities(launch, this.afterMatchEvents);
        ActivityLauncher.getInstance().launch(launch);
    }

    public TriggerEngine getTrigger() {
        return this.trigger;
    }

    public DiscussionEngine.DiscussionState getState() {
        return this.state;
    }

    /**
     * Lets code outside this class mark a match without going through onMatch.
     */
    public void setSentenceMatchState() {
        this.state = DiscussionEngine.DiscussionState.SENTENCE_MATCH;
    }

    public Discussion getDiscussion() {
        return this.discussion;
    }

    @Override
    public String toString() {
        String string = "";
        // Gives "Discussion: <config name>/<discussion name>", followed by " Triggered by:
        // <refInfo>" when the discussion has a trigger.
        string = string + "Discussion: " + this.configEngine.getConfig().getName() + "/" + this.discussion.getName();
        string = string + (this.discussion.getTrigger() == null ? "" : " Triggered by: " + this.discussion.getTrigger().getRefInfo());
        return string;
    }

    public static enum DiscussionState {
        /**
         * Tracks the last outcome for this discussion: no sentence yet, sentence without a match,
         * or a match.
         */
        NO_SENTENCE_RECEIVED, SENTENCE_RECEIVED_BUT_NOTHING_MATCH, SENTENCE_MATCH;
    }
}

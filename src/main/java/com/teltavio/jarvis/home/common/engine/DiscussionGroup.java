/*
 * Groups the discussion engines that one sentence triggers together and runs them as one
 * discussion. start resets the platform-wide function-system counters and notifies every engine.
 * processSentence collects matches from all engines, keeps the longest non-overlapping ones, and
 * runs each with before/after-other-config callbacks on the other engines, then notifies the
 * listener; stop terminates the engines. The group keeps its own match count and restores it into
 * the shared function system around each sentence and delayed trigger. processSentence and
 * triggerDelayed both hold lock, so they never interleave within one group.
 */
package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.config.Platform;
import com.teltavio.jarvis.home.common.config.bean.v1.event.ChangeEventWithDelay;
import com.teltavio.jarvis.home.common.engine.activity.ActivityEngine;
import com.teltavio.jarvis.home.common.engine.util.exprEvaluator.bean.FunctionSystem;
import com.teltavio.jarvis.home.common.exception.ConfigException;
import com.teltavio.jarvis.home.common.feedback.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class DiscussionGroup
{
  /**
   * Main engines associated with this group
   */
  private List<DiscussionEngine> activities = new LinkedList<DiscussionEngine>();

  /**
   * Shared by all groups; it orders matches by start index and then longest first, which is the
   * order resolveOverlaps relies on.
   */
  private static MatchComparator comparator = new MatchComparator();

  /**
   * Cache of all the delayed events
   */
  private List<ChangeEventWithDelay> delayedEventsCache = null;

  /**
   * Only addActivity fills this list; processSentence notifies these engines before each chosen
   * match that is not their own.
   */
  private List<DiscussionEngine> beforeOtherConfigEngines = new LinkedList<DiscussionEngine>();

  /**
   * The counterpart of beforeOtherConfigEngines: these engines are notified after each chosen
   * match that is not their own.
   */
  private List<DiscussionEngine> afterOtherConfigEngines = new LinkedList<DiscussionEngine>();

  /**
   * Gets onFinish after each processed sentence and on stop; set from the owner of the most
   * recently added engine.
   */
  private EngineListener listener;

  private Object lock = new Object();

  private boolean running = false;

  private boolean merged = false;

  /**
   * This group's copy of the function system's match count, read back after each sentence or
   * delayed trigger and restored before the next one.
   */
  private int matchCount;

  public DiscussionGroup()
  {
  }

  /**
   * Only the engine list is filled here; the before/after lists stay empty, so processSentence
   * fires no other-config callbacks for this group.
   */
  public DiscussionGroup(DiscussionEngine engine, boolean merged)
  {
    this();
    this.merged = merged;
    this.listener = engine.getOwner();
    synchronized (activities)
    {
      activities.add(engine);
    }
  }

  public void addActivity(DiscussionEngine activity)
  {
    synchronized (activities)
    {
      activities.add(activity);
    }
    listener = activity.getOwner();
    // With no owner, falls back to the dialog of the sentence that the engine's config engine is
    // currently analysing.
    if (listener == null)
    {
      listener = activity.getConfigEngine().getCurrentSentence().getId().getDialog();
    }
    delayedEventsCache = null;

    if (!activity.getBeforeOtherConfigEvents().isEmpty())
    {
      beforeOtherConfigEngines.add(activity);
    }
    if (!activity.getAfterOtherConfigEvents().isEmpty())
    {
      afterOtherConfigEngines.add(activity);
    }
  }

  public List<DiscussionEngine> getActivities()
  {
    synchronized (activities)
    {
      // Returns a copy taken under the list's monitor, so callers can iterate it while engines are
      // being added.
      return new LinkedList<DiscussionEngine>(activities);
    }
  }

  public boolean isRunning()
  {
    return running;
  }

  public boolean isMerged()
  {
    return merged;
  }

  public void attachListener(EngineListener owner)
  {
    // Replaces any owner set earlier on every engine; iterates without the activities monitor.
    for (DiscussionEngine engine : activities)
    {
      engine.setOwner(owner);
    }
  }

  public void start(Logger logger) throws ConfigException
  {
    running = true;
    // Resets both shared counters, so with no other group running in between, the first sentence
    // sees a sentence count of 1 and a match count of 0.
    matchCount = 0;
    FunctionSystem system = Platform.getInstance().getSettingsProvider().getFunctionSystem();
    system.setNbOfMatch(0);
    system.setNbOfSentence(0);
    logger.info("DiscussionEngineMerged", this + " Discussion started");
    for (DiscussionEngine engine : activities)
    {
      engine.onDiscussionStart(logger);
    }
  }

  public void processSentence(Logger logger, SentenceCollector collector) throws ConfigException
  {
    synchronized (lock)
    {
      FunctionSystem system = Platform.getInstance().getSettingsProvider().getFunctionSystem();
      // Analise the sentence
      system.setNbOfMatch(matchCount);
      system.setNbOfSentence(system.nbOfSentence() + 1);

      List<RecognitionEngine.MatchResult> matches = new LinkedList<RecognitionEngine.MatchResult>();
      boolean ended = true;
      // Collect all possible matches
      for (DiscussionEngine engine : activities)
      {
        // Every engine is recorded, matched or not, so JarvisEngine can fire no-match events on
        // all of them.
        collector.addMatch(engine);
        matches.addAll(engine.analyse());
      }

      matches = resolveOverlaps(matches);

      // Propagate matches to the best match
      for (RecognitionEngine.MatchResult bestMatch : matches)
      {
        for (DiscussionEngine engine : beforeOtherConfigEngines)
        {
          if (engine != bestMatch.getAction())
          {
            engine.onBeforeOtherConfig(logger);
          }
        }
        bestMatch.getAction().onMatch(bestMatch);
        // Only a match that leaves its engine in SENTENCE_MATCH marks the sentence as matched.
        if (bestMatch.getAction().getState() == DiscussionEngine.DiscussionState.SENTENCE_MATCH)
        {
          collector.setMatched(true);
        }
        for (DiscussionEngine engine : afterOtherConfigEngines)
        {
          if (engine != bestMatch.getAction())
          {
            engine.onAfterOtherConfig(logger);
          }
        }
        // ended is cleared as soon as one chosen match leaves an empty rest in its config engine's
        // current sentence; otherwise it keeps its previous value.
        ended = (bestMatch.getAction().getConfigEngine().getCurrentSentence().getRest().length() == 0? false : ended);
        // Update the timestamp of the global context
        bestMatch.getAction().getConfigEngine().getContext().getGlobalContext().updateTimestamp();
      }

      collector.setEnded(ended);
      // Skipped when the group was stopped during the matches or nothing matched; otherwise
      // engines that received a sentence get onAllMatchesExecuted, and all engines are moved to
      // the sentence-match state.
      if (running && collector.isMatched())
      {
        for (DiscussionEngine engine : activities)
        {
          if (engine.getState() != DiscussionEngine.DiscussionState.NO_SENTENCE_RECEIVED)
          {
            engine.onAllMatchesExecuted(logger);
          }
          engine.setSentenceMatchState();
        }
      }
      // Saves the count the match actions may have changed, so the next sentence or delayed
      // trigger resumes from it.
      matchCount = Platform.getInstance().getSettingsProvider().getFunctionSystem().nbOfMatch();
      listener.onFinish(logger);
    }
  }

  /**
   * Sorts the list in place, then keeps each match that starts at or after the end of the last
   * kept one. For example, (0,5),(0,3),(4,8),(5,9) keeps (0,5) and (5,9).
   */
  private List<RecognitionEngine.MatchResult> resolveOverlaps(List<RecognitionEngine.MatchResult> matches)
  {
    List<RecognitionEngine.MatchResult> result;
    Collections.sort(matches, comparator);

    RecognitionEngine.MatchResult last = null;
    result = new LinkedList<RecognitionEngine.MatchResult>();
    for (RecognitionEngine.MatchResult m : matches)
    {
      if (last == null)
      {
        result.add(m);
      }
      else if (m.getMatchStartIndex() >= last.getMatchEndIndex())
      {
        result.add(m);
      }
      else
      {
        // overlap with last.
        m = last;
      }
      last = m;
    }
    return result;
  }

  public EngineListener getListener()
  {
    return listener;
  }

  public void stop(Logger logger) throws ConfigException
  {
    // Cleared first, so a processSentence still running sees the group as stopped and skips
    // onAllMatchesExecuted.
    running = false;
    logger.info("DiscussionEngineMerged", this + " Discussion stopped");
    synchronized (activities)
    {
      for (DiscussionEngine engine : activities)
      {
        engine.onDiscussionTerminate(logger);
      }
      listener.onFinish(logger);
    }
  }

  private static class MatchComparator implements Comparator
  {
    public int compare(Object o1, Object o2)
    {
      return compareMatches((RecognitionEngine.MatchResult) o1, (RecognitionEngine.MatchResult) o2);
    }

    public int compareMatches(RecognitionEngine.MatchResult m1, RecognitionEngine.MatchResult m2)
    {
      // Earlier start first; on equal starts the longer one wins. For example, (2,8) against (2,5)
      // gives r = 8 - 5 = 3, so (2,8) sorts first.
      int r = m1.getMatchStartIndex() - m2.getMatchStartIndex();
      if (r == 0)
      {
        // Take the biggest
        r = m2.getMatchEndIndex() - m1.getMatchEndIndex();
      }
      return r;
    }

    @Override
    public boolean equals(Object obj)
    {
      return false;
    }
  }

  /**
   * Explicit call to fire the delayed events having the given delay
   *
   * @param logger log provider
   * @param listener listener of the launched activities
   * @param delay the delay the events must have
   * @return The number of event(s) triggered
   */
  public int triggerDelayed(Logger logger, EngineListener listener, long delay)
  {
    int triggered = 0;
    synchronized (lock)
    {
      // Restores this group's match count so that the launched activities see it.
      Platform.getInstance().getSettingsProvider().getFunctionSystem().setNbOfMatch(matchCount);

      // Fire the events with that delay
      for (DiscussionEngine engine : activities)
      {
        for (ChangeEventWithDelay event : engine.getDelayedEvents())
        {
          // Exact equality only; events with any other delay wait for their own trigger.
          if (event.getEventData().getAfterDelay() == delay)
          {
            try
            {
              // The launch reports to the given listener, not to the group's listener field.
              ActivityLauncher.ActivityLaunch launch = engine.newLaunch(logger, listener);
              launch.addTask(ActivityEngine.create(event.getActivityData()), engine.getConfigEngine());
              ActivityLauncher.getInstance().launch(launch);
            }
            catch (ConfigException e)
            {
              logger.error("DiscussionEngineMerged", "Problem when no sentence received " + engine + " activity: " + event.getActivityData(), e);
            }
            // Counted even when creating or launching the activity failed with a ConfigException.
            triggered++;
          }
        }
      }

      matchCount = Platform.getInstance().getSettingsProvider().getFunctionSystem().nbOfMatch();
      // The listener parameter, not the field, is told that the trigger finished.
      listener.onFinish(logger);
    }
    return triggered;
  }

  public List<ChangeEventWithDelay> getDelayedEvents()
  {
    // The cached list holds the engines' delayed events as they were when it was built, sorted by
    // ascending delay.
    if (delayedEventsCache == null)
    {
      delayedEventsCache = new LinkedList<ChangeEventWithDelay>();
      for (DiscussionEngine engine : activities)
      {
        delayedEventsCache.addAll(engine.getDelayedEvents());
      }
      // shortest delay first across all the engines, as NoSentenceDetectionThread reads them
      Collections.sort(delayedEventsCache, new Comparator<ChangeEventWithDelay>()
      {
        @Override
        public int compare(ChangeEventWithDelay first, ChangeEventWithDelay second)
        {
          return first.getEventData().getAfterDelay() - second.getEventData().getAfterDelay();
        }
      });
    }
    return delayedEventsCache;
  }

  public String toString()
  {
    // Stays null when the group has no engines; otherwise the engine names are joined as "A + B".
    String res = null;
    for (DiscussionEngine engine : activities)
    {
      res = (res == null? engine.toString() : res + " + " + engine.toString());
    }
    return res;
  }
}

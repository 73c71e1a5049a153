/*
 * Central engine that holds one ConfigEngine per active configuration and routes recognised
 * sentences to discussions. pushNewSentence handles one sentence at a time on a new thread.
 * groupMatches analyses the sentence in every config engine and queues discussion groups in
 * discussionQueue. The loop then starts or feeds the group at the head of the queue until the head
 * stops changing, fires no-match events, forces voice recognition and hands control back to the
 * dialog. resumeListener records a pending listener and discussion, and onTimeout passes them to
 * the no-sentence detection thread. activateActivity and stopDiscussion push and pop groups,
 * swapping currentDiscussion under lock.
 */
package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.config.ConfigManager;
import com.teltavio.jarvis.home.common.config.SettingsProvider;
import com.teltavio.jarvis.home.common.config.bean.ConfigMetaData;
import com.teltavio.jarvis.home.common.config.bean.ConfigStatus;
import com.teltavio.jarvis.home.common.config.bean.JarvisStatus;
import com.teltavio.jarvis.home.common.config.bean.v1.Category;
import com.teltavio.jarvis.home.common.config.bean.v1.Config;
import com.teltavio.jarvis.home.common.config.bean.v1.Scenario;
import com.teltavio.jarvis.home.common.config.bean.v1.Scope;
import com.teltavio.jarvis.home.common.config.bean.v1.State;
import com.teltavio.jarvis.home.common.config.bean.v1.Variable;
import com.teltavio.jarvis.home.common.config.bean.v1.action.ForceVoiceRecognitionStartAction;
import com.teltavio.jarvis.home.common.config.bean.v1.activity.ActivityScenario;
import com.teltavio.jarvis.home.common.engine.activity.ActionActivityEngine;
import com.teltavio.jarvis.home.common.engine.activity.ActivityEngine;
import com.teltavio.jarvis.home.common.engine.activity.ScenarioActivityEngine;
import com.teltavio.jarvis.home.common.engine.util.GlobalContext;
import com.teltavio.jarvis.home.common.engine.util.IntentQueue;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.engine.util.AnalysedSentence;
import com.teltavio.jarvis.home.common.engine.util.SentenceId;
import com.teltavio.jarvis.home.common.engine.util.VariableEvaluator;
import com.teltavio.jarvis.home.common.exception.ConfigException;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.feedback.RequestRegistry;
import com.teltavio.jarvis.home.common.feedback.ThreadUtil;
import com.teltavio.jarvis.home.common.service.util.HtmlLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JarvisEngine
{
  private List<ConfigEngine> configEngines = new LinkedList<ConfigEngine>();

  private EngineListener listener = null;

  private ConfigManager configStore;
  private Logger logger;

  private GlobalContext globalContext;

  private Thread worker;
  private DiscussionGroup currentDiscussion;

  /**
   * Set by resumeListener and consumed once by onTimeout; clearPending drops it when a new
   * sentence arrives.
   */
  private EngineListener pendingListener;
  private DiscussionGroup pendingDiscussion;
  private NoSentenceDetectionThread noSentenceDetection;

  private Object lock = new Object();

  /**
   * Incremented for each pushed sentence, including dropped ones; onTimeout ignores a timeout
   * carrying an older count.
   */
  private int sentenceCount = 1;
  /**
   * Non-null while a sentence is being processed; a sentence pushed meanwhile is not processed and
   * gets a null request.
   */
  private RequestRegistry.Request sentenceTask = null;

  private IntentQueue discussionQueue = new IntentQueue();

  public JarvisEngine(Logger logger, EngineListener listener, SettingsProvider settingsProvider, ConfigManager configStore)
  {
    this.listener = listener;
    this.configStore = configStore;
    this.sentenceCount = 1;
    this.logger = logger;
    globalContext = new GlobalContext(settingsProvider, this);

    // A config that fails to load is logged, skipped and has the error prepended to its metadata
    // comment; the remaining configs still load.
    for (ConfigMetaData configMetaData : configStore.listConfigs())
    {
      if (configMetaData.isActive())
      {
        try
        {
          Config data = configStore.loadConfig(configMetaData.getId());
          configEngines.add(new ConfigEngine(globalContext, logger, data));
        }
        catch (Exception e)
        {
          logger.error("JarvisEngine", "Error while loading " + configMetaData.getName() + " config", e);
          configMetaData.setComment("Error while loading. " + e.getMessage() + " " + configMetaData.getComment());
        }
      }
    }

    noSentenceDetection = new NoSentenceDetectionThread(this, logger);
  }

  /**
   * Holds both this monitor and lock. It empties the queue, drops pending detection, stops the
   * current discussion and removes every config engine; errors are logged, not thrown.
   */
  public synchronized void reset()
  {
    synchronized (lock)
    {
      try
      {
        if (worker != null)
        {
          worker.interrupt();
        }

        discussionQueue.clear();
        clearPending();
        stopDiscussion(logger);
        configEngines.clear();

      }
      catch (Exception e)
      {
        logger.error("JarvisEngine", "error while reseting the engine", e);
      }
    }
  }

  public synchronized RequestRegistry.Request pushNewSentence(final SentenceId sentence)
  {
    sentenceCount++;
    RequestRegistry.Request request;
    // Busy with an earlier sentence: this one is counted but not processed.
    if (sentenceTask != null)
    {
      request = null;
    }
    else
    {
      sentenceTask = RequestRegistry.getInstance().createRequest();

      ThreadUtil.postInNewThread(new ThreadUtil.Task(logger, "JarvisEngine.pushNewSentence: " + sentence)
      {
        @Override
        public void run()
        {
          sentence.getLogger().info("JarvisEngine", "New Sentence " + sentence);
          try
          {
            // Stops any no-sentence detection left from the previous sentence before new matching
            // starts.
            clearPending();

            // Group and queue the impacted discussions
            groupMatches(sentence);

            // Do the matching and get the next discussion to run if any
            SentenceCollector collector = new SentenceCollector();
            do
            {
              synchronized (lock)
              {
                currentDiscussion = discussionQueue.peek();
              }
              if (currentDiscussion != null)
              {
                // Switch to active
                sentence.getLogger().debug("JarvisEngine", "Active " + currentDiscussion);

                // The dialog that sent the sentence becomes owner of every engine in the group.
                currentDiscussion.attachListener(sentence.getDialog());

                // Do the analyze
                boolean justStarted = false;
                if (!currentDiscussion.isRunning())
                {
                  currentDiscussion.start(sentence.getLogger());
                  // Starting a discussion counts as a match, so no no-match events fire for the
                  // sentence that opened it.
                  collector.setMatched(true);
                  justStarted = true;
                }

                // A merged group, built by activateActivity, that has just started does not also
                // process the sentence that started it; groups from groupMatches are not merged,
                // so they start and process it.
                if (!justStarted || !currentDiscussion.isMerged())
                {
                  currentDiscussion.processSentence(sentence.getLogger(), collector);
                }
              }
            }
            while (currentDiscussion != discussionQueue.peek() || currentDiscussion != null && !currentDiscussion.isRunning());

            // Trigger no match
            if (collector.isEnded() && !collector.isMatched())
            {
              // These are all engines of the groups that processed the sentence, since
              // DiscussionGroup records each one.
              for (DiscussionEngine engine : collector.getMatches())
              {
                engine.fireNoMatchEvents(sentence.getLogger());
              }
            }


            forceVoiceRecognition(JarvisEngine.this.logger, globalContext, sentence.getDialog());

            // Allow asynchronous completion
            resumeListener(sentence.getDialog(), sentence.getLogger());
          }
          catch (Exception e)
          {
            sentence.getLogger().error("JarvisEngine", "Unknown problem!!", e);
          }

          // Runs after any caught exception, so the next sentence can be accepted. Done under the
          // monitor of pushNewSentence, which then sees the cleared task.
          synchronized (JarvisEngine.this)
          {
            sentenceTask.release();
            sentenceTask = null;
          }
        }
      });
      request = sentenceTask;
    }

    return request;
  }

  /**
   * Does nothing without a current discussion; otherwise records the owner and queue head as
   * pending and tells the owner the current sentence count.
   */
  public void resumeListener(EngineListener owner, Logger logger)
  {
    if (currentDiscussion != null)
    {
      pendingListener = owner;
      pendingDiscussion = discussionQueue.peek();
      pendingListener.onEngineEvent(logger, this, sentenceCount);
    }
  }

  public void groupMatches(SentenceId id)
  {
    // Groups are formed only when no discussion is queued; otherwise every config engine still
    // analyses the sentence, but nothing is queued.
    boolean merge = discussionQueue.isEmpty();

    // Check if we can merge the matching discussions
    Map<String, DiscussionGroup> groups = new HashMap<String, DiscussionGroup>();
    for (ConfigEngine configEngine : configEngines)
    {
      AnalysedSentence sentence = configEngine.analyse(id);
      if (merge)
      {
        for (DiscussionEngine activity : configEngine.findDiscussions(sentence))
        {
          // Activities sharing any trigger reference join one group. For example, A with [x,y]
          // creates group G under x and y; B with [y,z] finds G through y and joins it, but z is
          // not mapped, so a later C with [z] gets a new group.
          List<String> groupRefs = activity.getTrigger().getSentences();
          // Activities without trigger references are neither grouped nor queued.
          if (groupRefs != null)
          {
            DiscussionGroup group = null;
            for (String ref : groupRefs)
            {
              group = groups.get(ref);
              if (group != null)
              {
                break;
              }
            }
            if (group == null)
            {
              group = new DiscussionGroup();
              for (String ref : groupRefs)
              {
                groups.put(ref, group);
              }
            }
            group.addActivity(activity);

            // Queue the group unless it or the activity is already queued
            if (!discussionQueue.contains(group) && !discussionQueue.containsSlot(activity))
            {
              discussionQueue.enqueue(group);
            }
          }
        }
      }
    }
  }

  public void activateActivity(DiscussionEngine activity) throws ConfigException
  {
    // The new activity reports to the current discussion's listener, or to the engine's own
    // listener when no discussion is current.
    if (currentDiscussion != null)
    {
      activity.setOwner(currentDiscussion.getListener());
    }
    else
    {
      activity.setOwner(listener);
    }

    globalContext.updateTimestamp();
    synchronized (lock)
    {
      // The activity is wrapped in its own merged group and placed before the current discussion
      // in the queue, so it can take over as the queue head.
      discussionQueue.insertBefore(currentDiscussion, new DiscussionGroup(activity, true));

      // Take the next discussion
      currentDiscussion = discussionQueue.peek();
    }

    if (currentDiscussion != null)
    {
      // Switch to active
      logger.debug("JarvisEngine", "Active " + currentDiscussion);

      currentDiscussion.attachListener(currentDiscussion.getListener());

      if (!currentDiscussion.isRunning())
      {
        currentDiscussion.start(logger);
      }
    }

    resumeListener(currentDiscussion.getListener(), logger);

  }

  public void stopDiscussion(Logger logger)
  {
    try
    {
      if (currentDiscussion != null)
      {
        // Only a running group is stopped; if stop throws, the remove below is skipped and the
        // error is logged.
        if (currentDiscussion.isRunning())
        {
          logger.debug("JarvisEngine", "Stop " + currentDiscussion);
          currentDiscussion.stop(logger);
        }
      }
      // Remove finished discussion
      discussionQueue.remove(currentDiscussion);
    }
    catch (ConfigException e)
    {
      logger.error("JarvisEngine", "Error while stopping discussion " + currentDiscussion, e);
    }

    synchronized (lock)
    {
      // Take the next discussion
      currentDiscussion = discussionQueue.peek();
    }
    if (currentDiscussion != null)
    {
      logger.debug("JarvisEngine", "Next discussion: " + currentDiscussion);
    }
  }

  public GlobalContext getGlobalContext()
  {
    return globalContext;
  }

  public void startFromSettings(Logger logger)
  {
    // Load from settings
    String startConfigName = globalContext.getConfig().getSettings().getJarvisStartConfigName();
    String scenarioName = globalContext.getConfig().getSettings().getJarvisStartScenarioName();

    // start the scenario
    listener.startScenarioByName(logger, startConfigName, scenarioName);
  }

  private Scenario findScenario(Config data, String name)
  {
    for (Scenario scenario : data.getData().getScenarios())
    {
      if (scenario.getName().equals(name))
      {
        return scenario;
      }
    }
    return null;

  }

  public ConfigEngine findConfigEngine(String configName)
  {
    // A null or empty name finds nothing; otherwise the first config with that exact name is
    // returned.
    if (configName != null && configName.length() > 0)
    {
      for (ConfigEngine configEngine : configEngines)
      {
        if (configEngine.getConfig().getName().equals(configName))
        {
          return configEngine;
        }
      }
    }
    return null;
  }

  public int getDiscussionCount()
  {
    return discussionQueue.size();
  }

  /**
   * The queue head, which can briefly differ from currentDiscussion while pushNewSentence or
   * activateActivity is switching.
   */
  public DiscussionGroup getActiveDiscussion()
  {
    return discussionQueue.peek();
  }

  /**
   * @param sentenceCount the sentence count compared against the current one
   */
  public void onTimeout(int sentenceCount)
  {
    // Acts only once per resumeListener call and only if no newer sentence arrived since; a stale
    // count leaves the pending pair untouched.
    if (pendingListener != null && pendingDiscussion != null && sentenceCount == this.sentenceCount)
    {
      noSentenceDetection.startDetection(pendingListener, pendingDiscussion);
      pendingListener = null;
      pendingDiscussion = null;
    }
  }

  public void clearPending()
  {
    noSentenceDetection.stopDetection();
    pendingListener = null;
    pendingDiscussion = null;
  }

  public void startScenario(Logger logger, ConfigEngine configEngine, Scenario scenario, EngineListener listener)
  {
    // Wraps the scenario's id and name in an activity and launches it at HIGH priority for the
    // given listener; a ConfigException is logged.
    ActivityScenario activityData = new ActivityScenario();
    activityData.setActivityId(scenario.getId());
    activityData.setRefInfo(scenario.getName());

    try
    {
      ScenarioActivityEngine activityEngine = (ScenarioActivityEngine) ActivityEngine.create(activityData);
      ActivityLauncher.ActivityLaunch launch = new ActivityLauncher.ActivityLaunch(logger, configEngine.getContext(), listener, null, ActivityLauncher.Priority.HIGH);
      launch.addTask(activityEngine, configEngine);
      ActivityLauncher.getInstance().launch(launch);
    }
    catch (ConfigException e)
    {
      logger.error("JarvisEngine", "Error with " + activityData.toString(), e);
    }
  }

  public ConfigStatus getConfigStatus(Logger logger, String configName, EngineListener listener)
  {
    ConfigEngine engine = findConfigEngine(configName);
    ConfigStatus status = new ConfigStatus();
    // An unknown config yields an empty status; an error while evaluating stops filling, and the
    // status gathered so far is returned.
    if (engine != null)
    {
      try
      {
        for (Variable variable : engine.getConfig().getData().getVariables())
        {
          Object value = new VariableEvaluator(logger, variable).evaluate(logger, engine.getContext());
          status.getVariablesStatus().add(new ConfigStatus.VariableStatus(variable, (value == null? null : value.toString())));
        }
        for (Category category : engine.getConfig().getData().getCategories())
        {
          State state;
          // GLOBAL categories are read from the shared global context; all others from the
          // config's own context.
          if (category.getScope() == Scope.GLOBAL)
          {
            state = engine.getContext().getGlobalContext().getState(category);
          }
          else
          {
            state = engine.getContext().getState(category);
          }
          status.getCategoriesStatus().add(new ConfigStatus.CategoryStatus(category, state));
        }
      }
      catch (Exception e)
      {
        logger.error("JarvisEngine", "Error while getting status of config: " + configName, e);
      }
    }

    return status;
  }

  public JarvisStatus getJarvisStatus(HtmlLogger logger, EngineListener listener)
  {
    JarvisStatus status = new JarvisStatus();
    try
    {
      for (Map.Entry<String, String> entry : globalContext.getConfig().getFunctionSystem().getPredefinedFunctionStatus().entrySet())
      {
        status.getFunctionStatus().add(new JarvisStatus.PredefinedFunctionStatus(entry.getKey(), entry.getValue()));
      }

      List<DiscussionEngine> engines = null;
      // The engine list is copied under lock; a stopped group reports no engines, and without a
      // current discussion no engine status is added.
      synchronized (lock)
      {
        if (currentDiscussion != null)
        {
          if (currentDiscussion.isRunning())
          {
            engines = currentDiscussion.getActivities();
          }
          else
          {
            engines = new LinkedList<DiscussionEngine>();
          }
        }
      }
      if (engines != null)
      {
        for (DiscussionEngine engine : engines)
        {
          String name = engine.getConfigEngine().getConfig().getName() + " / " + engine.getDiscussion().getName();
          status.getEngineStatus().add(new JarvisStatus.EngineStatus(name, engine.getState().name()));
        }
      }
    }
    catch (Exception e)
    {
      logger.error("JarvisEngine", "Error while getting the status of jarvis", e);
    }
    return status;
  }

  public void startWithScenario(String configName, String scenarioName, EngineListener listener)
  {
    try
    {
      ConfigEngine config = findConfigEngine(configName);
      // A blank scenario name or an unknown config starts nothing, but voice recognition is still
      // forced below.
      if (config != null && (scenarioName != null && !scenarioName.trim().equals("")))
      {
        Scenario scenario = findScenario(config.getConfig(), scenarioName);

        if (scenario != null)
        {
          startScenario(logger, config, scenario, listener);
        }
        else
        {
          logger.error("JarvisEngine", "Error scenario not found in " + configName + "/" + scenarioName);
        }
      }
    }
    catch (Exception e)
    {
      logger.error("JarvisEngine", "Error while starting Jarvis with scenario " + configName + "/" + scenarioName, e);
    }
    forceVoiceRecognition(logger, globalContext, listener);
  }

  /**
   * Launches a single ForceVoiceRecognitionStartAction at HIGH priority in a fresh scope context
   * with no config engine.
   */
  public static void forceVoiceRecognition(Logger logger, GlobalContext globalContext, EngineListener listener)
  {
    ScopeContext context = new ScopeContext(logger, globalContext, null);
    ActivityLauncher.ActivityLaunch launch = new ActivityLauncher.ActivityLaunch(logger, context, listener, null, ActivityLauncher.Priority.HIGH);
    ForceVoiceRecognitionStartAction action = new ForceVoiceRecognitionStartAction();
    launch.addTask(new ActionActivityEngine(action), null);
    ActivityLauncher.getInstance().launch(launch);
  }
}

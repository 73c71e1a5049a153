package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.feedback.Logger;

import java.util.Map;
import java.util.Set;

/**
 * Callbacks from the engine to the owner of a discussion. DiscussionGroup calls onFinish after
 * each sentence, delayed trigger and stop.
 */
public interface EngineListener
{
  Object getValue(Logger logger, String name);

  void onStart(Logger logger);

  void setCount(Logger logger, int count);

  /**
   * sentenceCount is the value JarvisEngine later compares in onTimeout to discard stale timeouts.
   */
  void onEngineEvent(Logger logger, JarvisEngine engine, int sentenceCount);

  void speak(Logger logger, Speech.SpeechResult speechResult);

  void updateMetaData(Logger logger, Integer configId, Boolean credit, Integer nbNeutralSentences, Integer nbPositiveSentences, Integer month);

  void setConfigValue(Logger logger, String name, int value);

  void setConfigId(Logger logger, String name, Integer value);

  void startScenarioByName(Logger logger, String configName, String scenarioName);

  void addConfig(Logger logger, String name, String comment, String version);

  void addFullConfig(Logger logger, String name, String comment, String version, String author, String versionMin, boolean credit, int month);

  void addConfigEntry(Logger logger, String name, String comment, String value, boolean credit, int month);

  void setValues(Logger logger, String utterance, Map<String, String> changes, boolean propagate);

  void setAllValues(Logger logger, Set<String> config, Map<String, Object> allValues);

  void setEnabled(boolean state);

  /**
   * @param logger Log Provider
   * @param sectionState State to be checked
   */
  boolean checkState(Logger logger, EngineState sectionState);

  void onStop(Logger logger);

  void removeConfig(Logger logger, int configId);

  void renameConfig(Logger logger, String name, String comment, String value);

  void selectConfig(Logger logger, int configId);

  /**
   * @param logger Log Provider
   */
  boolean isReady(Logger logger);

  void onReset(Logger logger);

  byte[] getKey();

  boolean isActive();

  void onPause(Logger logger);

  void onResume(Logger logger);

  void onError(Logger logger);

  void clear();

  void onStopped(Logger logger);

  /**
   * Called after every group-level pass, including ones where nothing matched.
   */
  void onFinish(Logger logger);
}

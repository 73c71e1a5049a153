/*
 * Callbacks through which the engine drives its host: speech, messages and notifications, HTTP
 * calls, tasks, devices, camera, screen, voice recognition and the HTTP server. JarvisEngine calls
 * onEngineEvent once a sentence has been handled and startScenarioByName at startup, and
 * DiscussionGroup calls onFinish after each sentence, delayed trigger and stop. Engines hold one
 * as their owner, and launched activities report to it.
 */
package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.feedback.Logger;

import java.util.Map;
import java.util.Set;

public interface EngineListener
{
  /**
   * Called by JarvisEngine.resumeListener; sentenceCount is the value that JarvisEngine.onTimeout
   * later compares to decide whether a timeout is still current.
   */
  void onEngineEvent(Logger logger, JarvisEngine engine, int sentenceCount);

  void speak(Logger logger, SpeechEngine.SpeechResult speechResult);

  void speak(Logger logger, String text, Integer volume);

  /**
   * JarvisEngine.startFromSettings passes the start config and scenario names read from the
   * settings.
   */
  void startScenarioByName(Logger logger, String configName, String scenarioName);

  void setEnabled(boolean state);

  boolean isEnabled();

  void process(Logger logger);

  void stop();

  /**
   * Called at the end of each processed sentence, each delayed trigger and each stop of a
   * discussion group.
   */
  void onFinish(Logger logger);

  void showMessage(Logger logger, String message, String title, Integer duration);

  void prepare();

  void sendToDevices(Logger logger, Set<String> tokens, Map<String, Object> params);

  void setState(Logger logger, EngineState state);

  boolean isVoiceRecognitionActive();

  void setVoiceRecognition(boolean active);

  void startVoiceRecognition(Logger logger);

  void changeVolume(Logger logger, int volume);

  Object synthesizeToFile(Logger logger, String text);

  void httpGet(Logger logger, String url, String user, String password, boolean waitForResult, int timeoutInSecond);

  void httpPost(Logger logger, String url, String user, String password, String headerProperties, String content, boolean waitForResult, int timeoutInSecond);

  void runTask(Logger logger, String taskName, Map<String, String> params, boolean waitForResult);

  void showNotification(Logger logger, String title, String body, String vibrationSchema);

  void openUrl(Logger logger, String url, int refreshInSeconds);

  void openMap(Logger logger, String latitude, String longitude, String zoom);

  void okGoogle(Logger logger, int delayForJarvisRestart);

  void kill(Logger logger);

  void screenOn(Logger logger);

  void screenOff(Logger logger);

  void startCamera(Logger logger, Integer refresh, Boolean useFrontCamera, Integer orientation, Integer width, Integer height);

  void stopCamera(Logger logger);

  void startHttpServer(Logger logger);

  void stopHttpServer(Logger logger);

  void refreshLastLocation(Logger logger);
}

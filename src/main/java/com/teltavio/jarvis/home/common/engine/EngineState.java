/*
 * States the engine reports to its host through EngineListener.setState.
 */
package com.teltavio.jarvis.home.common.engine;

public enum EngineState
{
  VOICE_OFF,
  VOICE_ON,
  SPEAKING,
  IN_DISCUSSION,
  ANALYSING
}

/*
 * Logger that discards every message at every level, for callers that need a Logger but no output.
 */
package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.feedback.Logger;

public class SilentLogger implements Logger
{
  public void error(String tag, String message)
  {
  }

  public void error(String tag, String message, Throwable e)
  {
  }

  public void warn(String tag, String message)
  {
  }

  public void info(String tag, String message)
  {
  }

  public void debug(String tag, String message)
  {
  }
}

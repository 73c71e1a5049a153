/*
 * Per-sentence scratch state that DiscussionGroup.processSentence fills: every engine analysed,
 * whether anything matched or started, and whether the sentence ended. JarvisEngine fires no-match
 * events on the recorded engines when the sentence ended unmatched.
 */
package com.teltavio.jarvis.home.common.engine;

import java.util.LinkedList;
import java.util.List;

public class SentenceCollector
{
  private List<DiscussionEngine> matches;

  private boolean matchFlag = false;

  private boolean endFlag = false;

  public SentenceCollector()
  {
    matches = new LinkedList<DiscussionEngine>();
  }

  public void addMatch(DiscussionEngine engine)
  {
    matches.add(engine);
  }

  public List<DiscussionEngine> getMatches()
  {
    return matches;
  }

  public boolean isMatched()
  {
    return matchFlag;
  }

  public void setMatched(boolean matchFlag)
  {
    this.matchFlag = matchFlag;
  }

  public boolean isEnded()
  {
    return endFlag;
  }

  public void setEnded(boolean endFlag)
  {
    this.endFlag = endFlag;
  }
}

/*
 * Advances the task's retry policy after a failed fetch. It either gives up into Done or schedules
 * a return to Fetching after the policy's delay, and it tags the request with the attempt number.
 */
package com.yahoo.android.yconfig.internal.state;

import com.yahoo.android.yconfig.internal.EmbraceBridge;
import com.yahoo.android.yconfig.internal.RetryPolicy;
import com.yahoo.android.yconfig.internal.SeverityParser;

import java.util.TimerTask;

import network.FetchTask;

import statemachine.NavGraph;
import statemachine.State;

public class WaitingNextRetry implements State {
  /**
   * The attempt counter lives on this instance across calls and is reset to 1 whenever a task
   * arrives with no policy.
   */
  int retryCount = 1;

  public WaitingNextRetry() {
  }

  @Override
  public Object handle(final Object param, final NavGraph nav) {
    SeverityParser task = null;
    if (param instanceof SeverityParser) {
      task = SeverityParser.class.cast(param);
    } else {
      return null;
    }
    // update retry policy
    RetryPolicy policy = task.retryPolicy;
    if (policy == null) {
      // With no policy yet, the first declared action is used; later calls step through the
      // following actions until ABANDON.
      task.retryPolicy = new RetryPolicy(RetryPolicy.RetryAction.values()[0]);
      retryCount = 1;
    } else {
      task.retryPolicy = new RetryPolicy(policy.getAction().next());
    }

    if (task.retryPolicy.getAction() == RetryPolicy.RetryAction.ABANDON) {
      nav.transitionTo(Done.class, task);
      return null;
    } else {
      TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
          nav.transitionTo(Fetching.class, param);
        }
      };
      EmbraceBridge embraceBridge = nav.getComponents().get(EmbraceBridge.class);

      // Multiplying by 1000L keeps the millisecond delay in long arithmetic.
      embraceBridge.schedule(timerTask, task.retryPolicy.getDelaySeconds() * 1000L);
      FetchTask fetchTask = task.fetchTask;
      String tag = fetchTask.getRequestTag();
      // Example: an empty tag becomes _retry_1; the next call finds retry in it and replaces the
      // last character with 2, giving _retry_2.
      if (!tag.contains("retry"))
        fetchTask.setRequestTag(tag + "_retry_" + retryCount++);
      else
        fetchTask.setRequestTag(tag.substring(0, tag.length() - 1) + retryCount++);
    }
    return null;
  }

  public String toString() {
    return "WAITING_NEXT_RETRY";
  }
}

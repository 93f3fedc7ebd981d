/*
 * Runs the task's network fetch synchronously and routes on the outcome. A success goes to result
 * handling. A failure is logged, tracked, reported to the callback and then handed to the retry
 * state, which later returns here for another attempt.
 */
package com.yahoo.android.yconfig.internal.state;

import com.yahoo.android.yconfig.internal.ConfigManager;
import com.yahoo.android.yconfig.internal.SeverityParser;
import com.yahoo.mobile.client.share.logging.Log;

import analytics.Breadcrumbs;

import errors.FetchError;

import java.util.HashMap;
import java.util.Map;

import optin.OptInManager;

import statemachine.NavGraph;
import statemachine.State;

public class Fetching implements State {
  @Override
  public Object handle(Object param, NavGraph nav) {
    SeverityParser task = null;
    if (param instanceof SeverityParser) {
      task = SeverityParser.class.cast(param);
    } else {
      return null;
    }
    // The fetch completes before getError is read, so the error reflects this attempt only.
    task.fetchTask.run();
    FetchError error = task.fetchTask.getError();
    if (error == null) {
      nav.transitionTo(HandlingFetchResult.class, task);
    } else {
      Log.e("YCONFIG", "fetch error:" + error.toString());
      if (ConfigManager.getTracker() != null) {
        Map<String, Object> tags = new HashMap<String, Object>();
        tags.put(Breadcrumbs.ERROR_KEY, (error.toString()));
        // The duration is measured from the startTime set in Starting, which retries don't reset,
        // so it spans every attempt made for the task.
        ConfigManager.getTracker().logEvent(error.getCode(), System.currentTimeMillis() - task.startTime, tags);
      }
      if (OptInManager.isCallbackEnabled(task)) {
        if (task.callback != null) {
          // onError fires for each failed attempt before a retry is scheduled, so a caller may see
          // several errors for one task.
          task.callback.onError(error);
        }
      }
      nav.transitionTo(WaitingNextRetry.class, task);
    }

    return null;
  }

  public String toString() {
    return "FETCHING";
  }
}

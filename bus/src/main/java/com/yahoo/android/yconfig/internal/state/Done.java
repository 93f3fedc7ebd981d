/*
 * Final state of the config fetch state machine: it reports the fetch's etag to any listener and
 * signals completion to the callback. It makes no further transition, so processing of the task
 * ends here.
 */
package com.yahoo.android.yconfig.internal.state;

import com.yahoo.android.yconfig.internal.SeverityParser;

import network.FetchTask;

import optin.OptInManager;

import statemachine.NavGraph;
import statemachine.State;

public class Done implements State {
  @Override
  public Object handle(Object param, NavGraph nav) {
    SeverityParser task = null;
    if (param instanceof SeverityParser) {
      task = SeverityParser.class.cast(param);
    } else {
      return null;
    }
    if (task == null) return null;
    if (task.etagListener != null) {
      FetchTask fTask = task.fetchTask;
      // With no fetch task an empty etag is still delivered, so a registered listener is called on
      // every pass through this state.
      String etag = ((fTask != null) ? fTask.getEtag() : "");
      task.etagListener.onEtag(etag);
    }
    if (OptInManager.isCallbackEnabled(task)) {
      if (task.callback != null) {
        task.callback.onComplete();
      }
    }
    return null;
  }

  public String toString() {
    return "DONE";
  }
}

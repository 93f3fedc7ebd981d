/*
 * Entry state for a fetch. It resets the task's bookkeeping and cancels any pending retry. For
 * setup triggers it decides whether a fetch is needed at all, going to Done if not and to Fetching
 * otherwise, while other triggers always fetch.
 */
package com.yahoo.android.yconfig.internal.state;

import android.content.Context;
import android.net.Uri;

import com.yahoo.android.yconfig.internal.ConfigManager;
import com.yahoo.android.yconfig.internal.EmbraceBridge;
import com.yahoo.android.yconfig.internal.SeverityParser;
import com.yahoo.android.yconfig.internal.TriggerType;
import com.yahoo.mobile.client.share.logging.Log;

import bcookie.BCookieProviderFactory;

import optin.OptInManager;

import statemachine.NavGraph;
import statemachine.State;

import utils.StringUtils;

import versions.VersionUtils;

public class Starting implements State {
  private String buildCookieUrl(Context context, String urlString) {
    String cookieData = BCookieProviderFactory.getProvider(context).getCookieData().cookieHeader;
    return StringUtils.buildCookieQuery(cookieData, Uri.parse(urlString));
  }

  /**
   * Fetches unless the user is opted in and nothing has changed: a newer app or SDK version, a
   * different environment, an elapsed fetch interval or a changed cookie hash each forces a fetch.
   */
  private boolean shouldFetch(EmbraceBridge embraceBridge, SeverityParser task) {
    if (!OptInManager.isOptedIn()) {
      return true;
    }

    if (embraceBridge.isDebugEnabled()) {
      Log.d("YCONFIG", "Compare version: current=" + embraceBridge.getAppVersion() + ", recorded=" + embraceBridge.getRecordedAppVersion());
    }

    boolean bShouldFetch;
    if (embraceBridge.getRecordedAppVersion() >= embraceBridge.getAppVersion() && !hasVersionChanged(embraceBridge)) {
      if (embraceBridge.getRecordedEnvironment().equalsIgnoreCase(embraceBridge.getEnvironment())) {
        // last fetch time, in millis
        long nLastFetchTime = embraceBridge.getLastFetchTime();
        long nFetchInterval = embraceBridge.getFetchInterval();
        long nCurrentTime = System.currentTimeMillis();

        // Example: last fetch at 1,000,000 ms with a 3,600,000 ms interval; at 4,700,000 ms the
        // gap of 3,700,000 exceeds the interval, so a fetch runs.
        if ((nCurrentTime - nLastFetchTime) > nFetchInterval) {
          bShouldFetch = true;
        } else {
          // check cookie data
          Context context = task.context;
          // Within the interval, a fetch still runs if the MD5 of the cookie query built for this
          // URL differs from the stored cookie hash.
          String cookieQuery = buildCookieUrl(context, task.fetchTask.getUrl());
          String md5hash = StringUtils.md5(cookieQuery);
          String cookieHash = StringUtils.getCookieHash(context);
          if (!cookieHash.equals(md5hash)) {
            bShouldFetch = true;
          } else {
            bShouldFetch = false;
            if (embraceBridge.isDebugEnabled()) {
              Log.d("YCONFIG", "It does not meet any criterias for data fetch.");
            }
          }

        }
      } else {
        bShouldFetch = true;
      }

    } else {
      bShouldFetch = true;
    }

    return bShouldFetch;
  }


  private boolean hasVersionChanged(EmbraceBridge embraceBridge) {

    return VersionUtils.parse(embraceBridge.getSdkVersion()).isNewerThan(VersionUtils.parse(embraceBridge.getRecordedSdkVersion()));

  }

  @Override
  public Object handle(Object param, NavGraph nav) {
    SeverityParser task = null;
    if (param instanceof SeverityParser) {
      task = SeverityParser.class.cast(param);
    } else {
      return null;
    }
    // startTime is the base for the durations logged by Fetching and HandlingFetchResult, and
    // clearing retryPolicy makes WaitingNextRetry start from the first action.
    task.startTime = System.currentTimeMillis();
    task.retryPolicy = null;

    EmbraceBridge embraceBridge = nav.getComponents().get(EmbraceBridge.class);
    embraceBridge.cancelPendingRetry();
    // Clearing the tag lets WaitingNextRetry build a fresh retry suffix for this run.
    task.fetchTask.setRequestTag("");
    if (TriggerType.SETUP.equals(task.trigger) || TriggerType.SETUP_FIRST_LAUNCH.equals(task.trigger)) {
      if (!shouldFetch(embraceBridge, task)) {
        nav.transitionTo(Done.class, task);
        return null;
      }
    }
    ConfigManager.onFetchStart();
    nav.transitionTo(Fetching.class, task);
    return null;
  }

  public String toString() {
    return "STARTING";
  }
}

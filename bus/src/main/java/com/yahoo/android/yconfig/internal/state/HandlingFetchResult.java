/*
 * Turns a finished fetch response into stored configuration. A 304 only refreshes fetch
 * bookkeeping. Otherwise the body is parsed into reports and a ConfigResult, which may be saved
 * through OptInManager, written to ConfigStorage with any override entries applied, and pushed to
 * the tracker, after which the change index is kept. Parse and IO failures end the task as errors
 * without a retry, unlike the network failures handled in Fetching, and every path ends in Done.
 */
package com.yahoo.android.yconfig.internal.state;

import android.text.TextUtils;

import com.yahoo.android.yconfig.internal.ConfigKey;
import com.yahoo.android.yconfig.internal.ConfigManager;
import com.yahoo.android.yconfig.internal.ConfigParser;
import com.yahoo.android.yconfig.internal.ConfigResult;
import com.yahoo.android.yconfig.internal.ConfigStorage;
import com.yahoo.android.yconfig.internal.EmbraceBridge;
import com.yahoo.android.yconfig.internal.ExperimentState;
import com.yahoo.android.yconfig.internal.OverrideConfig;
import com.yahoo.android.yconfig.internal.PhoenixAccount;
import com.yahoo.android.yconfig.internal.ReportProcessor;
import com.yahoo.android.yconfig.internal.SeverityParser;
import com.yahoo.android.yconfig.internal.TriggerType;
import com.yahoo.mobile.client.share.logging.Log;

import analytics.Breadcrumbs;

import errors.FetchError;

import format.ConfigFormat;

import i13n.YI13NApi;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import optin.OptInManager;

import org.json.JSONException;
import org.json.JSONObject;

import statemachine.NavGraph;
import statemachine.State;

import utils.StringUtils;

public class HandlingFetchResult implements State {
  @Override
  public Object handle(Object param, NavGraph nav) {
    ConfigParser parser;
    SeverityParser task = null;
    if (param instanceof SeverityParser) {
      task = SeverityParser.class.cast(param);
    } else {
      return null;
    }

    List<ReportProcessor> rProcessorList = null;
    ConfigResult result = null;
    String changeIndex = null;
    long expr_time = 0;
    String expr_id = null;
    String reason = "";
    EmbraceBridge embraceBridge = nav.getComponents().get(EmbraceBridge.class);
    ConfigFormat configFormat = nav.getComponents().get(ConfigFormat.class);
    try {
      // A 304 means the server copy is unchanged, so the fetch time is recorded and a pending
      // retry cancelled, but nothing is parsed or stored.
      if (task.fetchTask.getResponseCode() == 304) {
        Log.d("YCONFIG", "304 response code received");

        embraceBridge.cancelPendingRetry();
        embraceBridge.recordFetchTime();
        if (OptInManager.isCallbackEnabled(task)) {
          if (task.callback != null) {
            task.callback.onSuccess();
          }
        }
        nav.transitionTo(Done.class, task);
        return null;
      }
      String strBody = task.fetchTask.getResponseBody();
      JSONObject jsonBody = task.fetchTask.getJsonBody();
      if (embraceBridge.isDebugEnabled()) {
        Log.d("YCONFIG", "JSON body: " + jsonBody.toString());
      }


      parser = new ConfigParser();
      // Reports and the result are parsed from the raw string body, while the change index is read
      // later from the JSON body.
      rProcessorList = parser.parseReports(configFormat, strBody, null);
      result = parser.parseResult(configFormat, strBody, null);
      expr_id = task.fetchTask.getExperimentId();
      expr_time = task.fetchTask.getExperimentTime();
      String triggerTag = task.fetchTask.getTriggerTag();
      String refid = task.fetchTask.getRefId();
      reason = task.fetchTask.getRequestTag();
      // For a forced mail refresh whose refid does not match, the result is only saved for the
      // opt-in flow and the task ends early: ConfigStorage is not written, fetch time is not
      // recorded and onSuccess is not called.
      if (TriggerType.MAIL_FORCE_REFRESH.equals(task.trigger)) {
        if (!OptInManager.matchesRefId(refid)) {
          if (result != null && !result.isEmpty()) {
            if (!StringUtils.isEmpty(triggerTag)) {
              OptInManager.saveConfig(new YI13NApi().serialize(result), triggerTag);
            }
            OptInManager.onConfigSaved(task);
          }
          nav.transitionTo(Done.class, task);
          return null;
        } else {
          // A matching refid gets the same handling as any other trigger, including the _ycupd
          // stamp and the normal store below.
          if (result != null && !result.isEmpty()) {
            if (ConfigManager.getTracker() != null) {
              ConfigManager.getTracker().setParam("_ycupd", String.valueOf(System.currentTimeMillis()));
            }
            if (!StringUtils.isEmpty(triggerTag)) {
              OptInManager.saveConfig(new YI13NApi().serialize(result), triggerTag);
            }
            OptInManager.onConfigSaved(task);
          }
        }
      } else {
        if (result != null && !result.isEmpty()) {
          if (ConfigManager.getTracker() != null) {
            ConfigManager.getTracker().setParam("_ycupd", String.valueOf(System.currentTimeMillis()));
          }
          if (!StringUtils.isEmpty(triggerTag)) {
            OptInManager.saveConfig(new YI13NApi().serialize(result), triggerTag);
          }
          OptInManager.onConfigSaved(task);
        }
      }
      if (jsonBody != null) {
        // optString yields an empty string for a missing key, which the checks further down treat
        // as no change index.
        changeIndex = jsonBody.optString("changeIndex");
      }
    } catch (JSONException e) {
      Log.e("YCONFIG", "Json parse error", e);
      FetchError error = new FetchError(FetchError.ErrorType.NOT_VALID_JSON, e.toString());
      ConfigManager.onFetchError();
      if (ConfigManager.getTracker() != null) {
        Map<String, Object> tags = new HashMap<String, Object>();
        tags.put(Breadcrumbs.ERROR_KEY, "JSON Exception");
        ConfigManager.getTracker().logEvent(error.getCode(), System.currentTimeMillis() - task.startTime, tags);
      }

      if (OptInManager.isCallbackEnabled(task)) {
        if (task.callback != null) {
          task.callback.onError(error);
        }
      }

      embraceBridge.cancelPendingRetry();
      nav.transitionTo(Done.class, task);
      return null;
    } catch (IOException e) {
      Log.e("YCONFIG", "IO Exception", e);
      FetchError error = new FetchError(FetchError.ErrorType.IO, e.toString());
      ConfigManager.onFetchError();
      if (ConfigManager.getTracker() != null) {
        Map<String, Object> tags = new HashMap<String, Object>();
        tags.put(Breadcrumbs.ERROR_KEY, "IO Exception");
        ConfigManager.getTracker().logEvent(error.getCode(), System.currentTimeMillis() - task.startTime, tags);
      }

      if (OptInManager.isCallbackEnabled(task)) {
        if (task.callback != null) {
          task.callback.onError(error);
        }
      }

      embraceBridge.cancelPendingRetry();
      nav.transitionTo(Done.class, task);
      return null;
    } catch (Exception e) {
      ConfigManager.onFetchError();
      e.printStackTrace();
      nav.transitionTo(Done.class, task);
      return null;
    }

    // Update state
    PhoenixAccount account = nav.getComponents().get(PhoenixAccount.class);
    // Storage and tracking run only for a non-empty result, while the change index and fetch time
    // below are updated either way.
    if (result != null && !result.isEmpty()) {
      if (rProcessorList != null) {
        account.applyReports(rProcessorList, embraceBridge);
      }
      ExperimentState state = nav.getComponents().get(ExperimentState.class);
      // The result is stored before the override check so that applyOverride acts on the freshly
      // stored experiments.
      nav.getComponents().get(ConfigStorage.class).store(result.getFeatures(), result.getExperiments(), result.getAssignments(), result.getVariants(), false);

      OverrideConfig overrideConfig = state.getOverrideConfig();
      if (overrideConfig != null) {
        // Entries are scanned in map order, and only the first __OVERRIDE or __RESET_GUID key acts
        // before the loop stops.
        for (Map.Entry<ConfigKey, Object> entry : overrideConfig.getEntries().entrySet()) {
          if ("__OVERRIDE".equalsIgnoreCase(entry.getKey().getName())) {
            state.applyOverride(overrideConfig);
            if (ConfigManager.getTracker() != null) {
              ConfigManager.getTracker().setParam("_t", TextUtils.join(",", state.getActiveExperiments()));
            }
            break;
          } else if ("__RESET_GUID".equalsIgnoreCase(entry.getKey().getName())) {
            ConfigManager.resetGuid();
            break;
          }
        }
      }

      if (ConfigManager.getTracker() != null) {
        ConfigManager.getTracker().setParams(state.getTrackingParams());

        Map<String, Object> tags = new HashMap<String, Object>();
        tags.put("_Tnew", TextUtils.join(",", state.getNewExperiments()));

        // Experiment id, time and request tag are logged together, and only when an experiment id
        // came back with the response.
        if (!StringUtils.isEmpty(expr_id)) {
          tags.put("_exprid", expr_id);
          tags.put("_exprt", (new Long(expr_time)).toString());
          tags.put("reason", reason);
        }

        // Code 0 is logged for a successful fetch, in contrast to the error codes logged on the
        // failure paths.
        ConfigManager.getTracker().logEvent(0, System.currentTimeMillis() - task.startTime, tags);
      }
    }

    if (changeIndex != null && !changeIndex.equals("")) {
      account.setChangeIndex(changeIndex);
    }

    if (ConfigManager.getTracker() != null && (changeIndex != null && !changeIndex.equals(""))) {
      ConfigManager.getTracker().setParam("_ycupdidx", changeIndex);
    }

    // The success path both records the fetch time and cancels any pending retry before notifying
    // the callback.
    embraceBridge.recordFetchTime();
    embraceBridge.cancelPendingRetry();


    if (OptInManager.isCallbackEnabled(task)) {
      if (task.callback != null) {
        task.callback.onSuccess();
      }
    }

    nav.transitionTo(Done.class, task);
    return null;
  }

  public String toString() {
    return "HANDLING_FETCH_RESULT";
  }
}

/*
 * applyReports only passes the fetched experiments to ExperimentState, which marks unseen ids as
 * new. The change index is kept in its own preferences and reads null until first set.
 */
package com.yahoo.android.yconfig.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/** The user's side of the config: the experiments fetched for them and the server's change index. */
public class PhoenixAccount {
    private final SharedPreferences prefs;
    private final ExperimentState state;

    public PhoenixAccount(Context context, ExperimentState state) {
        prefs = context.getSharedPreferences("yconfig_account", Context.MODE_PRIVATE);
        this.state = state;
    }

    public void applyReports(List<ReportProcessor> reports, EmbraceBridge embraceBridge) {
        state.recordExperiments(reports);
    }

    public void setChangeIndex(String changeIndex) {
        // apply makes the new index readable at once.
        prefs.edit().putString("change_index", changeIndex).apply();
    }

    public String getChangeIndex() {
        return prefs.getString("change_index", null);
    }
}

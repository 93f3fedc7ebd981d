/*
 * Holds process-wide opt-in state in static fields guarded by the class lock: whether the user
 * opted in, a reference id to match against, and configs stored by trigger tag. setOptedIn writes
 * the flag and the id together, so matchesRefId always compares against the id of the latest call.
 * Saved configs live only in memory.
 */
package optin;

import com.yahoo.android.yconfig.internal.SeverityParser;
import com.yahoo.android.yconfig.internal.TriggerType;

import java.util.HashMap;
import java.util.Map;

/**
 * The developer opt-in of the config SDK: whether the user opted in to experiments (then a fetch
 * may be skipped while nothing changed), the user's reference id for pushed refreshes, and the
 * configs saved under their trigger tags.
 */
public final class OptInManager {
    private static boolean optedIn;
    private static String refId;
    private static final Map<String, String> savedConfigs = new HashMap<>();

    private OptInManager() {}

    public static synchronized boolean isOptedIn() {
        return optedIn;
    }

    public static synchronized void setOptedIn(boolean optedIn, String refId) {
        OptInManager.optedIn = optedIn;
        OptInManager.refId = refId;
    }

    /** A pushed refresh only saves its config for later: the caller hears of the others. */
    public static boolean isCallbackEnabled(SeverityParser task) {
        // Compares by equals on the constant, so a null trigger counts as enabled.
        return !TriggerType.MAIL_FORCE_REFRESH.equals(task.trigger);
    }

    public static synchronized boolean matchesRefId(String refId) {
        // A null argument never matches, even while no id is stored.
        return refId != null && refId.equals(OptInManager.refId);
    }

    public static synchronized void saveConfig(String config, String triggerTag) {
        // A second config under the same tag replaces the first.
        savedConfigs.put(triggerTag, config);
    }

    public static synchronized String getSavedConfig(String triggerTag) {
        return savedConfigs.get(triggerTag);
    }

    public static void onConfigSaved(SeverityParser task) {
        android.util.Log.d("YCONFIG", "config saved for trigger " + task.trigger);
    }
}

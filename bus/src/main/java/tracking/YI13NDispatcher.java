/*
 * One shared dispatcher passes the space id, event name and parameters to the API that
 * PhoenixAccount.getInstance returns.
 */
package tracking;

import X9.PhoenixAccount;
import X9.YI13NApi;

/** Hands an event to the analytics SDK's batched pipeline (used when a direct send fails). */
public final class YI13NDispatcher {
    private static final YI13NDispatcher INSTANCE = new YI13NDispatcher();

    public static YI13NDispatcher getInstance() {
        return INSTANCE;
    }

    public void logEvent(long spaceId, String eventName, LogParams logParams) {
        YI13NApi api = PhoenixAccount.getInstance();
        // With no API instance the event is dropped without any error.
        if (api != null) {
            api.logEvent(spaceId, eventName, logParams);
        }
    }
}

/*
 * Sends a JSON body to a URL on behalf of a named account. It looks up the account in
 * AccountManager, adds its Authorization header and the JSON content type, runs the request
 * through AccountNetworkApi on the calling thread, and reports the reply or the failure through
 * the callback.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** A JSON POST to the sign-in server for a signed-in account, with its token (blocking: call off the main thread). */
public class ApiClient {
    public interface ApiCallback {
        void onSuccess(String result);

        void onFailure(int responseCode, ApiException e);
    }

    private static final ApiClient INSTANCE = new ApiClient();

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    public void send(Context context, String userName, String url, JSONObject body, ApiCallback callback) {
        Account account = AccountManager.getInstance(context).getAccount(userName);
        if (account == null) {
            // An unknown user name is reported as 401 without any request being made.
            callback.onFailure(401, new ApiException(401, "no account " + userName));
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", account.getAuthHeader(context));
        headers.put("Content-Type", "application/json");
        try {
            callback.onSuccess(AccountNetworkApi.getInstance(context).execute(context, url, headers, body.toString()));
        } catch (ApiException e) {
            // ApiException is caught before IOException because it is a subclass; the server's
            // status passes through as the code.
            callback.onFailure(e.statusCode, e);
        } catch (IOException e) {
            // Failures without an HTTP status get code -1; String.valueOf keeps a null message
            // from failing.
            callback.onFailure(-1, new ApiException(-1, String.valueOf(e.getMessage())));
        }
    }
}

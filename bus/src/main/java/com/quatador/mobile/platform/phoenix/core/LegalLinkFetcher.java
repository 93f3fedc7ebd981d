/*
 * Builds the request URL from BaseUri's common parameters, fetches it on the background executor
 * and reads two fields of a JSON object from the answer.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import executor.BackgroundExecutor;

/**
 * Asks the sign-in server for the terms and privacy links (GET legal/links on its API host) off
 * the main thread. Errors: 1 no network, 2 an answer that is no link, 3 any other failure.
 */
public class LegalLinkFetcher {
    public interface Callback {
        void onSuccess(LegalLink link);

        void onError(int errorCode);
    }

    private final Callback callback;

    public LegalLinkFetcher(Callback callback) {
        this.callback = callback;
    }

    public void execute(Context context, String userName) {
        Context app = context.getApplicationContext();
        if (!AccountNetworkApi.isNetworkAvailable(app)) {
            // This error arrives on the calling thread at once; success and errors 2 and 3 arrive
            // on a background thread.
            callback.onError(1);
            return;
        }
        Uri.Builder url = new BaseUri(new Uri.Builder()).build(app)
                .scheme("https")
                .authority(new AppConfig(app).apiHost)
                .appendEncodedPath("legal/links");
        if (userName != null) {
            url.appendQueryParameter("userName", userName);
        }
        BackgroundExecutor.get().execute(() -> {
            String answer;
            try {
                answer = AccountNetworkApi.getInstance(app).get(app, url.build().toString(), null);
            } catch (Exception e) {
                callback.onError(3);
                return;
            }
            try {
                JSONObject links = new JSONObject(answer);
                // A missing terms or privacy field, or an answer that is not a JSON object, throws
                // JSONException and gives error 2.
                callback.onSuccess(new LegalLink(links.getString("terms"), links.getString("privacy")));
            } catch (JSONException e) {
                callback.onError(2);
            }
        });
    }
}

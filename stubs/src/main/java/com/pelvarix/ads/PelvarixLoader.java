// Stand-in for the Pelvarix ad SDK, which no registry serves: asks the ad server stand-in (the setting
// ads.server, host sdk.pelvarix.example) for an ad on a thread of its own and reports the answer on the
// activity's UI thread: 200 an ad, 204 no fill, no server a network error.
package com.pelvarix.ads;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

final class PelvarixLoader {
    private PelvarixLoader() {
    }

    static void load(final Activity activity, final PelvarixAd ad, final PelvarixAdListener listener, final String query,
            PelvarixAdRequest request, final Runnable onReceived) {
        final StringBuilder url = new StringBuilder(String.valueOf(System.getProperty("ads.server")))
                .append("/sdk.pelvarix.example/ad?").append(query);
        try {
            for (Map.Entry<String, String> extra : request.extras.entrySet()) {
                url.append('&').append(extra.getKey()).append('=').append(URLEncoder.encode(extra.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                PelvarixAdRequest.PelvarixErrorCode error;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                    int status = connection.getResponseCode();
                    connection.disconnect();
                    error = status == 200 ? null : status == 204 ? PelvarixAdRequest.PelvarixErrorCode.NO_FILL
                            : status == 400 ? PelvarixAdRequest.PelvarixErrorCode.INVALID_REQUEST
                            : PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR;
                } catch (Exception e) {
                    error = PelvarixAdRequest.PelvarixErrorCode.NETWORK_ERROR;
                }
                final PelvarixAdRequest.PelvarixErrorCode result = error;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (result == null) {
                            onReceived.run();
                            listener.onPelvarixReceiveAd(ad);
                        } else {
                            listener.onPelvarixFailedToReceiveAd(ad, result);
                        }
                    }
                });
            }
        }, "PelvarixAd").start();
    }
}
